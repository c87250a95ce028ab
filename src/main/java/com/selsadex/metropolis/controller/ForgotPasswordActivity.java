/*
 * Shows a password-reset screen that reuses LoginActivity's behaviour with its own layout.
 * onCreate applies a bundled font to the email field and send button and titles the shared header.
 * It then reshapes the window to fill the screen, anchored at the bottom, with a transparent
 * background and no dimming. The send button passes the typed email text to the inherited
 * requestPasswordReset. Keyboard actions on the field go to EditorActionListener. The system back
 * key and the header's left area both leave through closeScreen.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.metropolis.R;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LoginManager;

public class ForgotPasswordActivity extends LoginActivity {
	EditText emailField;
	private LoginManager sessionStore;
	private Context appContext;
	private Button sendButton;
	private Typeface typeface;

	/**
	 * overridePendingTransition has to follow finish immediately for the slide-out-right exit
	 * animation to apply.
	 */
	final void closeScreen() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		AppUtils.init();
		setContentView(R.layout.forgot_password_layout);
		appContext = getApplicationContext();
		sessionStore = LoginManager.getInstance(appContext);
		// The font is loaded from assets on every onCreate and shared by the field and the button.
		typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans_Regular_0.ttf");
		View fpheader = findViewById(R.id.inHeader);
		LinearLayout lnrLeftHeader = (LinearLayout) fpheader.findViewById(R.id.lnrLeftHeader);
		TextView txtHeaderTitle = (TextView) fpheader.findViewById(R.id.txtHeaderTitle);
		txtHeaderTitle.setText("Forgot password");
		lnrLeftHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeScreen();
			}
		});
		sendButton = (Button) findViewById(R.id.btnSend);
		emailField = (EditText) findViewById(R.id.etEmailID);
		emailField.setTypeface(typeface);
		sendButton.setTypeface(typeface);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// getAttributes returns the window's parameters, which are edited in place. They only take
		// effect when passed back through setAttributes at the end.
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.gravity = Gravity.BOTTOM;
		// Clears only FLAG_DIM_BEHIND and leaves every other window flag set.
		windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(windowParams);
		emailField.setOnEditorActionListener(new EditorActionListener());
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The raw field text is passed on as typed, with no trimming or checks here.
				requestPasswordReset(emailField.getText().toString());
			}
		});
	}
}
