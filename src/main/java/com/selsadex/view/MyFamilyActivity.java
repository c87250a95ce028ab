/*
 * Abstract base screen for the family-member views: onCreate fetches the database, preference,
 * login and API singletons and clears the stored login type, and subclasses supply reload() to
 * redraw their list. reload() runs on every action callback, followed by a background data
 * refresh, and after a member is saved by request code 102. getPatient looks members up through a
 * manager fetched lazily from the application object, which must therefore be a CoreSystemContext.
 * Each onResume checks connectivity and, when offline, replaces this screen with the home screen.
 */
package com.selsadex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.callback.ActionCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.DataFetchingService;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.LoginManager;

public abstract class MyFamilyActivity extends BaseActivity  implements ActionCallback  {

    private Typeface regularTypeface, lightTypeface, semiboldTypeface;//Typefaces

	protected MetropolisDatabase dbHelper;
	public LoginManager session;
	public AppPreferences prefs;
	protected Context appContext, activity;
	private String token;
	public FamilyMemberManager repository;
	private ApiClient configStore;

	/**
	 * Called after a member is saved and on every action callback; it must rebuild the screen from
	 * the current member data.
	 */
	public abstract void reload();

	/**
	 * The member manager is obtained from the application object on first use and kept in the
	 * field, so later lookups reuse the same instance.
	 */
	public final PatientRegistration getPatient(long pId) {
		if (repository == null) {
			repository = ((CoreSystemContext) appContext).getFamilyList(appContext);
		}
		return repository.getMemberById(pId);
	}

	@Override
	public final void onAction() {
		// The screen is redrawn from local data first, then DataFetchingService is started to pull
		// fresh data in the background.
		reload();
		startService(new Intent(appContext, DataFetchingService.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.debug("TAG", "ACT_RESULT, requestCode = " + requestCode
				+ "resultCode =  " + resultCode);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// The saved member does not travel in the result Intent but through the application's
			// viewSecond field; it is stored, its id is written to lastRefreshTime, the list is
			// reloaded, and the field is cleared so a later result cannot pick up the same object
			// again.
			case 102:
				PatientRegistration p = ((CoreSystemContext) appContext).viewSecond;
				repository.addOrUpdateMember(p);
				AppConstants.lastRefreshTime = p.patientId;
				reload();
				((CoreSystemContext) appContext).viewSecond = null;
				break;
			}
		}
	}

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		activity = this;

		dbHelper = MetropolisDatabase.getInstance(appContext);
		dbHelper.getDatabase();

		prefs = AppPreferences.getInstance(appContext);
		session =  LoginManager.getInstance(appContext);
		configStore = ApiClient.getInstance(appContext);

		// The token is read before LOGIN_TYPE is cleared, and commit() makes the cleared value
		// persistent.
		token = prefs.getString("TOKEN");
		prefs.putString("LOGIN_TYPE", null);
		prefs.commit();


		//Typefaces
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/segoeuisl.ttf");
        semiboldTypeface = Typeface.createFromAsset(getAssets(), "fonts/seguisb.ttf");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NetworkChecker inetCheck = new NetworkChecker(appContext);
		// go back to the home screen when the check fails
		if (!inetCheck.isConnected()) {
			Class homeClass = null;
			try {
				// The home screen class is found by name from the package name. For example,
				// "com.selsadex" gives "com.selsadex.controller.HomeScreen".
				homeClass = Class.forName(appContext.getPackageName() + ".controller.HomeScreen");
			} catch (ClassNotFoundException e) {
				// If the lookup fails, homeClass stays null and the Intent below is built with it
				// anyway.
				e.printStackTrace();
			}
			Intent i = new Intent(appContext, homeClass);
			// With CLEAR_TOP, an existing home screen in the task is brought forward and the
			// activities above it are closed, and finish() removes this screen as well.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

}
