package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.selsadex.AppTestBase;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.stubserver.StubServer;
import com.selsadex.xtremum.controller.CareTeamActivity;
import com.selsadex.xtremum.controller.LoginRegisterActivity;
import com.selsadex.xtremum.controller.SetOTPActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.RegistrationActivity;
import com.selsadex.xtremum.view.ThanksActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The record app's account jobs from the login screen the splash opens: log in and be routed
 * (J4) through the OTP screen (J6) or the create-profile prompt (J7), and log out (J10).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAccountJobsTest extends AppTestBase {
	private static final String USER = "asha@mail.example";

	private static AppPreferences prefs() {
		return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Signs USER up on the stand-in (the phone verified when verify holds), signed out on this device. */
	private static void signUp(boolean verify) throws Exception {
		JSONObject session = new JSONObject(send("registerPatient", AppConstants.clientAccessPermission, 1, false,
				registration(USER, "9876501234", "secret1")));
		if (verify) {
			prefs().putString("TOKEN", session.getString("token"));
			prefs().commit();
			send("verifyOtp", AppConstants.patientAppName, 0, true,
					new JSONObject().put("stagingType", "ACT_MOB").put("otp", StubServer.latestOtp(USER, "ACT_MOB")));
			prefs().putString("TOKEN", null);
		}
		prefs().putBoolean("IntroCard", true);
		prefs().commit();
	}

	/** Starts the app from its launcher to the login screen and logs in there; returns the login screen. */
	private static Activity logIn() {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Intent intent = nextStartedActivity();
		assertEquals(LoginRegisterActivity.class.getName(), intent.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.etUserName)).setText(USER);
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void loginWithUnverifiedPhoneGoesThroughOtpToFamilyHome() throws Exception {
		signUp(false);
		logIn();
		Intent otp = nextStartedActivity();
		assertEquals(SetOTPActivity.class.getName(), otp.getComponent().getClassName());
		assertEquals("Login", otp.getStringExtra("from"));

		SetOTPActivity screen = Robolectric.buildActivity(SetOTPActivity.class, otp).setup().get();
		((EditText) screen.findViewById(R.id.edtMobileOTP)).setText(StubServer.latestOtp(USER, "ACT_MOB"));
		screen.findViewById(R.id.btnActivate).performClick();
		assertEquals(MyFamilyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(prefs().getBoolean("IS_PHONE_VERIFIED", false));
	}

	@Test
	public void loginWithoutProfileOffersAndCreatesIt() throws Exception {
		signUp(true);
		Activity login = logIn();
		Intent home = nextStartedActivity();
		assertEquals(MyFamilyActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("showPopUp", false));
		assertTrue(runUntil(() -> countRows("select * from mlov") > 0));

		Robolectric.buildActivity(MyFamilyActivity.class, home).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent thanks = nextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
		Robolectric.buildActivity(ThanksActivity.class, thanks).setup().get().findViewById(R.id.btnDone).performClick();
		Intent form = nextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());

		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();
		((EditText) registration.findViewById(R.id.edtFirstName)).setText("Asha");
		((EditText) registration.findViewById(R.id.edtLastName)).setText("Rao");
		registration.findViewById(R.id.btnUserFemale).performClick();
		registration.findViewById(R.id.txtUserAge).performClick();
		((EditText) registration.findViewById(R.id.edtUserAge)).setText("34");
		registration.findViewById(R.id.imgbtnNext).performClick();
		registration.findViewById(R.id.btnUserAPlus).performClick();
		registration.findViewById(R.id.btnUserMarried).performClick();
		registration.findViewById(R.id.btnUserGetStarted).performClick();

		assertEquals(MyFamilyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		JSONArray family = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject()));
		JSONObject self = family.getJSONObject(0).getJSONObject("patientBasicDetails");
		assertEquals("Asha", self.getString("fname"));
		assertEquals("Female", self.getString("genderName"));
	}

	@Test
	public void logoutFromCareTeamEndsSessionAndOpensLogin() throws Exception {
		signUp(true);
		logIn();
		Robolectric.buildActivity(MyFamilyActivity.class, nextStartedActivity()).setup().get()
				.findViewById(R.id.lnrBottomMenusContainer1).findViewById(R.id.btnCareTeam).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(CareTeamActivity.class.getName(), intent.getComponent().getClassName());
		CareTeamActivity careTeam = Robolectric.buildActivity(CareTeamActivity.class, intent).setup().get();
		shadowOf(careTeam).clickMenuItem(R.id.action_logout);

		assertEquals(LoginRegisterActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertNull(prefs().getString("TOKEN"));
	}
}
