package com.selsadex.xtremum.controller;

/**
 * The record app's registration screen under the name that the login screen and the Google and
 * Facebook sign-ups build from the package name; the shared registration form serves it.
 */
public class SetDetailsActivity extends com.selsadex.metropolis.controller.SetDetailsActivity {
}
