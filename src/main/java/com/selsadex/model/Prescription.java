package com.selsadex.model;

/**
 * Plain holder. Boxed fields start null and reference is package-private.
 */
public final class Prescription {
    public Long prescriptionId;
    public Long patientId;
    public Long doctorId;
    public Long drugId;
    public String drugName;
    public String dosage;
    public String instructions;
    public Long refillCount;
    public Long createdAt;
    public Long locationId;
    public Long accountId;
    public Boolean signed;
    public String notes;
    public Long durationDays;
    public boolean asNeeded;
    public String pharmacy;
    public boolean sent;
    public boolean printed;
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
