/*
 * Holds a report item's code, texts, unit and integer value range.
 */
package com.selsadex.model;

public final class Report {
    public String code; public String description; public String name;
    public int minValue; public int maxValue; public String unit;
}
