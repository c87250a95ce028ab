/*
 * Plain holder for attachment metadata; content stays null until assigned.
 */
package com.selsadex.model;

public final class Attachment3 {
  public String title;
  public String path;
  public String mimeType;
  public String fileName;
  public int size;
  public byte[] content = null;
}
