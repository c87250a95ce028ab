package com.selsadex.xtremum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import android.support.v4.view.ViewPager;

import com.selsadex.AppTestBase;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.LoginManager;
import com.selsadex.stubserver.StubServer;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Base of the record app's job tests that need a logged-in user: the user signs up and verifies
 * the mobile OTP against the stand-in, logs in through the app's LoginManager, and the app is
 * started from its launcher (reference tables synced); the family then holds the user's own member.
 * Search fields filter in the background, as on a device (BackgroundFilterShadow).
 */
@Config(shadows = BackgroundFilterShadow.class)
public abstract class RecordAppSession extends AppTestBase {

	/** Opens the family home as the splash does and waits for its member pages. */
	protected static MyFamilyActivity home(int members) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFamilyActivity.class);
		intent.putExtra("action", AppConstants.addAction);
		MyFamilyActivity home = Robolectric.buildActivity(MyFamilyActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPagerFamilyMembers);
		assertTrue(runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == members));
		return home;
	}

	/** Signs up and logs in userName, starts the app and returns the family's one member. */
	protected static PatientRegistration loginWithOneMember(String userName) throws Exception {
		return loginWithOneMember(userName, "9876501234");
	}

	/** As loginWithOneMember(userName), for a user with that mobile number. */
	protected static PatientRegistration loginWithOneMember(String userName, String phone) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences prefs = AppPreferences.getInstance(app);
		JSONObject session = new JSONObject(send("registerPatient", AppConstants.clientAccessPermission, 1, false,
				registration(userName, phone, "secret1")));
		prefs.putString("TOKEN", session.getString("token"));
		prefs.commit();
		send("verifyOtp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("stagingType", "ACT_MOB").put("otp", StubServer.latestOtp(userName, "ACT_MOB")));
		LoginManager.getInstance(app).loginWithProgressBar(Robolectric.buildActivity(Activity.class).setup().get(),
				null, userName, "secret1");
		assertTrue("login did not finish", runUntil(() -> prefs.getBoolean("IS_PHONE_VERIFIED", false)
				&& !session.optString("token").equals(prefs.getString("TOKEN"))));
		shadowOf(app).clearNextStartedActivities();

		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		nextStartedActivity();
		// table_info is written when the whole sync has finished; a read while it writes may be refused.
		assertTrue("tables were not synced", runUntil(() -> {
			try {
				return countRows("select * from table_info") > 0;
			} catch (RuntimeException busy) {
				return false;
			}
		}));
		FamilyMemberManager family = CoreSystemContext.getInstance().getFamilyList(app);
		assertTrue("family list did not load", runUntil(() -> family.members.size() > 0));
		shadowOf(app).clearNextStartedActivities();
		return family.members.get(0);
	}

	/** Opens the member screen with the intent the family home builds for action. */
	protected static ActivityController<MyFamilyMemberMasterActivity> openMember(PatientRegistration member,
			String action) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFamilyMemberMasterActivity.class);
		intent.putExtra("patientName", member.givenName + " " + member.address + " " + member.familyName);
		intent.putExtra("patientId", member.version);
		intent.putExtra("personId", member.patientId);
		intent.putExtra("action", action);
		return Robolectric.buildActivity(MyFamilyMemberMasterActivity.class, intent).setup();
	}
}
