/*
 * Plain data holder for one allergy entry, with texts and integer fields.
 */
package com.selsadex.model;

public final class Allergy2 {
    public String code; public String description; public String name; public int count; public int id; public int order;
}
