package com.selsadex.model;

import java.io.Serializable;

/**
 * Serializable holder; value is a primitive double, so an absent reading shows as 0.0.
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
