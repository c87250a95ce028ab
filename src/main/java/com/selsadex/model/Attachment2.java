package com.selsadex.model;

/**
 * Plain holder; ownerId and isUploaded are visible only inside this package.
 */
public final class Attachment2 { 
    public String path;
    public String fileName;
    public String mimeType;
    public int size;
    public String checksum;
    public long timestamp;
    public String description;
    public long id;
    long ownerId;
    boolean isUploaded;
    public byte[] content;
}
