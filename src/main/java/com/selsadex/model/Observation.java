package com.selsadex.model;

import java.io.Serializable;

/**
 * Serializable holder; value is a primitive double, so an absent reading shows as 0.0. As a
 * pending lab order (the PatientPendingReport table) name is the order group number, unit the lab
 * name, code the recommended date, category the tests, referenceRange the status, value the price
 * and description the last timestamp.
 */
public class Observation implements Serializable {
    private static final String tag = Observation.class.getSimpleName();
    public long id;
    public String category;
    public String code;
    public String name;
    public String referenceRange;
    public String unit;
    public double value;
    public String description;
}
