/*
 * Adapts the inherited OTP entry screen to importing a health record. It restyles the inherited
 * views, reads the MRN, patient id and doctor account code passed by the previous screen, and
 * starts the resend countdown. buildRequest later puts those fields and a fixed staging type into
 * the request body.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selsadex.model.AppConstants;

import org.json.JSONObject;

public class ImportHealthOTP extends SetOTPActivity {
    private String mPhrPatientId;
    private String mMrn;
    private String mDoctorAccountCode;

    @Override
    public final void showLogoutDialog() {
        // Closing the screen takes the place of the logout dialog, leaving with a slide-out to the
        // right.
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
    }

    @Override
    protected final JSONObject buildRequest() {
        final JSONObject jsonObject = new JSONObject();
        // A null field, such as an extra missing from the intent, is left out of the body, because
        // org.json put with a null value removes the name. JSON errors are ignored and the partly
        // filled object is returned.
        try {

            jsonObject.put("stagingType", stagingType);
            jsonObject.put("mrn", mMrn);
            jsonObject.put("phrPatientId", mPhrPatientId);
            jsonObject.put("doctorAccountCode", mDoctorAccountCode);

        } catch (Exception e) {
        }
        return jsonObject;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right, matching the slide-out in showLogoutDialog.
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        final TextView headingText = (TextView) findViewById(R.id.textHeaderOTP);
        activateButton.setText(getResources().getString(R.string.health_profile_submitOTP));
        headingText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        //override default configuration
        headingText.setBackgroundColor(getResources().getColor(R.color.White));
        headingText.setTextColor(getResources().getColor(R.color.txt_green));
        findViewById(R.id.rltOTPparent).setBackgroundColor(getResources().getColor(R.color.color_FAFAFA));
        otpInput.setBackgroundResource(R.drawable.border_e2e2e2_background_transperent);
        otpInput.setTextColor(getResources().getColor(R.color.pc_black_7d7d7d));
        messageText.setTextColor(getResources().getColor(R.color.pc_black_7d7d7d));
        counterText.setTextColor(getResources().getColor(R.color.pc_black_7d7d7d));
        resendButton.setTextColor(getResources().getColor(R.color.pc_black_7d7d7d));
        mailSendButton.setTextColor(getResources().getColor(R.color.pc_black_7d7d7d));
        mailSendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sent_tick_dark_grey, 0, 0, 0);
        leftHeaderText.setVisibility(View.VISIBLE);
        headingText.setVisibility(View.INVISIBLE);
        leftHeaderText.setText(getResources().getString(R.string.health_profile_textHeader));

        // Swaps in this screen's enabled and disabled text colours; the resend button below starts
        // in the disabled one.
        enabledTextColor = activityContext.getResources().getColor(R.color.pc_black_7b7b7b);
        disabledTextColor = activityContext.getResources().getColor(R.color.txt_disabled_healthOTP);

        // Fixed staging type sent with every request from this screen.
        stagingType = "ACT_EX_MRN";
        // get Intent Data
        final Bundle bundle = getIntent().getExtras();
        // Each extra is read only if present; an absent one leaves its field null.
        if (bundle != null) {
            if (bundle.containsKey("mrn")) {
                mMrn = bundle.getString("mrn");
            }

            if (bundle.containsKey("phrPatientId")) {
                mPhrPatientId = bundle.getString("phrPatientId");
            }

            if (bundle.containsKey("doctorAccountCode")) {
                mDoctorAccountCode = bundle.getString("doctorAccountCode");
            }
        }

        headingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showLogoutDialog();
            }
        });

        // Resend stays disabled while a countdown timer runs, built from
        // AppConstants.thirtySecondsMillis and oneSecondMillis and given counterText.
        resendButton.setEnabled(false);
        resendButton.setTextColor(disabledTextColor);
        // start the resend countdown
        resendTimer = new ResendCountdownTimer(ImportHealthOTP.this, AppConstants.thirtySecondsMillis, AppConstants.oneSecondMillis, counterText, sendingMessage);
        resendTimer.start();
    }
}
