/*
 * Plain data holder for a person's contact details and age.
 */
package com.selsadex.model;

public final class Contact {
    public String country; public String address; public String phone; public String city;
    public String lastName; public String firstName; public int age;
    public String email;
}
