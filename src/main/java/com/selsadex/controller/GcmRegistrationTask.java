/*
 * Runs the push registration for a SplashScreen off the UI thread, keeping the client and the new
 * id in that screen's gcmClient and registrationId fields. checkPrerequisites starts it only when
 * no usable id is saved. On later starts it reads the saved GCM_REG_ID and APP_VERSION to decide
 * whether to run it again. doInBackground only delegates to registerInBackground, whose returned
 * text holds either the new id or the IOException message.
 */
package com.selsadex.controller;

import android.os.AsyncTask;

import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers with GCM in the background and stores the device id, registration id and app version.
 * It then sends them to the server through PushDeviceIdSender. On IOException nothing is stored, so
 * the next start tries again.
 */
final class GcmRegistrationTask extends AsyncTask
{

    final SplashScreen screen;

    GcmRegistrationTask(SplashScreen splashscreen)
    {
        super();
        screen = splashscreen;
    }

    private String registerInBackground()
    {
        String message;
        try
        {
            // The client is created once and then kept on the screen, so a later task on the same
            // screen reuses it.
            if(screen.gcmClient == null)
                screen.gcmClient = GoogleCloudMessaging.getInstance(screen.appContext);
            screen.registrationId = screen.gcmClient.register("YOUR_GCM_SENDER_ID");
            message = "Device registered, registration ID=" + screen.registrationId;
            screen.database.getAccountConfigValue("PHR_ACCOUNT_ID", AppConstants.emptyTextA);
            String deviceId = AppUtils.getDeviceId(screen.appContext);
            int appVersion = AppUtils.getVersionCode(screen.appContext);
            AppPreferences appPreferences = AppPreferences.getInstance(screen.appContext);
            // All three values are committed before the sender thread starts. The sender's error
            // path removes GCM_REG_ID, so it acts on a value that is already saved, and a failed
            // send makes checkPrerequisites register again on the next start.
            appPreferences.putString("DEVICE_ID", deviceId);
            appPreferences.putString("GCM_REG_ID", screen.registrationId);
            appPreferences.putInt("APP_VERSION", appVersion);
            appPreferences.commit();

            new Thread(new PushDeviceIdSender(screen ,screen.registrationId, deviceId, screen.appContext)).start();

        }
        catch(IOException ioexception)
        {
            message = "Error :" + ioexception.getMessage();
        }
        return message;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return registerInBackground();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
    }
}
