/*
 * Handles a failed table-count request by posting a TableCountFailureToast to the UI thread of the
 * SplashScreen's host activity. No sync starts on this path.
 */
package com.selsadex.controller;

import android.app.Activity;

final class TableCountFailureListener
    implements com.android.volley.Response.ErrorListener
{
    final SplashScreen screen;

    TableCountFailureListener(SplashScreen splashscreen2)
    {
        screen = splashscreen2;
    }

    @Override
    public final void onErrorResponse(com.android.volley.VolleyError error)
    {
        ((Activity)screen.hostContext).runOnUiThread(new TableCountFailureToast(this));
    }
}
