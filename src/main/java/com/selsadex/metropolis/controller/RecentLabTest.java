/*
 * Holds one past lab-test order for RecentLabTestAdapter: its location, price, date, reference and
 * the tests ordered.
 */
package com.selsadex.metropolis.controller;

import com.selsadex.model.ContactInfo;

import java.util.ArrayList;

public final class RecentLabTest {
    public ArrayList<ContactInfo> labTests = new ArrayList<>();

    public String locationName;
    public String price;
    public String date;
    public String reference;
}
