/*
 * Serializable holder for one attachment's bytes and file details, plus a synced flag.
 */
package com.selsadex.model;

import java.io.Serializable;

public final class Attachment implements Serializable {
    public long attachmentId;
    public byte[] content;
    public boolean synced;
    public String fileName;
    public String contentType;
    public String checksum;
	public long sizeBytes;
	public String localPath;
}
