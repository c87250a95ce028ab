/*
 * Runs a registration screen that collects an email, a phone number and a password, then sends
 * them to the server as one asynchronous request. The Register button is enabled only while the
 * terms toggle is checked, and taps on it go to onClick. onClick checks, in order, the email flag
 * set by the EmailValidator callbacks, the phone format and the local password rules, and it stops
 * at the first failure with a message. onSuccess stores the returned session values and opens
 * SetOTPActivity. onError shows either a toast or a dialog that can lead to LoginActivity.
 * onCreate also fills the fields from intent extras and may offer a Google account picker and a
 * phone-number fill after a permission grant.
 */
package com.selsadex.metropolis.controller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.controller.XtrDialogFragment;
import com.selsadex.metropolis.R;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.permission.PermissionFragment;
import com.selsadex.view.PopupDialogRight;
import com.selsadex.view.WebViewActivity;
import com.selsadex.xtremum.EmailValidator;
import com.selsadex.xtremum.controller.SetOTPActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, the listener for the register request and the
 * EmailValidator listener, so the callbacks and onClick share state through the fields below.
 */
public class SetDetailsActivity extends BaseActivity implements View.OnClickListener, ApiRequests.ResponseListener, EmailValidator.ValidationListener {

	/**
	 * UI References
	 */
	static int phoneTypeId, emailTypeId;
	/**
	 * The button is enabled only while the terms toggle is checked; see updateRegisterButton.
	 */
	protected Button registerButton;
	private TextView headerTitle, showPasswordText, hidePasswordText,
			termsText;
	private LinearLayout topLayout;
	EditText userNameField, userPhoneField;
	private EditText passwordField;
	private RelativeLayout loadingLayout;
	private LinearLayout showHidePasswordLayout;
	private ImageView showHidePasswordIcon;
	private ProgressBar loadingProgress;
	/**
	 * This icon is handed to EmailValidator, and when email validation is on, tapping it shows a
	 * popup that says whether the address was valid.
	 */
	ImageView validEmailIcon;
	private Typeface regularFont, lightFont, semiboldFont;
	private ToggleButton termsToggle;
	private Context context;
	private Context appContext;
	private AppPreferences sessionStore;
	private LoginManager localDataStore;
	/**
	 * Despite its name, this holds the MetropolisDatabase instance. It supplies the
	 * ENABLE_EMAIL_VALIDATION setting and is passed to EmailValidator.
	 */
	private MetropolisDatabase appPreferences;
	/**
	 * Only the value "YES", in any letter case, turns on the focus-loss email check and the icon
	 * popup.
	 */
	private String emailValidationSetting;
	EmailValidator emailChecker;
	/**
	 * The array is sized to all Google accounts, but only names matching the email pattern are
	 * written into it, packed from index 0.
	 */
	String[] accountEmails;
	/**
	 * variable used for handling Show/Hide Password
	 */
	private int passwordVisibleState = 0;
	/**
	 * This action name is sent with the register request and is not changed anywhere in this
	 * class.
	 */
	private String registerAction= "registerPatient";
	/**
	 * variables
	 **/

	String socialUserId = "", userEmail = "", pendingFirstName = "", pendingLastName = "",
			pendingGender = "", userDateOfBirth = "",  userPhone= "",userPassword = "";

	private final String logTag = SetDetailsActivity.class.getSimpleName();

	/**
	 * onClick refuses to register while this is false. onValidationComplete sets it, and onCreate
	 * forces it true when email validation is disabled.
	 */
	private boolean emailValidated = false;
	/**
	 * This only chooses the text and colour of the icon popup. It does not gate registration.
	 */
	boolean emailIdValid = false;

	/**
	 * Rebuilt on each register tap as a " _ "-separated list of the unmet character and length
	 * rules, then reformatted into the alert text.
	 */
	private String passwordHints = "";

	/**
	 * Holds the maximum-length message. It is set only when the entered password is longer than 15
	 * characters.
	 */
	private String passwordLengthError = "";

	/**
	 * Lists the same failed rules as passwordHints, plus the maximum-length message, in the order
	 * they were found. Every entry except the first hint starts with a space. It is used to build
	 * the over-length alert.
	 */
	private ArrayList<String> passwordErrors = new ArrayList<String>();

