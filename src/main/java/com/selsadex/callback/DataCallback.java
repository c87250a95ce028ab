/*
 * Two callbacks: one delivers PatientRecord2 items, the other a page of LabTest items along with
 * its page number.
 */
package com.selsadex.callback;

import com.selsadex.model.LabTest;
import com.selsadex.model.PatientRecord2;

import java.util.ArrayList;

public interface DataCallback {
    void onItemsLoaded(ArrayList<PatientRecord2> items);

    void onPageLoaded(ArrayList<LabTest> items, int pageNo);
}
