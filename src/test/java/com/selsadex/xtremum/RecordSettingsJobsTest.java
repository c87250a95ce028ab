/*
 * Exercises settings, reminders and background work under Robolectric after a login with one
 * member, with some data seeded through the local database or the server call send. Screens are
 * reached by tapping the home's menu and buttons; each started Intent is then built into its
 * activity. Results are checked through database rows via countRows, toasts, started Intents, and
 * the shadows of the alarm and notification managers. Some of the work runs in the background, so
 * those checks go through runUntil.
 */
package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.CoreSystemContext;
import com.selsadex.controller.DataFetchingService;
import com.selsadex.controller.reminders.ReminderAndAlertsActivity;
import com.selsadex.metropolis.view.AboutUsActivity;
import com.selsadex.metropolis.view.HelpActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.model.Appointment;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.NewsItem;
import com.selsadex.view.PatientRegistration;
import com.selsadex.view.WebViewActivity;
import com.selsadex.xtremum.controller.CustomMessageDialog;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.Feedback;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.NewsAndUpdateActivity;
import com.selsadex.xtremum.view.ReminderSettingsActivity;
import com.selsadex.xtremum.view.SettingsActivity;
import com.selsadex.xtremum.view.ToggleReminderActivity;

import java.util.ArrayList;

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
 * The record app's settings, reminder and background jobs: reminder switches, setting an
 * appointment reminder and acting on its alert, news, the survey and rating, location
 * feedback, the background sync, and the home's Help and About us screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSettingsJobsTest extends RecordAppSession {

	@Test
	public void remindersSwitchOffForMemberAndItem() throws Exception {
		// The helper seeds one appointment with both reminder flags on, which is why the master
		// switch starts checked.
		ReminderSettingsActivity reminders = reminderSettingsWithOneAppointment();
		ToggleButton all = (ToggleButton) reminders.findViewById(R.id.tbReminders);
		assertTrue(all.isChecked());
		// Turning the master switch off changes its label to the turn-on text and clears
		// can_display_reminder on the one seeded row.
		all.performClick();
		assertEquals("Turn on all Reminder",
				((TextView) reminders.findViewById(R.id.txtTurnOffReminder)).getText().toString());
		assertEquals(1, countRows("select * from PatientAppointment where can_display_reminder = 0"));

		reminders.findViewById(R.id.txtAppointmentReminderSetting).performClick();
		ToggleReminderActivity items = Robolectric
				.buildActivity(ToggleReminderActivity.class, nextStartedActivity()).setup().get();
		ListView list = (ListView) items.findViewById(R.id.lstData);
		// populateItems lays out the list's rows so that getChildAt(0) returns the seeded
		// appointment's row.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("Dr Asha Rao", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		row.findViewById(R.id.tbReminders).performClick();
		// The per-item change is checked only after the back press, so that press is where the
		// screen writes is_reminder_enabled.
		items.onBackPressed();
		assertEquals(1, countRows("select * from PatientAppointment where is_reminder_enabled = 0"));
	}

	/** Logs in with one member holding one appointment and opens the reminder settings from the home's menu. */
	private ReminderSettingsActivity reminderSettingsWithOneAppointment() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example");
		Appointment appointment = new Appointment();
		// Both reminder flags are set true, so every switch that reads them starts in the on
		// position.
		appointment.appointmentId = 7;
		appointment.doctorName = "Dr Asha Rao";
		appointment.appointmentDate = "2030-01-10 10:30:00";
		appointment.isReminderEnabled = true;
		appointment.canDisplayReminder = true;
		ArrayList<Appointment> appointments = new ArrayList<Appointment>();
		appointments.add(appointment);
		// The appointment is stored under the logged-in patient's id with the add action, so the
		// reminder screens list it for that member.
		MetropolisDatabase.getInstance(RuntimeEnvironment.getApplication()).saveAppointments(appointments,
				self.patientId, AppConstants.addAction);

		MyFamilyActivity home = home(1);
		home.findViewById(R.id.imgRightHeader).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstOptionMenu);
		// Preferences must sit at position 2 of the option list, since the click below targets
		// that slot.
		assertEquals(home.getString(R.string.menu_preferences), options.getItemAtPosition(2));
		options.performItemClick(null, 2, 0);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity()).setup()
				.get();
		settings.findViewById(R.id.txtReminderSetting).performClick();
		ReminderSettingsActivity reminders = Robolectric
				.buildActivity(ReminderSettingsActivity.class, nextStartedActivity()).setup().get();
		return reminders;
	}

	@Test
	public void reminderSwitchedOffAndOnAgainStaysOn() throws Exception {
		ReminderSettingsActivity reminders = reminderSettingsWithOneAppointment();
		reminders.findViewById(R.id.txtAppointmentReminderSetting).performClick();
		ToggleReminderActivity items = Robolectric
				.buildActivity(ToggleReminderActivity.class, nextStartedActivity()).setup().get();
		ListView list = (ListView) items.findViewById(R.id.lstData);
		shadowOf(list).populateItems();
		ToggleButton toggle = (ToggleButton) list.getChildAt(0).findViewById(R.id.tbReminders);
		toggle.performClick();
		// Two clicks return the toggle to on; after the back press no row may remain disabled, so
		// the first change must not be kept.
		toggle.performClick();
		assertTrue(toggle.isChecked());
		items.onBackPressed();
		assertEquals(0, countRows("select * from PatientAppointment where is_reminder_enabled = 0"));
	}

	@Test
	public void newsListShowsSyncedItemsAndMarksTappedOneRead() throws Exception {
		loginWithOneMember("meera@mail.example");
		home(1).findViewById(R.id.btnNews).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(NewsAndUpdateActivity.class.getName(), intent.getComponent().getClassName());
		NewsAndUpdateActivity news = Robolectric.buildActivity(NewsAndUpdateActivity.class, intent).setup().get();
		ListView list = (ListView) news.findViewById(R.id.lstNewsAndUpdate);
		// The progress bar going GONE shows the news load has finished before the adapter is
		// counted.
		assertTrue("news not loaded", runUntil(() -> news.findViewById(R.id.pbLoading).getVisibility() == View.GONE));
		// The adapter must hold exactly three items after loading, each item listed once.
		assertEquals("each news item once", 3, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		NewsItem first = (NewsItem) list.getAdapter().getItem(0);
		assertEquals(first.description,
				((TextView) list.getChildAt(0).findViewById(R.id.txtNewsInfo)).getText().toString());
		// Tapping the first item must mark it read in the recognition table, in the background.
		shadowOf(list).performItemClick(0);
		assertTrue("not marked read", runUntil(() -> countRows("select * from recognition where recognition_id = ? and status = ?",
				"" + first.recognitionId, "" + (MetropolisDatabase.RecordStatus.READ - 1)) == 1));
	}

	@Test
	public void surveyAndRateButtonsOpenTheirPages() throws Exception {
		loginWithOneMember("meera@mail.example");
		MyFamilyActivity home = home(1);
		home.findViewById(R.id.btnSurveys).performClick();
		Intent survey = nextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), survey.getComponent().getClassName());
		// The survey button opens the web view with the OpenSurvey action rather than a browser.
		assertEquals("OpenSurvey", survey.getStringExtra("action"));

		home.findViewById(R.id.chlnrBottomMenusRow2).findViewById(R.id.btnRateApp).performClick();
		// The rate button sits in the second bottom row and starts an Intent whose data is the
		// store page for the app's package.
		assertEquals("market://details?id=com.selsadex.xtremum", nextStartedActivity().getDataString());
	}

	@Test
	public void helpAndAboutUsButtonsOpenTheirScreens() throws Exception {
		loginWithOneMember("meera@mail.example");
		MyFamilyActivity home = home(1);
		home.findViewById(R.id.lnrBottomMenusContainer1).findViewById(R.id.btnHelp).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStartedActivity()).setup().get();
		// Each screen is identified by its header text matching a string resource.
		assertEquals(help.getString(R.string.faq),
				((TextView) help.findViewById(R.id.inFAQ).findViewById(R.id.txtHeaderLabel)).getText().toString());

		home.findViewById(R.id.btnAboutUs).performClick();
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStartedActivity()).setup().get();
		assertEquals(about.getString(R.string.aboutUs),
				((TextView) about.findViewById(R.id.txtHeaderTitle)).getText().toString());
	}

	@Test
	public void backgroundServiceSyncsMemberRecords() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example");
		// The allergy is added on the server under self.version, the same value the local row's
		// patient_id is checked against below.
		send("addOrUpdatePatientAllergy", AppConstants.patientAppName, 1, true, new JSONObject()
				.put("patientId", self.version).put("patientAllergies", new JSONArray().put(new JSONObject()
						.put("isAdded", true).put("drugId", 1309).put("allergyName", "Penicillin")
						.put("allergyTypeId", 251).put("reactionName", "Rash").put("isActive", true))));
		// Clearing the cached list makes the home load the family again, which is when it starts
		// the sync service.
		CoreSystemContext.getInstance().familyList = null;
		home(1);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DataFetchingService.class.getName(), intent.getComponent().getClassName());
		// The service is created and given one start command, with flags 0 and start id 1, to run
		// the sync.
		Robolectric.buildService(DataFetchingService.class, intent).create().startCommand(0, 1);
		// The sync has worked once exactly one Penicillin row exists for the member's
		// self.version.
		assertTrue("allergy not synced", runUntil(() -> countRows(
				"select * from PatientAllergy where allergy_name = ? and patient_id = ?", "Penicillin", "" + self.version) == 1));
	}

	@Test
	public void appointmentReminderIsSetThenAlertsAndIsDone() throws Exception {
		PatientRegistration self = loginWithOneMember("meera@mail.example");
		// The appointment is created on the server, so it shows up only after the list loads from
		// there.
		send("addAppoimentsFromPerson", AppConstants.patientAppName, 1, true, new JSONObject()
				.put("doctorPersonId", 910).put("personId", self.patientId).put("chiefComplaint", "Fever")
				.put("appointmentDate", "10 Jan, 2030 10:30:00 AM"));
		MyFamilyMemberMasterActivity member = openMember(self, "showAppointments").get();
		Fragment appointments = member.getSupportFragmentManager().findFragmentById(R.id.content);
		ListView list = (ListView) appointments.getView().findViewById(R.id.lstvwAppointment);
		// The list has to have an adapter and one laid-out row before the row can be clicked.
		assertTrue("appointment not listed", runUntil(() -> list.getAdapter() != null && list.getChildCount() == 1));
		View row = list.getChildAt(0);
		// The row is clicked before its reminder switch, and switching it on opens the dialog
		// tagged reminderSettings.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		row.findViewById(R.id.tbReminders).performClick();
		assertTrue(runUntil(() -> member.getSupportFragmentManager().findFragmentByTag("reminderSettings") != null));
		DialogFragment settings = (DialogFragment) member.getSupportFragmentManager()
				.findFragmentByTag("reminderSettings");
		settings.getDialog().findViewById(R.id.imgDone).performClick();
		// Pressing done in that dialog must set the reminder and show the success toast.
		assertEquals(member.getString(R.string.ReminderSetSuccessfullyMsg), ShadowToast.getTextOfLatestToast());

		Context app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Robolectric does not fire alarms on its own, so the saved Intent behind the next
		// scheduled alarm is broadcast by hand.
		app.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("no alert", runUntil(() -> shadowOf(notifications).size() == 1));
		Notification alert = shadowOf(notifications).getAllNotifications().get(0);
		// The alert's text must end with the appointment-reminder suffix after the member's name.
		assertTrue(shadowOf(alert).getContentText().toString().endsWith("'s appointment Reminder"));
		// After the alert, ReminderTime must hold two rows, the second being the next day's time
		// armed.
		assertEquals("next day's time not armed", 2, countRows("select * from ReminderTime"));

		Intent open = shadowOf(alert.contentIntent).getSavedIntent();
		// The notification's content Intent opens the reminder screen, which shows the doctor line
		// and finishes when done is pressed.
		ReminderAndAlertsActivity screen = Robolectric.buildActivity(ReminderAndAlertsActivity.class, open).setup()
				.get();
		assertEquals("With Dr Neha Joshi", ((TextView) screen.findViewById(R.id.txtDetail)).getText().toString());
		screen.findViewById(R.id.imgDone).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void locationFeedbackIsSent() throws Exception {
		loginWithOneMember("meera@mail.example");
		Context app = RuntimeEnvironment.getApplication();
		// The feedback screen is opened with an explicit Intent, not through any menu.
		Feedback feedback = Robolectric.buildActivity(Feedback.class, new Intent(app, Feedback.class)).setup().get();
		LinearLayout questions = (LinearLayout) feedback.findViewById(R.id.linearLayoutForQuestion);
		// The answer is the btn4 choice on the first question's row.
		questions.getChildAt(0).findViewById(R.id.btn4).performClick();
		((EditText) feedback.findViewById(R.id.etCommet_Feedback)).setText("Clean and quick");
		feedback.findViewById(R.id.btnSubmit).performClick();
		// The success toast appears only after the background send has finished.
		assertTrue("not sent", runUntil(() -> "Feedback sent successfully".equals(ShadowToast.getTextOfLatestToast())));
		Intent dialogIntent = nextStartedActivity();
		assertEquals(CustomMessageDialog.class.getName(), dialogIntent.getComponent().getClassName());
		// Feedback names no doctor, so the dialog offers none to add to the care team.
		CustomMessageDialog dialog = Robolectric.buildActivity(CustomMessageDialog.class, dialogIntent).setup().get();
		// The add-to-care-team button has to be GONE in the dialog that follows.
		assertEquals(View.GONE, dialog.findViewById(R.id.btnAddDocToCareTeam).getVisibility());
	}
}
