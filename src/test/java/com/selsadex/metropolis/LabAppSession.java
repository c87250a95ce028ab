package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.selsadex.AppTestBase;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.controller.SplashScreenForMetropolis;
import com.selsadex.metropolis.view.CitySelectionActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.stubserver.StubServer;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the lab app's job tests: the app starts from its launcher past the intro cards, the user
 * picks the first city (Mumbai) and lands on the home screen; users sign up and verify their
 * mobile number against the stand-in.
 */
public abstract class LabAppSession extends AppTestBase {

	protected static final String PASSWORD = "Secret#123";

	/**
	 * Spinners report a selection made in code at their next layout, as on a device, instead of
	 * at once (Robolectric's default), which screens that select before they finish onCreate need.
	 * The login gate's mode starts unset, as in a new process.
	 */
	@Before
	public void startAsANewProcess() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppConstants.counter = 0;
	}

	@After
	public void restoreSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Starts the app, picks the first city and returns the home screen it opens. */
	protected static ActivityController<HomeScreen> openHome() {
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		prefs.putBoolean("IS_INTRO_CARD_SHOWN", true);
		prefs.commit();
		Robolectric.buildActivity(SplashScreenForMetropolis.class).setup();
		Intent cityIntent = nextStartedActivity();
		assertTrue("no table was synced", runUntil(() -> countRows("select * from table_info") > 0));
		CitySelectionActivity cities = Robolectric.buildActivity(CitySelectionActivity.class, cityIntent).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.listViewCity);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent home = nextStartedActivity();
		assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(HomeScreen.class, home).setup();
	}

	/**
	 * Signs userName up on the stand-in and verifies its mobile number with the logged OTP;
	 * returns the sign-up's session.
	 */
	protected static JSONObject signUpVerified(String userName) throws Exception {
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		JSONObject session = new JSONObject(send("registerPatient", AppConstants.clientAccessPermission, 1, false,
				registration(userName, "9876501234", PASSWORD)));
		prefs.putString("TOKEN", session.getString("token"));
		prefs.commit();
		send("verifyOtp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("stagingType", "ACT_MOB").put("otp", StubServer.latestOtp(userName, "ACT_MOB")));
		prefs.putString("TOKEN", null);
		prefs.commit();
		return session;
	}

	/** Signs userName up, creates its profile (Ravi Kumar) as the profile screen does, and logs in. */
	protected static void logInWithProfile(String userName) throws Exception {
		JSONObject session = signUpVerified(userName);
		send("addOrUpdatePatientAsUser", AppConstants.clientAccessPermission, 1, false, new JSONObject()
				.put("userId", session.getLong("userId")).put("fname", "Ravi").put("lname", "Kumar")
				.put("dateOfBirth", "12 Mar, 1990 12:00:00 AM").put("dontRegister", false));
		logIn(userName);
	}

	/**
	 * Copies the synced Andheri lab (Mumbai) as a second primary Mumbai lab in the local database,
	 * so the sorted, distinct city names no longer line up with the labs by position.
	 */
	protected static void addSecondMumbaiLab() {
		SQLiteDatabase db = MetropolisDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
		db.execSQL("create temp table second_lab as select * from Location where location_id=10");
		db.execSQL("update second_lab set location_id=13, location_name='Selsadex Diagnostics - Borivali'");
		db.execSQL("insert into Location select * from second_lab");
		db.execSQL("drop table second_lab");
	}

	/** Logs userName in through the app's LoginManager, as the login screen does. */
	protected static void logIn(String userName) {
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences prefs = AppPreferences.getInstance(app);
		LoginManager.getInstance(app).loginWithProgressBar(Robolectric.buildActivity(Activity.class).setup().get(),
				null, userName, PASSWORD);
		assertTrue("login did not finish", runUntil(() -> prefs.getString("TOKEN") != null));
		shadowOf(app).clearNextStartedActivities();
	}
}
