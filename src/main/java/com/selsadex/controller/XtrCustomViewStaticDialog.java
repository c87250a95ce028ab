/*
 * DialogFragment that shows a caller-supplied contentView in a full-screen window. Arguments may
 * add a title, a transparent background, and placement at the top-right corner with x and y
 * offsets. contentView is a public field and must be set before the dialog is shown, because
 * onCreateView returns it as the content. Touching outside the dialog does not close it. The back
 * key is always consumed, and the cancelled flag decides on which of the key callbacks
 * cancelListener is called.
 */
package com.selsadex.controller;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selsadex.Logger;
import com.selsadex.model.AppUtils;

@SuppressLint("ValidFragment")
public class XtrCustomViewStaticDialog extends DialogFragment{

    private boolean transparentBg;

    private boolean atSpecificPos = false;

    private int posX = 0;

    private int posY = 0;

    public View contentView;

    private Drawable background;

    private String title;

    private boolean cancelled;

    private DialogInterface.OnCancelListener cancelListener;

    public static XtrCustomViewStaticDialog newInstance() {

        XtrCustomViewStaticDialog dialog = new XtrCustomViewStaticDialog();
        // An empty bundle makes getArguments non-null, so onCreateView's key checks run and any
        // missing key keeps its field default.
        dialog.setArguments(new Bundle());

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The key listener receives key down and key up separately; the flag makes
                // alternate calls invoke cancelListener and the calls in between only reset it, so
                // one press, down then up, fires it once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    Logger.log("TAG", "DIALOG, dialog back pressed");

                    if (cancelListener != null && !cancelled) {
                        cancelListener.onCancel(dialog);
                        cancelled = true;
                    } else {
                        cancelled = false;
                    }
                    // Returning true for back stops the default handling, so back never cancels
                    // the dialog on its own.
                    return true;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("title")) {
                title = bundle.getString("title");
            }

            // The flag is read only under this exact key spelling, so callers must use the same
            // spelling.
            if (bundle.containsKey("transaparentBg")) {
                transparentBg = bundle.getBoolean("transaparentBg");
            }

            if (bundle.containsKey("dialog_x_pos")) {
                posX = bundle.getInt("dialog_x_pos");
            }

            if (bundle.containsKey("dialog_y_pos")) {
                posY = bundle.getInt("dialog_y_pos");
            }

            if (bundle.containsKey("atSpecificPos")) {
                atSpecificPos = bundle.getBoolean("atSpecificPos");
            }
        }

        setCancelable(true);

        // requestFeature has to run before content is added to the window, which is why it happens
        // here before the view is returned.
        if (AppUtils.isEmpty(title)) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (background != null) {
            getDialog().getWindow().setBackgroundDrawable(background);
        }

        // Applied after the drawable above, so a transparent background wins when both are set.
        if (transparentBg) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        if (atSpecificPos) {
            final WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();

            // With TOP|RIGHT gravity, x is measured leftward from the right edge and y downward
            // from the top.
            windowParams.gravity = Gravity.TOP | Gravity.RIGHT;

            // Zero or negative offsets are ignored and the window keeps its current x and y.
            if (posX > 0) {
                windowParams.x = posX;
            }

            if (posY > 0) {
                windowParams.y = posY;
            }

        }

        // Returns the view set by the caller; if it is null, the dialog has no content.
        return contentView;
    }
}
