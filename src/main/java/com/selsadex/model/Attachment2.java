package com.selsadex.model;

/**
 * Plain holder; ownerId and isUploaded are visible only inside this package. As a lab report (the
 * PatientLabtestReport table) id is the report id, timestamp the lab test id, mimeType the report
 * name, path the file extension, description the comment, checksum the last timestamp and ownerId
 * the patient.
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
    public boolean isDeleted;
}
