/*
 * Dialog-styled activity that shows title and message texts passed in its extras. It can add the
 * named doctor to the user's care team and tracks whether the user's email is verified. On each
 * resume it asks the server for the verified status. A true answer hides the resend controls and
 * caches the flag in preferences. The resend button requests a new code, and on success a
 * countdown hides the controls until onCountdownFinished shows them again. Both requests deliver
 * their answers to onSuccess, which routes them by action name.
 */
package com.selsadex.xtremum.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.model.CareTeamManager;
import com.selsadex.xtremum.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessageDialog extends Activity implements View.OnClickListener, ApiRequests.ResponseListener, ResendCountdownTimer.OnCountdownFinishListener {

 Activity activity;
 protected AppPreferences prefs;
 /**
  * The action names are used both when sending requests and when routing responses in onSuccess,
  * so each pair must stay identical.
  */
 private final String regenerateOtpAction="regenerateOtp";
 private final String emailStagingType="ACT_EMAIL";
 protected ResendCountdownTimer countdownTimer = null;
 Button resendButton;
 protected String userId,doctorName,addDoctorText;
 /**
  * Passed as the request tag to each ApiRequests.sendAsync call.
  */
 final String tag = this.getClass().getName();
 boolean isFromSelsadex;

 RelativeLayout headerLayout,footerLayout;

 private final String verifiedStatusAction="getContactVerifiedStatus";
 private TextView emailMsgView, headerText, successMsgView, alertMsgView, emailWaitMsgView;
 Button addDoctorButton;
 private Button mailSendButton;
 private TextView emailVerifiedButton;
 ImageView closeImage;

 ProgressBar loadingProgress;
 private CareTeamManager careTeamRepository;
 Context appContext;


 /**
  * The doctor ids stay 0 when the extras lack them, and are passed on unchanged to the care team
  * and to CareTeamActivity.
  */
 long doctorId = 0;
 long doctorPersonId = 0;


 @Override
 protected void onCreate(final Bundle savedInstanceState) {

  // A window feature must be requested before any content view is set.
  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
  super.onCreate(savedInstanceState);
  // The dialog slides in from the bottom; closeDialog plays the matching bottom_out animation.
  overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
  this.setContentView(R.layout.layout_add_to_careteam_appointment);

  appContext = getApplicationContext();
  activity = this;
  addDoctorButton = (Button) findViewById(R.id.btnAddDocToCareTeam);
  addDoctorButton.setOnClickListener(this);

  headerLayout = (RelativeLayout) findViewById(R.id.rltHeader);
  footerLayout = (RelativeLayout) findViewById(R.id.rltFooter);
  closeImage = (ImageView) findViewById(R.id.imgClose);

  headerLayout.setOnClickListener(this);



  prefs = AppPreferences.getInstance(appContext);
  userId = prefs.getString("USERID");//No I18N
  // Long.parseLong requires USERID to be stored in preferences as a decimal number string.
  careTeamRepository = ((CoreSystemContext) appContext).getCareTeam(appContext, Long.parseLong(userId));

  headerText = (TextView) findViewById(R.id.txtHeader);
  emailMsgView = (TextView) findViewById(R.id.txtEmailMSG);
  emailWaitMsgView = (TextView) findViewById(R.id.txtEmailWaitMSG);
  alertMsgView = (TextView) findViewById(R.id.txtEmailAlertMSG);
  successMsgView = (TextView) findViewById(R.id.txtMSG);
  resendButton = (Button) findViewById(R.id.btnResend);
  resendButton.setPaintFlags(resendButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
  mailSendButton = (Button) findViewById(R.id.btnMailSend);
  loadingProgress = (ProgressBar) findViewById(R.id.pbLoadingEV);
  emailVerifiedButton = (Button) findViewById(R.id.btnEmailVerified);
  // The cached flag sets the initial layout before the server answers, so a user already known as
  // verified never sees the verification prompt.
  if(prefs.getBoolean("IS_EMAIL_VERIFIED", false)) {//No I18N
   findViewById(R.id.layoutEmailVerifiedStatus).setVisibility(View.GONE);
   alertMsgView.setVisibility(View.GONE);
  }else{
   findViewById(R.id.layoutEmailVerifiedStatus).setVisibility(View.VISIBLE);
   alertMsgView.setVisibility(View.VISIBLE);
  }

  resendButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    try {
     // The spinner is shown and the resend button hidden while the request is pending; onError
     // reverses this only if the spinner is still showing.
     loadingProgress.setVisibility(View.VISIBLE);
     resendButton.setVisibility(View.GONE);
     JSONObject input = new JSONObject();
     input.put("stagingType", emailStagingType);//No I18N
     input.put("accountCode", AppConstants.emptyTextA);//No I18N
     ApiRequests.sendAsync(appContext, input, 1, regenerateOtpAction, AppConstants.patientAppName, tag, true, Request.Priority.IMMEDIATE, CustomMessageDialog.this);
    } catch (JSONException e) {
     e.printStackTrace();
    }
   }
  });

  // Tapping the email message re-checks the verified status on demand.
  emailMsgView.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    fetchVerifiedStatus();
   }
  });




  final Bundle data = getIntent().getExtras();
  if (data != null) {
   if (data.containsKey("title")) {
    headerText.setText(data.getString("title"));
   }
   if (data.containsKey("successMsg")) {
    successMsgView.setText(data.getString("successMsg"));
   }
   if (data.containsKey("alertMsg")) {
    alertMsgView.setText(data.getString("alertMsg"));
   }
   if (data.containsKey("doctorId")) {
    doctorId = data.getLong("doctorId");
   }
   if (data.containsKey("doctorPersonId")) {
    doctorPersonId = data.getLong("doctorPersonId");
   }
   // The add-doctor button is hidden in the layout and shown only for a named doctor.
   if (data.containsKey("doctorName")) {
    doctorName = data.getString("doctorName");
    addDoctorText = "Add Dr."+doctorName+" to care team.";//No I18N
    addDoctorButton.setText(addDoctorText);
    addDoctorButton.setVisibility(View.VISIBLE);
   }
   if (data.containsKey("isFromSelsadex")) {
    isFromSelsadex = data.getBoolean("isFromSelsadex");
   }
  }
 }

 @Override
 protected void onResume() {
  super.onResume();
  // The status is fetched each time the activity returns to the foreground, so a verification
  // completed elsewhere is picked up.
  fetchVerifiedStatus();
 }

 @Override
 protected void onDestroy() {
  // Cancelling the timer stops it from calling onCountdownFinished on views that are already
  // destroyed.
  if (countdownTimer != null) {
   countdownTimer.cancel();
  }
  super.onDestroy();
 }

 @Override
 public void onBackPressed() {
  // super.onBackPressed already finishes the activity; closeDialog adds the slide-out exit
  // animation.
  super.onBackPressed();
  closeDialog();
 }

 private void closeDialog() {
  this.finish();
  // The exit animation only applies when set right after finish.
  overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
 }

 @Override
 public void onSuccess(String response, String action) {

  if(regenerateOtpAction.equalsIgnoreCase(action)){
   loadingProgress.setVisibility(View.GONE);
    new Handler().postDelayed(new Runnable() {
     @Override
     public void run() {
      mailSendButton.setVisibility(View.GONE);
      resendButton.setVisibility(View.GONE);
      emailMsgView.setVisibility(View.GONE);
      emailWaitMsgView.setVisibility(View.VISIBLE);
      // Any running countdown is cancelled before a new one starts, so repeated successes never
      // leave two timers calling back.
      if (countdownTimer != null) {
       countdownTimer.cancel();
      }
      // When the timer ends, it calls onCountdownFinished on this activity.
      countdownTimer = new ResendCountdownTimer(CustomMessageDialog.this, AppConstants.thirtySecondsMillis, AppConstants.oneSecondMillis);
      countdownTimer.start();
     }
    }, 50);

  }else if(verifiedStatusAction.equalsIgnoreCase(action)){
   try{
    JSONObject object=new JSONObject(response);
    // Only a true value updates the views and the cache. A false value, a missing key or a parse
    // failure is swallowed and changes nothing.
    boolean value=object.getBoolean("isVarified");
    if(value){
     mailSendButton.setVisibility(View.GONE);
     resendButton.setVisibility(View.GONE);
     emailMsgView.setVisibility(View.GONE);
     emailWaitMsgView.setVisibility(View.GONE);
     emailVerifiedButton.setVisibility(View.VISIBLE);
     // The persisted flag makes the next onCreate hide the verification layout at once.
     prefs.putBoolean("IS_EMAIL_VERIFIED",value);//No I18N
     prefs.commit();

    }
   }catch (Exception e){}
  }
 }

 /**
  * Sends the USER_NAME preference as the contact. Any exception while building or sending the
  * request is ignored, so no answer ever arrives for it.
  */
 public void fetchVerifiedStatus(){
  try {
   JSONObject input = new JSONObject();
   input.put("contact", prefs.getString("USER_NAME"));//No I18N
   ApiRequests.sendAsync(appContext, input, 0, verifiedStatusAction, AppConstants.patientAppName, tag, true, Request.Priority.IMMEDIATE, CustomMessageDialog.this);
  } catch (Exception e) {
  }
 }

 @Override
 public void onError(VolleyError error) {
  // onError receives no action name, so spinner visibility tells a failed resend apart from a
  // failed status check; only the resend click shows the spinner.
  if (loadingProgress.getVisibility() == View.VISIBLE) {
   loadingProgress.setVisibility(View.GONE);
   resendButton.setVisibility(View.VISIBLE);
  }
 }

 @Override
 public void onCountdownFinished() {
  // When the countdown ends, the resend option and email message are restored and the waiting text
  // is hidden.
  mailSendButton.setVisibility(View.GONE);
  resendButton.setVisibility(View.VISIBLE);
  emailMsgView.setVisibility(View.VISIBLE);
  emailWaitMsgView.setVisibility(View.GONE);
 }

 @Override
 public void onClick(View v) {
  if(v.getId() == R.id.rltHeader) {
   closeDialog();

  } else if(v.getId() == R.id.btnAddDocToCareTeam) {

   // The doctor is added first. CareTeamActivity then opens with the same ids and a "from" marker,
   // and this dialog finishes.
   careTeamRepository.addToCareTeam(doctorId, doctorPersonId, isFromSelsadex);

   Intent intent = new Intent(activity, CareTeamActivity.class);  //No i18N
   intent.putExtra("from", "CustomMessageDialog");//No i18N
   intent.putExtra("doctorId", doctorId);//No i18N
   intent.putExtra("doctorPersonId", doctorPersonId);
   intent.putExtra("isFromSelsadex", isFromSelsadex);
   Toast.makeText(activity, "Doctor Added to Care Team.", Toast.LENGTH_LONG).show();
   startActivity(intent);
   finish();

  }
 }
}
