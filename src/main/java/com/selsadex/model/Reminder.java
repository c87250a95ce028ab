/*
 * Serializable holder for one reminder option and whether it is selected.
 */
package com.selsadex.model;

import java.io.Serializable;

public final class Reminder implements Serializable {
    public String notes; public String type; public String value; public String name; public boolean selected;
}
