/*
 * Drives the member screen under Robolectric to check two medication flows against the server and
 * the local database. One test reaches the Medications list through the shared card helper, fills
 * the dose dialog that follows the search pick, and then checks the success toast, the list row,
 * the local PatientMedication row and the server's copy. The other test opens the reminder
 * settings from the medication list and builds that activity from the intent the list started. It
 * then changes the morning before-meal hour and reads the stored value straight from the
 * ReminderSettings table.
 */
package com.selsadex.xtremum;

import static com.selsadex.xtremum.MemberHistoryJobsTest.addFromCard;
import static com.selsadex.xtremum.MemberHistoryJobsTest.onServer;
import static com.selsadex.xtremum.MemberHistoryJobsTest.shown;
import static com.selsadex.xtremum.MemberVitalsJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.selsadex.model.MetropolisDatabase;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MedicationReminderSettingsActivity;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.MedicationFragment;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's medication list from the profile's Medications card and the meal schedule that
 * medication reminders follow.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberMedicationJobsTest extends RecordAppSession {

	@Test
	public void medicationAddedFromSearchIsSavedAndListed() throws Exception {
		PatientRegistration member = loginWithOneMember("lata@mail.example");
		// addFromCard opens the card, waits for the list's first load, opens the search and picks
		// the first match, so the dose editor is already on screen when it returns.
		ListView list = addFromCard(member, R.id.rltMedicationContainer, MedicationFragment.class, "Glyco",
				R.id.lstvwItems);
		// getLatestDialog gives the dialog shown most recently, which here is the editor the pick
		// opened; it is cast so its fields and positive button can be reached.
		AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.edtDose)).setText("1 tablet");
		((EditText) editor.findViewById(R.id.edtNotes)).setText("after breakfast");
		// Saving goes through the dialog's positive button, and the checks below poll with
		// runUntil because the toast and the list row can appear only after later looper work.
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(runUntil(() -> "Medication added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(runUntil(() -> withText(list, "Glycomet 500 mg") != null));
		assertEquals(1, countRows("select * from PatientMedication where patient_id = ?", "" + member.version));
		// onServer sends the member's version field as patientId, so the server's rows are those
		// of this member only; exactly one row is expected after a single save.
		JSONArray onServer = onServer("getPatientMedicationWithTimestamp", member);
		assertEquals(1, onServer.length());
		assertEquals(1304, onServer.getJSONObject(0).getLong("drugId"));
		// The notes typed into the dialog must reach the server unchanged.
		assertEquals("after breakfast", onServer.getJSONObject(0).getString("notes"));
	}

	@Test
	public void mealScheduleChangedFromMedicationListIsStored() throws Exception {
		PatientRegistration member = loginWithOneMember("kiran@mail.example");
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.rltMedicationContainer).performClick();
		assertTrue(runUntil(() -> shown(activity) instanceof MedicationFragment));
		// The settings icon starts the next screen for a result, and Robolectric only records that
		// start instead of launching it.
		shown(activity).getView().findViewById(R.id.imgReminderSettings).performClick();

		// The recorded intent is checked for its target class and then used to build the settings
		// activity by hand.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MedicationReminderSettingsActivity.class.getName(), intent.getComponent().getClassName());
		MedicationReminderSettingsActivity settings = Robolectric.buildActivity(MedicationReminderSettingsActivity.class,
				intent).setup().get();
		View morning = settings.findViewById(R.id.frmMorning);
		// withText only matches shown views, so this also proves the morning frame is visible.
		assertNotNull(withText(morning, "Before Breakfast means"));
		((Spinner) morning.findViewById(R.id.lnrBeforeMeal).findViewById(R.id.spnrHour)).setSelection(6);
		// Idling the main looper lets the work posted by the spinner's selection run before Save
		// reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settings.findViewById(R.id.btnSave).performClick();

		// The toast is read at once without polling, so the save must post it before performClick
		// returns.
		assertEquals("Meal schedule saved", ShadowToast.getTextOfLatestToast());
		try (Cursor stored = MetropolisDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.rawQuery("select before_meal from ReminderSettings where time_slot = 'MORNING'", null)) {
			assertTrue(stored.moveToFirst());
			// Selecting position 6 of the morning before-meal hour spinner is expected to be
			// stored as 07:00 am in the MORNING row.
			assertEquals("07:00 am", stored.getString(0));
		}
	}
}
