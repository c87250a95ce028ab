/*
 * Completes logout once the server answers, whatever the response body holds. It dismisses the
 * progress dialog on the UI thread, turns off ENABLE_ALL_REMINDER and marks the application logged
 * out. It then cancels every queued request, clears the stored session through
 * LoginManager.clearSession, and restarts the app at an entry screen chosen by package name before
 * calling Core.logout().
 */
package com.selsadex.model;

import com.selsadex.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.helpshift.Core;
import com.selsadex.CoreSystemContext;

/**
 * Declared with the raw Listener type, so onResponse receives the reply as an Object and never
 * reads it.
 */
final class LogoutResponseListener implements com.android.volley.Response.Listener {
    final LoginManager loginManager;
    final Activity activity;
    final ProgressDialog dialog;
    final Context context;

    LogoutResponseListener(LoginManager loginManager, Activity activity,
                           ProgressDialog dialog, Context context) {
        this.loginManager = loginManager;
        this.activity = activity;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public final void onResponse(Object response) {
        if (activity != null) {
            activity.runOnUiThread(new DismissDialogTask(this));
        }
        loginManager.preferences.putBoolean(
                "ENABLE_ALL_REMINDER", false);
        loginManager.preferences.commit();
        ((CoreSystemContext) context).loggedOut = true;
        CoreSystemContext appContext = (CoreSystemContext) context;
        if (appContext.requestQueue != null) {
            com.android.volley.RequestQueue queue = appContext.requestQueue;
            // Mark every request still held by the queue as cancelled
            queue.cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
                @Override
                public boolean apply(com.android.volley.Request<?> request) {
                    // Because the filter matches every request, none are kept, and Volley delivers
                    // no response for a cancelled request.
                    return true;
                }
            });
        }
        try {

            // The session is cleared before the restart, so the entry screen starts with no token
            // or profile in storage.
            loginManager.clearSession(activity);

            Class<?> cls;
            if (loginManager.context
                    .getPackageName()
                    .equalsIgnoreCase(
                            "com.selsadex.xtremum")) {
                cls = Class
                        .forName(loginManager.context
                                .getPackageName()
                                + ".controller.LoginRegisterActivity");
            } else if (loginManager.context
                    .getPackageName()
                    .equalsIgnoreCase(
                            "com.selsadex.manipalcampusclinics")) {
                cls = Class
                        .forName(loginManager.context
                                .getPackageName()
                                + ".controller.SplashScreenForManipal");
            } else {
                cls = Class
                        .forName(loginManager.context
                                .getPackageName()
                                + ".controller.HomeScreen");
            }
            Intent intent = new Intent(
                    loginManager.context, cls);
            // makeRestartActivityTask builds an intent that clears the existing task and starts
            // this screen as its root, so Back cannot return to the screens from the session.
            intent = Intent
                    .makeRestartActivityTask(intent.getComponent());
            activity.startActivity(intent);
            activity.overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.empty_anim);
            // Runs only when the entry screen was started; a failed class lookup skips it.
            Core.logout();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        }
    }
}
