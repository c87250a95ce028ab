package com.selsadex.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.selsadex.R;
import com.selsadex.xtremum.view.ThanksActivity;

/**
 * Asks a logged-in user without a profile to create one before going on. Accepting opens the
 * create-profile screen with the extras the calling screen left on its own intent, so the
 * interrupted booking can continue afterwards.
 */
public class ProfileDialogHelper {

	private final Activity activity;

	public ProfileDialogHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the dialog through the given fragment manager.
	 */
	public void show(FragmentManager fragmentManager) {
		XtrDialogFragment dialog = new XtrDialogFragment();
		dialog.title = activity.getString(R.string.create_profile_dialog_label);
		dialog.message = activity.getString(R.string.create_profile_dialog_message);
		dialog.icon = android.R.drawable.ic_dialog_info;
		dialog.positiveText = activity.getString(R.string.create_profile_dialog_create_button_label);
		dialog.positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				openCreateProfile();
			}
		};
		dialog.negativeText = activity.getString(R.string.cancel);
		dialog.negativeListener = null;
		dialog.show(fragmentManager, ProfileDialogHelper.class.getSimpleName());
	}

	private void openCreateProfile() {
		Bundle extras = new Bundle();
		if (activity.getIntent().getExtras() != null) {
			extras.putAll(activity.getIntent().getExtras());
		}
		extras.putString("successLabel", activity.getString(R.string.create_profile_dialog_label));
		extras.putString("successMessage", activity.getString(R.string.create_profile_dialog_message));
		extras.putString("action", "CreateProfile");
		extras.putString("from", activity.getClass().getSimpleName());
		Intent intent = new Intent(activity, ThanksActivity.class);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}
}
