/*
 * Mutable holder for one patient allergy, with public fields and no logic. AllergyManager fills it
 * from server JSON or from search results, then files it by allergyId, status and deleted.
 */
package com.selsadex.model;

public final class Allergy {

    public boolean accepted;
    public boolean deleted;
    public Boolean activeFlag;
    public Long allergyId;
    public Long patientId;
    public Long drgId;
    public Long version;
    public Integer drugId;
    public String allergyName;
    public String reactionName;
    /**
     * Set to "Active", "Inactive" or "Unknown". Any value other than "Active" files the allergy as
     * inactive.
     */
    public String status;
    public boolean active;
    public Integer drugCode;
    public String extra1;
    public String extra2;

    public String lastTimestamp;


    public String genericName;
    /** Kept on the device only. */
    public long severityId;
    public String notes;
    public String onsetDate;
    /** Whether the allergy is picked for sharing. */
    public boolean selected;

}
