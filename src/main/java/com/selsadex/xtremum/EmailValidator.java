package com.selsadex.xtremum;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selsadex.Logger;
import com.selsadex.R;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;

/**
 * Checks an e-mail address typed on a screen and tells the screen the result. While the check
 * runs the progress bar shows; afterwards the status icon shows a tick for a good address and a
 * cross otherwise. When the account configuration ENABLE_EMAIL_VALIDATION is not "YES", every
 * address passes.
 */
public class EmailValidator {

	private static final String TAG = EmailValidator.class.getName();
	/** Account configuration code that switches the check on. */
	public static final String CONFIG_CODE = "ENABLE_EMAIL_VALIDATION";

	/**
	 * Told the result of validate(): first onEmailValidated for showing it, then
	 * onValidationComplete to go on with what needed the address.
	 */
	public interface ValidationListener {
		/** Whether the address is good, for the screen's icon, popup or message. */
		void onEmailValidated(boolean valid);

		/** The check is over; the screen may go on when valid is true. */
		void onValidationComplete(boolean valid);
	}

	private final Activity activity;
	private final MetropolisDatabase database;
	private final ImageView statusIcon;
	private final ProgressBar progressBar;
	private final ValidationListener listener;
	private final Handler handler = new Handler();

	public EmailValidator(Activity activity, MetropolisDatabase database, ImageView statusIcon,
			ProgressBar progressBar, ValidationListener listener) {
		this.activity = activity;
		this.database = database;
		this.statusIcon = statusIcon;
		this.progressBar = progressBar;
		this.listener = listener;
	}

	/**
	 * Starts checking email; the result reaches the listener after the caller's current work on
	 * the main thread is done.
	 */
	public void validate(final String email) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (statusIcon != null) {
			statusIcon.setVisibility(View.GONE);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
				showResult(isValid(email));
			}
		});
	}

	/**
	 * True when the check is switched off, or when email is a well-formed address.
	 */
	private boolean isValid(String email) {
		String enabled = database.getAccountConfigValueByCode(CONFIG_CODE);
		if (enabled == null || !enabled.equalsIgnoreCase("YES")) {
			return true;
		}
		return email != null && AppUtils.isValidEmail(email.trim());
	}

	private void showResult(boolean valid) {
		Logger.debug(TAG, "Email valid = " + valid);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (statusIcon != null) {
			statusIcon.setImageResource(valid ? R.drawable.ic_check_checked : android.R.drawable.ic_delete);
			statusIcon.setVisibility(View.VISIBLE);
		}
		listener.onEmailValidated(valid);
		listener.onValidationComplete(valid);
	}
}
