/*
 * Shows a long toast built by ServerErrorMapper.getErrorMessage without any server code.
 * TableCountFailureListener posts it when the table-count request fails outright.
 */
package com.selsadex.controller;

import android.widget.Toast;

import com.selsadex.model.ServerErrorMapper;

final class TableCountFailureToast
    implements Runnable
{

    final TableCountFailureListener listener;

    TableCountFailureToast(TableCountFailureListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        Toast.makeText(listener.screen.hostContext.getApplicationContext(), "" + ServerErrorMapper.getErrorMessage(""), 1).show();
    }
}
