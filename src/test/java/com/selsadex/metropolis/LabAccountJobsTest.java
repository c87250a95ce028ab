/*
 * Drives the lab app's account screens with Robolectric the way a user would: each test clicks a
 * view, takes the intent the app started with nextStartedActivity, checks its target class and
 * builds that activity from it. Screens are chained by hand in this way rather than launched by
 * the system. Outcomes are checked on what the app leaves behind: stored preferences, toasts,
 * dialogs, and data read back from the server with send. nextStartedActivity consumes each intent,
 * so every screen a step starts must be taken in order, or a later assertion sees the wrong one.
 */
package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.controller.ForgotPasswordActivity;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.controller.LoginActivity;
import com.selsadex.metropolis.controller.SetDetailsActivity;
import com.selsadex.metropolis.view.MyLabReportsActivity;
import com.selsadex.metropolis.view.WelcomeActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.stubserver.StubServer;
import com.selsadex.xtremum.controller.SetOTPActivity;
import com.selsadex.xtremum.social.FacebookActivity;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The lab app's account jobs from the home screen: log in, forgot password, sign up by
 * email with OTP or through Facebook (a stand-in: the screen opens), create the
 * patient profile and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class LabAccountJobsTest extends LabAppSession {

	/** Opens the login screen from the home screen's "Login" header. */
	private static LoginActivity openLogin(HomeScreen home) {
		// Once a session exists, the same header view opens the overflow menu instead (see the
		// logout test), so this helper expects a home screen with no one logged in.
		home.findViewById(R.id.inHeader).findViewById(R.id.txtRightHeader).performClick();
		Intent login = nextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// setup() runs create, start and resume, so the views exist and the screen can be clicked
		// at once.
		return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
	}

	@Test
	public void loginFromHomeHeaderStoresTheSession() throws Exception {
		signUpVerified("ravi@mail.example");
		LoginActivity screen = openLogin(openHome().get());
		((EditText) screen.findViewById(R.id.etUserName)).setText("ravi@mail.example");
		((EditText) screen.findViewById(R.id.etPassword)).setText(PASSWORD);
		screen.findViewById(R.id.btnLogin).performClick();

		// Login finishes only after the server's reply is handled, so the main looper is run until
		// then, for at most TIMEOUT_MS.
		assertTrue("login screen did not close", runUntil(screen::isFinishing));
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		assertNotNull(prefs.getString("TOKEN"));
		assertTrue(prefs.getBoolean("isLoggedIn", false));
	}

	@Test
	public void forgotPasswordSendsTheResetRequest() throws Exception {
		signUpVerified("ravi@mail.example");
		LoginActivity login = openLogin(openHome().get());

		login.findViewById(R.id.txtForgotPassword).performClick();
		Intent next = nextStartedActivity();
		assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
		ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
		((EditText) screen.findViewById(R.id.etEmailID)).setText("ravi@mail.example");
		screen.findViewById(R.id.btnSend).performClick();

		assertTrue(runUntil(screen::isFinishing));
		// The toast repeats the address typed above, which shows that the reply belongs to this
		// request.
		assertEquals("Password reset instructions have been sent to ravi@mail.example",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signUpByEmailThenOtpLeadsToCreateProfile() throws Exception {
		LoginActivity login = openLogin(openHome().get());
		login.findViewById(R.id.txtSignUp).performClick();
		Intent next = nextStartedActivity();
		assertEquals(SetDetailsActivity.class.getName(), next.getComponent().getClassName());
		// Granted before the screen is built, so the permission is already held when the details
		// screen is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SetDetailsActivity details = Robolectric.buildActivity(SetDetailsActivity.class, next).setup().get();
		((EditText) details.findViewById(R.id.etUserName)).setText("meena@mail.example");
		((EditText) details.findViewById(R.id.etUserPhone)).setText("9876505678");
		((EditText) details.findViewById(R.id.etUserSetPassword)).setText(PASSWORD);
		((ToggleButton) details.findViewById(R.id.tbtnTermsConditions)).setChecked(true);
		details.findViewById(R.id.btnRegister).performClick();

		next = nextStartedActivity();
		assertEquals(SetOTPActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Registration", next.getStringExtra("from"));
		SetOTPActivity otp = Robolectric.buildActivity(SetOTPActivity.class, next).setup().get();
		((EditText) otp.findViewById(R.id.edtMobileOTP)).setText(StubServer.latestOtp("meena@mail.example", "ACT_MOB"));
		otp.findViewById(R.id.btnActivate).performClick();

		// After the OTP succeeds, the app passes through Welcome and Home to a CreateProfile
		// prompt; each hop is built from the intent the previous screen started.
		next = nextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		// The flag is set by the OTP step itself, before any later screen runs.
		assertTrue(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getBoolean("IS_PHONE_VERIFIED",
				false));
		Robolectric.buildActivity(WelcomeActivity.class, next).setup();
		next = nextStartedActivity();
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(HomeScreen.class, next).setup();
		next = nextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("CreateProfile", next.getStringExtra("action"));
	}

	@Test
	public void logoutFromOverflowMenuEndsTheSession() throws Exception {
		signUpVerified("ravi@mail.example");
		logIn("ravi@mail.example");
		HomeScreen home = openHome().get();

		home.findViewById(R.id.inHeader).findViewById(R.id.txtRightHeader).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) menu.findViewById(R.id.lstOptionMenu);
		// Logout is the last menu row, and the version row sits two above it; with six rows, for
		// example, logout is row 5 and the version is row 3.
		int logout = items.getAdapter().getCount() - 1;
		assertEquals(home.getString(R.string.menu_logout), items.getAdapter().getItem(logout));
		// A null convertView makes the adapter inflate a new row, so the row's text can be read
		// without laying out the list.
		View appInfo = items.getAdapter().getView(logout - 2, null, items);
		assertEquals("Version 4.8.9.0",
				((TextView) appInfo.findViewById(R.id.txtMenuContentRight)).getText().toString());
		// The click goes to the ListView's own listener with the row's position, as a tap on that
		// row would.
		items.performItemClick(items.getAdapter().getView(logout, null, items), logout, 0);

		Intent next = nextStartedActivity();
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		// The token is removed and the home screen starts again.
		assertNull(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getString("TOKEN"));
	}

	@Test
	public void createProfileFromGatedTileThenOpensThatTile() throws Exception {
		signUpVerified("ravi@mail.example");
		logIn("ravi@mail.example");
		HomeScreen home = openHome().get();

		// A user with no patient profile is first sent to the ThanksActivity prompt and does not
		// reach the reports screen yet.
		home.findViewById(R.id.lnrMyLabReports).performClick();
		Intent next = nextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), next.getComponent().getClassName());
		ThanksActivity prompt = Robolectric.buildActivity(ThanksActivity.class, next).setup().get();
		prompt.findViewById(R.id.btnDone).performClick();
		next = nextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		((EditText) form.findViewById(R.id.edtFirstName)).setText("Ravi");
		((EditText) form.findViewById(R.id.edtLastName)).setText("Kumar");
		form.findViewById(R.id.btnUserMale).performClick();
		// The age field is typed into after tapping its label.
		form.findViewById(R.id.txtUserAge).performClick();
		((EditText) form.findViewById(R.id.edtUserAge)).setText("35");
		// Next moves the form to its following page, where the blood group is picked and the
		// profile is sent.
		form.findViewById(R.id.imgbtnNext).performClick();
		form.findViewById(R.id.btnUserOPlus).performClick();
		form.findViewById(R.id.btnUserGetStarted).performClick();

		// Once the profile is saved, the app continues to the tile that was tapped first.
		next = nextStartedActivity();
		assertEquals(MyLabReportsActivity.class.getName(), next.getComponent().getClassName());
		// The server's family list, fetched with the session stored by logIn, confirms that the
		// profile was really created and not just shown.
		JSONArray family = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject()));
		assertEquals("Ravi", family.getJSONObject(0).getJSONObject("patientBasicDetails").getString("fname"));
	}

	@Test
	public void signUpDialogOpensTheFacebookSignUp() throws Exception {
		HomeScreen home = openHome().get();
		home.findViewById(R.id.inHeader).findViewById(R.id.txtLeftHeader).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_fb).performClick();
		Intent next = nextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
		FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, next).setup().get();
		// The test checks only that the Facebook screen opens and stays open; no sign-up is
		// completed.
		assertFalse(facebook.isFinishing());
	}
}
