/*
 * Decides the next start-up step from the getForceUpdate reply. Every outcome hands control back
 * to the shared SplashScreen: either an UpdateChecker version fetch for the app's own package
 * name, or checkPrerequisites.
 */
package com.selsadex.controller;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Handles the getForceUpdate reply. A true isForceUpdate opens the update page. Any other answer,
 * an error or an unreadable reply continues with checkPrerequisites.
 */
final class ForceUpdateListener
    implements ApiRequests.ResponseListener
{
    final SplashScreen screen;


    ForceUpdateListener(SplashScreen splashscreen)
    {
        screen = splashscreen;
    }

    @Override
    public final void onError(com.android.volley.VolleyError error)
    {
        screen.checkPrerequisites();
    }

    @Override
    public final void onSuccess(String s, String s2)
    {
        Boolean forceUpdate;
        if(!TextUtils.isEmpty(s))
            try
            {
                // getBoolean throws when isForceUpdate is missing or not a boolean, so such a
                // reply lands in the catch below and start-up goes on to checkPrerequisites.
                forceUpdate = Boolean.valueOf((new JSONObject(s)).getBoolean("isForceUpdate"));
                if(forceUpdate != null && forceUpdate.booleanValue())
                    (new UpdateChecker(screen)).new VersionFetchTask().execute(new String[] {
                        screen.appContext.getPackageName()
                    });
                else
                    screen.checkPrerequisites();
            }
            catch(Exception exception)
            {
                // This also catches failures while starting the version fetch.
                screen.checkPrerequisites();
            }
        else
            screen.checkPrerequisites();
    }
}
