/*
 * Sends the push registration id and the device id to the server as an addPushDeviceId request. It
 * runs on its own thread, which GcmRegistrationTask starts after the ids are saved. The request
 * itself goes out through ApiRequests.sendAsync with immediate priority, and only its error
 * callback changes state, by removing the saved registration id.
 */
package com.selsadex.controller;

import android.content.Context;
import android.net.ParseException;

import com.selsadex.Logger;
import com.selsadex.model.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

final class PushDeviceIdSender
    implements Runnable
{
    final SplashScreen screen;
    final String registrationId;
    final String deviceId;
    final Context appContext;

    PushDeviceIdSender(SplashScreen splashscreen, String registrationId, String deviceId, Context context)
    {
        super();
        screen = splashscreen;
        this.registrationId = registrationId;
        this.deviceId = deviceId;
        appContext = context;
    }

    @Override
    public final void run()
    {
        // The payload is fixed client and version tags plus the two ids and an enterprise code. If
        // a JSONException is thrown, the object keeps only the keys put before it and is still
        // sent.
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("client", "apa");
            jsonobject.put("version", "1.0");
            jsonobject.put("pushDeviceId", registrationId);
            jsonobject.put("deviceId", deviceId);
            jsonobject.put("enterpriseCode", AppConstants.emptyTextB);
        }
        catch(ParseException parseexception) { }
        catch(JSONException jsonexception) { }
        ApiRequests.sendAsync(appContext, jsonobject, 1, "addPushDeviceId", AppConstants.clientAccessPermission, "addPushDeviceId", false, com.android.volley.Request.Priority.IMMEDIATE, new ApiRequests.ResponseListener() {

            @Override
            public final void onError(com.android.volley.VolleyError error)
            {
                Logger.info("TAG", "ERROR, registerRegId = ");
                // Drop the stored registration so it is requested again next time
                AppPreferences appPreferences = AppPreferences.getInstance(screen.appContext);
                appPreferences.remove("GCM_REG_ID");
                appPreferences.commit();
            }

            @Override
            public final void onSuccess(String s, String s2)
            {
                // A success reply is only logged. The saved id and version stay, so
                // checkPrerequisites skips registration on the next start.
                Logger.info("TAG", "RESPONSE, registerRegId = " + s);
            }
        });
    }
}
