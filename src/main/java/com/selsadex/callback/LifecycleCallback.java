package com.selsadex.callback;

/**
 * Receives start, stop and finish notifications through three separate methods.
 */
public interface LifecycleCallback {
    void onStart();

    void onStop();

    void onFinish();
}
