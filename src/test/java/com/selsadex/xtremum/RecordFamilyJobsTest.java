/*
 * Drives the family screens under Robolectric after a login with one member, tapping real views
 * and building each next activity from the Intent the previous one started. Each test checks its
 * effect in three places: the server's reply to send, rows read through countRows, and the app's
 * in-memory family list. Every activity is built on its own, so results are handed back by hand
 * with receiveResult, from the innermost screen outward, in the order a real back stack would
 * return them. Waits for background work go through runUntil, whose boolean result each test
 * asserts.
 */
package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.CircularImageCropperActivity;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.AddMemberActivity;
import com.selsadex.xtremum.view.EditUserProfile;
import com.selsadex.xtremum.view.FamilyMemberProfile;
import com.selsadex.xtremum.view.MemberRelationActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.MyFamilyFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The record app's family jobs for a logged-in user: the family home, adding a member,
 * a member's profile page, its photo and editing or deleting a member.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFamilyJobsTest extends RecordAppSession {

	/** The family's members as the stand-in lists them. */
	private static JSONArray serverFamily() throws Exception {
		// Parses the family-list reply to an empty JSON body as an array; the tests read index 0
		// as the logged-in member and index 1 as the member added after it.
		return new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true, new JSONObject()));
	}

	/**
	 * The fixed 360 by 640 dp screen gives onScreen a phone-sized layout to judge the pager and
	 * the card's icons against.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void familyHomeShowsMemberCardThatOpensRecords() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example");
		MyFamilyActivity home = home(1);
		// Takes the first MyFamilyFragment the manager holds; with one member logged in, that is
		// the member's card.
		Fragment card = home.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof MyFamilyFragment).findFirst().get();
		assertTrue(onScreen(home.findViewById(R.id.viewPagerFamilyMembers)));
		assertTrue(onScreen(card.getView().findViewById(R.id.imgAppointments)));
		// A member without a hospital number shows the not-assigned string in the MRN field, not
		// an empty field.
		assertEquals(home.getString(R.string.pid_not_assigned),
				((TextView) card.getView().findViewById(R.id.txtMemberMrn)).getText().toString());

		card.getView().findViewById(R.id.imgAppointments).performClick();
		// The tap only starts an Intent, so the test checks its target class and extras instead of
		// opening the member screen.
		Intent member = nextStartedActivity();
		assertEquals(MyFamilyMemberMasterActivity.class.getName(), member.getComponent().getClassName());
		assertEquals("showAppointments", member.getStringExtra("action"));
		// The personId extra must equal the logged-in patient's id; a missing extra reads as the
		// default 0 and fails.
		assertEquals(self.patientId, member.getLongExtra("personId", 0));
	}

	@Test
	public void addMemberFormKeepsTheIdOfThePickedCity() throws Exception {
		loginWithOneMember("meera@mail.example");
		MyFamilyActivity home = home(1);
		home.findViewById(R.id.imgRightHeader).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstOptionMenu)).performItemClick(null, 0, 0);
		Activity relation = Robolectric.buildActivity(MemberRelationActivity.class, nextStartedActivity()).setup().get();
		relation.findViewById(R.id.lnrSonLayout).performClick();
		AddMemberActivity form = Robolectric.buildActivity(AddMemberActivity.class, nextStartedActivity()).setup().get();
		Spinner cities = (Spinner) form.findViewById(R.id.spnrCity);
		// Idling the main looper runs posted work, which has to happen before the city spinner's
		// adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The spinner shows each city name once, sorted, while several locations share a city.
		int pune = -1;
		// The loop scans every entry and keeps the last match.
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			if ("Pune".equals(cities.getAdapter().getItem(i).toString())) {
				pune = i;
			}
		}
		assertTrue(pune > 0);
		cities.setSelection(pune);
		// A second idle lets the spinner's selection listener run and store the picked city's id.
		shadowOf(Looper.getMainLooper()).idle();
		String cityId = AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getString("LAB_CITY_ID");
		// The stored id must name a Location row whose city is Pune; "" + null gives the string
		// "null", which matches no row.
		assertEquals(1, countRows("select * from Location where location_id = ? and city = 'Pune'", "" + cityId));
	}

	@Test
	public void addMemberStoresItOnServerAndInFamily() throws Exception {
		loginWithOneMember("meera@mail.example");
		MyFamilyActivity home = home(1);
		home.findViewById(R.id.imgRightHeader).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstOptionMenu);
		// The add-member entry must sit at position 0, since the click below targets that slot.
		assertEquals(home.getString(R.string.menu_add_member), options.getItemAtPosition(0));
		options.performItemClick(null, 0, 0);
		Intent relationIntent = nextStartedActivity();
		Activity relation = Robolectric.buildActivity(MemberRelationActivity.class, relationIntent).setup().get();
		relation.findViewById(R.id.lnrSonLayout).performClick();

		Intent formIntent = nextStartedActivity();
		AddMemberActivity form = Robolectric.buildActivity(AddMemberActivity.class, formIntent).setup().get();
		((EditText) form.findViewById(R.id.edtMemberFirstName)).setText("Kiran");
		form.findViewById(R.id.txtMemberAge).performClick();
		((EditText) form.findViewById(R.id.edtMemberAge)).setText("8");
		form.findViewById(R.id.btnMemberOPlus).performClick();
		// Next is tapped before email, phone and gender are filled, so the first step must pass
		// with only the name, age and blood group set.
		form.findViewById(R.id.imgbtnNext).performClick();
		((EditText) form.findViewById(R.id.edtMemberEmail)).setText("kiran@mail.example");
		((EditText) form.findViewById(R.id.edtMemberPhone)).setText("9876512345");
		form.findViewById(R.id.btnUserMale).performClick();
		form.findViewById(R.id.btnAddMember).performClick();
		// The form finishes only once the save has gone through; the message names the failure if
		// runUntil gives up.
		assertTrue("member was not saved", runUntil(form::isFinishing));

		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		JSONArray family = serverFamily();
		// Two members are expected: the logged-in one at index 0 and the new one at index 1.
		assertEquals(2, family.length());
		assertEquals("Kiran", family.getJSONObject(1).getJSONObject("patientBasicDetails").getString("fname"));
		// Results go from the form to the relation screen, then the relation screen's own result
		// code goes to the home; the pager can only grow after the home receives it.
		shadowOf(relation).receiveResult(formIntent, Activity.RESULT_OK, null);
		shadowOf(home).receiveResult(relationIntent, shadowOf(relation).getResultCode(), null);
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPagerFamilyMembers);
		// The pager reaching two pages shows the home reloaded the family after the result.
		assertTrue(runUntil(() -> pager.getAdapter().getCount() == 2));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void memberProfilePageShowsMember() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example");
		MyFamilyMemberMasterActivity screen = openMember(self, "showMemberDetail").get();
		Fragment profile = screen.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(profile instanceof FamilyMemberProfile);
		assertTrue(onScreen(profile.getView().findViewById(R.id.pager)));
		assertTrue(onScreen(profile.getView().findViewById(R.id.rltProblemContainer)));
		// home(1) serves here only as a Context for reading the not-assigned string.
		assertEquals(home(1).getString(R.string.pid_not_assigned),
				((TextView) profile.getView().findViewById(R.id.txtMemberMrn)).getText().toString());
	}

	@Test
	public void editAndDeleteMemberFromSideMenu() throws Exception {
		loginWithOneMember("meera@mail.example");
		// The second member is created on the server with send, not through the UI, and its
		// personId is read from the reply.
		long personId = new JSONObject(send("addOrUpdatePatientAsUserWithLogin", AppConstants.patientAppName, 1, true,
				new JSONObject().put("fname", "Kiran").put("lname", "Rao").put("genderId", 101).put("bloodGroup", 127)
						.put("dateOfBirth", "05 Mar, 2016 12:00:00 AM").put("relationshipId", 133)
						.put("dontRegister", true))).getLong("personId");
		CoreSystemContext app = CoreSystemContext.getInstance();
		// Clearing the cached list makes getFamilyList build a new one that includes the member
		// just added.
		app.familyList = null;
		FamilyMemberManager family = app.getFamilyList(app);
		// The new list fills in the background, so the test waits for both members before using
		// membersById.
		assertTrue(runUntil(() -> family.members.size() == 2));

		// membersById is keyed by the personId returned from the add call.
		MyFamilyMemberMasterActivity screen = openMember(family.membersById.get(personId), "showMemberDetail").get();
		EditUserProfile edit = editFromSideMenu(screen);
		((EditText) edit.findViewById(R.id.edtLastName)).setText("Iyer");
		edit.findViewById(R.id.imgbtnNext).performClick();
		edit.findViewById(R.id.btnUserGetStarted).performClick();
		assertTrue("profile was not saved", runUntil(edit::isFinishing));
		// The new last name has to reach both the server copy at index 1 and the cached member
		// object.
		assertEquals("Iyer", serverFamily().getJSONObject(1).getJSONObject("patientBasicDetails").getString("lname"));
		assertEquals("Iyer", family.membersById.get(personId).familyName);

		// A fresh edit screen is opened from the side menu for the delete, since the first one has
		// finished.
		edit = editFromSideMenu(screen);
		edit.findViewById(R.id.imgDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the delete the app returns to the family home, and the server and the cached list
		// each hold one member again.
		assertEquals(MyFamilyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertEquals(1, serverFamily().length());
		assertEquals(1, family.members.size());
	}

	@Test
	public void memberPhotoPickedFromGalleryIsCroppedAndUploaded() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example");
		// Granting camera and storage permissions up front lets the picker go on without a
		// permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		MyFamilyMemberMasterActivity screen = openMember(self, "showMemberDetail").get();
		Fragment profile = screen.getSupportFragmentManager().findFragmentById(R.id.content);
		profile.getView().findViewById(R.id.imgMemberProfile).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent cropIntent = nextStartedActivity();
		assertEquals("Gallery", cropIntent.getStringExtra("option"));
		CircularImageCropperActivity cropper = Robolectric.buildActivity(CircularImageCropperActivity.class, cropIntent)
				.setup().get();

		File picture = File.createTempFile("photo", ".jpg");
		// A real 64 by 64 JPEG is written so that the cropper has an image file it can decode.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// The gallery pick that the cropper started receives the file's URI as its result data.
		shadowOf(cropper).receiveResult(nextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		View progress = cropper.findViewById(R.id.pbLoading);
		// The progress bar going GONE shows the picture has been loaded into the cropper.
		assertTrue("picture not shown", runUntil(() -> progress.getVisibility() == View.GONE));
		cropper.findViewById(R.id.ButtonCropOK).performClick();
		cropper.findViewById(R.id.ButtonCropOK).performClick();
		// The cropper has to report RESULT_OK before its result is passed back to the member
		// screen.
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(screen).receiveResult(cropIntent, Activity.RESULT_OK, null);

		String token = AppPreferences.getInstance(screen).getString("TOKEN");
		// The read request carries the session token and the patient id as URL-encoded JSON, on
		// the server base taken from the ipaddress string.
		URL photo = new URL(screen.getString(R.string.ipaddress) + "XtrWS/RegistrationInfoRead?token=" + token
				+ "&getPatientPhoto=" + URLEncoder.encode(new JSONObject().put("patientId", self.patientId).toString(), "UTF-8"));
		// Each try opens a new connection; an IOException counts as not yet uploaded, so only a
		// 200 reply ends the wait.
		assertTrue("photo not uploaded", runUntil(() -> {
			try {
				return ((HttpURLConnection) photo.openConnection()).getResponseCode() == 200;
			} catch (IOException e) {
				return false;
			}
		}));
	}

	/** Taps the pencil of the side menu's profile row and opens the edit screen it starts. */
	private static EditUserProfile editFromSideMenu(MyFamilyMemberMasterActivity screen) {
		ListView menu = (ListView) screen.findViewById(R.id.list);
		// Row 0's view is built straight from the adapter, so its pencil can be tapped without
		// waiting for the list to lay out its children.
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.imgEdit).performClick();
		Intent intent = nextStartedActivity();
		// The pencil has to start EditUserProfile; any other target fails here, before the screen
		// is built.
		assertEquals(EditUserProfile.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EditUserProfile.class, intent).setup().get();
	}
}
