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
}
