/*
 * Exercises the record app's care screens as a logged-in user created by
 * RecordAppSession.loginWithOneMember, clicking through screens and building each started activity
 * from its intent. Robolectric does not hand activity results back, so each test passes them on
 * with receiveResult, taking the code and intent that the finished screen set. searchAndPick is
 * the shared step for the master search screen. serverCareTeam and the appointment queries read
 * StubServer state, so each job is checked on the server as well as in the UI. Searching, syncing
 * and list loading run in the background and are awaited with runUntil.
 */
package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.model.entity.Element2;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.AddAppointmentActivity;
import com.selsadex.xtremum.controller.CareTeamActivity;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.AddDoctorActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.ThanksActivity;
import com.selsadex.xtremum.widget.XtrGenericSearchMenu;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The record app's care jobs for a logged-in user: searching the directory and a result's
 * details, the care team and a doctor added by hand, booking an appointment in
 * a free slot and seeing and cancelling it among the member's appointments.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordCareJobsTest extends RecordAppSession {

	/** Opens the family home as the splash does. */
	private static MyFamilyActivity home() {
		// Unlike RecordAppSession.home(int), this does not wait for the member pages, which the
		// care tests do not use.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFamilyActivity.class);
		intent.putExtra("action", AppConstants.addAction);
		return Robolectric.buildActivity(MyFamilyActivity.class, intent).setup().get();
	}

	/** In the search screen the intent opens: types a name, waits for results and taps the first. */
	private static MasterSearchActivity searchAndPick(Intent intent, String name) {
		// Fails early if the click opened some other screen than the search.
		assertEquals(MasterSearchActivity.class.getName(), intent.getComponent().getClassName());
		MasterSearchActivity search = Robolectric.buildActivity(MasterSearchActivity.class, intent).setup().get();
		((EditText) search.findViewById(R.id.edtInput)).setText(name);
		ListView results = (ListView) search.findViewById(R.id.lstSearch);
		// Requiring the first title to contain the name skips results still listed from an earlier
		// query.
		assertTrue("no search results", runUntil(() -> results.getAdapter().getCount() > 0
				&& ((Element2) results.getItemAtPosition(0)).title.contains(name)));
		// A real row view is handed to the click so the list's listener sees it as a tap; picking
		// a result ends the search screen with that result.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		return search;
	}

	/** The user's care team as the stand-in keeps it. */
	private static JSONArray serverCareTeam() throws Exception {
		// The care team is read with the USERID the login stored, so it belongs to the logged-in
		// user.
		return new JSONArray(send("getcareTeamWithTimeStamp", AppConstants.patientAppName, 0, true, new JSONObject()
				.put("personId", AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getString("USERID"))));
	}

	@Test
	public void homeSearchMenuPicksCategoryAndShowsItsProviders() throws Exception {
		loginWithOneMember("ravi@mail.example");
		// The home screen's search button opens the master search with its category menu.
		home().findViewById(R.id.btnSearchDoctor).performClick();
		MasterSearchActivity search = Robolectric.buildActivity(MasterSearchActivity.class, nextStartedActivity())
				.setup().get();
		XtrGenericSearchMenu menu = (XtrGenericSearchMenu) search.findViewById(R.id.threeDListView);
		TextView label = (TextView) search.findViewById(R.id.txtHintSearchLabel);
		// The first category sits in the middle; a tap on the next brings it there, a second tap picks it.
		assertTrue("menu not shown", runUntil(() -> menu.getLastHighlightedItemPosition() == 1));
		// The label names the highlighted category.
		assertEquals("BLOOD BANK", label.getText().toString());
		// getChildAt counts only visible children, so the adapter position is offset by the first
		// visible one; with position 0 visible first, item 2 is child 2.
		menu.performItemClick(menu.getChildAt(2 - menu.getFirstVisiblePosition()), 2, 0);
		assertTrue("menu did not move", runUntil(() -> menu.getLastHighlightedItemPosition() == 2));
		assertEquals("Doctors", label.getText().toString());
		// A second tap on the now-central item picks the category.
		menu.performItemClick(menu.getChildAt(2 - menu.getFirstVisiblePosition()), 2, 0);

		ListView results = (ListView) search.findViewById(R.id.lstSearch);
		// Once the input bar has settled (menu and its label gone), the results stay listed.
		assertTrue("no doctors listed", runUntil(() -> !menu.isShown() && !label.isShown() && results.isShown()
				&& results.getAdapter().getCount() > 0));
		// The first doctor the stub data lists for this category.
		assertEquals("Asha Rao", ((Element2) results.getItemAtPosition(0)).title);
	}

	@Test
	public void careTeamAddsSearchedDoctorAndOpensDetails() throws Exception {
		loginWithOneMember("ravi@mail.example");
		// Opens the care team from the home screen's bottom menu.
		home().findViewById(R.id.lnrBottomMenusContainer1).findViewById(R.id.btnCareTeam).performClick();
		CareTeamActivity careTeam = Robolectric.buildActivity(CareTeamActivity.class, nextStartedActivity()).setup().get();
		// The add icon opens the search screen to pick a provider.
		careTeam.findViewById(R.id.imgAdd).performClick();
		Intent searchIntent = nextStartedActivity();
		MasterSearchActivity search = searchAndPick(searchIntent, "Vikram");
		assertTrue(search.isFinishing());
		// The search sets RESULT_OK, then finishes and resets its result afterwards, too late to
		// count on a device: the caller gets the result as it stood at finish().
		shadowOf(careTeam).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		ListView team = (ListView) careTeam.findViewById(R.id.lstCareTeam);
		// The list refreshes in the background after the result arrives; exactly one member is
		// expected.
		assertTrue("care team not shown", runUntil(() -> team.getAdapter() != null && team.getAdapter().getCount() == 1));
		// The added doctor is stored on the server, not only shown.
		assertEquals("Vikram", serverCareTeam().getJSONObject(0).getString("fname"));

		// Tapping a care team member opens its details in the search details screen.
		team.performItemClick(team.getAdapter().getView(0, null, team), 0, 0);
		Intent detailsIntent = nextStartedActivity();
		assertEquals(MasterSearchDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
		MasterSearchDetailsActivity details = Robolectric.buildActivity(MasterSearchDetailsActivity.class, detailsIntent)
				.setup().get();
		assertTrue(((TextView) details.findViewById(R.id.txtName)).getText().toString().contains("Vikram"));
		// Booking from the details screen tags the intent with where it came from.
		details.findViewById(R.id.imgAddAppt).performClick();
		Intent booking = nextStartedActivity();
		assertEquals(AddAppointmentActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("MasterSearchDetails", booking.getStringExtra("from"));
	}

	@Test
	public void searchKeepsTypedNameWhenRecreated() throws Exception {
		loginWithOneMember("ravi@mail.example");
		home().findViewById(R.id.lnrBottomMenusContainer1).findViewById(R.id.btnCareTeam).performClick();
		CareTeamActivity careTeam = Robolectric.buildActivity(CareTeamActivity.class, nextStartedActivity()).setup().get();
		careTeam.findViewById(R.id.imgAdd).performClick();
		// The controller is kept so the activity can be recreated below.
		ActivityController<MasterSearchActivity> search = Robolectric.buildActivity(MasterSearchActivity.class,
				nextStartedActivity()).setup();
		((EditText) search.get().findViewById(R.id.edtInput)).setText("Vikram");
		ListView results = (ListView) search.get().findViewById(R.id.lstSearch);
		// Results must have arrived, so recreating happens after a search has run.
		assertTrue("no search results", runUntil(() -> results.getAdapter().getCount() > 0));
		// As on a rotation: the search fragment comes back with the name typed into it.
		search.recreate();
		assertEquals("Vikram", ((EditText) search.get().findViewById(R.id.edtInput)).getText().toString());
		// The restored text may start the typing timer (1 s): let it run out within this test.
		long done = System.currentTimeMillis();
		// Waits 500 ms beyond the 1 s timer so its callback runs before the test ends; the result
		// is ignored because the condition only marks time.
		runUntil(() -> System.currentTimeMillis() > done + 1500);
	}

	@Test
	public void doctorAddedByHandJoinsCareTeam() throws Exception {
		loginWithOneMember("ravi@mail.example");
		MyFamilyActivity home = home();
		// The header's right icon opens the options dialog.
		home.findViewById(R.id.imgRightHeader).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstOptionMenu);
		// Checks that the second entry is "add doctor" before tapping it by position.
		assertEquals(home.getString(R.string.menu_add_doctor), options.getItemAtPosition(1));
		options.performItemClick(null, 1, 1);

		AddDoctorActivity form = Robolectric.buildActivity(AddDoctorActivity.class, nextStartedActivity()).setup().get();
		((EditText) form.findViewById(R.id.edtDoctorName)).setText("Nita Desai");
		((EditText) form.findViewById(R.id.edtPhoneNumber)).setText("9812345678");
		((EditText) form.findViewById(R.id.edtEmailAddress)).setText("nita@clinic.example");
		((EditText) form.findViewById(R.id.edtLocation)).setText("Bandra");
		AutoCompleteTextView speciality = (AutoCompleteTextView) form.findViewById(R.id.autocompleteSpeciality);
		// A partial name, so the speciality list must filter down to a single suggestion.
		speciality.setText("Derm");
		// Filtering runs in the background; the adapter holds one match once it is done.
		assertTrue(runUntil(() -> speciality.getAdapter().getCount() == 1));
		speciality.showDropDown();
		// AutoCompleteTextView keeps its drop-down in the private field mPopup; reflection reaches
		// its list, which exists only after showDropDown.
		Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		ListView suggestions = ((ListPopupWindow) popup.get(speciality)).getListView();
		// Picking the suggestion puts the full speciality name into the field.
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		form.findViewById(R.id.btnActionPb).performClick();

		// Saving the doctor leads back to the care team.
		assertEquals(CareTeamActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		JSONObject doctor = serverCareTeam().getJSONObject(0);
		assertEquals("Nita Desai", doctor.getString("fname"));
		// The saved speciality is the full suggestion, not the typed "Derm".
		assertEquals("Dermatologist", doctor.getString("doctorSpecialization"));
	}

	@Test
	public void bookAppointmentInFreeSlotShowsInMemberAppointments() throws Exception {
		PatientRegistration self = loginWithOneMember("ravi@mail.example");
		// The "showAppointments" action makes the member screen show its appointments fragment in
		// R.id.content.
		MyFamilyMemberMasterActivity member = openMember(self, "showAppointments").get();
		Fragment appointments = member.getSupportFragmentManager().findFragmentById(R.id.content);
		// The fragment's right icon starts the booking screen.
		appointments.getView().findViewById(R.id.imgRightIcon).performClick();
		Intent bookingIntent = nextStartedActivity();
		AddAppointmentActivity booking = Robolectric.buildActivity(AddAppointmentActivity.class, bookingIntent)
				.setup().get();
		// Tomorrow's morning has free slots of the seeded doctor whatever the time of day now.
		pickTomorrow(booking.findViewById(R.id.dpAppointmentDate));
		booking.findViewById(R.id.btnDocSearch).performClick();
		Intent searchIntent = nextStartedActivity();
		MasterSearchActivity search = searchAndPick(searchIntent, "Meera");
		// The search's own result code and intent are passed on, so the booking screen gets the
		// picked doctor.
		shadowOf(booking).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

		GridView slots = (GridView) booking.findViewById(R.id.btngridview);
		// Free slots for the chosen doctor and date load in the background.
		assertTrue("no free slot", runUntil(() -> slots.getAdapter() != null && slots.getAdapter().getCount() > 0));
		// Books the earliest listed free slot.
		slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
		((EditText) booking.findViewById(R.id.reason)).setText("Fever");
		booking.findViewById(R.id.save).performClick();

		// Saving shows the thanks screen and sets RESULT_OK for the caller.
		assertEquals(ThanksActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(booking).getResultCode());
		JSONArray booked = new JSONArray(send("getAppointmentListWithTimestamp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("personId", self.patientId)));
		// Exactly one appointment on the server, with the typed reason as its chief complaint.
		assertEquals(1, booked.length());
		assertEquals("Fever", booked.getJSONObject(0).getString("chiefComplaint"));
		ListView list = (ListView) appointments.getView().findViewById(R.id.lstvwAppointment);
		// Delivering the booking result, with no data, makes the member screen reload its list.
		shadowOf(member).receiveResult(bookingIntent, Activity.RESULT_OK, null);
		// The row must be laid out as a child, not just counted by the adapter, because the swipe
		// below needs its position.
		assertTrue("appointment not listed", runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& list.getChildCount() == 1));

		// Swiping the row away cancels the appointment once the undo time has passed.
		View row = list.getChildAt(0);
		// The swipe runs along the middle of the row.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The touch moves leftward from 90% of the list's width to 1 px; on a list 1000 px wide
		// that is 900, 600, 300, 1.
		float[] xs = { list.getWidth() * 0.9f, list.getWidth() * 0.6f, list.getWidth() * 0.3f, 1 };
		// All events share the down time t; each move is 40 ms after the previous one.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		for (int i = 1; i < xs.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
		}
		// Lifting at the last x, 200 ms after the down, ends the swipe.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, xs[3], y, 0));
		String sent = member.getString(R.string.CancelApptRequestSentSuccessfullyMsg);
		// The toast appears only after the cancel request is sent, so waiting for it covers the
		// undo time.
		assertTrue("cancellation not sent", runUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
		// The server's copy of the appointment is now marked cancelled.
		assertTrue(new JSONArray(send("getAppointmentListWithTimestamp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("personId", self.patientId))).getJSONObject(0).getBoolean("isCancelled"));
	}

}
