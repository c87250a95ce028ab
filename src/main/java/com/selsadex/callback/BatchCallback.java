/*
 * Receives a loaded batch of Vital objects as one ArrayList.
 */
package com.selsadex.callback;

import com.selsadex.model.Vital;

import java.util.ArrayList;

public interface BatchCallback {
    void onBatchLoaded(ArrayList<Vital> data);
}
