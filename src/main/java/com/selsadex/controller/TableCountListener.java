/*
 * Receives the table-count reply as a JSON string and checks msgToClient against the success
 * string resource. On success it reads totalTableCount from the nested reply and, for a positive
 * count, starts TableSyncTask on the screen. A non-success code is shown through
 * TableCountErrorToast. Any parse, cast or number failure is swallowed, so nothing happens.
 */
package com.selsadex.controller;

import com.selsadex.R;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.selsadex.Logger;

import org.json.JSONObject;

final class TableCountListener implements com.android.volley.Response.Listener
{
    final SplashScreen screen;

    TableCountListener(SplashScreen splashscreen2)
    {
        screen = splashscreen2;
    }

    @Override
    public final void onResponse(Object response)
    {
        String s = (String)response;
        try
        {
            JSONObject jsonobject = new JSONObject(s);
            String responseCode = jsonobject.getString("msgToClient");
            if(responseCode.equals(screen.hostContext.getApplicationContext().getResources().getString(R.string.success)))
            {
                // reply is itself a JSON string, so it is parsed a second time. Example: a reply
                // of {"totalTableCount":3} gives 3 and starts a sync, while 0 starts nothing.
                s = jsonobject.getString("reply");
                int updatedTableCount = Integer.parseInt(new JSONObject(s).get("totalTableCount").toString());
                Logger.info("TAG", "Last updatedTableCount = " + updatedTableCount);
                // Tables are only synchronized when the server reports updates
                if(updatedTableCount > 0)
                    if(Build.VERSION.SDK_INT >= 11)
                        screen.new TableSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    else
                        screen.new TableSyncTask().execute(new String[0]);
            } else
            {
                ((Activity)screen.hostContext).runOnUiThread(new TableCountErrorToast(this, responseCode));
            }
        }
        catch(Exception exception) { }
    }
}
