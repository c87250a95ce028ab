package com.selsadex.model;

/**
 * Plain data holder with no behaviour; callers set and read the fields directly.
 */
public final class PatientRecord2 {
    public long patientId;
    public boolean isActive;
    public long id;
    public String firstName;
    public String lastName;
    public String phone;
    public String email;
    String address;
    String city;
    long lastSyncTime;
    boolean isSynced;

    /*
     * As a lab sub-test result (the PatientLabtestResult table) firstName is the test id, lastName
     * the test name, phone the observed value, email its type, isActive the abnormal flag and
     * address the date.
     */
    public long patientLabtestResultId;
    /** Null when the server sent no lab test id. */
    public Long patientLabtestId;
    public String lastTimestamp;
    public boolean isDeleted;
}
