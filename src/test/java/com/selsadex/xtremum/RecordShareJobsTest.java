/*
 * Covers sharing and import after a login with one member, seeding server data with send and then
 * driving the screens under Robolectric. Sharing goes from the member card through item selection
 * and a preview to a doctor result that the test builds by hand. Import links a hospital record by
 * MRN and an OTP, taken from StubServer.latestOtp, either through the import screens or directly
 * through send before a push opens the review screen. Results are read from toasts, dialogs,
 * started Intents and the server's replies, with background steps awaited through runUntil.
 */
package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.model.AppConstants;
import com.selsadex.stubserver.StubServer;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.ImportHealthOTP;
import com.selsadex.xtremum.controller.ImportHealthProfile;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.MyFamilyFragment;
import com.selsadex.xtremum.view.ShareDataImportActivity;
import com.selsadex.xtremum.view.ShareDataPreview;
import com.selsadex.xtremum.view.ShareHealthProfile;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The record app's sharing and import jobs: sharing a member's profile with a doctor,
 * importing a hospital record with MRN and OTP from the home's menu, a doctor's shared summary handed over by a
 * push message that the user reviews and imports.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordShareJobsTest extends RecordAppSession {

	/** The mobile number the seeded hospital record GVH-1001 holds. */
	private static final String HOSPITAL_PHONE = "9876543210";

	/**
	 * The fixed 360 by 640 dp screen gives onScreen a phone-sized layout for the shared list.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void shareAllergyWithDoctor() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example");
		// The allergy is seeded on the server under self.version, so the share screen has one item
		// to list.
		send("addOrUpdatePatientAllergy", AppConstants.patientAppName, 1, true, new JSONObject()
				.put("patientId", self.version).put("patientAllergies", new JSONArray().put(new JSONObject()
						.put("isAdded", true).put("drugId", 1309).put("allergyName", "Penicillin")
						.put("allergyTypeId", 251).put("reactionName", "Rash").put("isActive", true))));
		Intent homeIntent = new Intent(RuntimeEnvironment.getApplication(), MyFamilyActivity.class);
		MyFamilyActivity home = Robolectric.buildActivity(MyFamilyActivity.class, homeIntent).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPagerFamilyMembers);
		// The home is built directly, and the card is looked up only after the pager has an
		// adapter with the one member.
		assertTrue(runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1));
		Fragment card = home.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof MyFamilyFragment).findFirst().get();
		card.getView().findViewById(R.id.imgShare).performClick();

		ShareHealthProfile share = Robolectric.buildActivity(ShareHealthProfile.class, nextStartedActivity()).setup()
				.get();
		// The share screen's fragments load their lists in the background; the wait ends once any
		// fragment's lstData has a row.
		assertTrue("allergy not listed", runUntil(() -> share.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f.getView() != null && ((ListView) f.getView().findViewById(R.id.lstData)).getCount() > 0)));
		// The list holding the rows must also be visible on the screen.
		assertTrue(share.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null
				&& ((ListView) f.getView().findViewById(R.id.lstData)).getCount() > 0 && onScreen(f.getView().findViewById(R.id.lstData))));
		share.findViewById(R.id.imgShareAll).performClick();
		share.findViewById(R.id.btnShare).performClick();
		ShareDataPreview preview = Robolectric.buildActivity(ShareDataPreview.class, nextStartedActivity()).setup()
				.get();
		// Share-all followed by share must carry exactly the one seeded allergy into the preview.
		assertEquals(1, ((LinearLayout) preview.findViewById(R.id.lnrAllergyContainer)).getChildCount());

		preview.findViewById(R.id.btnShareWithDoctor).performClick();
		Intent search = nextStartedActivity();
		// The doctor search is started with the from extra ShareData.
		assertEquals("ShareData", search.getStringExtra("from"));
		// The doctor search's result is built by hand with a doctor id, person id 0, an email and
		// the isFromSelsadex flag, then passed back to the preview.
		Intent doctor = new Intent().putExtra("doctorId", 601L).putExtra("personId", 0L)
				.putExtra("email", "asha.rao@greenvalley.example").putExtra("isFromSelsadex", true);
		shadowOf(preview).receiveResult(search, Activity.RESULT_OK, doctor);
		// The success toast appears only after the background share has finished.
		assertTrue("not shared", runUntil(() -> "Data shared successfully".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void importHospitalRecordWithMrnAndOtp() throws Exception {
		// The login uses HOSPITAL_PHONE so that the member's number matches the seeded hospital
		// record.
		PatientRegistration self = loginWithOneMember("meera@mail.example", HOSPITAL_PHONE);
		MyFamilyActivity home = home(1);
		home.findViewById(R.id.imgRightHeader).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstOptionMenu);
		// The import entry is the last item of the option list.
		options.performItemClick(null, options.getCount() - 1, 0);
		Intent intent = nextStartedActivity();
		assertEquals(ImportHealthProfile.class.getName(), intent.getComponent().getClassName());
		ImportHealthProfile form = Robolectric.buildActivity(ImportHealthProfile.class, intent).setup().get();
		((EditText) form.findViewById(R.id.edt_mrnNumber)).setText("GVH-1001");
		AutoCompleteTextView hospital = (AutoCompleteTextView) form.findViewById(R.id.autoHospitalSearch);
		hospital.setText("Green");
		// The wait ends only on a real suggestion, not on the "No result found" placeholder.
		assertTrue("no hospital suggested", runUntil(() -> hospital.getAdapter().getCount() > 0
				&& !"No result found".equals(hospital.getAdapter().getItem(0))));
		// The item listener is called directly for position 0 with a null parent, which picks the
		// first suggested hospital.
		hospital.getOnItemClickListener().onItemClick(null, hospital, 0, 0);
		form.findViewById(R.id.btnImport).performClick();

		Intent otpIntent = nextStartedActivity();
		assertEquals(ImportHealthOTP.class.getName(), otpIntent.getComponent().getClassName());
		ImportHealthOTP otp = Robolectric.buildActivity(ImportHealthOTP.class, otpIntent).setup().get();
		((EditText) otp.findViewById(R.id.edtMobileOTP))
				.setText(StubServer.latestOtp("meera@mail.example", "ACT_EX_MRN"));
		otp.findViewById(R.id.btnActivate).performClick();
		assertTrue("no result shown", runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Health record imported successfully",
				((TextView) result.findViewById(R.id.txtMessage)).getText().toString());
		result.findViewById(R.id.btnOK).performClick();
		// Pressing OK in the result dialog takes the user back to the family home.
		assertEquals(MyFamilyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		JSONArray medications = new JSONArray(send("getPatientMedicationWithTimestamp", AppConstants.patientAppName,
				0, true, new JSONObject().put("patientId", self.version)));
		// After import the member's medications on the server must number two.
		assertEquals(2, medications.length());
	}

	@Test
	public void pushedSummaryIsReviewedAndImported() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example", HOSPITAL_PHONE);
		JSONObject record = new JSONObject().put("mrn", "GVH-1001").put("doctorAccountCode", "GVH")
				.put("phrPatientId", self.version);
		// The record is linked through send rather than the screens: an OTP is sent, then
		// verified; put adds the stage and OTP to the same JSON object.
		send("sendOtpForImportHealthRecord", AppConstants.patientAppName, 1, true, record);
		send("verifyOtp", AppConstants.patientAppName, 1, true, record.put("stagingType", "ACT_EX_MRN")
				.put("otp", StubServer.latestOtp("meera@mail.example", "ACT_EX_MRN")));

		// The push's key-value pairs name a SUMMARY action, a share log id, the sender and the
		// member's self.version.
		Notification notification = push("Action", "SUMMARY", "shareLogId", "951", "SharedBy", "Asha Rao", "pId",
				"" + self.version);
		// The notification text is built from the SharedBy value with a Dr. prefix.
		assertEquals("Health summary shared by Dr.Asha Rao", shadowOf(notification).getContentText().toString());

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ShareDataImportActivity review = Robolectric.buildActivity(ShareDataImportActivity.class, open).setup().get();
		LinearLayout shared = (LinearLayout) review.findViewById(R.id.lnrShareData);
		// The shared items are loaded in the background; the wait ends once the review screen
		// shows at least one.
		assertTrue("shared data not shown", runUntil(() -> shared.getChildCount() > 0));
		review.findViewById(R.id.btnImport).performClick();
		// The import counts as done only when the success toast appears.
		assertTrue("not imported",
				runUntil(() -> "Data imported successfully".equals(ShadowToast.getTextOfLatestToast())));
	}
}
