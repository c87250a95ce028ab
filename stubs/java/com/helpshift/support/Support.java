/*
 * Stand-in for the Helpshift SDK's Support screens, which have no plain jar and need Helpshift's help
 * desk. Each call shows a dialog on the activity naming the screen, the help desk and the logged-in
 * user, or saying that help is not set up when Core.install failed.
 */
package com.helpshift.support;

import android.app.Activity;
import android.app.AlertDialog;

import com.helpshift.Core;

public final class Support {

	private Support() {
	}

	public static void showFAQs(Activity activity) {
		show(activity, "FAQs");
	}

	public static void showConversation(Activity activity) {
		show(activity, "Conversation");
	}

	private static void show(Activity activity, String screen) {
		String message;
		if (Core.getDomain() == null) {
			message = "Help is not set up.";
		} else {
			message = "Help desk " + Core.getDomain()
					+ (Core.getUser() == null ? "" : "\nUser: " + Core.getUser());
		}
		new AlertDialog.Builder(activity).setTitle(screen).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
