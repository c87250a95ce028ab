/*
 * Signs the user in through a Facebook SDK session, fetches their profile and passes its fields to
 * a details screen that is found by class name at runtime. onCreate checks connectivity and shows
 * a progress dialog whose dismissal closes this activity. It then replaces any open active session
 * with a new one and opens it for read with the shared statusCallback. The login result comes back
 * in onActivityResult, which forwards it to the active session and either re-opens the session or
 * closes the screen. Once the session is open, the callback issues a "me" request, and that
 * request's completion dismisses the dialog and starts the details activity.
 */
package com.selsadex.xtremum.social;

import com.selsadex.xtremum.R;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.selsadex.BaseActivity;
import com.selsadex.model.NetworkHelper;

import java.util.Arrays;
import java.util.List;

public class FacebookActivity extends BaseActivity {

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Shared by openForRead in onCreate and openActiveSession in onActivityResult, so both paths
     * end in the same profile request.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private NetworkHelper appHelper;

    /**
     * Acts only once the session reports open; other states and any exception passed in are
     * ignored here.
     */
    private final class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public final void call(Session session, SessionState state, Exception exception) {

            if (session.isOpened()) {
                // The Graph "me" request runs asynchronously, and its result is delivered to
                // onCompleted below.
                Request.newMeRequest(session, new Request.GraphUserCallback() {

                    @Override
                    public final void onCompleted(GraphUser user, Response response) {

                        // Dismissing runs the listener set in onCreate, which finishes this
                        // activity, so the details screen below is started while this one closes.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A null user leads only to the error toast; no screen is started.
                        if (user != null) {
                            Class className;
                            try {

                                // The target class is looked up by name as
                                // <package>.controller.SetDetailsActivity; if no such class
                                // exists, the exception is only printed and nothing starts.
                                if (context.getPackageName().equals("com.selsadex.metropolis")) {
                                    className = Class.forName(getApplicationContext().getPackageName() + ".controller.SetDetailsActivity");
                                } else {
                                    className = Class.forName(context.getPackageName() + ".controller.SetDetailsActivity");
                                }
                                Intent intent = new Intent(FacebookActivity.this, className);

                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("socialuserID", user.getId());
                                intent.putExtra("userFname", user.getFirstName());
                                intent.putExtra("userLname", user.getLastName());
                                // Gender is read as a raw Graph property and sent as null when the
                                // profile lacks it.
                                intent.putExtra("userGender", user.getProperty("gender") != null ? user.getProperty("gender").toString() : null);
                                intent.putExtra("userDOB", user.getBirthday());

                                // Email is required: a profile without an email property shows the
                                // error toast instead of starting the details screen, even though
                                // the other extras are already set.
                                if (user.getProperty("email") != null) {
                                    intent.putExtra("userEmail", user.getProperty("email").toString());
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Error. Please Try Again", Toast.LENGTH_LONG).show();
                                }
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Error. Please Try Again", Toast.LENGTH_LONG).show();
                        }
                    }
                }).executeAsync();
            }
        }
    }

    /**
     * Common exit for back, dialog dismissal, a session that did not open and the no-network case;
     * the slide-out transition pairs with the slide-in set in onCreate.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the login result so the SDK can finish opening the session and fire
        // statusCallback.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }


        Session session = Session.getActiveSession();
        // A missing or closed session is replaced with a new unopened one, which then fails the
        // isOpened check below and closes the screen.
        if (session == null || session.getState().isClosed()) {
            session = new Session.Builder(getApplicationContext()).build();
            Session.setActiveSession(session);
        }
        if (session.isOpened()) {
            // Re-opens the already open session without login UI, which routes it to
            // statusCallback for the profile request.
            Session.openActiveSession(this, false, statusCallback);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            closeActivity();
        }
    }


    @Override
    public void onBackPressed() {
        closeActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        setContentView(R.layout.activity_social);
        context = getApplicationContext();
        appHelper = NetworkHelper.getInstance();
        if (NetworkHelper.isNetworkConnected(getApplicationContext())) {

            progressDialog = new ProgressDialog(FacebookActivity.this);
            progressDialog.setMessage("Processing, Please wait...");
            progressDialog.show();
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    closeActivity();
                }
            });

            Session session = Session.getActiveSession();

            // Any open session is closed and its token cleared first, so the open below starts
            // from a new session rather than a cached token.
            if (session != null && session.isOpened()) {
                Session session2 = Session.getActiveSession();
                if (!session2.isClosed()) {
                    // end the user's single sign-on session
                    session2.closeAndClearTokenInformation();
                }
            }

            Session.OpenRequest request = new Session.OpenRequest(FacebookActivity.this);
            // email is needed by the check in onCompleted; public_profile covers the id and name
            // fields.
            List<String> perms = Arrays.asList(new String[]{"email", "public_profile"});
            request.setPermissions(perms);
            request.setCallback(statusCallback);
            // The new session is made active before opening, so onActivityResult forwards the
            // login result to it.
            session = new Session.Builder(getApplicationContext()).build();
            Session.setActiveSession(session);
            session.openForRead(request);

        } else {
            Toast.makeText(context, "Please check your internet connectivity.", Toast.LENGTH_LONG).show();
            closeActivity();
        }
    }
}
