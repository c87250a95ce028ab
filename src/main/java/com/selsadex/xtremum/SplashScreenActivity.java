/*
 * Splash screen that sweeps its title text from grey to white on a background thread, then reads
 * the stored login state and opens the next screen. Each step of the loop posts a repaint to a
 * Handler on the UI thread. Once the loop ends, shouldNavigate decides whether any screen is
 * started; back presses and onPause clear it.
 */
package com.selsadex.xtremum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SplashScreen;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LoginManager;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.xtremum.controller.LoginRegisterActivity;
import com.selsadex.xtremum.controller.SetOTPActivity;
import com.selsadex.xtremum.view.IntroCardActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.RegistrationActivity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SplashScreenActivity extends SplashScreen implements PropertyChangeListener{

	/**
	 * Written on the UI thread and read by the animation thread after the loop, so a splash left
	 * early opens no screen.
	 */
	boolean shouldNavigate;
	Handler handler;
	CustomizableTextView progressText;
	long animStartTime;
	/**
	 * Counts from 1 to 100, one step per 30 ms. Each posted repaint reads the value current when
	 * it runs, so some steps may never be drawn.
	 */
	int progressState = 0;
	AppPreferences prefs;
	String userName;
	String userId;
	String personId;
	String loginType;
	boolean introCardSeen;
	Context appContext;
	/**
	 * Set only on the upgrade path, where no intent is built, so the final step skips
	 * startActivity and never touches a null intent.
	 */
	boolean isUpgrading;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		shouldNavigate = false; 
		finish();
	}
	@Override
	public final void initialize() {
	}
	
	@Override
	public final void onResult(String json) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appContext = getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		progressText = (CustomizableTextView)findViewById(R.id.txtProgress);
		progressText.loadFont(getApplicationContext(), "taileb.ttf");
		progressText.setText("ConnectHealthy");
		
		
			
		prefs = AppPreferences.getInstance(appContext);
		shouldNavigate = true; 
		handler = new Handler();
		// Animation and routing run off the UI thread so the 30 ms sleeps don't block it; all view
		// changes go through handler.
		new Thread(new Runnable() {
			public void run() {
				animStartTime = System.currentTimeMillis();
				Logger.log("TAG", "TEXT_ANIM, animation started = "+animStartTime);
				
				while (progressState < 100) {
					progressState++;
					
					
					Logger.log("TAG", "TEXT_ANIM, progressState = "+progressState);
					
					handler.post(new Runnable() {
						public void run() {
							// Paints the text white up to the current progress and grey after it
							final float progress = progressState/(float)100;
							// The stops 0, p, p+0.0001 and 1 give a hard edge. At progressState
							// 40, the first 40% of the width is white and the rest grey.
							final Shader textShader = new LinearGradient(0, 0, (float)progressText.getWidth(), 0, new int[]{Color.WHITE, Color.WHITE, Color.parseColor("#535961"), Color.parseColor("#535961")},
			                        new float[]{0, progress, (float)(progress + 0.0001), 1}, Shader.TileMode.REPEAT);
					progressText.getPaint().setShader(textShader);
					progressText.invalidate();
						}
					});
					try {
						// 100 steps of 30 ms make the sweep last at least three seconds.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				Logger.log("TAG", "TEXT_ANIM, animation end = "+(System.currentTimeMillis() - animStartTime));
				
				if (shouldNavigate) {
					Intent activity = null;
					// The stored state picks the target in this order: a saved login type, then a
					// non-empty token, then whether the intro cards were already seen.
					authToken = prefs.getString("TOKEN");
					loginType = prefs.getString("LOGIN_TYPE");
					userId = prefs.getString("USERID");
					personId = prefs.getString("PERSONID");
					userName = prefs.getString("USER_NAME");
					introCardSeen = prefs.getBoolean("IntroCard", false);
					if(loginType != null) {
						activity = new Intent(SplashScreenActivity.this, RegistrationActivity.class);
						activity.putExtra("action", "CreateProfile");
						activity.putExtra("type", "Manually");
						activity.putExtra("from", "Login");
						// USERID and PERSONID must hold integer strings, or parseInt throws here
						// on the background thread.
						activity.putExtra("userID", Integer.parseInt(userId));
						activity.putExtra("personID", Integer.parseInt(personId));
						activity.putExtra("userEmail", userName);
						activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else if((authToken != null)&&(authToken.length()>0)){
						boolean isPhone = prefs.getBoolean("IS_PHONE_VERIFIED",false);
						if(!isPhone) {
							if(prefs.getBoolean("ONUPGRADE", false)) {
								// After an upgrade the user is logged in again instead of being sent to another screen
								isUpgrading = true;
								shouldNavigate = true; 
								prefs.putBoolean("ONUPGRADE", false);
								prefs.putString("TOKEN", null);
								prefs.commit();
								String username = prefs.getString("USER_NAME");
								String password = AppPreferences.getPassword();
								// No intent is built on this path, so isUpgrading tells the final
								// step to skip startActivity.
								LoginManager.getInstance(appContext).loginWithProgressBar(SplashScreenActivity.this, new ProgressBar(SplashScreenActivity.this), username, password);
							} else {
								activity = new Intent(SplashScreenActivity.this, SetOTPActivity.class);
								activity.putExtra("from", "SplashScreen");
							}
							
						}else{
							activity = new Intent(SplashScreenActivity.this, MyFamilyActivity.class);
							activity.putExtra("action", AppConstants.addAction);
							
							// The BookAppointment origin is added only when these two shared mode
							// values are equal.
							if(AppConstants.modeSecond == AppConstants.modeNinth)
							{
								activity.putExtra("fromScreen", "BookAppointment");
								activity.putExtra("action", AppConstants.addAction);
							}
						}
						
					}else if(introCardSeen)
					{
						activity = new Intent(SplashScreenActivity.this, LoginRegisterActivity.class);
						AppConstants.counter = AppConstants.modeSecond;
					}else {
						// The flag is saved before the cards open, so the intro cards show only on
						// a launch with no saved login state and no earlier visit.
						prefs.putBoolean("IntroCard", true);
						prefs.commit();
						activity = new Intent(SplashScreenActivity.this, IntroCardActivity.class);
					}
					
					// Every path except the upgrade one has set activity, so it is not null here.
					if(!isUpgrading) {
						activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(activity);
					} else {
						isUpgrading = false;
					}
				}
				// Runs whether or not navigation was cancelled, so the splash closes in both
				// cases.
				finish();
			}
		}).start();
		AppConstants.lastRefreshTime = 0;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		// Only onCreate sets the flag true in this class, so after a pause the thread finishes
		// without opening a screen.
		shouldNavigate = false; 
	}

}
