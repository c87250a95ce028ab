/*
 * Shows one health package, received as a PatientRecord in the launching Intent, and lets the user
 * book it or share it by email. onCreate reads the extras and fills the header views. It then
 * queries the local database for the package's top-level features and each one's child lines, and
 * showPackageDetails renders them as sections. Book and Share send users who are not logged in to
 * LoginActivity and users without a profile to ThanksActivity. Sharing runs through onClick, then
 * onResult from the email dialog, an optional validation, then onValidationComplete, whose request
 * replies in onSuccess or onError.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.NetworkChecker;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LoginActivity;
import com.selsadex.metropolis.controller.RequestHealthPackagesActivity;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FeatureGroup;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.PatientRecord;
import com.selsadex.model.ServiceFeature;
import com.selsadex.xtremum.EmailValidator;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;
import com.selsadex.xtremum.view.ThanksActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageDetailsActivity extends BaseActivity implements
		View.OnClickListener, ApiRequests.ResponseListener, StringCallback,
		EmailValidator.ValidationListener {
	private static final String TAG = PackageDetailsActivity.class
			.getSimpleName();

	private Context context;
	private Activity activity;
	private ApiClient configManager;
	private AppPreferences sessionManager;
	private LoginManager userManager;
	private MetropolisDatabase dbHelper;
	private String email;
	private TextView nameView, descriptionView,
			chargeView, noDataView;
	private LinearLayout detailsLayout, bookLayout, shareLayout;
	private ProgressBar loadingBar, smallLoadingBar;
	private String packageName, packageDescription, locationId, cityName,
			fromSource;
	/**
	 * Package price copied from selectedPackage.rating; it stays 0 when rating is null, and the
	 * price label is then left unset.
	 */
	private float charges;
	private Typeface typeface;

	/**
	 * Sent as the "from" extra when booking; it becomes "Login" after a logged-out user taps Book,
	 * but the current bundle is already filled, so only later clicks carry that value.
	 */
	private String registrationSource = "Registration";
	/**
	 * Pixel offsets for the rendered sections: paddingStep and smallPadding are set in onCreate
	 * from 10dp and 2dp, while basePadding is left at 0 here.
	 */
	int basePadding = 0, paddingStep = 0, smallPadding = 0;
	private PatientRecord selectedPackage = new PatientRecord();
	private HashMap<String, ArrayList<String>> sections = new HashMap<String, ArrayList<String>>();

	private EmailValidator emailValidator;
	private String emailValidationFlag;
	private DialogHelper shareDialog;
	/**
	 * shareReady mirrors the last onValidationComplete argument; emailValid mirrors the last
	 * onEmailValidated result.
	 */
	private boolean shareReady = false, emailValid = false;

	@Override
	public void onClick(View v) {
		// Only the Book and Share layouts register this listener; any other id falls through with
		// no effect.
		int nId = v.getId();
		Bundle bundle;
		Intent intent = null;
		if (nId == R.id.lnrBook) {
			bundle = new Bundle();
			bundle.putString("from", registrationSource);
			bundle.putString("action", "LAB_VISIT");
			bundle.putBoolean("isDirect", false);
			// The package's recordId, subtitle and order are forwarded as the test package id,
			// code and city id for the next screen.
			bundle.putInt("testPackageId", selectedPackage.recordId);
			bundle.putString("testPackageName", selectedPackage.title);
			bundle.putString("testPackageCode", selectedPackage.subtitle);
			bundle.putString("locationId", locationId);
			bundle.putString("cityName", cityName);
			bundle.putInt("cityId", selectedPackage.order);
			// charges is added only when the package has a rating, so the receiver must allow the
			// key to be absent.
			if (selectedPackage.rating != null)
				bundle.putFloat("charges", selectedPackage.rating);
			bundle.putSerializable("selectedHealthPackage", selectedPackage);
			if (!(new NetworkChecker(context)).isLoggedIn()) {
				intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				// counter is set before leaving for login, so the login flow can tell which mode
				// it was entered from.
				AppConstants.counter = AppConstants.modeThirteenth;
				registrationSource = "Login";
			}

			else
			{
				// Logged in but without a profile: the create-profile prompt opens instead, and
				// the return skips the shared start below.
				if (!(new NetworkChecker(context)).isProfileCreated()) {
					AppConstants.counter = AppConstants.modeThirteenth;
					intent = new Intent(context, ThanksActivity.class);
					bundle.putString("successLabel",
							getString(R.string.create_profile_dialog_label));
					bundle.putString("successMessage",
							getString(R.string.create_profile_dialog_message));
					bundle.putString("action", "CreateProfile");
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}

				else {
					intent = new Intent(activity,
							RequestHealthPackagesActivity.class);
					// CLEAR_TOP closes any activities above an existing booking screen in the
					// task, so that screen receives this bundle on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}

			// Both remaining branches reach this point with intent set, either to LoginActivity or
			// to the booking screen.
			intent.putExtras(bundle);
			overridePendingTransition(R.anim.animation_enter,
					R.anim.animation_leave);
			startActivity(intent);
			// The call made after startActivity picks the entry animation for the new screen:
			// bottom-in for login, slide-in from the right for booking.
			if (!(new NetworkChecker(context)).isLoggedIn()) {
				overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
			} else
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.empty_anim);
		}

		else if (nId == R.id.lnrShare) {
			// Share uses the same login and profile checks as Book but with the registration mode,
			// and a logged-in user with a profile gets the email dialog instead of a new screen.
			bundle = new Bundle();
			if (!(new NetworkChecker(context)).isLoggedIn()) {
				intent = new Intent(getApplicationContext(), LoginActivity.class);
				AppConstants.counter = AppConstants.modeRegistration;
				overridePendingTransition(R.anim.animation_enter,
						R.anim.animation_leave);
				startActivity(intent);
				if (!(new NetworkChecker(context)).isLoggedIn())
					overridePendingTransition(R.anim.slide_in_up,
							R.anim.brand_value_lines_anim);

				else
					overridePendingTransition(R.anim.empty_anim,
							R.anim.slide_out_right);
			}

			else
			{
				if (!(new NetworkChecker(context)).isProfileCreated()) {
					AppConstants.counter = AppConstants.modeRegistration;
					intent = new Intent(context, ThanksActivity.class);
					bundle.putString("successLabel",
							getString(R.string.create_profile_dialog_label));
					bundle.putString("successMessage",
							getString(R.string.create_profile_dialog_message));
					bundle.putString("action", "CreateProfile");
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}

				else {
					// A new dialog is made on each tap; onResult and onValidationComplete read its
					// icon, progress bar and dialog fields, so this must run before either
					// callback.
					shareDialog = new DialogHelper();
					shareDialog.showEmailInputDialog(this);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_package_details);
		activity = this;
		context = getApplicationContext();
		sessionManager = AppPreferences.getInstance(context);
		userManager = LoginManager.getInstance(context);
		configManager = ApiClient.getInstance(context);
		dbHelper = MetropolisDatabase.getInstance(context);
		dbHelper.getDatabase();
		// The validation flag is read once per screen; onResult compares it with "YES" ignoring
		// case.
		emailValidationFlag = dbHelper.getAccountConfigValue(
				"ENABLE_EMAIL_VALIDATION", AppConstants.emptyTextA);
		try {
			// Any failure while reading the extras is printed and ignored, leaving selectedPackage
			// as the empty record set at its declaration.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle.containsKey("from"))
				fromSource = bundle.getString("from");
			locationId = bundle.getString("locationId");
			cityName = bundle.getString("cityName");
			selectedPackage = (PatientRecord) bundle
					.getSerializable("package_details");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// title becomes the heading and code becomes the description text.
		packageName = selectedPackage.title;
		packageDescription = selectedPackage.code;
		if (selectedPackage.rating != null)
			charges = selectedPackage.rating;
		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_details);
		Bitmap bitmap = drawable.getBitmap();
		int circleWidth = bitmap.getWidth();
		final DisplayMetrics dM = getResources().getDisplayMetrics();
		paddingStep = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		 10, dM);
		smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		 2, dM);
		typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		((TextView) findViewById(R.id.inHeader)
				.findViewById(R.id.txtHeaderTitle)).setText("Package Details");
		nameView = (TextView) findViewById(R.id.txtHealthPackagesName);
		descriptionView = (TextView) findViewById(R.id.txtDescription);
		chargeView = (TextView) findViewById(R.id.txtCharge);
		noDataView = (TextView) findViewById(R.id.txtNoDataFound);
		detailsLayout = (LinearLayout) findViewById(R.id.lnrDetails);
		bookLayout = (LinearLayout) findViewById(R.id.lnrBook);
		shareLayout = (LinearLayout) findViewById(R.id.lnrShare);
		// When opened from an order preview the screen is read-only, so booking and sharing are
		// hidden.
		if (fromSource != null && fromSource.equals("OrderPreview")) {
			bookLayout.setVisibility(View.GONE);
			shareLayout.setVisibility(View.GONE);
		}
		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
		smallLoadingBar = (ProgressBar) findViewById(R.id.pbLoadingSmall);
		nameView.setText(packageName);
		if (packageDescription == null
				|| packageDescription.trim().length() <= 0)
			descriptionView.setVisibility(View.GONE);

		else {
			// Stored descriptions hold a literal backslash followed by n; each is turned into a
			// real line break.
			descriptionView.setText(packageDescription.replace("\\n", "\n"));
		}
		AppUtils.makeExpandable(activity, descriptionView, 2, "More", true);
		NumberFormat nF = AppUtils.getPriceFormat();
		if (selectedPackage.rating != null)
			chargeView.setText(nF.format(charges));
		bookLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		// subtitle holds the package code that is matched against account_services.code to find
		// the package's service.
		String type = selectedPackage.subtitle;
		ArrayList<FeatureGroup> parentServicesList = new ArrayList<FeatureGroup>();
		// quotes in the package code are doubled so they stay inside the SQL literal
		String query = "select a.service_id,a.code,s.parent_service_feature_id,s.sequence_number,s.service_feature_id,s.key_feature from account_services a join "
				+ "service_feature s on a.service_id=s.service_id where a.code='"
				+ (type != null ? type.replace("'", "''") : null)
				+ "' and s.parent_service_feature_id=0 and s.isDeleted=0 group by s.service_feature_id";
		// Each row is a top-level feature (parent id 0) of that service; grouping by
		// service_feature_id keeps one row per feature.
		parentServicesList = dbHelper.getFeatureKeys(query);
		// The LinkedHashMap keeps sections in the order the parents were returned; a repeated
		// parent key_feature replaces the earlier list but keeps its first position.
		LinkedHashMap<String, ArrayList<ServiceFeature>> HeaderValues = new LinkedHashMap<String, ArrayList<ServiceFeature>>();
		for (int i = 0; i < parentServicesList.size(); i++) {
			// Children of one parent, in sequence_number order, leaving out deleted rows.
			String childQuery = "select key_feature,parent_service_feature_id,sequence_number,service_feature_id from service_feature where "
					+ "parent_service_feature_id="
					+ parentServicesList.get(i).serviceFeatureId
					+ " and isDeleted=0 order by sequence_number";
			ArrayList<ServiceFeature> childFeatures = dbHelper.getServiceFeatures(childQuery);
			HeaderValues.put(parentServicesList.get(i).keyFeature, childFeatures);
		}
		// With no top-level features, the "no data" text takes the place of the details area.
		if (!HeaderValues.isEmpty()) {
			noDataView.setVisibility(View.GONE);
			detailsLayout.setVisibility(View.VISIBLE);
			showPackageDetails(HeaderValues);
		}

		else {
			noDataView.setVisibility(View.VISIBLE);
			detailsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Back handler wired from the layout; it closes the screen with the slide-out-right animation.
	 */
	public void BackPress(View view) {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public final void onError(VolleyError error) {
		// Any request failure shows the error text and hides both loading indicators.
		Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
		loadingBar.setVisibility(View.GONE);
		smallLoadingBar.setVisibility(View.GONE);
	}

	@Override
	public final void onSuccess(String response, String action) {
		// Only the share reply is handled; replies for other actions are ignored.
		if (action.equals("shareDocumentsWithDetails")) {
			loadingBar.setVisibility(View.GONE);
			Toast.makeText(context,
					getResources().getString(R.string.HealthPackageSharedSuccess),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onValidationComplete(boolean confirm) {
		// A false result leaves the dialog open and sends nothing.
		shareReady = confirm;
		if (shareReady) {
			shareDialog.dialog.dismiss();
			String emailId = email;
			loadingBar.setVisibility(View.VISIBLE);
			JSONObject object = new JSONObject();
			try {
				// The body holds a fixed client and version, the account and enterprise codes, the
				// typed address and the package id; onSuccess matches the action name passed
				// below.
				object.put("client", "apa");
				object.put("version", "1.0");
				object.put("accountCode", AppConstants.emptyTextA);
				object.put("enterpriseCode",
						AppConstants.emptyTextB);
				object.put("email", emailId);
				object.put("testPackageId", selectedPackage.recordId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ApiRequests.sendAsync(context, object, 1,
					"shareDocumentsWithDetails", AppConstants.patientAppName, TAG,
					true, Request.Priority.IMMEDIATE,
					PackageDetailsActivity.this);
		}
	}

	@Override
	public final void onResult(final String emailId) {
		// The address is trimmed. Empty input does nothing. Without validation the share is sent
		// at once.
		this.email = emailId.trim();
		if (this.email.length() > 0) {
			emailValidator = new EmailValidator(this, dbHelper,
					this.shareDialog.validEmailIcon,
					this.shareDialog.progressBar, this);
			// STEP 1 : do you need for EMAIL VALIDATION?
			if (this.emailValidationFlag != null
					&& this.emailValidationFlag.equalsIgnoreCase("YES")) {
				// The untrimmed input is passed to the validator, and the dialog's valid-email
				// icon is hidden while the check runs.
				this.emailValidator.validate(emailId);
				this.shareDialog.dialogView.invalidate();
				this.shareDialog.validEmailIcon.setVisibility(View.GONE);
			} else
				onValidationComplete(true);
		}
	};

	@Override
	public final void onEmailValidated(boolean validationResult) {
		// Only reports the outcome as a toast; sending is driven by onValidationComplete.
		this.emailValid = validationResult;
		String msg = this.emailValid ? "Valid Email Id" : "Invalid Email Id";
		AppUtils.showToast(this.activity, msg);
	};

	/**
	 * Adds a numbered, underlined heading for each section followed by its
	 * feature lines.
	 */
	private void showPackageDetails(HashMap<String, ArrayList<ServiceFeature>> headerValues) {
		// The underline starts after the "n. " prefix, at digit count plus 2: for count 3, "3.
		// blood" becomes "3. BLOOD" with the span from index 3 to the end, and for count 12 it
		// starts at 4. With basePadding 0 and paddingStep 10dp, feature lines indent 20dp, or 30dp
		// from section 10 on.
		LinearLayout.LayoutParams lLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int count = 0;
		Iterator<String> hItr = headerValues.keySet().iterator();
		while (hItr.hasNext()) {
			String temp = hItr.next();
			ArrayList<ServiceFeature> values = headerValues.get(temp);
			TextView title = new TextView(this);
			title.setTypeface(typeface);
			title.setLayoutParams(lLP);
			count++;
			// count is incremented before use, so numbering starts at 1.
			temp = count + ". " + temp;
			title.setPadding(basePadding, paddingStep, 0, 0);
			SpannableString content = new SpannableString(temp.toUpperCase());
			content.setSpan(new UnderlineSpan(), String.valueOf(count).length()
					+ 2, temp.length(), 0);
			title.setText(content);
			detailsLayout.addView(title);
			for (int attr = 0; attr < values.size(); attr++) {
				TextView req = new TextView(this);
				req.setTypeface(typeface);
				if (count > 9)
					req.setPadding(basePadding + paddingStep + paddingStep
							+ paddingStep, smallPadding, 0, smallPadding);

				else
					req.setPadding(basePadding + paddingStep + paddingStep,
							smallPadding, 0, smallPadding);
				req.setText((values.get(attr)).keyFeature);
				detailsLayout.addView(req);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Ends with the same exit animation as BackPress.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}
}
