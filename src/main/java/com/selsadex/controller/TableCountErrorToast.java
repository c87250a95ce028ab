/*
 * Shows a long toast with the message ServerErrorMapper gives for a non-success msgToClient code.
 * TableCountListener posts it to the UI thread through the host activity.
 */
package com.selsadex.controller;

import android.widget.Toast;

import com.selsadex.model.ServerErrorMapper;

final class TableCountErrorToast
    implements Runnable
{

    final TableCountListener listener;
    final String responseCode;

    TableCountErrorToast(TableCountListener listener, String responseCode)
    {
        this.listener = listener;
        this.responseCode = responseCode;
    }

    @Override
    public final void run()
    {
        Toast.makeText(listener.screen.hostContext.getApplicationContext(), "" + ServerErrorMapper.getErrorMessage(responseCode), 1).show();
    }
}
