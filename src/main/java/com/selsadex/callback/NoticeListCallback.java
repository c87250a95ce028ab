/*
 * Receives a loaded list of Medication objects through onNoticesLoaded.
 */
package com.selsadex.callback;

import com.selsadex.model.Medication;

import java.util.ArrayList;

public interface NoticeListCallback {
    void onNoticesLoaded(ArrayList<Medication> data);
}
