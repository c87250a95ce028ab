package com.selsadex.metropolis.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.metropolis.R;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.LoginManager;

/**
 * Login screen. The user name and password go to LoginManager.loginWithProgressBar, whose
 * LoginResponseListener stores the session, routes on AppConstants.counter and closes this screen.
 * It also opens the forgot-password and sign-up screens, and sends the password-reset request for
 * ForgotPasswordActivity, which extends it.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();

	protected EditText userNameField, passwordField;
	protected ProgressBar loginProgress;
	/** Google and Facebook sign-up; hidden unless a subclass shows it. */
	protected View socialLayout;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_login);
		userNameField = (EditText) findViewById(R.id.etUserName);
		passwordField = (EditText) findViewById(R.id.etPassword);
		loginProgress = (ProgressBar) findViewById(R.id.pbLoadingSmall);
		socialLayout = findViewById(R.id.lnrSocialLogin);
		// SetDetailsActivity passes the user name of an account that already exists.
		String userName = getIntent().getStringExtra("userName");
		if (userName != null) {
			userNameField.setText(userName);
		}
		passwordField.setOnEditorActionListener(new EditorActionListener());
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.txtForgotPassword).setOnClickListener(this);
		findViewById(R.id.txtSignUp).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnLogin) {
			login();
		} else if (id == R.id.txtForgotPassword) {
			startActivity(new Intent(this, ForgotPasswordActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		} else if (id == R.id.txtSignUp) {
			openSignUp();
		}
	}

	/**
	 * Sends the entered credentials. Both fields must be filled and a network must be present;
	 * otherwise a toast says what is missing and nothing is sent.
	 */
	final void login() {
		String userName = userNameField.getText().toString().trim();
		String password = passwordField.getText().toString();
		if (userName.length() == 0 || password.length() == 0) {
			AppUtils.showToast(this, "Please enter user name and password");
			return;
		}
		if (!NetworkHelper.isNetworkConnected(this)) {
			AppUtils.showToast(this, "Please check your internet connectivity.");
			return;
		}
		AppUtils.hideKeyboard(passwordField, this);
		Logger.debug(TAG, "login requested for " + userName);
		LoginManager.getInstance(getApplicationContext()).loginWithProgressBar(this, loginProgress, userName,
				password);
	}

	/**
	 * Opens the registration screen of the running app, which both apps name
	 * "<package>.controller.SetDetailsActivity".
	 */
	final void openSignUp() {
		try {
			startActivity(new Intent(this, Class.forName(getPackageName() + ".controller.SetDetailsActivity")));
			overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		} catch (ClassNotFoundException e) {
			Logger.error(TAG, "no registration screen: " + e.getMessage());
		}
	}

	/**
	 * Asks the server to send a password reset to the given email. An invalid address is refused
	 * with a toast; on success the screen closes, on failure the server's error is shown.
	 */
	protected final void requestPasswordReset(String email) {
		final String address = email.trim();
		if (!AppUtils.isValidEmail(address)) {
			AppUtils.showToast(this, "Please enter valid email.");
			return;
		}
		if (!NetworkHelper.isNetworkConnected(this)) {
			AppUtils.showToast(this, "Please check your internet connectivity.");
			return;
		}
		LoginManager.getInstance(getApplicationContext()).forgotPassword(address, new ApiRequests.ResponseListener() {
			@Override
			public void onSuccess(String response, String method) {
				AppUtils.showToast(getApplicationContext(), "Password reset instructions have been sent to " + address);
				finish();
			}

			@Override
			public void onError(VolleyError error) {
				AppUtils.showToast(getApplicationContext(), ErrorMessages.errorMessage(error));
			}
		});
	}

	/**
	 * Submits the form from the keyboard's action key: on the password field it logs in, on any
	 * other field (ForgotPasswordActivity's email) it requests the password reset.
	 */
	class EditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN;
			if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO
					&& actionId != EditorInfo.IME_ACTION_SEND && !enter) {
				return false;
			}
			if (view == passwordField) {
				login();
			} else {
				requestPasswordReset(view.getText().toString());
			}
			return true;
		}
	}
}
