/*
 * Single no-argument callback, onComplete, signalling that some work has finished.
 */
package com.selsadex.callback;

public interface CompletionCallback {
    void onComplete();
}
