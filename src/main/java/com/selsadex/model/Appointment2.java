package com.selsadex.model;

/**
 * Plain data holder with no behaviour; callers set and read the fields directly.
 */
public final class Appointment2 {
    public String title;
    public String summary;
    public String subtitle;
    public long id;
    int total;
    int order;
    long createdAt;
    int position;
    String label;
    public int count;
    boolean enabled;

    /*
     * As a test package report (the PatientTestPackageReport table) id is the object attachment
     * id, count the package (object) id, title the file name and subtitle its extension.
     */
    public int objectTypeId;
    public int encounterId;
    public String filePath;
    public boolean isDeleted;
    public String lastTimestamp;
    public int attachmentCategoryId;
    public long patientId;
}
