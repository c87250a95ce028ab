/*
 * Holds one medication entry. Its id is package-private and set from outside only through setId.
 */
package com.selsadex.model;

public final class Medication2 {
    public String description;
    public String unit;
    public String startDate;
    public boolean active;
    public Long code;
    public Integer duration;
    long id;
    public String notes;
    public Integer type;

    public final void setId(Long l) {
        // Unboxing a null argument throws NullPointerException.
        id = l.longValue();
    }
}
