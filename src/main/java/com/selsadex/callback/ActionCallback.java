/*
 * Single no-argument callback, onAction, used to signal that an action happened.
 */
package com.selsadex.callback;

public interface ActionCallback {
    void onAction();
}
