/*
 * Drives the record app's login-side flows under Robolectric by popping each started intent with
 * nextStartedActivity() and building the activity it names from that same intent, so extras pass
 * along as on a device. Each test first seeds the account on StubServer through send(). signUp
 * then sets IntroCard so the splash goes straight to the login screen, and logIn depends on that.
 * Background work is awaited with runUntil polling a condition. Server-side effects are checked by
 * calling StubServer directly, either through send() or over plain HTTP.
 */
package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.zxing.client.android.CaptureActivity;
import com.selsadex.AppTestBase;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.stubserver.StubServer;
import com.selsadex.xtremum.controller.CareTeamActivity;
import com.selsadex.xtremum.controller.LoginRegisterActivity;
import com.selsadex.xtremum.controller.SetDetailsActivity;
import com.selsadex.xtremum.controller.SetOTPActivity;
import com.selsadex.xtremum.social.GoogleActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.RegistrationActivity;
import com.selsadex.xtremum.view.ScannedDataActivity;
import com.selsadex.xtremum.view.ThanksActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The record app's account jobs from the login screen the splash opens: log in and be routed
 * through the OTP screen or the create-profile prompt and its QR-code import,
 * resend the e-mail verification and see it verified, sign in with Google (up to the
 * sign-up screen it opens) and log out (from the care team or the OTP screen).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAccountJobsTest extends AppTestBase {
	/**
	 * The single account every test signs up and logs in; StubServer's OTPs are looked up by this
	 * user name.
	 */
	private static final String USER = "asha@mail.example";

	/**
	 * Reads and writes the preferences the app itself uses, so tests can seed and inspect TOKEN
	 * and the app's flags.
	 */
	private static AppPreferences prefs() {
		return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Signs USER up on the stand-in (the phone verified when verify holds), signed out on this device. */
	private static void signUp(boolean verify) throws Exception {
		// Registration is sent with clientAccessPermission and the session flag off; the token in
		// its reply is needed only to verify the phone below.
		JSONObject session = new JSONObject(send("registerPatient", AppConstants.clientAccessPermission, 1, false,
				registration(USER, "9876501234", "secret1")));
		if (verify) {
			// The token goes into preferences before verifyOtp, which is sent as a session call
			// for this user.
			prefs().putString("TOKEN", session.getString("token"));
			prefs().commit();
			// The mobile-activation OTP ("ACT_MOB") is read straight from StubServer, so the phone
			// is verified without the OTP screen.
			send("verifyOtp", AppConstants.patientAppName, 0, true,
					new JSONObject().put("stagingType", "ACT_MOB").put("otp", StubServer.latestOtp(USER, "ACT_MOB")));
			// Clearing the token makes the device look signed out; a stored session would make the
			// splash open the family home instead of the login screen.
			prefs().putString("TOKEN", null);
		}
		// With the intro cards marked as seen, the splash opens the login screen rather than the
		// intro cards.
		prefs().putBoolean("IntroCard", true);
		prefs().commit();
	}

	/** Starts the app from its launcher to the login screen and logs in there; returns the login screen. */
	private static Activity logIn() {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The splash's routing decision is the next started intent; asserting it first keeps a
		// wrong route from failing later with a misleading error.
		Intent intent = nextStartedActivity();
		assertEquals(LoginRegisterActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the splash's own intent, so the login screen sees whatever extras the splash
		// passed.
		Activity login = Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.etUserName)).setText(USER);
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		// The click only starts the login; callers read where it led from the next started
		// activity.
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void loginWithUnverifiedPhoneGoesThroughOtpToFamilyHome() throws Exception {
		// Without phone verification, login must detour through the OTP screen, tagged as coming
		// from "Login".
		signUp(false);
		logIn();
		Intent otp = nextStartedActivity();
		assertEquals(SetOTPActivity.class.getName(), otp.getComponent().getClassName());
		assertEquals("Login", otp.getStringExtra("from"));

		SetOTPActivity screen = Robolectric.buildActivity(SetOTPActivity.class, otp).setup().get();
		((EditText) screen.findViewById(R.id.edtMobileOTP)).setText(StubServer.latestOtp(USER, "ACT_MOB"));
		screen.findViewById(R.id.btnActivate).performClick();
		assertEquals(MyFamilyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		// Activation both opens the family home and records the verified phone in preferences.
		assertTrue(prefs().getBoolean("IS_PHONE_VERIFIED", false));
	}

	/**
	 * Logs the signed-up user in, whose profile is not made yet, and follows the home screen's
	 * create-profile prompt to the profile form.
	 */
	private static RegistrationActivity openProfileForm() {
		// Expects signUp(true) to have run: with an unverified phone, login goes to the OTP screen
		// instead of the home asserted here.
		logIn();
		Intent home = nextStartedActivity();
		assertEquals(MyFamilyActivity.class.getName(), home.getComponent().getClassName());
		// The showPopUp extra is what makes the home screen offer to create the missing profile.
		assertTrue(home.getBooleanExtra("showPopUp", false));
		// Waits until the mlov reference table has synced, so the home screen is built with that
		// data present.
		assertTrue(runUntil(() -> countRows("select * from mlov") > 0));

		Robolectric.buildActivity(MyFamilyActivity.class, home).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent thanks = nextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
		// The thanks screen's Done button leads on to the profile form.
		Robolectric.buildActivity(ThanksActivity.class, thanks).setup().get().findViewById(R.id.btnDone).performClick();
		Intent form = nextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());
		return Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();
	}

	@Test
	public void loginWithoutProfileOffersAndCreatesIt() throws Exception {
		signUp(true);
		RegistrationActivity registration = openProfileForm();
		((EditText) registration.findViewById(R.id.edtFirstName)).setText("Asha");
		((EditText) registration.findViewById(R.id.edtLastName)).setText("Rao");
		// Each click sets one field on the form; the age field is typed only after its label is
		// tapped.
		registration.findViewById(R.id.btnUserFemale).performClick();
		registration.findViewById(R.id.txtUserAge).performClick();
		((EditText) registration.findViewById(R.id.edtUserAge)).setText("34");
		// imgbtnNext moves to the form's next step, where blood group and marital status are
		// chosen before Get Started.
		registration.findViewById(R.id.imgbtnNext).performClick();
		registration.findViewById(R.id.btnUserAPlus).performClick();
		registration.findViewById(R.id.btnUserMarried).performClick();
		registration.findViewById(R.id.btnUserGetStarted).performClick();

		assertEquals(MyFamilyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		// The profile is checked on the server, not just the UI; the first family entry is the
		// user's own member.
		JSONArray family = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject()));
		JSONObject self = family.getJSONObject(0).getJSONObject("patientBasicDetails");
		assertEquals("Asha", self.getString("fname"));
		assertEquals("Female", self.getString("genderName"));
	}

	@Test
	public void profileFormImportsScannedHospitalQrCode() throws Exception {
		signUp(true);
		RegistrationActivity registration = openProfileForm();
		// The header's right icon on the profile form opens the QR scan screen.
		registration.findViewById(R.id.inHeader).findViewById(R.id.imgRightHeader).performClick();
		Intent scanIntent = nextStartedActivity();
		assertEquals(ScannedDataActivity.class.getName(), scanIntent.getComponent().getClassName());
		ScannedDataActivity scan = Robolectric.buildActivity(ScannedDataActivity.class, scanIntent).setup().get();
		// The scan screen opens the zxing camera by itself once set up.
		Intent camera = nextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
		// The camera's answer is delivered by hand with the scanned text in SCAN_RESULT, as the
		// capture screen returns it.
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "https://127.0.0.1:8443/qr/551"));

		// The scanned record is fetched in the background; header rows appear only once it has
		// arrived.
		assertTrue("scanned data not shown", runUntil(() -> ((ViewGroup) scan.findViewById(R.id.lnrHeader)).getChildCount() > 0));
		assertFalse(scan.isFinishing());
		scan.findViewById(R.id.btnAccept).performClick();
		Intent form = nextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("QRCodeScan", form.getStringExtra("type"));
		// The accepted scan's details are handed to the form through CoreSystemContext.viewFirst,
		// not through the intent extras.
		assertEquals("Priya", CoreSystemContext.getInstance().viewFirst.givenName);
	}

	@Test
	public void scannedProfileWaitsForTheFormAndPassesItsResultOn() throws Exception {
		signUp(true);
		RegistrationActivity registration = openProfileForm();
		registration.findViewById(R.id.inHeader).findViewById(R.id.imgRightHeader).performClick();
		ScannedDataActivity scan = Robolectric.buildActivity(ScannedDataActivity.class, nextStartedActivity()).setup().get();
		shadowOf(scan).receiveResult(nextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "https://127.0.0.1:8443/qr/551"));
		assertTrue("scanned data not shown", runUntil(() -> ((ViewGroup) scan.findViewById(R.id.lnrHeader)).getChildCount() > 0));
		scan.findViewById(R.id.btnAccept).performClick();
		Intent form = nextStartedActivity();
		// After Accept the scan screen must stay open, so it can pass on the form's answer.
		assertFalse("closed before the form answered", scan.isFinishing());

		// Simulates the form finishing with a new member id of 5.
		shadowOf(scan).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("memberId", 5));
		// The scan screen then closes with the same result code and memberId, so its own caller
		// learns about the member.
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals(5, shadowOf(scan).getResultIntent().getIntExtra("memberId", 0));
	}

	@Test
	public void resendVerificationMailFromHome() throws Exception {
		signUp(true);
		logIn();
		MyFamilyActivity home = Robolectric.buildActivity(MyFamilyActivity.class, nextStartedActivity()).setup().get();
		// The e-mail OTP issued at sign-up, kept to show that the resend produces a new one.
		String first = StubServer.latestOtp(USER, "ACT_EMAIL");
		home.findViewById(R.id.btnResend).performClick();
		View sent = home.findViewById(R.id.layoutEmailVerifiedStatus).findViewById(R.id.btnMailSend);
		// The sent mark appears only after the background resend call returns.
		assertTrue("no sent mark", runUntil(() -> sent.getVisibility() == View.VISIBLE));
		// A different latest "ACT_EMAIL" OTP proves the server issued a fresh verification.
		assertNotEquals(first, StubServer.latestOtp(USER, "ACT_EMAIL"));
	}

	@Test
	public void homeBannerShowsEmailVerifiedAfterMailLink() throws Exception {
		signUp(true);
		logIn();
		ActivityController<MyFamilyActivity> home = Robolectric.buildActivity(MyFamilyActivity.class,
				nextStartedActivity()).setup();
		View banner = home.get().findViewById(R.id.layoutEmailVerifiedStatus);
		// The message shown means the e-mail is not yet verified.
		assertEquals(View.VISIBLE, banner.findViewById(R.id.txtEmailMSG).getVisibility());
		// Builds the verification URL: the app's server address, the ClientAccess verifyEmail
		// parameter and URL-encoded JSON with the user name and the current e-mail OTP.
		URL link = new URL(home.get().getString(R.string.ipaddress) + "XtrWS/ClientAccess?&verifyEmail=" + URLEncoder.encode(
				new JSONObject().put("userName", USER).put("otp", StubServer.latestOtp(USER, "ACT_EMAIL")).toString(), "UTF-8"));
		// Opening the link marks the e-mail verified on the server without going through the app.
		assertEquals(200, ((HttpURLConnection) link.openConnection()).getResponseCode());

		// Pausing and resuming makes the home screen check the verification status again.
		home.pause().resume();
		assertTrue("not shown verified", runUntil(() -> banner.findViewById(R.id.btnEmailVerified).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, banner.findViewById(R.id.txtEmailMSG).getVisibility());
	}

	@Test
	public void googleSignInOpensSignUpWithTheAccount() {
		// No account is signed up here; only the intro cards are marked as seen, so the splash
		// opens the login screen.
		prefs().putBoolean("IntroCard", true);
		prefs().commit();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Robolectric.buildActivity(LoginRegisterActivity.class, nextStartedActivity()).setup().get()
				.findViewById(R.id.btnGoogle).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(GoogleActivity.class.getName(), intent.getComponent().getClassName());
		GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class, intent).setup().get();
		Intent signIn = nextStartedActivity();
		// GoogleActivity immediately starts the Google sign-in intent, identified by its action.
		assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
		// The sign-in result is faked with an account id, e-mail and display name under the extras
		// the sign-in API uses.
		shadowOf(google).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, "g-77")
				.putExtra(GoogleSignInApi.EXTRA_EMAIL, USER).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Asha Rao"));
		Intent signUp = nextStartedActivity();
		assertEquals(SetDetailsActivity.class.getName(), signUp.getComponent().getClassName());
		// The e-mail from Google has no account yet, so it pre-fills the sign-up details screen.
		assertEquals(USER, signUp.getStringExtra("userEmail"));
	}

	@Test
	public void logoutFromOtpScreenEndsSessionOnServer() throws Exception {
		signUp(false);
		logIn();
		SetOTPActivity screen = Robolectric.buildActivity(SetOTPActivity.class, nextStartedActivity()).setup().get();
		// The session token is captured before logout, which is expected to drop it, so the server
		// session can be probed afterwards.
		String token = prefs().getString("TOKEN");
		// Back on the OTP screen asks for confirmation; its second action button confirms the
		// logout.
		screen.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAction2).performClick();
		assertEquals(LoginRegisterActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// Calls a session-only endpoint with the old token and an empty JSON object ("{}"
		// URL-encoded) as the argument.
		URL call = new URL(screen.getString(R.string.ipaddress) + "XtrWS/PatientApp?token=" + token
				+ "&getFamilyListWithDetails=%7B%7D");
		try (Scanner reply = new Scanner(call.openStream())) {
			// The "\A" delimiter reads the whole reply as one token; a reply naming
			// sessionTimedOut shows the server ended the session.
			assertTrue(reply.useDelimiter("\\A").next().contains("sessionTimedOut"));
		}
	}

	@Test
	public void logoutFromCareTeamEndsSessionAndOpensLogin() throws Exception {
		signUp(true);
		logIn();
		// The care team is reached from the home screen's bottom menu, as the user would get
		// there.
		Robolectric.buildActivity(MyFamilyActivity.class, nextStartedActivity()).setup().get()
				.findViewById(R.id.lnrBottomMenusContainer1).findViewById(R.id.btnCareTeam).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(CareTeamActivity.class.getName(), intent.getComponent().getClassName());
		CareTeamActivity careTeam = Robolectric.buildActivity(CareTeamActivity.class, intent).setup().get();
		// Logout from the options menu must both open the login screen and remove the stored
		// token.
		shadowOf(careTeam).clickMenuItem(R.id.action_logout);

		assertEquals(LoginRegisterActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertNull(prefs().getString("TOKEN"));
	}
}
