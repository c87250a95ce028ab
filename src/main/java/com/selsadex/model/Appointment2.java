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
}
