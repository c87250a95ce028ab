/*
 * Drives the screen where a user verifies a mobile number with a one-time code. The code arrives
 * either typed, through activate from the button or the keyboard, or through
 * OTPIncommingMessageHandler, which calls onOtpReceived on the instance registered in onCreate.
 * Both paths end in verifyOtp, which sends the request through requestOtp. ApiRequests answers
 * through onSuccess or onError, keyed by action, and a successful verify stores the phone as
 * verified and moves on. A ResendCountdownTimer keeps resend disabled until onCountdownFinished.
 * Back and the header open a logout confirmation that onResult handles.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LoginManager;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.xtremum.AlertDialogHelper;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;
import com.selsadex.xtremum.view.MyFamilyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SetOTPActivity extends Activity implements View.OnClickListener, ApiRequests.ResponseListener, StringCallback, OTPIncommingMessageHandler.OtpCallback, ResendCountdownTimer.OnCountdownFinishListener
{

	protected final String ACTION_REGENERATE = "regenerateOtp";
	protected final String ACTION_VERIFY = "verifyOtp";
	protected final String STAGING_TYPE_MOBILE = "ACT_MOB";
	protected final String logTag = SetOTPActivity.class.getSimpleName();

	protected Typeface regularFont;
	protected Typeface semiboldFont;

	protected Context activityContext;
	protected Context appContext;
	private LoginManager sessionHelper;
	private ServerErrorMapper appSettings;
	protected AppPreferences preferenceManager;
	protected String stagingType;
	private String fromScreen;

	protected EditText otpInput;
	protected Button activateButton;
	protected Button resendButton;
	protected int enabledTextColor;
	protected int disabledTextColor;
	protected String sendingMessage = "Sending SMS";
	protected TextView messageText;
	protected TextView leftHeaderText;
	protected Button mailSendButton;
	ResendCountdownTimer resendTimer = null;
	protected ProgressBar loadingBar;
	protected TextView counterText;
	protected TextView headerText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The handler keeps this instance in a static field. onDestroy clears it only if it still
		// points here, so a newer instance's registration is kept.
		OTPIncommingMessageHandler.callback = this;
		AppUtils.init();
		setContentView(R.layout.otp_layout_ch);

		regularFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		semiboldFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");

		activityContext = this;
		appContext = activityContext.getApplicationContext();
		preferenceManager = AppPreferences.getInstance(appContext);
		sessionHelper = LoginManager.getInstance(appContext);
		appSettings = ServerErrorMapper.getInstance();

		otpInput = (EditText) findViewById(R.id.edtMobileOTP);
		messageText = (TextView) findViewById(R.id.textMSG);
		activateButton = (Button) findViewById(R.id.btnActivate);
		resendButton = (Button) findViewById(R.id.btnResend);
		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
		mailSendButton = (Button) findViewById(R.id.btnMailSend);
		counterText = (TextView) findViewById(R.id.textCounter);
		leftHeaderText = (TextView) findViewById(R.id.txtLeftHeader);
		headerText = (TextView) findViewById(R.id.textHeaderOTP);
		headerText.setOnClickListener(this);
		// Only the build with this one package name gets the white header text and the back-arrow
		// icon.
		if (this.getPackageName().equals("com.selsadex.xtremum"))
		{
			headerText.setTextColor(getResources().getColor(R.color.White));
			headerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_top_back, 0, 0, 0);
		}

		otpInput.setTypeface(regularFont);
		messageText.setTypeface(regularFont);
		activateButton.setTypeface(semiboldFont);
		resendButton.setTypeface(regularFont);
		resendButton.setPaintFlags(resendButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		resendButton.setOnClickListener(this);
		activateButton.setOnClickListener(this);
		otpInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				int id = v.getId();

				Logger.debug("TAG", "onEditorAction");

				// A null KeyEvent submits whatever the actionId is. With an event, only its
				// key-down submits, and only for the done action or Enter. For example, a hardware
				// Enter submits on ACTION_DOWN, and its ACTION_UP returns false.
				boolean shouldSubmit = (event == null || event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == EditorInfo.IME_ACTION_DONE || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				if (shouldSubmit)
				{
					if (id == R.id.edtMobileOTP)
					{
						Logger.debug("TAG", "doActivate");

						activate();
					}

					// Returning true consumes the action even when the view id does not match.
					return true;
				}
				return false;
			}
		});

		enabledTextColor = activityContext.getResources().getColor(R.color.otp_screen_text);
		disabledTextColor = activityContext.getResources().getColor(R.color.otp_screen_text);

		resendButton.setVisibility(View.VISIBLE);

		// buildRequest puts this value into every request body.
		stagingType = STAGING_TYPE_MOBILE;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			fromScreen = extras.getString("from");

			// The resend button starts disabled behind a countdown only when the extras name
			// registration or the splash screen as the source. From any other source, or with no
			// extras, it is left as the layout set it.
			if (!TextUtils.isEmpty(fromScreen) && (fromScreen.equals("Registration") || fromScreen.equals("SplashScreen")))
			{
				resendButton.setEnabled(false);
				resendButton.setTextColor(disabledTextColor);

				if (resendTimer != null)
				{
					resendTimer.cancel();
				}

				resendTimer = new ResendCountdownTimer(this, AppConstants.thirtySecondsMillis, AppConstants.oneSecondMillis, counterText, sendingMessage);
				resendTimer.start();
			}
		}

	}

	@Override
	protected void onDestroy()
	{
		if (OTPIncommingMessageHandler.callback == this)
		{
			OTPIncommingMessageHandler.callback = null;
		}
		if (resendTimer != null)
		{
			resendTimer.cancel();
		}
		super.onDestroy();
	}

	private void requestOtp(JSONObject request, String action, int requestType)
	{
		// For a regenerate request the button is enabled but then hidden, and the loading bar
		// takes its place. It reappears when onError shows it or after a regenerate success's
		// delayed step.
		if (action.equalsIgnoreCase(ACTION_REGENERATE))
		{
			resendButton.setEnabled(true);
		}

		resendButton.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility(View.VISIBLE);

		// The listener is this activity, so the reply arrives in onSuccess or onError.
		ApiRequests.sendAsync(appContext, request, requestType, action, AppConstants.patientAppName, logTag, true, com.android.volley.Request.Priority.IMMEDIATE, this);
	}

	final void activate()
	{
		String verificationCode = otpInput.getText().toString();

		// Whitespace-only input counts as empty and shows a toast instead of sending a request.
		if (verificationCode != null && verificationCode.trim().length() > 0)
		{
			verifyOtp(verificationCode);
		} else
		{
			Toast.makeText(this, "Please enter otp sent on your mobile", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public final void onCountdownFinished()
	{
		resendButton.setTextColor(enabledTextColor);
		resendButton.setEnabled(true);
	}

	@Override
	public final void onError(com.android.volley.VolleyError volleyError)
	{
		String errorMessage = "";
		loadingBar.setVisibility(View.GONE);
		resendButton.setVisibility(View.VISIBLE);

		if (volleyError != null)
		{
			// A message equal to otp_doesNot_Match_Errorcode, ignoring case, shows otp_errorMSG;
			// any other error is turned into text by ErrorMessages. With a null error,
			// ServerErrorMapper supplies the text only if appSettings is set, and otherwise the
			// toast text is empty.
			errorMessage = getResources().getString(R.string.otp_doesNot_Match_Errorcode).equalsIgnoreCase(volleyError.getMessage()) ? getResources().getString(R.string.otp_errorMSG) : ErrorMessages.errorMessage(volleyError);
		} else if (appSettings != null)
		{
			errorMessage = "" + ServerErrorMapper.getErrorMessage("");
		}

		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void onOtpReceived(final String otp)
	{
		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one, such as the main thread.
		Handler handler = new Handler();

		resendButton.setVisibility(View.VISIBLE);
		resendButton.setEnabled(false);
		resendButton.setTextColor(disabledTextColor);

		if (resendTimer != null)
		{
			// Any earlier timer is cancelled before the new one starts, so only one timer updates
			// counterText and calls onCountdownFinished.
			resendTimer.cancel();
		}

		resendTimer = new ResendCountdownTimer(this, AppConstants.thirtySecondsMillis, AppConstants.oneSecondMillis, counterText, "Verifying mobile number");
		resendTimer.start();

		// The received code is written into the field and verified after a one-second delay.
		handler.postDelayed(new Runnable()
		{

			@Override
			public final void run()
			{
				otpInput.setText(otp);
				verifyOtp(otp);
			}
		}, 1000);
	}

	@Override
	public final void onSuccess(String responseString, String action)
	{
		loadingBar.setVisibility(View.GONE);

		// After a regenerate succeeds, mailSendButton shows for one second. Then it hides, and the
		// resend button reappears disabled behind a fresh countdown with an empty label.
		if (action.equalsIgnoreCase(ACTION_REGENERATE))
		{
			mailSendButton.setVisibility(View.VISIBLE);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{

				@Override
				public final void run()
				{
					mailSendButton.setVisibility(View.GONE);
					resendButton.setVisibility(View.VISIBLE);
					resendButton.setEnabled(false);
					resendButton.setTextColor(disabledTextColor);

					if (resendTimer != null)
					{
						resendTimer.cancel();
					}

					resendTimer = new ResendCountdownTimer(SetOTPActivity.this, AppConstants.thirtySecondsMillis, AppConstants.oneSecondMillis, counterText, "");
					resendTimer.start();
				}
			}, 1000);
		} else if (action.equalsIgnoreCase(ACTION_VERIFY))
		{
			if (resendTimer != null)
			{
				resendTimer.cancel();
			}

			// The flag is committed before any of the navigation below, so it is stored on both
			// the dialog path and the direct path.
			preferenceManager.putBoolean("IS_PHONE_VERIFIED", true);
			preferenceManager.commit();

			Intent intent = null;
			try
			{
				// For one specific package name the next screen is that package's HomeScreen
				// class, looked up by name; every other package goes to MyFamilyActivity. If the
				// lookup throws, intent stays null.
				Class<?> class1 = appContext.getPackageName().equalsIgnoreCase("com.selsadex.manipalcampusclinics") ? Class.forName(appContext.getPackageName() + ".controller.HomeScreen") : MyFamilyActivity.class;
				intent = new Intent(appContext, class1);
				intent.putExtra("from", fromScreen);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			catch (Exception e)
			{	e.printStackTrace();	}

			// With a non-empty response whose JSON has "imported", leaving the screen is handed to
			// the alert dialog. Otherwise the screen closes and the next one opens directly.
			if (responseString != null && responseString.trim().length() > 0)
			{
				try
				{
					JSONObject json = new JSONObject(responseString);
					if (json.has("imported"))
					{
						// optBoolean gives true only for a true boolean or the string "true" in
						// any case. Any other value of "imported" shows the not-found message.
						String message = json.optBoolean("imported")?"Health record imported successfully":"No health record found";
						new AlertDialogHelper();
						new AlertDialogHelper().showAlert(activityContext,message,intent);
					}
					else
					{
						finish();
						startActivity(intent);
					}
				}
				catch (Exception e)
				{
					// JSON that cannot be parsed falls back to the same direct navigation as a
					// response without the key.
					finish();
					startActivity(intent);
				}
			}
			else
			{
				// With an empty response, one specific package swaps the target for its own
				// WelcomeActivity, keeping the extra and the flag. If that class is not found, the
				// earlier intent is kept.
				if (this.getPackageName().equals("com.selsadex.metropolis"))
				{
					try
					{
						Class<?> class1 = Class.forName(this.getPackageName() + ".view.WelcomeActivity");
						intent = new Intent(appContext, class1);
						intent.putExtra("from",fromScreen);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					catch (ClassNotFoundException e)
					{	e.printStackTrace();	}
				}

				finish();
				startActivity(intent);
			}
		}
	}

	protected JSONObject buildRequest()
	{
		JSONObject req = new JSONObject();
		try
		{
			// Any exception is swallowed, and the object is returned as built so far.
			req.put("stagingType", stagingType);
		}
		catch (Exception e)
		{
		}

		return req;
	}

	@Override
	public final void onResult(String action)
	{
		// Only the logout action is handled. Logout builds its request with the stored token
		// first; the token is then cleared and committed.
		if (action.equals(AppConstants.dialogActionLogout))
		{
			sessionHelper.logout(this, (ProgressDialog) null);
			preferenceManager.putString("TOKEN", null);
			preferenceManager.commit();
		}
	}

	public void showLogoutDialog()
	{
		new DialogHelper().showConfirmDialog(SetOTPActivity.this, getString(R.string.no), getString(R.string.yes)
				, getString(R.string.logout_message), AppConstants.dialogActionLogout);
	}

	protected final void verifyOtp(String otp)
	{
		try
		{
			// A verify request carries the staging type from buildRequest plus the code. Any
			// exception, including one thrown inside requestOtp, is swallowed, and no error is
			// shown.
			JSONObject req = buildRequest();
			req.put("otp", otp);
			requestOtp(req, ACTION_VERIFY, 0);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onBackPressed()
	{
		showLogoutDialog();
	}

	@Override
	public void onClick(View view)
	{		
		if (view == resendButton)
		{
			JSONObject req = buildRequest();
			try
			{
				// accountCode is added only when AppConstants.emptyTextA is non-blank; otherwise
				// the regenerate request carries only the staging type.
				if(AppConstants.emptyTextA != null && AppConstants.emptyTextA.trim().length() > 0)
					req.put("accountCode",AppConstants.emptyTextA);
			}
			catch (JSONException e)
			{	e.printStackTrace();	}
			requestOtp(req, ACTION_REGENERATE, 1);
		}

		if (view == activateButton)
			activate();

		if(view == headerText)
			showLogoutDialog();
	}
}
