/*
 * Builds three dialogs from inflated layouts and reports each button press back to the calling
 * screen as a string. Each show method casts the given context to StringCallback and to Activity,
 * so it must be an Activity that implements that callback. The listeners read the shared callback
 * field when clicked, so the most recent show call decides which context receives results from any
 * dialog still open. Only the email dialog stores its dialog and views in the public fields; the
 * other two use locals of the same names.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.model.AppConstants;

public final class DialogHelper {
    /**
     * Set by showEmailInputDialog only, so callers can reach the email dialog's views, such as the
     * progress bar and valid-email icon, after it is shown.
     */
    public View dialogView;
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public ImageView validEmailIcon;
	
	/**
	 * Overwritten by every show call and read at click time rather than captured per dialog.
	 */
	com.selsadex.xtremum.StringCallback callback;
	
	
	/**
     * Show dialog that takes input from the user and return text
     *
     */
    public final void showEmailInputDialog(final Context context) {
        callback = (com.selsadex.xtremum.StringCallback) context;
        dialog = new AlertDialog.Builder(context).create();
		
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		
		dialogView = inflater.inflate(R.layout.add_dialog, null);
		
		
		FrameLayout frlInput = (FrameLayout) dialogView.findViewById(R.id.frlInput);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        final EditText edtInput = (EditText) dialogView.findViewById(R.id.edtInput);
        Button action1 = (Button) dialogView.findViewById(R.id.btnAction1);
        Button action2 = (Button) dialogView.findViewById(R.id.btnAction2);
        Button action3 = (Button) dialogView.findViewById(R.id.btnAction3);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.pbLoading);
        validEmailIcon = (ImageView) dialogView.findViewById(R.id.imgValidEmail);

        txtMessage.setText(context.getResources().getString(R.string.enter_email_address));
        frlInput.setVisibility(View.VISIBLE);
        action1.setText("Cancel");
        // Cancel dismisses first and then reports an empty string, which callers can tell apart
        // from a submitted address.
        action1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				dialog.dismiss();
                callback.onResult("");

            }
        });

        action2.setText("Submit");
        action2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the trimmed text but passes on the raw text: "  a@b " is
                // submitted with its spaces, while "   " only shows the toast. Submit leaves the
                // dialog open, and the caller can close it through the public dialog field.
                if (edtInput.getText().toString().trim().length() > 0) {
					callback.onResult(edtInput.getText().toString());
                }
                else {
					Toast.makeText(context, context.getResources().getString(R.string.enter_email_address), Toast.LENGTH_LONG).show();
                }

            }
        });
        dialogView.findViewById(R.id.imgDialogHeader).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.verticalDivider2).setVisibility(View.GONE);
        dialogView.findViewById(R.id.viewHLine2).setVisibility(View.VISIBLE);
		
        // The add_dialog layout is shared with showConfirmDialog, so unused parts are hidden or
        // shown explicitly for each use.
        action3.setVisibility(View.GONE);

        
        dialog.setView(dialogView);
        dialog.show();

    }
	
	
	/**
     * show custom alert message
     *
     * @param title
     * @param txtMessage
     */
    public final void showMessageDialog(final Context context, String title, String txtMessage) {
		callback = (com.selsadex.xtremum.StringCallback) context;
        // A local dialog hides the field, so this dialog cannot be reached from outside and closes
        // only through its OK button.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_dialog, null);
		
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView txtMsg = (TextView) dialogView.findViewById(R.id.txtMessage);
        Button ok = (Button) dialogView.findViewById(R.id.btnAction1);
        Button action2 = (Button) dialogView.findViewById(R.id.btnAction2);
        Button action3 = (Button) dialogView.findViewById(R.id.btnAction3);

        txtTitle.setText(title);
        txtMsg.setText(txtMessage);

        ok.setText("OK");

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
				dialog.dismiss();
                // Reports the fixed string "ok" after dismissing.
                callback.onResult("ok");
            }
        });
        action2.setVisibility(View.GONE);
        dialogView.findViewById(R.id.imgDialogHeader).setVisibility(View.GONE);
        dialogView.findViewById(R.id.verticalDivider2).setVisibility(View.GONE);
        action3.setVisibility(View.GONE);

        dialog.setView(dialogView);
        // With cancelling turned off, the back key cannot close the dialog, so OK is the only way
        // to close it and the callback always runs.
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * Confirm dialog
     *
     * @param leftBtnText
     * @param rightBtnText
     */

    public final void showConfirmDialog(final Context context,
							  String leftBtnText, 
							  String rightBtnText, 
							  String txtMessage,
							  final String action) {
		
		callback = (com.selsadex.xtremum.StringCallback) context;
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.add_dialog, null);
		TextView txtMsg = (TextView) dialogView.findViewById(R.id.txtMessage);
        Button left = (Button) dialogView.findViewById(R.id.btnAction1);
        Button right = (Button) dialogView.findViewById(R.id.btnAction2);
        Button action3 = (Button) dialogView.findViewById(R.id.btnAction3);
        
		txtMsg.setText(txtMessage);
		
		left.setText(leftBtnText);
		left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The left button always reports "no", and the right button reports the action
					// string. If action were "no", the caller could not tell the two buttons
					// apart.
					callback.onResult("no");
				}
			});
		
        right.setText(rightBtnText);
		
        right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					callback.onResult(action);
				}
			});

        dialogView.findViewById(R.id.imgDialogHeader).setVisibility(View.VISIBLE);
		
		// The header image is hidden only for these two action constants and shown for all other
		// actions.
		if (TextUtils.equals(action, AppConstants.dialogActionWhatIsThis) || TextUtils.equals(action, AppConstants.dialogActionOnlineChat))
			dialogView.findViewById(R.id.imgDialogHeader).setVisibility(View.GONE);
		
        dialogView.findViewById(R.id.verticalDivider2).setVisibility(View.GONE);
        dialog.setView(dialogView);
		
		// TextUtils.isEmpty is true for null or "", so passing either removes that button. With
		// both empty, the dialog has no button that reports a result.
		if (TextUtils.isEmpty(leftBtnText))
			left.setVisibility(View.GONE);
			
		if (TextUtils.isEmpty(rightBtnText))
			right.setVisibility(View.GONE);

		action3.setVisibility(View.GONE);
        dialog.show();
    }
	
}