	/**
	 * Set Background for Register Button
	 * 
	 * @param isReady
	 */
	final void updateRegisterButton(final boolean isReady) {
		// The background and the enabled state change together, so the button looks inactive
		// exactly when its taps cannot reach onClick.
		if (isReady) {
			registerButton
					.setBackgroundResource(R.drawable.submit_button_bg);
			registerButton.setEnabled(true);
		} else {
			registerButton
					.setBackgroundResource(R.drawable.submit_button_bg_inactive);
			registerButton.setEnabled(false);
		}
	}

	/**
	 * Show/Hide Loading layout
	 * 
	 * @param isToShow
	 */
	private void showLoading(final boolean isToShow) {
		if (isToShow) {
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	

	/**
	 * Closes the screen with the same slide-out animation that onBackPressed uses.
	 */
	public void BackPress(View view) {
		this.finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	/**
	 * The spinner is hidden first. If the error or its message is null, nothing else is shown. A
	 * message equal to "1718" gets a two-button dialog, and any other message is shown as a long
	 * toast of the ErrorMessages text.
	 */
	@Override
	public final void onError(VolleyError error) {
		showLoading(false);
		if (error != null && error.getMessage() != null) {
			if(error.getMessage().equals("1718")){
				String message = ErrorMessages.errorMessage(error);
				XtrDialogFragment dialogFragment = new XtrDialogFragment();
				dialogFragment.message = message;
				dialogFragment.positiveText = "Ok";
				dialogFragment.positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				dialogFragment.negativeText = "Login";
				dialogFragment.negativeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The typed email goes to LoginActivity as "userName", and this screen
						// then finishes so it is not left behind in the back stack.
						Intent i_login = new Intent(getApplicationContext(), LoginActivity.class);
						i_login.putExtra("userName",userNameField.getText().toString());
						i_login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i_login);
						SetDetailsActivity.this.finish();
					}
				};
				dialogFragment.show(getSupportFragmentManager(), "UserAlreadyExist");
			} else {
				String message = ErrorMessages.errorMessage(error);
				Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * The action argument is not read. If a key is missing or the response is not valid JSON, the
	 * catch logs the message and nothing after the failing line runs, so neither the OTP screen
	 * nor the spinner change happens.
	 */
	@Override
	public final void onSuccess(String response, String action) {
		try {
			JSONObject object = new JSONObject(response);
			sessionStore.putString("TOKEN", object.getString("token"));
			sessionStore.putBoolean("IS_PHONE_VERIFIED", object.getBoolean("isCellPhoneVerified"));
			sessionStore.putBoolean("IS_EMAIL_VERIFIED", object.getBoolean("isEmailVerified"));
			sessionStore.putBoolean("IS_REGISTERPARTIAL", object.getBoolean("isRegistrationPartial"));
			sessionStore.putString("USERID", object.getString("userId").toString());
			sessionStore.putString("PERSONID", object.getString("personId").toString());
			// The user name is the email typed on this screen, not a value taken from the
			// response.
			sessionStore.putString("USER_NAME", userEmail);
			// The password is stored through the static AppPreferences setter rather than through
			// sessionStore.
			AppPreferences.setPassword(this.userPassword);
			sessionStore.putString("USER_PHONE", object.getString("personalCellPhone"));
			// All of the puts above are written out together by this single commit, before the
			// screen changes.
			sessionStore.commit();
			showLoading(false);
			// Finishing before the start removes this screen from the back stack, so going back
			// from SetOTPActivity does not return here. The "from" extra tells that screen the
			// flow came from registration.
			SetDetailsActivity.this.finish();
			final Intent intent = new Intent(SetDetailsActivity.this, SetOTPActivity.class);
			intent.putExtra("from", "Registration");
			startActivity(intent);
		} catch (Exception exception) {
			Logger.error(logTag, exception.getMessage());
		}
	}

	/**
	 * This EmailValidator callback decides whether onClick may proceed.
	 */
	@Override
	public final void onValidationComplete(boolean isValidEmail) {
		emailValidated = isValidEmail;
	}

	/**
	 * This second EmailValidator callback affects only the popup shown when the icon is tapped.
	 */
	@Override
	public final void onEmailValidated(boolean validEmailId) {
		emailIdValid = validEmailId;
	}

	/**
	 * Only requestCode 102 with RESULT_OK and non-null data does anything here. It finishes this
	 * screen, sets AppConstants.counter to modeSecond and opens LoginActivity with the returned
	 * "userName". super is always called last.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (data != null) {
			Logger.debug("TAG",
					"key from value = "
							+ data.getStringExtra("from"));

			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 102: {
					SetDetailsActivity.this.finish();
					Logger.debug("TAG", "user Nnme value = "
							+ data.getStringExtra("userName"));
					final Intent i = new Intent(SetDetailsActivity.this,
							LoginActivity.class);
					AppConstants.counter = AppConstants.modeSecond;
					i.putExtra("userName",
							data.getStringExtra("userName"));
					startActivity(i);

					break;
				}
				default:
					break;
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	/**
	 * Handles two views: the Register button runs validation and the request, and the show/hide
	 * layout toggles password masking.
	 */
	@Override
	public void onClick(View view) {
		if (view == registerButton) {
			// All three fields must be non-empty. A value made only of spaces counts as filled.
			if (!userNameField.getText().toString().equals("")
					&& !userPhoneField.getText().toString().equals("")
					&& !passwordField.getText().toString().equals("")) {

				userEmail = userNameField.getText().toString();
				userPhone = userPhoneField.getText().toString();
				userPassword = passwordField.getText().toString();
				
				// The checks run in order (email flag, then AppUtils.isValidPhone, then the
				// password rules), and only the first failure is reported.
				if (!emailValidated) {
					Toast.makeText(
							SetDetailsActivity.this,
							getResources().getString(
									R.string.EmailValidationMsg),
							Toast.LENGTH_LONG).show();
				}else if(!AppUtils.isValidPhone(userPhone)){
					Toast.makeText(
							SetDetailsActivity.this,
							getResources().getString(
									R.string.PhoneValidationMsg),
							Toast.LENGTH_LONG).show();
				} else {
					String enteredPassword = passwordField.getText().toString();
					boolean validate = true;
					String usrName = userNameField.getText().toString();

					String lowerCaseUserName = userNameField.getText()
							.toString();

					// reset the string Error for password

					passwordHints = "";
					// Clearing the list makes each tap report only the rules the current password
					// breaks.
					passwordErrors.clear();

					// initial validation for password

					if (enteredPassword.length() < 8) {
						// Each failed rule is written into passwordHints directly when it is
						// empty, and otherwise appended after " _ ". passwordErrors gets the same
						// text, with a leading space after the first entry, so both stay in the
						// same order.
						if (passwordHints.isEmpty()) {
							passwordHints = "8-15 characters";
							passwordErrors.add(passwordHints);

						} else {

							passwordHints += " _ 8-15 characters";
							passwordErrors.add(" 8-15 characters");

						}

						validate = false;
					}

					// The over-length message goes only into passwordErrors and
					// passwordLengthError, and its presence later selects the list-based alert.
					if (enteredPassword.length() > 15) {
						if (passwordLengthError.isEmpty()) {
							passwordLengthError = "The password can have a maximum of 15 characters";
							passwordErrors.add(passwordLengthError);

						} else {

							passwordLengthError = "The password can have a maximum of 15 characters";
							passwordErrors.add(passwordLengthError);

						}

						validate = false;

					}

					// again validation for password

					if (!enteredPassword.matches(".*[a-z].*")) {
						// String.matches must match the whole string, so the .* on each side turns
						// this into a "contains at least one" test. For example, "ABCDEFG1!" fails
						// here because it has no lowercase letter.
						if (passwordHints.isEmpty()) {
							passwordHints = "1 lower case letter (a-z)";
							passwordErrors.add(passwordHints);

						} else {

							passwordHints += " _ 1 lower case letter (a-z)";
							passwordErrors.add(" 1 lower case letter (a-z)");

						}

						validate = false;
					}
					if (!enteredPassword.matches(".*[A-Z].*")) {
						if (passwordHints.isEmpty()) {
							passwordHints = "1 upper case letter (A-Z)";
							passwordErrors.add(passwordHints);

						} else {

							passwordHints += " _ 1 upper case letter (A-Z)";
							passwordErrors.add(" 1 upper case letter (A-Z)");

						}
						validate = false;

					}

					if (!enteredPassword.matches(".*\\d.*")) {
						if (passwordHints.isEmpty()) {
							passwordHints = "1 digit (0-9)";
							passwordErrors.add(passwordHints);

						} else {

							passwordHints += " _ 1 digit (0-9)";
							passwordErrors.add(" 1 digit (0-9)");

						}
						validate = false;

					}

					// The class accepts whitespace and the listed ASCII punctuation. Inside the
					// brackets, ",-." forms a range from ',' to '.', which still covers all three
					// characters.
					if (!enteredPassword
							.matches(".*[!\\s\"#$%&'()*+,-./:;<=>?@^_`{|}~\\[\\]].*")) {
						if (passwordHints.isEmpty()) {
							passwordHints = "1 special character e.g.( @, #, $, !)";
							passwordErrors.add(passwordHints);

						} else {

							passwordHints += " _ 1 special character e.g.( @, #, $, !)";
							passwordErrors
									.add(" 1 special character e.g.( @, #, $, !)");

						}

						validate = false;

					}

					// When any rule fails, one alert is shown and the method returns before any
					// request is built.
					if (!validate) {
						// Worked example: with the errors [max-length message, " 1 digit (0-9)"],
						// index 0 adds " & must contain " and the last item adds nothing, which
						// gives "The password can have a maximum of 15 characters & must contain
						// 1 digit (0-9)." With three items, index 0 adds " ; Also it must contain
						// " and the middle one adds " &". With four items, index 1 adds " , ".
						if (passwordField.getText().toString().length() > 15) {
							String some_fun = "";
							if (passwordHints != null
									&& !passwordHints.isEmpty())
								passwordLengthError = passwordLengthError
										+ "; "
										+ "Also it must contain "
										+ passwordHints;

							for (int errorindex = 0; errorindex < passwordErrors
									.size(); errorindex++) {

								some_fun = some_fun
										+ passwordErrors.get(errorindex);
								if (errorindex == 0) {
									if (passwordErrors.size() == 2) {
										some_fun = some_fun + " & must contain ";
									} else if (passwordErrors.size() >= 3) {
										some_fun = some_fun
												+ " ; Also it must contain ";
									}

								} else if (errorindex == passwordErrors.size() - 2) {
									some_fun = some_fun + " &";
								} else if (errorindex == passwordErrors.size() - 1) {
									continue;
								} else {
									some_fun = some_fun + " , ";
								}

							}

							AppUtils.showAlert(SetDetailsActivity.this,
									some_fun + ".");
							return;
						} else {

							// The last "_" becomes " & " and any earlier ones become ",". For
							// example, "1 lower case letter (a-z) _ 1 digit (0-9)" becomes "1
							// lower case letter (a-z)  &  1 digit (0-9)".
							if (passwordHints.contains("_")) {

								StringBuilder tempStringBuilder = new StringBuilder(
										passwordHints);

								int start, end;
								start = passwordHints.lastIndexOf("_");
								end = passwordHints.lastIndexOf("_") + 1;
								tempStringBuilder.replace(start, end, " & ");
								passwordHints = tempStringBuilder.toString();

								passwordHints = passwordHints.replace("_", ",");

							} else if (passwordHints != null
									&& passwordHints
											.equalsIgnoreCase("1 special character e.g.( @, #, $, !)")) {

								passwordHints = "atleast " + passwordHints;

							}
							AppUtils.showAlert(SetDetailsActivity.this,
									"The password must contain "
											+ passwordHints + ".");
							return;
						}
					}

					if (passwordField.getText().toString().length() < 6) {
						Toast.makeText(SetDetailsActivity.this,
								"Please enter a password more than 6 characters",
								Toast.LENGTH_LONG).show();
						return;
					}
				
				String username = userEmail;
				

					// The password is sent as "pin", and the application context's
					// CoreSystemContext secretKey is set to null before the request is sent.
					String pin = userPassword;
					((CoreSystemContext) appContext).secretKey = null;
					// The spinner stays visible until onSuccess or onError hides it.
					showLoading(true);

					JSONObject parameters = new JSONObject();
					try {
						parameters.put("client", "apa");
						parameters.put("version", "1.0");
						// phoneTypeId and emailTypeId are static fields, so they are 0 unless
						// something assigns them.
						parameters.put("phoneTypeId", phoneTypeId);
						parameters.put("emailTypeId", emailTypeId);
						// Two contacts are sent, the email first and the phone second, both
						// flagged primary. Their type and use codes are fixed literals.
						JSONArray contactsArray = new JSONArray();
						JSONObject contact = new JSONObject();
						Boolean isEmail = true;
						Boolean isPhone = true;
						contact.put("isPrimary", isEmail);
						contact.put("contact", username);
						contact.put("telecomEquipmentTypeMlovCode", "X_400");
						contact.put("telecomUseCodeMlovCode", "NET");
						contactsArray.put(contact);

						contact = new JSONObject();

						contact.put("isPrimary", isPhone);
						contact.put("contact", userPhone);
						contact.put("telecomEquipmentTypeMlovCode", "CP");
						contact.put("telecomUseCodeMlovCode", "PRN");
						contactsArray.put(contact);

						parameters.put("contacts", contactsArray);
						parameters.put("userName", username);
						parameters.put("password", pin);
						// dontRegister is sent as false. accountCode and enterpriseCode come from
						// AppConstants.
						parameters.put("dontRegister", false);
						parameters
								.put("accountCode", AppConstants.emptyTextA);
						parameters
								.put("enterpriseCode", AppConstants.emptyTextB);

						// The request is sent with type 1, AppConstants.clientAccessPermission and
						// IMMEDIATE priority, and with this activity as the listener, so the reply
						// arrives in onSuccess or onError.
						ApiRequests.sendAsync(appContext, parameters, 1, registerAction, AppConstants.clientAccessPermission, logTag, false, com.android.volley.Request.Priority.IMMEDIATE, this);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} else {
				// not all fields have been filled in

				Toast.makeText(SetDetailsActivity.this,
						"Please fill all the fields.", Toast.LENGTH_LONG)
						.show();
			}

		} else if (view == showHidePasswordLayout) {

			// passwordVisibleState 1 means the text is shown in plain form. Each tap swaps the
			// icon, the label and the transformation, then moves the cursor back to the end of the
			// text.
			if (passwordVisibleState == 1) {
				showHidePasswordIcon.setImageResource(R.drawable.ic_show_password);
				hidePasswordText.setVisibility(View.INVISIBLE);
				showPasswordText.setVisibility(View.VISIBLE);
				passwordVisibleState = 0;
				passwordField
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				passwordField.setSelection(passwordField.getText().length());
			} else {
				showHidePasswordIcon.setImageResource(R.drawable.ic_hide_password);
				hidePasswordText.setVisibility(View.VISIBLE);
				showPasswordText.setVisibility(View.INVISIBLE);
				passwordVisibleState = 1;
				passwordField
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				passwordField.setSelection(passwordField.getText().length());
			}

		}
	}

	/**
	 * Setup order matters: the stores and views are set up before the listeners that use them, and
	 * the extras are applied after the password filter and the email listener are in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_details);

		AppUtils.init();

		context = SetDetailsActivity.this;

		appContext = getApplicationContext();
		// Initializing the instances.
		this.sessionStore = AppPreferences.getInstance(appContext);
		this.localDataStore = LoginManager.getInstance(appContext);
		this.appPreferences = MetropolisDatabase.getInstance(appContext);
		this.appPreferences.getDatabase();
		// The setting is read once here, and it decides below whether the email checks are wired
		// up or bypassed.
		emailValidationSetting = appPreferences.getAccountConfigValue("ENABLE_EMAIL_VALIDATION", AppConstants.emptyTextA);
		regularFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		lightFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
		semiboldFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
		// Intialize the UI References
		headerTitle = (TextView) findViewById(R.id.inHeader).findViewById(R.id.txtHeaderTitle);
		topLayout = (LinearLayout) findViewById(R.id.lnrTopView);

		userNameField = (EditText) findViewById(R.id.etUserName);
		userPhoneField = (EditText) findViewById(R.id.etUserPhone);
		passwordField = (EditText) findViewById(R.id.etUserSetPassword);
		userNameField.setTypeface(lightFont);
		userPhoneField.setTypeface(lightFont);
		passwordField.setTypeface(lightFont);

		showHidePasswordLayout = (LinearLayout) findViewById(R.id.lnr_show_hide_password);
		showHidePasswordIcon = (ImageView) findViewById(R.id.img_show_hide_password);
		showPasswordText = (TextView) findViewById(R.id.txt_show_password);
		hidePasswordText = (TextView) findViewById(R.id.txt_hide_password);
		termsToggle = (ToggleButton) findViewById(R.id.tbtnTermsConditions);

		validEmailIcon = (ImageView) findViewById(R.id.imgValidEmail);
		loadingProgress = (ProgressBar) findViewById(R.id.pbLoadingSmall);
		loadingLayout = (RelativeLayout) findViewById(R.id.rltPbLoading);

		Drawable drawable = getResources().getDrawable(R.drawable.bg_toggle_remind_me_on);
		// The toggle is sized to the intrinsic size of its "on" drawable.
		int height = drawable.getIntrinsicHeight();
		int width = drawable.getIntrinsicWidth();
		ViewGroup.LayoutParams params = termsToggle.getLayoutParams();
		params.width = width;
		params.height = height;

		termsText = (TextView) findViewById(R.id.txtTermsConditions);
		// Keeps the Register button in step with the terms toggle. The call right after the
		// listeners are attached sets the starting state.
		termsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				updateRegisterButton(isChecked);
			}
		});

		registerButton = (Button) findViewById(R.id.btnRegister);
		registerButton.setTypeface(regularFont);
		showHidePasswordLayout.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		// Enable the register button according to the terms toggle
		updateRegisterButton(termsToggle.isChecked());

		termsText.setClickable(true);
		// LinkMovementMethod is what delivers taps to the ClickableSpans appended below.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		SpannableString termsAndConditionStyled = new SpannableString(Html.fromHtml("<u>Terms & Conditions</u>") + " and ");

		// Offsets 0 to 18 cover exactly "Terms & Conditions", which is 18 characters, so the
		// trailing " and " stays plain.
		termsAndConditionStyled.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 18, 0);
		termsAndConditionStyled.setSpan(new ClickableSpan() {
			@Override
			public void onClick(final View widget) {

				Intent termsAndConditionsIntent = new Intent(SetDetailsActivity.this, WebViewActivity.class);
				termsAndConditionsIntent.putExtra("action", "LoadEULA");
				termsAndConditionsIntent.putExtra("title", "Terms & Conditions");
				termsAndConditionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(termsAndConditionsIntent);

			}
		}, 0, 18, 0);
		termsText.append(termsAndConditionStyled);

		SpannableString privacyStyled = new SpannableString(Html.fromHtml("<u>Privacy Policy</u>"));

		// Offsets 0 to 14 cover all of "Privacy Policy", which is 14 characters.
		privacyStyled.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 14, 0);
		privacyStyled.setSpan(new ClickableSpan() {
			@Override
			public void onClick(final View widget) {
				Intent webViewIntent;

				webViewIntent = new Intent(	SetDetailsActivity.this, WebViewActivity.class);
				webViewIntent.putExtra("action", "LoadPrivacyPolicy");
				webViewIntent.putExtra("title", "Privacy policy");
				webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(webViewIntent);

			}

		}, 0, 14, 0);
		termsText.append(privacyStyled);

		// The validator gets this activity both as the context and as the listener, and it reports
		// back through onValidationComplete and onEmailValidated.
		emailChecker = new EmailValidator(this, appPreferences, validEmailIcon, loadingProgress, this);

		if (emailValidationSetting != null && emailValidationSetting.equalsIgnoreCase("YES")) {
			userNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// The focus listener fires on both gaining and losing focus, so this check
					// limits validation to when the email field loses focus.
					if (!userNameField.hasFocus()) {
						emailChecker.validate(userNameField.getText().toString());
					}
				}
			});

			validEmailIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is placed at the icon's on-screen position, with green text for a
					// valid address and red text for an invalid one.
					int[] locations = new int[2];
					validEmailIcon.getLocationOnScreen(locations);
					Point point = new Point();
					point.x = locations[0];
					point.y = locations[1];
					String message = "Invalid Email Id";
					if (emailIdValid == true) {
						message = "Valid Email Id";
					}
					String[] listString = { message };
					PopupDialogRight popupRight = new PopupDialogRight();
					if (emailIdValid) {
						popupRight.showMessagePopup(SetDetailsActivity.this, point, message,
								new PopupDialogRight.ViewInitializer() {
									@Override
									public void initView(View view) {
										((TextView) view.findViewById(R.id.txtPopUpMessagge)).setTextColor(SetDetailsActivity.this.getResources().getColor(R.color.txt_green));
									}
								});
					} else {
						popupRight.showMessagePopup(SetDetailsActivity.this, point, message, new PopupDialogRight.ViewInitializer() {
							@Override
							public void initView(View view) {
								((TextView) view.findViewById(R.id.txtPopUpMessagge)).setTextColor(SetDetailsActivity.this.getResources().getColor(R.color.Red));
							}
						});
					}
				}
			});
		} else {
			// With email validation off, the email gate in onClick is opened for good.
			emailValidated = true;
		}
		
		
		InputFilter[] FilterArray = new InputFilter[1];
		// Caps the typed password at 15 characters.
		FilterArray[0] = new InputFilter.LengthFilter(15);
		passwordField.setFilters(FilterArray);

		Bundle bundle = this.getIntent().getExtras();

		// Extras fill the email field and are copied into sessionStore under the social* keys. Any
		// missing extra is stored as the null that getString returns.
		if (bundle != null) {
			socialUserId = bundle.getString("socialuserID");

			userNameField.setText(bundle.getString("userEmail"));

			userDateOfBirth = bundle.getString("userDOB");
			
			sessionStore.putString("socialuserID", bundle.getString("socialuserID"));
			sessionStore.putString("socialUserFName", bundle.getString("userFname"));
			sessionStore.putString("socialUserLName", bundle.getString("userLname"));
			sessionStore.putString("socialuserGender", bundle.getString("userGender"));
			sessionStore.putString("socialuserDOB", bundle.getString("userDOB"));				
			sessionStore.putString("socialuserEmail", bundle.getString("userEmail"));
			sessionStore.commit();
			// Only the presence of the "type" key matters here, and it brings up the Google
			// account email picker.
			if (bundle.containsKey("type")) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;

				Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
				accountEmails = new String[accounts.length];

				int i = 0;
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()) {
						accountEmails[i] = account.name;
						i++;
					}
				}

				// The first email is preselected. Choosing a row updates userEmail, Ok copies it
				// into the field and moves focus to the phone field, and Cancel clears userEmail.
				if (accountEmails.length > 0) {
					userEmail = accountEmails[0];

					AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
					alertdialogbuilder.setTitle("Pick a Email Address");

					alertdialogbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							userNameField.setText(userEmail);
							userPhoneField.requestFocus();

						}
					});

					alertdialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							userEmail = "";
						}
					});

					alertdialogbuilder.setSingleChoiceItems(accountEmails, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int selected) {
							userEmail = accountEmails[selected];
						}
					});
					alertdialogbuilder.show();
				}

				

			}

		}

		// The null check is needed because getString returns null when the extra is absent. A
		// blank id gives the "Register via Email" title.
		if (socialUserId != null && socialUserId.trim().length() > 0) {
			this.headerTitle.setText("Register");
		} else {
			this.headerTitle.setText("Register via Email");
		}
		// Request code 104 asks for READ_PHONE_STATE, and only when it is granted is the phone
		// field filled from AppUtils.getPhoneNumber.
		AppUtils.requestPermissions(this, new String[] { android.Manifest.permission.READ_PHONE_STATE }, 104,
				new PermissionFragment.PermissionListener() {
			@Override
			public void onPermissionsGranted() {
				userPhoneField.setText(AppUtils.getPhoneNumber(SetDetailsActivity.this));
			}
		});
	}

	/**
	 * The home option closes the screen with a bottom-out animation. super still runs for every
	 * item.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			SetDetailsActivity.this.finish();
			overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
