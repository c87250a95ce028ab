/*
 * Receives a loaded list of Alarm results in one call.
 */
package com.selsadex.callback;

import com.selsadex.model.Alarm;

import java.util.ArrayList;

public interface ResultCallback {
    void onResultsLoaded(ArrayList<Alarm> results);
}
