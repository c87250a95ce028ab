package com.selsadex.model;

/**
 * A patient's imaging (radiology) test, as kept in the PatientImaging table. Boxed fields start
 * null and reference is package-private.
 */
public final class Prescription {
    /** Id of the test in the code list. */
    public Long codeId;
    /** Null until the server has stored the test. */
    public Long patientRadiologyId;
    public Long doctorId;
    public Long drugId;
    public String description;
    public String recommendedBy;
    /** In "dd MMM, yyyy hh:mm:ss a". */
    public String onDate;
    public Long patientId;
    /** Mlov id of the RadiologyStatus; status is its code. */
    public Long patientRadiologyStatusId;
    public Long locationId;
    public Long accountId;
    public Boolean signed;
    public String lastTimestamp;
    public Long durationDays;
    public boolean isDeleted;
    public String pharmacy;
    /** Reminders are set up and may be shown. */
    public boolean canDisplayReminder;
    /** The user turned reminders on. */
    public boolean isReminderEnabled;
    public long patientRadiologyReportId;
    public String title;
    public String comment;
    public long code;
    public long codeTypeId;
    public long userId;
    public long scoreValue;
    public boolean isFavorite;
    String reference;
    /**
     * Every new instance starts as PSCR.
     */
    public PrescriptionStatus status = PrescriptionStatus.PSCR;


    public enum PrescriptionStatus {
        PSCR,
        COMPL,
        RCE
    }
}
