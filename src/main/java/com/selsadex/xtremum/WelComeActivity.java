/*
 * Shows the welcome layout for 1.5 seconds, then finishes itself with a slide transition.
 */
package com.selsadex.xtremum;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class WelComeActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				// Must follow finish() so the exit uses these animations instead of the default
				// ones.
				overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
			}
		}, 1500);
	}
}
