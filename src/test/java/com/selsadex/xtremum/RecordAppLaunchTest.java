package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.selsadex.AppTestBase;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LoginManager;
import com.selsadex.stubserver.StubServer;
import com.selsadex.xtremum.controller.LoginRegisterActivity;
import com.selsadex.xtremum.view.IntroCardActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The record app from its launcher: the splash does the shared start-up (local database, update
 * check, reference-table sync from the stand-in) and opens the intro cards on a first start, the
 * login screen once they were seen, and the family home for a user who has logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAppLaunchTest extends AppTestBase {

	/** Starts the app from its launcher and returns the intent of the screen it opens next. */
	private static Intent launch() {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		return nextStartedActivity();
	}

	@Test
	public void firstStartSyncsAndOpensIntroCardsThenLogin() {
		Intent intro = launch();
		assertEquals(IntroCardActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue("no table was synced", runUntil(() -> countRows("select * from table_info") > 0));
		assertTrue(countRows("select * from mlov") > 0);
		assertTrue("vital ranges lost their ages", runUntil(() -> countRows(
				"select * from PHRVitalRange where vital_range_id = 1 and to_age = 120 and from_age = 0") == 1));
		assertFalse(Robolectric.buildActivity(IntroCardActivity.class, intro).setup().get().isFinishing());

		assertEquals(LoginRegisterActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void loggedInUserOpensFamilyHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences prefs = AppPreferences.getInstance(app);
		String user = "ravi@mail.example";
		JSONObject session = new JSONObject(send("registerPatient", AppConstants.clientAccessPermission, 1, false,
				registration(user, "9876501234", "secret1")));
		prefs.putString("TOKEN", session.getString("token"));
		prefs.commit();
		send("verifyOtp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("stagingType", "ACT_MOB").put("otp", StubServer.latestOtp(user, "ACT_MOB")));

		LoginManager.getInstance(app).loginWithProgressBar(Robolectric.buildActivity(Activity.class).setup().get(),
				null, user, "secret1");
		assertTrue("login did not finish", runUntil(() -> prefs.getBoolean("IS_PHONE_VERIFIED", false)
				&& !session.optString("token").equals(prefs.getString("TOKEN"))));
		shadowOf(app).clearNextStartedActivities();

		Intent home = launch();
		assertEquals(MyFamilyActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(MyFamilyActivity.class, home).setup().get().isFinishing());
	}
}
