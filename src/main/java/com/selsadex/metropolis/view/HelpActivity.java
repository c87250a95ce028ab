/*
 * Shows a help screen with two rows: one opens the support FAQ list and the other opens a support
 * conversation, both through the Support API. Before that, onCreate builds a display label from
 * stored profile preferences and logs the user into the support SDK. The login ID is chosen in
 * this order: a saved HELPSHIFT_UNIQUE_ID, then USER_MRN, then a generated first-name/phone ID
 * that is saved for later visits. initHelpshift runs on the application context before any
 * Core.login call. onResume shows a one-time confirmation dialog when the application flags it,
 * then clears the flag.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.view.DialogHelper;

/**
 * Activity for help screen
 */

public class HelpActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Held so onClick can pass the activity to the Support calls.
	 */
	private Activity activity;
	private Context context;
	private AppPreferences appPreferences;
	/**
	 * userName starts as "" rather than null so the LASTNAME branch can append with += even when
	 * FIRSTNAME is missing.
	 */
	private String userName = "", userPhone = null, city = null, userMrn = null,
			userLoginName = null, uniqueId = null;

	private View inFAQ;
	private View inContactUs;
	private TextView txtFAQTitle;
	private TextView txtConversationTitle;
	private TextView txtSubTitleFAQ;
	private TextView txtSubTitleConversation;
	private ImageView imgLabelFAQ;
	private ImageView imgLabelConversation;

	/**
	 * Closes the activity
	 */
	private void exitScreen() {
		finish();
		// Runs after finish so the closing screen slides out to the right; both back paths share
		// this exit.
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);

	}

	/**
	 * Public handler with a View parameter; it behaves exactly like the system back key.
	 */
	public void BackPress(View v) {
		exitScreen();
	}

	@Override
	public void onBackPressed() {
		exitScreen();
	}

	@Override
	public void onClick(View view) {
		// Only the two rows registered at the end of onCreate send clicks here; any other id
		// matches no case and does nothing.
		int id = view.getId();
		switch (id) {
		case R.id.inFAQ:
			Support.showFAQs(activity);
			break;
		case R.id.inContactUs:
			Support.showConversation(activity);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.layout_help);
		activity = this;
		// The application context is later cast to CoreSystemContext, so the app's Application
		// class must be that type or the cast throws ClassCastException.
		context = this.getApplicationContext();
		// The next statement initialises the support SDK, and it must come before the Core.login
		// calls below.
		appPreferences = AppPreferences.getInstance(context);
		((CoreSystemContext) context).initHelpshift();

		// Name assembly example: FIRSTNAME "X" and LASTNAME "Y" give "X Y"; with only LASTNAME set
		// the result is " Y", and the trim() in each login call removes the leading space.
		if (!TextUtils.isEmpty(appPreferences
				.getString("FIRSTNAME"))) {
			userName = appPreferences
					.getString("FIRSTNAME");
		}
		if (!TextUtils.isEmpty(appPreferences
				.getString("LASTNAME"))) {
			userName += " "
					+ appPreferences
							.getString("LASTNAME");
		}
		userPhone = appPreferences.getString("USER_PHONE");
		userLoginName = appPreferences.getString("USER_NAME");
		city = appPreferences.getString("CITY");

		// The explicit null default separates "never saved" from a stored value, so that
		// TextUtils.isEmpty below can choose the branch.
		uniqueId = appPreferences
				.getString(
						"HELPSHIFT_UNIQUE_ID", null);
		userMrn = appPreferences.getString("USER_MRN");
		// A saved ID wins over the MRN, so the same support identity is kept on every later visit.
		if (!TextUtils.isEmpty(uniqueId)) { // Inserted from Shared Prefs
			// The second argument is "name - phone - city", for example "X Y - 555 - Pune"; the
			// login name is passed as the third argument.
			Core.login(uniqueId, userName.trim() + " - " + userPhone + " - "
					+ city, userLoginName);

		} else if (!TextUtils.isEmpty(userMrn)) {
			Core.login(userMrn, userName.trim() + " - " + userPhone + " - "
					+ city, userLoginName);

		} else {
			// The generated ID joins the raw FIRSTNAME (untrimmed) to the phone with an
			// underscore, for example "X_555".
			uniqueId = appPreferences
					.getString("FIRSTNAME")
					+ "_"
					+ (userPhone);
			Core.login(uniqueId, userName.trim() + " - " + userPhone + " - "
					+ city, userLoginName);

			// save unique id in shared prefs
			appPreferences.putString(
					"HELPSHIFT_UNIQUE_ID", uniqueId);
			// The commit persists the generated ID, so the next onCreate takes the first branch
			// and reuses the same identity.
			appPreferences.commit();
		}

		View header = findViewById(R.id.inHeader);
		TextView txtHeaderTitle = (TextView) header
				.findViewById(R.id.txtHeaderTitle);
		txtHeaderTitle.setText(getString(R.string.screen_header_chat));

		RelativeLayout rltContainer = (RelativeLayout) header
				.findViewById(R.id.rltContainer);
		rltContainer.setBackgroundColor(getResources().getColor(R.color.White));

		LinearLayout lnrCategories = (LinearLayout) findViewById(R.id.lnrRequestLabtestContainer);
		lnrCategories.setBackgroundColor(getResources().getColor(
				R.color.color_FFFFFF));

		inFAQ = findViewById(R.id.inFAQ);
		inContactUs = findViewById(R.id.inContactUs);

		// Both included rows use the same child ids, so each lookup is scoped to its own row view
		// rather than to the activity.
		txtFAQTitle = (TextView) inFAQ.findViewById(R.id.txtHeaderLabel);
		txtConversationTitle = (TextView) inContactUs
				.findViewById(R.id.txtHeaderLabel);
		txtSubTitleFAQ = (TextView) inFAQ.findViewById(R.id.txtSubHeaderLabel);
		txtSubTitleConversation = (TextView) inContactUs
				.findViewById(R.id.txtSubHeaderLabel);
		imgLabelFAQ = (ImageView) inFAQ.findViewById(R.id.imgLabel);
		imgLabelConversation = (ImageView) inContactUs
				.findViewById(R.id.imgLabel);
		txtFAQTitle.setText(getString(R.string.faq));
		txtConversationTitle.setText(getString(R.string.click_to_chat));
		// The sub-titles and icons are hidden, so each row shows only its title.
		txtSubTitleFAQ.setVisibility(View.GONE);
		txtSubTitleConversation.setVisibility(View.GONE);
		imgLabelFAQ.setVisibility(View.GONE);
		imgLabelConversation.setVisibility(View.GONE);
		inFAQ.setOnClickListener(this);
		inContactUs.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag lives on the application object, so it is set elsewhere; it is cleared right
		// after the dialog so the message appears once, not on every later resume.
		if (((CoreSystemContext) context).getRequestsEnabled()) {
			DialogHelper dialogHelper = new DialogHelper();
			dialogHelper.showMessageDialog(this,
					getString(R.string.profile_created),
					getString(R.string.representative_will_call_you));
			((CoreSystemContext) context).setRequestsEnabled(false);
		}
	}

}
