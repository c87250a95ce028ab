/*
 * Receives a loaded list of Document2 records in one call.
 */
package com.selsadex.callback;

import com.selsadex.model.Document2;

import java.util.ArrayList;

public interface ListCallback {
    void onListLoaded(ArrayList<Document2> records);
}
