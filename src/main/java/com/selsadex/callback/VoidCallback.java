package com.selsadex.callback;

/**
 * Told that the appointments have been loaded; no value is passed.
 */
public interface VoidCallback {
    void onDataLoaded();
}
