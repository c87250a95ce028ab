/*
 * Receives a loaded list of Allergy items through onItemsLoaded2.
 */
package com.selsadex.callback;

import com.selsadex.model.Allergy;

import java.util.ArrayList;

public interface ItemsCallback {
    void onItemsLoaded2(ArrayList<Allergy> items);
}
