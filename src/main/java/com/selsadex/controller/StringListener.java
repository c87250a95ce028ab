/*
 * Receives one String result through its single onResult method.
 */
package com.selsadex.controller;

public interface StringListener {
    void onResult(String string);
}
