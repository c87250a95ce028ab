/*
 * Shows a confirmation screen whose content comes from the launch intent's extras: a title and
 * message, an optional offer to add a doctor to the care team, and optional instruction notes.
 * onCreate reads the extras and the stored USERID, settles showAddToCareTeam through
 * checkCareTeamMembership, binds the views and then fills the instruction notes. Each onResume
 * checks email verification; if it is still pending it asks the server, and the Resend link sends
 * a second request. Replies to both requests arrive in onSuccess, told apart by the action string,
 * or in onError. Countdown timers close the screen once the email is verified, and Done and Cancel
 * cancel countdownTimer before finishing.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequests.ResponseListener;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.CareTeamManager;
import com.selsadex.model.CareTeamMember;
import com.selsadex.model.ContactInfo;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.PatientRecord;
import com.selsadex.xtremum.controller.CareTeamActivity;
import com.selsadex.xtremum.controller.ResendCountdownTimer;
import com.selsadex.xtremum.controller.ResendCountdownTimer.OnCountdownFinishListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ThanksActivity extends Activity implements OnClickListener, ResponseListener, OnCountdownFinishListener {
	private ImageView imgHolder;
	private TextView createProfileLabel, createProfileMessage,
			emailMessage, resendText, messageText, addToCareTeamText, instructionThirdText;
	private Button doneButton, cancelButton;
	private LinearLayout emailVerificationLayout, instructionsLayout, instructionNotesLayout;
	private TableRow emailRow, careTeamRow;
	private ResendCountdownTimer countdownTimer;
	private ProgressBar loadingProgress;
	/**
	 * successLabel and successMessage come from extras of the same names; userId comes from the
	 * USERID preference and decides whether the care team can be looked up.
	 */
	private String successLabel, successMessage, userId;
	private Context context;
	private boolean fromPartnerApp;
	/**
	 * Both stay 0 when the matching extras are absent; doctorPersonId, not doctorId, is what is
	 * matched against care team members.
	 */
	private long doctorId, doctorPersonId;
	private String doctorName;
	/**
	 * Starts false and becomes true only through the IS_SHOW_ADD_TO_CARE_TEAM extra;
	 * checkCareTeamMembership can only turn it back to false.
	 */
	private boolean showAddToCareTeam;
	private CareTeamManager careTeamManager;
	private String addDoctorLabel;
	private Typeface typeface;
	protected ArrayList<CareTeamMember> careTeamMembers;
	/**
	 * onSuccess picks its branch by comparing the reply's action with these strings, ignoring
	 * case, so each must match the action passed to ApiRequests.sendAsync.
	 */
	private final String stagingTypeEmail = "ACT_EMAIL", regenerateOtpAction = "regenerateOtp", contactVerifiedAction = "getContactVerifiedStatus";

	 /**
	  * Read in onCreate and, on Done, forwarded whole to the next screen.
	  */
	 Bundle intentExtras;
	private ArrayList<ContactInfo> labTestNotes;
	private static final String tag = ThanksActivity.class.getSimpleName();
	/**
	 * Restarted after each successful resend; it reports to this activity's onCountdownFinished,
	 * whereas countdownTimer closes the screen.
	 */
	private ResendCountdownTimer resendTimer = null;
	private AppPreferences sessionManager;

	/**
	 * The back key is ignored, so the screen closes only through its buttons, the care team link
	 * or a countdown.
	 */
	@Override
	public void onBackPressed() {
	}

	public ThanksActivity() {
			showAddToCareTeam = false;
			addDoctorLabel = "";
			labTestNotes = null;
		}

	/**
	 * Appends a header and a notes TextView to instructionNotesLayout for each item, so a list of
	 * two notes adds four views. Existing views are kept, so each call adds to what earlier calls
	 * left. ContactInfo items show title and notes; any other item is cast to PatientRecord and
	 * shows title and extra.
	 */
	private void addInstructionNotes(ArrayList<Object> labTestNotes)
	{
		// dp are converted to pixels for this screen's density and truncated by the cast; at
		// density 2.0, 5dp gives 10px of top padding and 20dp gives 40px of bottom padding, which
		// separates one note from the next header.
		int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				 getResources().getDisplayMetrics());

		int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				 getResources().getDisplayMetrics());

		for (int index = 0; index < labTestNotes.size(); index++) {

			TextView tvHeader = new TextView(this);
			tvHeader.setTextColor(getResources().getColor(
					R.color.color_1A9715));
			tvHeader.setTextSize(18);
			tvHeader.setTypeface(typeface);

			TextView tvNotes = new TextView(this);
			tvNotes.setTextColor(getResources().getColor(R.color.Black));
			tvNotes.setTextSize(14);
			tvNotes.setTypeface(typeface);
			tvNotes.setPadding(
					0,	// left
					topPadding,	// top
					0,			// right
					bottomPadding		// bottom
			);
			
			if(labTestNotes.get(index) instanceof ContactInfo)
			{
				tvHeader.setText(((ContactInfo) labTestNotes.get(index)).title);
				tvNotes.setText(((ContactInfo) labTestNotes.get(index)).notes);
				

			}
			else
			{
				tvHeader.setText(((PatientRecord) labTestNotes.get(index)).title);
				tvNotes.setText(((PatientRecord) labTestNotes.get(index)).extra);
			}

			instructionNotesLayout.addView(tvHeader);
			instructionNotesLayout.addView(tvNotes);
		}

	}
	// Hides the add-to-care-team option when the doctor is already on the user's care team.
	private void checkCareTeamMembership() {
		// The stored USERID must parse as a long here. An empty id hides the option, as there is
		// no care team to add to.
		if (TextUtils.isEmpty(userId)) {
			showAddToCareTeam = false;
		} else {
			careTeamManager = ((CoreSystemContext)context).getCareTeam(context,Long.parseLong(userId));
			careTeamMembers = new ArrayList<CareTeamMember>();
			// The loop indexes the manager through getMember(i) while taking its bound from this
			// copy, so both must list the same members in the same order.
			careTeamMembers.addAll(careTeamManager.careTeam);
			if (careTeamMembers != null && careTeamMembers.size() > 0) {
				for (int i = 0; i < careTeamMembers.size(); i++) {
					// One match is enough to hide the offer; with no match the flag keeps the
					// value taken from the extras.
					if (doctorPersonId == careTeamManager.getMember(i).personId) {
						showAddToCareTeam = false;
						break;
					}
				}
			} else {
				Logger.log("TAG","in else loop where care team list size = "+ careTeamMembers.size());
			}
		}
	}

	private void displayInstructions()
	{
		
		// Only the presence of showInstructions matters, not its value. The orderType extra must
		// be present whenever it is, because its value is compared without a null check;
		// HEALTH_PACKAGE shows the third instruction line.
		if(intentExtras.containsKey("showInstructions"))
		{
			instructionsLayout.setVisibility(View.VISIBLE);
			
			if(intentExtras.getString("orderType").equals("HEALTH_PACKAGE"))
			{
				instructionThirdText.setVisibility(View.VISIBLE);
			}
			
			else
			{
				instructionThirdText.setVisibility(View.GONE);
			}
		}
		if(intentExtras.containsKey("labTestInstructionNotes"))
		{
			ArrayList<ContactInfo> labTestNotes = (ArrayList<ContactInfo>) intentExtras.getSerializable("labTestInstructionNotes");
			// Notes whose notes text is empty are dropped; with three notes, one of them empty,
			// two header and notes pairs are shown. If none remain, the notes layout is left as it
			// was.
			ArrayList<Object> validLabTestNotes = new ArrayList<Object>();
			validLabTestNotes.clear();
			if(labTestNotes != null && labTestNotes.size() > 0)
			{
				for(ContactInfo contactInfo : labTestNotes)
				{
					if(!TextUtils.isEmpty(contactInfo.notes))
					{
						validLabTestNotes.add(contactInfo);
					}
				}
			}
			
			if(validLabTestNotes.size() > 0)
			{
				instructionNotesLayout.setVisibility(View.VISIBLE);
				addInstructionNotes(validLabTestNotes);
			}
		}
		if(intentExtras.containsKey("testPackageInstructionNotes"))
		{
			// The package note is shown even if its fields are empty, because no emptiness check
			// is made here.
			PatientRecord testPackageNotes = (PatientRecord) intentExtras.getSerializable("testPackageInstructionNotes");
			ArrayList<Object> validTestPackageNotes = new ArrayList<Object>();
			validTestPackageNotes.add(testPackageNotes);
			instructionNotesLayout.setVisibility(View.VISIBLE);
			addInstructionNotes(validTestPackageNotes);			
		}
		
	}

	@Override
	public void onClick(View v) {

		// Hides the link and shows the spinner while regenerateOtp is sent with method 1;
		// onSuccess or onError restores the link or hides the spinner.
		if (v.getId() == R.id.txtResend) {
			try {
				loadingProgress.setVisibility(View.VISIBLE);
				resendText.setVisibility(View.GONE);
				JSONObject emailObj = new JSONObject();
				emailObj.put("stagingType", stagingTypeEmail);
				emailObj.put("accountCode",	AppConstants.emptyTextA);
				emailObj.put("enterpriseCode",		AppConstants.emptyTextB);

				ApiRequests.sendAsync(context, emailObj,
						1, regenerateOtpAction,
						AppConstants.patientAppName, tag, true,
						Request.Priority.IMMEDIATE, this);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (v.getId() == R.id.txtAddToCareTeam) {
			// Adds the doctor, marks the link with the filled icon, then opens CareTeamActivity
			// with the doctor's ids and closes this screen.
			careTeamManager.addToCareTeam(doctorId, doctorPersonId, 
							fromPartnerApp);

			addToCareTeamText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.add_to_care_team_red_fill, 0, 0, 0);
			Intent careTeamIntent = new Intent(this, CareTeamActivity.class);
			careTeamIntent.putExtra("from", "CustomMessageDialog");
			careTeamIntent.putExtra("doctorId", doctorId);
			careTeamIntent.putExtra("doctorPersonId", doctorPersonId);
			careTeamIntent.putExtra("isFromSelsadex", fromPartnerApp);
			Toast.makeText(this, "Doctor Added to Care Team.", Toast.LENGTH_LONG).show();
			startActivity(careTeamIntent);
			finish();

		} else if (v.getId() == R.id.btnDone) {
			// Cancelling first stops a pending countdown from calling finish on a screen that is
			// already closing.
			if (countdownTimer != null)
				countdownTimer.cancel();

			// finish only marks the activity to close; the code below still runs and can start the
			// next screen.
			this.finish();

			if(intentExtras !=null && intentExtras.containsKey("action"))
			{
				Class<?> c = null;
				try {
					
		        	c = Class.forName("com.selsadex.xtremum.view.RegistrationActivity");
				} catch (ClassNotFoundException e) {
					
					e.printStackTrace();
				}

				// RegistrationActivity receives the same extras, including action, that this
				// screen was launched with.
				Intent profileIntent = new Intent(context, c);
				profileIntent.putExtras(intentExtras);
				startActivity(profileIntent);
			}
			
			
		} else if (v.getId() == R.id.btnCancel) {
			if (countdownTimer != null)
				countdownTimer.cancel();

			this.finish();
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The extras are read before super.onCreate because the theme has to be set before the
		// window is built: a full screen for instructions, a dialog otherwise.
		intentExtras = getIntent().getExtras();

		if(intentExtras != null && intentExtras.containsKey("showInstructions"))
		{
			this.setTheme(android.R.style.Theme);
		}
		else
		{
			this.setTheme(android.R.style.Theme_Dialog);
		}

		super.onCreate(savedInstanceState);
		AppUtils.init();
		this.setContentView(R.layout.layout_generic_alert_dialog);
		// With the dialog theme, a touch outside the window does not close it.
		setFinishOnTouchOutside(false);

		// The application context is used for preferences, network checks, API calls and the care
		// team lookup.
		context = this.getApplicationContext();
		sessionManager = AppPreferences.getInstance(context);

		intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			successLabel = intentExtras.getString("successLabel");
			successMessage = intentExtras.getString("successMessage");

			if (intentExtras.containsKey("doctorId")) {
				doctorId = intentExtras.getLong("doctorId");
			}
			if (intentExtras.containsKey("doctorPersonId")) {
				doctorPersonId = intentExtras.getLong("doctorPersonId");
			}
			if (intentExtras.containsKey("doctorName")) {
				doctorName = intentExtras.getString("doctorName");
				// A doctorName of "X" gives "Add Dr.X to care team.", with no space after "Dr.".
				addDoctorLabel = "Add Dr." + doctorName + " to care team.";
			}
			if (intentExtras.containsKey("isFromSelsadex")) {
				fromPartnerApp = intentExtras.getBoolean("isFromSelsadex");
			}
			if (intentExtras.containsKey("IS_SHOW_ADD_TO_CARE_TEAM")) {
	
				showAddToCareTeam = intentExtras
						.getBoolean("IS_SHOW_ADD_TO_CARE_TEAM");
			}
		}

		sessionManager = AppPreferences.getInstance(context);
		userId = sessionManager.getString("USERID");

		typeface = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf");

		// Must run after userId and doctorPersonId are loaded and before showAddToCareTeam is read
		// below.
		checkCareTeamMembership();

		imgHolder = (ImageView) findViewById(R.id.imgHolder);
		createProfileLabel = (TextView) findViewById(R.id.txtCreateProfileLabel);
		createProfileMessage = (TextView) findViewById(R.id.txtCreateProfileMessage);

		emailMessage = (TextView) findViewById(R.id.txtEmailMsg);
		resendText = (TextView) findViewById(R.id.txtResend);
		loadingProgress = (ProgressBar) findViewById(R.id.pbLoadingEV);
		messageText = (TextView) findViewById(R.id.txtMsg);

		addToCareTeamText = (TextView) findViewById(R.id.txtAddToCareTeam);

		doneButton = (Button) findViewById(R.id.btnDone);
		cancelButton = (Button) findViewById(R.id.btnCancel);

		emailVerificationLayout = (LinearLayout) findViewById(R.id.lnrEmailVerification);
		emailRow = (TableRow) findViewById(R.id.trEmail);
		careTeamRow = (TableRow) findViewById(R.id.trAddToCareTeam);
		
		instructionsLayout = (LinearLayout) findViewById(R.id.lnrInstructions);
		instructionThirdText = (TextView) findViewById(R.id.txtInstructionThird);
		instructionNotesLayout = (LinearLayout) findViewById(R.id.lnrInstructionNotes);

		resendText.setOnClickListener(this);
		addToCareTeamText.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Chooses between three layouts: the care team offer; a create-profile prompt with Cancel
		// when the action extra exists; or a plain okay with the cart image.
		if (showAddToCareTeam) {
			doneButton.setText(getString(R.string.confirmation_dialog_okay_button_label));
			careTeamRow.setVisibility(View.VISIBLE);
			addToCareTeamText.setText(addDoctorLabel);
			imgHolder
					.setImageResource(R.drawable.book_appt_confirmation);
		} else {

			careTeamRow.setVisibility(View.GONE);

			if(intentExtras.containsKey("action"))
			{
				doneButton.setText(getString(R.string.create_profile_dialog_create_button_label));
				imgHolder.setImageResource(R.drawable.user_action);
				cancelButton.setVisibility(View.VISIBLE);
				
			} 
			else {
				doneButton
						.setText(getString(R.string.confirmation_dialog_okay_button_label));
				imgHolder.setImageResource(R.drawable.cart);
			}
		}

		// OR-ing the flag adds the underline while keeping the paint flags already set.
		resendText.setPaintFlags(resendText.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		createProfileLabel.setText(successLabel);
		createProfileMessage.setText(successMessage);
		
		// Runs after the views are bound, because it writes into the instruction layouts.
		displayInstructions();
	}

	@Override
	public final void onSuccess(String responseString, String action)
	{
		// The spinner is hidden at once; the rest of the UI update is posted on the main thread to
		// run after 50ms.
		if (regenerateOtpAction.equalsIgnoreCase(action)) {

			loadingProgress.setVisibility(View.GONE);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					resendText.setVisibility(View.GONE);
					emailMessage.setText("Email sent.");
					emailMessage.setTextColor(getResources().getColor(
							R.color.color_1A9715));
					emailMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							0, 0);

					messageText.setVisibility(View.VISIBLE);
					messageText.setText(sessionManager
							.getString("USER_NAME"));

					// Any running resendTimer is cancelled first, so only one resend countdown
					// runs at a time.
					if (resendTimer != null) {
						resendTimer.cancel();
					}

					resendTimer = new ResendCountdownTimer(ThanksActivity.this,
							AppConstants.thirtySecondsMillis,
							AppConstants.oneSecondMillis);
					resendTimer.start();

				}
			}, 50);

		}

		else if (contactVerifiedAction.equalsIgnoreCase(action)) {

			loadingProgress.setVisibility(View.GONE);
			try {

				JSONObject jsonObject = new JSONObject(responseString);
				// The key is read as spelled, isVarified. A missing key or bad JSON throws and is
				// caught below, leaving the spinner hidden and the message unchanged.
				boolean isVarified = (jsonObject.getBoolean("isVarified"));

				if (isVarified) {
					// The verified state is stored and committed so later checks can find it in
					// preferences.
					sessionManager.putBoolean("IS_EMAIL_VERIFIED",
							isVarified);
					sessionManager.commit();

					emailMessage.setText("Email Verified.");
					emailMessage.setTextColor(getResources().getColor(
							R.color.color_1A9715));
					emailMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							0, 0);
					resendText.setVisibility(View.GONE);

					// Closes the screen after a 2000ms countdown with 1000ms ticks, so the user
					// briefly sees "Email Verified.".
					countdownTimer = new ResendCountdownTimer(new OnCountdownFinishListener() {

						@Override
						public void onCountdownFinished() {
							ThanksActivity.this.finish();
						}
					}, 2000L,
							1000L);
					countdownTimer.start();

				} else {

					resendText.setVisibility(View.VISIBLE);
					emailMessage
							.setText(getString(R.string.confirmation_dialog_email_verification_pending_message));
					emailMessage.setTextColor(getResources().getColor(
							R.color.Red));
				}

			} catch (Exception e) {

			}
		}
	}

	@Override
	public final void onError(VolleyError error)
	{
		// Used for both the resend and the status requests; showing the link again lets the user
		// retry.
		loadingProgress.setVisibility(View.GONE);
		resendText.setVisibility(View.VISIBLE);
		Toast.makeText(this, "Request failed. Please try again.", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Runs on each return to the screen, so verification is checked again, for example after
		// the user has opened the email elsewhere.
		messageText.setVisibility(View.GONE);

		NetworkChecker networkChecker = new NetworkChecker(context);

		if (networkChecker.isEmailVerified()) {

			// When the email is already verified, no request is sent and the screen closes after a
			// 10000ms countdown.
			countdownTimer = new ResendCountdownTimer(
					new OnCountdownFinishListener() {
						@Override
						public void onCountdownFinished() {
							ThanksActivity.this.finish();
						}
					}, 10000L,
					1000L);
			countdownTimer.start();

			emailVerificationLayout.setVisibility(View.VISIBLE);

			emailMessage.setText("Email Verified.");
			emailMessage.setTextColor(getResources().getColor(
					R.color.color_1A9715));
			emailMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			resendText.setVisibility(View.GONE);
		} else {

			emailVerificationLayout.setVisibility(View.VISIBLE);
			emailMessage
					.setText(getString(R.string.confirmation_dialog_email_verification_pending_message));
			emailMessage.setTextColor(getResources().getColor(
					R.color.Red));
			resendText.setVisibility(View.VISIBLE);
			emailMessage.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.pending, 0, 0, 0);

			try {

				JSONObject contactInfoObj = new JSONObject();
				contactInfoObj.put("contact",
						sessionManager.getString("USER_NAME"));

				// Asks for the verification status of the stored USER_NAME with method 0; the
				// reply goes to the getContactVerifiedStatus branch of onSuccess, which may close
				// the screen 2 s later.
				ApiRequests.sendAsync(context, contactInfoObj,
						0, contactVerifiedAction,
						AppConstants.patientAppName, tag, true,
						Request.Priority.IMMEDIATE, this);

			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onCountdownFinished() {
		// Called when resendTimer ends; it posts a runnable with an empty body to the UI thread,
		// so the screen keeps its current state.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
}
