/*
 * Plain mutable record of one alarm: its patient and encounter, time, texts, sound and priority,
 * with enabled, repeating, snoozed, deleted and selection flags.
 */
package com.selsadex.model;

public final class Alarm {
    public Long id;
    public Long patientId;
    public Long encounterId;
    public String time;
    public String title;
    public String note;
    public String body;
    public String sound;
    public Integer priority;
    public boolean isEnabled;
    public boolean isRepeating;
    public boolean isSnoozed;
    public boolean isDeleted;
    /** Whether the problem is picked for sharing. */
    public boolean selected;
}
