package com.selsadex.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base for non-cancelable dialogs without a title, whose content comes from createContentView.
 */
@SuppressLint("ValidFragment")
public abstract class XtrCustomViewDialog extends DialogFragment{

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the view
        View view = createContentView(inflater, container);

        setCancelable(false);
        // requestFeature must run before the dialog's content is set, and that happens after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    /**
     * Abstract method
     *
     * @param inflater to use for inflating content
     * @return view to be displayed in the dialog
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container);
}
