/*
 * Drives a post-action thank-you screen. It shows a label and message from the intent extras,
 * tracks email verification, offers a rate-limited resend of the verification OTP, and can add a
 * doctor to the care team. onCreate reads the extras and loads the care team, which may clear the
 * add-to-care-team flag, then binds views and click handlers. onResume either shows the verified
 * state and starts a ten-second auto-close, or asks the server for the verification status.
 * onSuccess handles both the status reply and the resend reply, restarting resendTimer, whose
 * finish (onCountdownFinished) re-shows the resend link. onError restores the link after a failed
 * request.
 */
package com.selsadex.xtremum.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.model.CareTeamManager;
import com.selsadex.model.CareTeamMember;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.CareTeamActivity;
import com.selsadex.xtremum.controller.ResendCountdownTimer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyOfThanksActivity extends BaseActivity implements ApiRequests.ResponseListener, ResendCountdownTimer.OnCountdownFinishListener {
    /**
     * Passed to ApiRequests.sendAsync with every request made here.
     */
    static final String className = CopyOfThanksActivity.class.getSimpleName();
    private Button addToCareTeamButton;
    CareTeamManager careTeam;
    /**
     * Created only in onResume when the email is already verified. The close button cancels it so
     * its callback cannot call closeScreen again after the screen is finished.
     */
    ResendCountdownTimer verifyTimer;
    protected ArrayList<CareTeamMember> careTeamMembers;
    private String successLabel;
    private String successMessage;
    private String emailVerificationMessage;
    private TextView thankYouText;
    private TextView messageText;
    private TextView emailVerificationText;
    TextView resendText;
    private TextView verifiedStateText;
    private ImageView closeImage;
    Context context;
    /**
     * Replaced on each successful resend and cancelled once verification is confirmed, so at most
     * one resend countdown is meant to be running.
     */
    private ResendCountdownTimer resendTimer = null;
    ProgressBar progressBar;
    private AppPreferences prefs;
    /**
     * The request and dispatch code uses matching string literals rather than these three fields,
     * so a changed name must be updated in both places.
     */
    private final String stagingType = "ACT_EMAIL";
    private final String regenerateOtpMethod = "regenerateOtp";
    private final String verifiedStatusMethod = "getContactVerifiedStatus";
    long doctorId;
    long doctorPersonId;
    private String doctorName;
    /**
     * Starts false and can be set by the IS_SHOW_ADD_TO_CARE_TEAM extra, then forced back to false
     * by loadCareTeam. Its final value decides the button label and footer visibility in onCreate.
     */
    private boolean showAddToCareTeam = false;
    private String addToCareTeamLabel = "";
    boolean fromSelsadex;
    private String userId;

    // Hides the "add to care team" option when the doctor is already a member.
    private void loadCareTeam() {
        // Requires context to be the application context set in onCreate, which must be a
        // CoreSystemContext. Long.parseLong throws NumberFormatException if the stored USERID is
        // missing or not numeric.
        this.careTeam = ((CoreSystemContext) this.context).getCareTeam(this.context, Long.parseLong(this.userId));
        this.careTeamMembers = new ArrayList();
        this.careTeamMembers.addAll(this.careTeam.careTeam);
        // With an empty team there is nothing to compare, so the flag keeps the value it got from
        // the extras.
        if (this.careTeamMembers == null || this.careTeamMembers.size() <= 0) {
            Logger.log("TAG", "in else loop where care team list size = " + this.careTeamMembers.size());
            return;
        }
        int i = 0;
        // Linear scan that stops at the first member whose personId equals doctorPersonId. For
        // example, doctorPersonId 42 and member ids [7, 42] match at i = 1, which hides the
        // option.
        while (i < this.careTeamMembers.size()) {
            if (this.doctorPersonId == this.careTeam.getMember(i).personId.longValue()) {
                this.showAddToCareTeam = false;
                return;
            } else {
                i++;
            }
        }
    }

    @Override
    public void onCountdownFinished() {
        // runOnUiThread makes sure the view change happens on the UI thread, whatever thread the
        // timer calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CopyOfThanksActivity.this.resendText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onSuccess(String object, String method) {
        if ("regenerateOtp".equalsIgnoreCase(method)) {
            // Hides the spinner that the resend click showed.
            this.progressBar.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CopyOfThanksActivity.this.resendText.setVisibility(View.GONE);
                    CopyOfThanksActivity.this.verifiedStateText.setText("Please check your email");
                    CopyOfThanksActivity.this.verifiedStateText.setTextColor(CopyOfThanksActivity.this.getResources().getColor(R.color.color_1A9715));
                    // Cancels any running resend countdown before a new one replaces it, so an old
                    // timer cannot re-show the link early.
                    if (!(CopyOfThanksActivity.this.resendTimer == null || CopyOfThanksActivity.this.resendTimer == null)) {
                        CopyOfThanksActivity.this.resendTimer.cancel();
                    }
                    // Duration is AppConstants.thirtySecondsMillis and the tick is
                    // oneSecondMillis. The activity is the listener, so the resend link stays
                    // hidden until this countdown finishes.
                    CopyOfThanksActivity.this.resendTimer = new ResendCountdownTimer(CopyOfThanksActivity.this, AppConstants.thirtySecondsMillis, AppConstants.oneSecondMillis);
                    CopyOfThanksActivity.this.resendTimer.start();
                }
            }, 50);
        } else if ("getContactVerifiedStatus".equalsIgnoreCase(method)) {
            this.progressBar.setVisibility(View.GONE);
            // Any parse failure, including a missing "isVarified" key, is swallowed. The spinner
            // stays hidden and the screen keeps the state that onResume set.
            try {
                JSONObject response = new JSONObject(object);
                // The key must match the server's spelling "isVarified". getBoolean throws if the
                // key is absent.
                boolean isEmailVerified = response.getBoolean("isVarified");
                if (isEmailVerified) {
                    // The verified flag is persisted and committed before the view changes.
                    this.prefs.putBoolean("IS_EMAIL_VERIFIED", isEmailVerified);
                    this.prefs.commit();
                    this.verifiedStateText.setText("Email Verified");
                    this.verifiedStateText.setTextColor(getResources().getColor(R.color.color_1A9715));
                    this.emailVerificationText.setVisibility(View.GONE);
                    this.resendText.setVisibility(View.GONE);
                    if (this.resendTimer != null) {
                        this.resendTimer.cancel();
                    }
                    // This two-second auto-close timer is not stored in a field, so the close
                    // button cannot cancel it.
                    new ResendCountdownTimer(new ResendCountdownTimer.OnCountdownFinishListener() {
                        @Override
                        public void onCountdownFinished() {
                            CopyOfThanksActivity.this.closeScreen();
                        }
                    }, 2000, 1000).start();
                    return;
                }
                // Not verified yet: shows the resend link, the close icon and the message, with
                // the state text in red.
                this.resendText.setVisibility(View.VISIBLE);
                this.closeImage.setVisibility(View.VISIBLE);
                this.emailVerificationText.setVisibility(View.VISIBLE);
                this.verifiedStateText.setText("Email verification pending");
                this.verifiedStateText.setTextColor(getResources().getColor(R.color.Red));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onError(VolleyError volleyError) {
        // 8 is View.GONE, 0 is View.VISIBLE, and the Toast duration 0 is Toast.LENGTH_SHORT.
        // Re-showing the link lets the user retry after a failed resend or status request.
        this.progressBar.setVisibility(8);
        this.resendText.setVisibility(0);
        Toast.makeText(this, "Request failed. Please try again.", 0).show();
    }

    public void closeScreen() {
        finish();
        // overridePendingTransition is called right after finish so this exit uses the bottom-out
        // animation.
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the layout is inflated into a
        // fullscreen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_thanks);
        // The application context is used for preferences, API calls and the CoreSystemContext
        // cast in loadCareTeam.
        this.context = getApplicationContext();
        this.prefs = AppPreferences.getInstance(this.context);
        Bundle extras = getIntent().getExtras();
        // Extras are optional, but emailVerificationMessage is read with length() below, so
        // callers must supply it.
        if (extras != null) {
            this.successLabel = extras.getString("successLabel");
            this.successMessage = extras.getString("successMessage");
            this.emailVerificationMessage = extras.getString("emailVerificationMessage");
            if (extras.containsKey("doctorId")) {
                // Without these extras the doctor ids stay 0 and are still sent on the
                // add-to-care-team click.
                this.doctorId = extras.getLong("doctorId", 0);
            }
            if (extras.containsKey("doctorPersonId")) {
                this.doctorPersonId = extras.getLong("doctorPersonId", 0);
            }
            if (extras.containsKey("doctorName")) {
                this.doctorName = extras.getString("doctorName");
                // The name is appended right after "Dr." with no space.
                this.addToCareTeamLabel = "Add Dr." + this.doctorName + " to care team.";
            }
            if (extras.containsKey("isFromSelsadex")) {
                this.fromSelsadex = extras.getBoolean("isFromSelsadex", false);
            }
            if (extras.containsKey("IS_SHOW_ADD_TO_CARE_TEAM")) {
                this.showAddToCareTeam = extras.getBoolean("IS_SHOW_ADD_TO_CARE_TEAM", false);
            }
        }
        this.prefs = AppPreferences.getInstance(this.context);
        this.userId = this.prefs.getString("USERID");
        // Runs after the extras and userId are read, so it can override the extra flag before the
        // flag decides the label and footer.
        loadCareTeam();
        this.thankYouText = (TextView) findViewById(R.id.txtThankYou);
        this.messageText = (TextView) findViewById(R.id.txtMessage);
        this.emailVerificationText = (TextView) findViewById(R.id.txtEmailVerificationMessage);
        this.resendText = (TextView) findViewById(R.id.txtResend);
        this.verifiedStateText = (TextView) findViewById(R.id.txtEmailVerifiedState);
        this.progressBar = (ProgressBar) findViewById(R.id.pbLoadingEV);
        this.closeImage = (ImageView) findViewById(R.id.imgClose);
        this.addToCareTeamButton = (Button) findViewById(R.id.btnAddDocToCareTeam);
        if (this.showAddToCareTeam) {
            this.addToCareTeamButton.setText(this.addToCareTeamLabel);
        }
        // An empty verification message leaves the view at its layout visibility.
        if (this.emailVerificationMessage.length() > 0) {
            this.emailVerificationText.setVisibility(View.VISIBLE);
        }
        // 8 = Paint.UNDERLINE_TEXT_FLAG
        this.resendText.setPaintFlags(this.resendText.getPaintFlags() | 8);
        this.thankYouText.setText(this.successLabel);
        this.messageText.setText(this.successMessage);
        this.emailVerificationText.setText(this.emailVerificationMessage);
        // Adds the doctor through the care team loaded above, opens CareTeamActivity with the same
        // ids and from="CustomMessageDialog", then closes this screen.
        this.addToCareTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CopyOfThanksActivity.this.careTeam.addToCareTeam(CopyOfThanksActivity.this.doctorId, CopyOfThanksActivity.this.doctorPersonId, CopyOfThanksActivity.this.fromSelsadex);
                Intent intent = new Intent(CopyOfThanksActivity.this, CareTeamActivity.class);
                intent.putExtra("from", "CustomMessageDialog");
                intent.putExtra("doctorId", CopyOfThanksActivity.this.doctorId);
                intent.putExtra("doctorPersonId", CopyOfThanksActivity.this.doctorPersonId);
                intent.putExtra("isFromSelsadex", CopyOfThanksActivity.this.fromSelsadex);
                Toast.makeText(CopyOfThanksActivity.this, "Doctor Added to Care Team.", Toast.LENGTH_LONG).show();
                CopyOfThanksActivity.this.startActivity(intent);
                CopyOfThanksActivity.this.closeScreen();
            }
        });
        View view;
        if (this.showAddToCareTeam) {
            view = findViewById(R.id.rltFooter);
            view.setVisibility(View.VISIBLE);
        } else {
            view = findViewById(R.id.rltFooter);
            view.setVisibility(View.GONE);
        }
        // Shows the spinner and hides the link until onSuccess or onError handles the
        // regenerateOtp reply. A JSON build failure leaves the spinner showing.
        this.resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CopyOfThanksActivity.this.progressBar.setVisibility(View.VISIBLE);
                CopyOfThanksActivity.this.resendText.setVisibility(View.GONE);
                try {
                    JSONObject request = new JSONObject();
                    request.put("stagingType", "ACT_EMAIL");
                    request.put("accountCode", AppConstants.emptyTextA);
                    ApiRequests.sendAsync(CopyOfThanksActivity.this.context, request, 1, "regenerateOtp", AppConstants.patientAppName, CopyOfThanksActivity.className, true, Request.Priority.IMMEDIATE, CopyOfThanksActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Cancels verifyTimer first so its delayed closeScreen does not run on a finished
        // activity.
        this.closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CopyOfThanksActivity.this.verifyTimer != null) {
                    CopyOfThanksActivity.this.verifyTimer.cancel();
                }
                CopyOfThanksActivity.this.closeScreen();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs each time the screen returns to the foreground, for example after the user
        // verifies in a mail app, so the check repeats every time.
        if (new NetworkChecker(this.context).isEmailVerified()) {
            // Auto-closes ten seconds after the verified state is shown.
            this.verifyTimer = new ResendCountdownTimer(new ResendCountdownTimer.OnCountdownFinishListener() {
                @Override
                public void onCountdownFinished() {
                    CopyOfThanksActivity.this.closeScreen();
                }
            }, 10000, 1000);
            this.verifyTimer.start();
            if (this.resendTimer != null) {
                this.resendTimer.cancel();
            }
            this.verifiedStateText.setVisibility(0);
            this.verifiedStateText.setText("Email Verified");
            this.emailVerificationText.setVisibility(View.GONE);
            this.verifiedStateText.setTextColor(getResources().getColor(R.color.color_1A9715));
            this.resendText.setVisibility(View.GONE);
            return;
        }
        this.resendText.setVisibility(View.VISIBLE);
        this.emailVerificationText.setVisibility(View.VISIBLE);
        this.verifiedStateText.setText("Email verification pending");
        this.verifiedStateText.setTextColor(getResources().getColor(R.color.Red));
        // The server reply arrives in onSuccess under "getContactVerifiedStatus", using the stored
        // USER_NAME as the contact. Failures while building the request are swallowed, leaving the
        // pending state shown.
        try {
            JSONObject request = new JSONObject();
            request.put("contact", this.prefs.getString("USER_NAME"));
            ApiRequests.sendAsync(this.context, request, 0, "getContactVerifiedStatus", AppConstants.patientAppName, className, true, Request.Priority.IMMEDIATE, this);
        } catch (Exception e) {
        }
    }
}
