package com.selsadex.xtremum;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class WelComeActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.welcome_layout);
		Handler handler = new Handler();
		// Closes itself after 1.5 seconds, sliding in from the right with an empty exit animation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.empty_anim);
			}
		}, 1500);
	}
}
