/*
 * Plain mutable record of one patient entry: type, code, name, update time, creator id, active
 * flag, comment and signature bytes.
 */
package com.selsadex.model;

public final class ClinicalRecord {
    public Long id;
    public Long patientId;
    public String type;
    public String code;
    public String name;
    public String updatedAt;
    public Long createdById;
    public Boolean isActive;
    public String comment;
    public byte[] signature;
}
