/*
 * Splash screen: shows its layout, then after a delay opens the home screen with
 * FLAG_ACTIVITY_CLEAR_TOP, passes on the incoming from extra and finishes.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.selsadex.BaseActivity;
import com.selsadex.metropolis.R;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.view.MyFamilyActivity;

public class WelcomeActivity extends BaseActivity {

	private Context appContext;
	private Context activityContext;
	String fromSource;
	Bundle intentExtras = null;
	/**
	 * Back presses do nothing while the splash is shown.
	 */
	@Override
	public void onBackPressed(){
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);

		AppUtils.init();

		activityContext = this;
		appContext = getApplicationContext();

		intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			fromSource = intentExtras.getString("from");
		}

		// Delay in milliseconds, three seconds.
		int interval = 3000;
		new Handler().postDelayed(new Runnable() {
			public void run() {

				try {

					Class<?> HomeScreenClass = null;

					// The home screen class depends on the package name; other packages load the
					// class named by appending .controller.HomeScreen, and a missing class is
					// caught and printed, leaving this screen open.
					if (getPackageName().equals("com.selsadex.xtremum"))
						HomeScreenClass = MyFamilyActivity.class;
					else
						HomeScreenClass = Class.forName(getPackageName() + ".controller.HomeScreen");

					Intent intent = new Intent(appContext, HomeScreenClass);

					intent.putExtra("from", fromSource);
					intent.putExtra("showDialog", "true");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, interval);

	}
}
