/*
 * Builds an AlertDialog from public fields set before the dialog is shown: an icon that defaults
 * to the system delete icon, a title, a message, and positive and negative buttons with their
 * listeners.
 */
package com.selsadex.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Window;

public class XtrDialogFragment extends DialogFragment {

    /** Title */
    public String title;
    /** Message */
    public String message;
    /** Icon */
    public int icon = android.R.drawable.ic_menu_delete;
    /** Positive text */
    public String positiveText;
    /** Listener */
    public DialogInterface.OnClickListener positiveListener;
    /** Negative button text */
    public String negativeText;
    /** Negative button listener */
    public DialogInterface.OnClickListener negativeListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The icon id is resolved through resources, so an id that does not exist throws
        // Resources.NotFoundException.
        builder.setIcon(getResources().getDrawable(icon));
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);

        // Create the dialog object
        AlertDialog dialog = builder.create();
        // hide dialog title
        if (title == null) {
            // With a null title the title feature is removed from the window; this works because
            // the dialog has not been shown yet.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }
}
