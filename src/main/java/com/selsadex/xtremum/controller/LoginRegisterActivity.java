package com.selsadex.xtremum.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selsadex.metropolis.controller.LoginActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.social.FacebookActivity;
import com.selsadex.xtremum.social.GoogleActivity;

/**
 * The record app's entry screen for a signed-out user, reached from the splash, the intro cards
 * and logout: the login form of LoginActivity plus sign-up with Google or Facebook. A successful
 * login goes on to the family list.
 */
public class LoginRegisterActivity extends LoginActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// LoginResponseListener sends mode two to xtremum.view.MyFamilyActivity.
		AppConstants.counter = AppConstants.modeSecond;
		socialLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.btnGoogle).setOnClickListener(this);
		findViewById(R.id.btnFacebook).setOnClickListener(this);
	}

	/**
	 * This is the first screen of the task, so back simply leaves the app.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnGoogle) {
			startActivity(new Intent(this, GoogleActivity.class));
		} else if (view.getId() == R.id.btnFacebook) {
			startActivity(new Intent(this, FacebookActivity.class));
		} else {
			super.onClick(view);
		}
	}
}
