/*
 * Shows a dialog built from the alert_dialog layout, with an optional message and an OK button.
 * Pressing OK dismisses it and, when an intent is given, finishes the calling activity and starts
 * that intent. The context is cast to Activity to get the inflater, so callers must pass an
 * Activity.
 */
package com.selsadex.xtremum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class AlertDialogHelper {
	public final void showAlert(final Context context, final String messge, final Intent intent) {
		 final AlertDialog dialog = new AlertDialog.Builder(context).create();
		 LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		 View view = inflater.inflate(R.layout.alert_dialog,null);
		 TextView message = (TextView)view.findViewById(R.id.txtMessage);
		 if(messge != null) {
			 message.setText(messge);
		 }
		 final boolean shouldFinish = (context instanceof Activity)?true:false;
		 Button btnOK = (Button)view.findViewById(R.id.btnOK);
		 btnOK.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) {
					dialog.dismiss();
					// With a null intent, OK only closes the dialog and the activity stays open.
					if(intent != null) {
						if(shouldFinish) {
							((Activity)context).finish();
						}
						((Activity)context).startActivity(intent);
				}
			}
		});
		 
		 dialog.setView(view);
		 dialog.show();
	}
}
