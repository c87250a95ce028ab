/*
 * Signs the user in with Google Sign-In through an auto-managed GoogleApiClient that requests
 * email. It then forwards the account id, email and display name to a details or registration
 * screen chosen by package name. onCreate checks connectivity, builds and connects the client, and
 * prepares a progress dialog whose dismissal closes the activity. onStart, onConnected and the
 * sign-in button all go through startSignIn, whose signInRequested flag lets the sign-in intent
 * launch once. The result returns in onActivityResult, where anything other than an OK sign-in
 * result closes the screen, and onStop clears the default account and disconnects.
 */
package com.selsadex.xtremum.social;

import com.selsadex.xtremum.R;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;

public class GoogleActivity extends FragmentActivity implements
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleActivity";
    /**
     * Request code for the sign-in intent; only a result carrying this code and RESULT_OK is
     * processed in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Resolution intents use this code, so their results fall into the else branch of
     * onActivityResult and close the activity.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private GoogleApiClient apiClient;
    private ProgressDialog progressDialog;
    /**
     * Last failure seen by onConnectionFailed; onCreate launches its resolution when it is already
     * set.
     */
    private ConnectionResult connectionResult;
    private Context context;
    private NetworkHelper appHelper;
    /**
     * Set by the first startSignIn call and not cleared anywhere in this class, so every later
     * call on this instance returns early.
     */
    private boolean signInRequested;

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    private void startSignIn() {
        if (signInRequested) {
            return;
        }
        signInRequested = true;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

        // A cancelled sign-in, or a result for any other request code, dismisses the dialog if it
        // is showing and closes the screen.
        if (requestCode == RC_SIGN_IN && responseCode == RESULT_OK) {
            Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], responseCode = [" + responseCode + "], intent = [" + intent + "]");
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            Log.d(TAG, "handleSignInResult:" + result.isSuccess());
            // A failed result or a null account skips to the reconnect below without starting any
            // screen, leaving the dialog up.
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                if(account != null){
                    // Dismissal triggers the listener from onCreate, which finishes this activity
                    // while the next screen starts.
                    progressDialog.dismiss();
                    account.getDisplayName();
                    Class className;
                    try {
                        // One package name gets SetDetailsActivity under the application package,
                        // a second (matched ignoring case) gets RegisterUserActivity, and all
                        // others get SetDetailsActivity; a missing class is only printed.
                        if (context.getPackageName().equals("com.selsadex.metropolis")) {
                            className = Class.forName(getApplicationContext().getPackageName() + ".controller.SetDetailsActivity");
                        } else if (context.getPackageName().equalsIgnoreCase("com.selsadex.manipalcampusclinics")) {
                            className = Class.forName(getApplicationContext().getPackageName() + ".controller.RegisterUserActivity");
                        } else {
                            className = Class.forName(context.getPackageName() + ".controller.SetDetailsActivity");
                        }

                        Intent detailsIntent = new Intent(GoogleActivity.this, className);
                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailsIntent.putExtra("socialuserID", account.getId());
                        detailsIntent.putExtra("userEmail", account.getEmail());
                        // The whole display name goes into userFname; no last name, gender or
                        // birth date extras are sent.
                        detailsIntent.putExtra("userFname", account.getDisplayName());
                        startActivity(detailsIntent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
            if (!apiClient.isConnecting()) {
                apiClient.connect();
            }
        } else {
            if (progressDialog.isShowing()){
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
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sign_in_button:
                startSignIn();
                break;

        }
    }

    @Override
    public void onConnected(Bundle arg0) {
        startSignIn();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // Resolution is attempted only while the progress dialog is visible; the failure is stored
        // in either case.
        if(progressDialog.isShowing()) {
            Log.d(TAG, "onConnectionFailed:" + result);
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the client simply tries to connect
                    // again.
                    apiClient.connect();
                }
            }
        }

        connectionResult = result;
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        AppUtils.init();
        setContentView(R.layout.activity_social);

        findViewById(R.id.sign_in_button);

        context = getApplicationContext();
        appHelper = NetworkHelper.getInstance();
        if (NetworkHelper.isNetworkConnected(getApplicationContext())) {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // The client is auto-managed by this activity and reports failures to
            // onConnectionFailed.
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();


            // Created here but shown only below when no failure is stored; dismissing it from any
            // path closes the activity.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Processing, Please wait...");
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    closeActivity();
                }
            });

            apiClient.connect();


            // connectionResult is filled only by onConnectionFailed; while it is null the dialog
            // is shown, and sign-in is left to onStart or onConnected.
            if (connectionResult == null) {
                progressDialog.show();
            } else {
                try {
                    // With a stored failure, sign-in is requested and the failure's resolution is
                    // launched; its result returns under REQUEST_CODE_RESOLVE_ERR.
                    startSignIn();
                    connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);

                } catch (IntentSender.SendIntentException e) {
                    // The stored failure is dropped so a new one can be recorded by the reconnect.
                    connectionResult = null;
                    apiClient.connect();
                }
            }

        } else {
            Toast.makeText(context, "Please check your internet connectivity.", Toast.LENGTH_LONG).show();
            closeActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onConnected and the button also request sign-in, but startSignIn launches the intent
        // only once per visit.
        startSignIn();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a connected client clears its default account and disconnects, so the account
        // picked here is not kept as the client's default.
        if(apiClient.isConnected()) {
            apiClient.clearDefaultAccountAndReconnect();
            apiClient.disconnect();
        }
    }
}
