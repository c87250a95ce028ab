/*
 * Serializable contact details; notes starts empty rather than null, and enabled starts false.
 */
package com.selsadex.model;

import java.io.Serializable;

public final class ContactInfo implements Serializable {
    public String name;
    public String phone;
    public String email;
    public String address;
    public String title;
    public String notes = "";
    public boolean enabled = false;
}
