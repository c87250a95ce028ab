package com.selsadex.callback;

/**
 * Single no-argument callback method run2; no value is passed.
 */
public interface VoidCallback {
    void run2();
}
