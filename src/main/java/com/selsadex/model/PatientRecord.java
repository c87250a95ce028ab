/*
 * Serializable holder for one record's display fields and counters; rating is boxed, so it may be
 * null.
 */
package com.selsadex.model;

import java.io.Serializable;

public final class PatientRecord implements Serializable {
    public String title;
    public String subtitle;
    public String note;
    public Float rating;
    public String code;
    public int size;
    public int order;
    public int recordId;
    public int count;
    public boolean active;
    public String extra;
}
