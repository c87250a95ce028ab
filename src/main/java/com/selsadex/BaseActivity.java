package com.selsadex;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Common base of the apps' screens: an AppCompat activity, so every screen has the support
 * fragment manager and the support action bar.
 */
public class BaseActivity extends AppCompatActivity {

	/** The screen's outermost view, kept by screens that look it up after setContentView. */
	protected View rootLayout;
}
