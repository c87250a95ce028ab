/*
 * Runs the lab app's information screens, and the record-app screens reached from them, under
 * Robolectric on LabAppSession's login and openHome helpers. Tests that need history first build
 * it on the server through send(). order() places a lab-visit order for tomorrow, and
 * markPatientLabtestComplete moves tests out of the pending state, so the reports screen has both
 * kinds of row. Each test then taps its way from the home screen, building every started activity
 * through tapOpen or straight from nextStartedActivity. It checks what the screen shows, what was
 * stored locally through countRows and AppPreferences, or what the server returns afterwards.
 * aCompletedTestSentAgainKeepsTheOtherTestsOfItsOrder uses PatientLabTestStore directly, with no
 * screen.
 */
package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.controller.AddAppointmentActivity;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.view.AboutUsActivity;
import com.selsadex.metropolis.view.CallActivity;
import com.selsadex.metropolis.view.CommonSearchActivity;
import com.selsadex.metropolis.view.Feedback;
import com.selsadex.metropolis.view.HelpActivity;
import com.selsadex.metropolis.view.MyLabReportsActivity;
import com.selsadex.metropolis.view.MyLabReportsDetailsActivity;
import com.selsadex.metropolis.view.NewsAndUpdateActivity;
import com.selsadex.metropolis.view.NewsAndUpdateWithFacebookFeedsActivity;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTest;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.entity.Element2;
import com.selsadex.xtremum.MasterSearchActivity;
import com.selsadex.xtremum.MasterSearchDetailsActivity;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.AddMemberActivity;
import com.selsadex.xtremum.view.MemberRelationActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.ReminderSettingsActivity;
import com.selsadex.xtremum.view.SettingsActivity;
import com.selsadex.xtremum.view.ThanksActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The lab app's information jobs, each from the home screen's tile: my lab reports and their
 * details, help, the health bulletin and a pushed news message, feedback,
 * call us, about us; and the record-app screens it reaches: My Family,
 * adding a member, finding a doctor, a member's records and reminder settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LabInfoJobsTest extends LabAppSession {

	/** Taps a view and opens the screen it starts, checking its class. */
	private static <T extends Activity> T tapOpen(Activity screen, int viewId, Class<T> expected) {
		screen.findViewById(viewId).performClick();
		// The class is checked before the activity is built, so a tap that started another screen
		// fails here naming both classes.
		Intent next = nextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void callUsDialsTheChosenCitysLab() throws Exception {
		HomeScreen home = openHome().get();
		CallActivity call = tapOpen(home, R.id.lnrCallMeback, CallActivity.class);
		// The number fills after setup, so it is awaited before the location label and the dial
		// intent are checked.
		assertTrue(runUntil(() -> ((TextView) call.findViewById(R.id.txtNumber)).getText().length() > 0));
		assertEquals("Mumbai", ((TextView) call.findViewById(R.id.txtLocation)).getText().toString());
		call.findViewById(R.id.btnCall).performClick();
		Intent dial = nextStartedActivity();
		// ACTION_DIAL only opens the dialer with the number filled in; nothing places the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02240001111", dial.getDataString());
	}

	@Test
	public void aboutUsListsTheLabsFeaturesAndCorporateOffice() throws Exception {
		HomeScreen home = openHome().get();
		AboutUsActivity about = tapOpen(home, R.id.lnrShare, AboutUsActivity.class);
		LinearLayout rows = (LinearLayout) about.findViewById(R.id.lnrAboutUsFirst);
		// The first page must hold exactly three feature rows.
		assertEquals(3, rows.getChildCount());
		assertEquals("35 years of diagnostic expertise",
				((TextView) rows.getChildAt(0).findViewById(R.id.txtAboutUsMainTitle)).getText().toString());
		// The second page: the corporate office's address, and a tap on its number dials it.
		((ViewPager) about.findViewById(R.id.viewpagerAboutUs)).setCurrentItem(1);
		// Idling lets the pager build page 1, so its views exist before findViewById looks for
		// them.
		ShadowLooper.idleMainLooper();
		View office = about.findViewById(R.id.inLocation);
		// The expected text keeps the two leading spaces that the screen shows.
		assertEquals("  Andheri West, Mumbai - 400053",
				((TextView) office.findViewById(R.id.txtAboutUsSubTitle)).getText().toString());
		about.findViewById(R.id.inCall).performClick();
		// This number carries a leading plus, unlike the dial intent of the call screen.
		assertEquals("tel:+02240001111", nextStartedActivity().getDataString());
	}

	/** Places a lab-visit order of one catalogue test at the Andheri lab; returns its order group. */
	private static String order(Object patientId, int codeId) throws Exception {
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so the last day of a month moves to the 1st
		// of the next.
		day.add(Calendar.DATE, 1);
		// Locale.ENGLISH keeps English month abbreviations under any default locale, and the time
		// of day is always 10:00 AM.
		String date = new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH).format(day.getTime()) + " 10:00:00 AM";
		// The reply's orderGroupNumber is what the callers use to find this order's lab tests
		// later.
		return new JSONObject(send("orderPackageOrLab", AppConstants.patientAppName, 1, true, new JSONObject()
				.put("patientId", patientId).put("locationId", 10).put("accountCode", AppConstants.emptyTextA)
				.put("prefferedDate", date).put("requestType", "LAB_VISIT").put("codeIds", new JSONArray().put(codeId))
				.put("publishOrders", true))).getString("orderGroupNumber");
	}

	/** The title of row i of a list, once the list shows that many rows. */
	private static String rowTitle(ListView list, int rows, int i) {
		// An exact count also fails when extra rows appear. Visibility and a non-null adapter are
		// checked first, because the list may be hidden or empty while it loads.
		assertTrue("list did not show " + rows + " rows", runUntil(() -> list.getVisibility() == View.VISIBLE
				&& list.getAdapter() != null && list.getAdapter().getCount() == rows));
		// Row i is built fresh from the adapter, so its txtReportName is read even if the row is
		// not laid out.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtReportName)).getText()
				.toString();
	}

	@Test
	public void labReportsShowPendingAndCompletedOrdersAndAReportsFiles() throws Exception {
		logInWithProfile("lata@mail.example");
		Application app = RuntimeEnvironment.getApplication();
		// Entry 0 of the family list is taken as the logged-in user's own patient, whose id the
		// orders need.
		long patientId = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject())).getJSONObject(0).getJSONObject("patientOtherDetails").getLong("patientId");
		// The lab takes two orders, completes the first and attaches its report.
		String done = order(patientId, 1001);
		order(patientId, 1003);
		JSONArray tests = new JSONObject(send("getPatientLabTestAndTestPackageWithLastTimestamp",
				AppConstants.patientAppName, 0, true, new JSONObject().put("patientId", patientId)))
				.getJSONArray("patientLabTests");
		long labtestId = 0;
		// Looks up the first order's lab test by its group number. If several match, the last one
		// wins; if none match, labtestId stays 0.
		for (int i = 0; i < tests.length(); i++) {
			if (done.equals(tests.getJSONObject(i).getString("orderGroupNumber"))) {
				labtestId = tests.getJSONObject(i).getLong("patientLabtestId");
			}
		}
		send("markPatientLabtestComplete", AppConstants.patientAppName, 1, true,
				new JSONObject().put("patientLabtestId", labtestId));
		// Attaches a small file as the completed test's report, sent with the logged-in user's
		// token.
		ApiClient.uploadLabtestReport(app, "cbc-report.pdf", "CBC report", patientId, labtestId, "1001",
				"Complete Blood Count", "", "pdf", AppPreferences.getInstance(app).getString("TOKEN"),
				new byte[] { 37, 80 });

		// The home screen opens only after the server holds the orders, so the reports screen
		// finds them when it first loads.
		HomeScreen home = openHome().get();
		MyLabReportsActivity reports = tapOpen(home, R.id.lnrMyLabReports, MyLabReportsActivity.class);
		ListView list = (ListView) reports.findViewById(R.id.listViewMyLabReports);
		// The pending tab shows only the second order's test; the completed test is expected on
		// the other tab.
		assertEquals("Fasting Blood Sugar", rowTitle(list, 1, 0));
		reports.findViewById(R.id.btnCompleted).performClick();
		assertEquals("Complete Blood Count", rowTitle(list, 1, 0));

		// The details read the report files the screen keeps downloading in the background.
		assertTrue(runUntil(() -> countRows("select * from PatientLabtestReport") == 1));
		// The built row view itself is clicked, so the row's own click listener starts the details
		// screen.
		list.getAdapter().getView(0, null, list).performClick();
		MyLabReportsDetailsActivity details = Robolectric.buildActivity(MyLabReportsDetailsActivity.class,
				nextStartedActivity()).setup().get();
		ListView files = (ListView) details.findViewById(R.id.listViewMyLabReports);
		assertEquals("cbc-report.pdf", rowTitle(files, 1, 0));

		// The report is shared by e-mail from its row.
		files.getAdapter().getView(0, null, files).findViewById(R.id.imgShare).performClick();
		// The dialog's root view is reached from a known child, frlInput, to find the input and
		// the buttons beside it.
		View dialog = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.frlInput).getRootView();
		((EditText) dialog.findViewById(R.id.edtInput)).setText("doctor@mail.example");
		dialog.findViewById(R.id.btnAction2).performClick();
		String shared = details.getString(R.string.PatientReportsSharedSuccess);
		// Success shows only as the latest toast, so its text is awaited after the send button.
		assertTrue("not shared", runUntil(() -> shared.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void anOrderCompletedSinceTheLastVisitLeavesThePendingTab() throws Exception {
		logInWithProfile("hari@mail.example");
		long patientId = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject())).getJSONObject(0).getJSONObject("patientOtherDetails").getLong("patientId");
		// One order, placed for tomorrow and left pending.
		order(patientId, 1003);
		HomeScreen home = openHome().get();
		ListView list = (ListView) tapOpen(home, R.id.lnrMyLabReports, MyLabReportsActivity.class)
				.findViewById(R.id.listViewMyLabReports);
		assertEquals("Fasting Blood Sugar", rowTitle(list, 1, 0));

		// Entry 0 is the user's only lab test, the one just ordered.
		long labtestId = new JSONObject(send("getPatientLabTestAndTestPackageWithLastTimestamp",
				AppConstants.patientAppName, 0, true, new JSONObject().put("patientId", patientId)))
				.getJSONArray("patientLabTests").getJSONObject(0).getLong("patientLabtestId");
		send("markPatientLabtestComplete", AppConstants.patientAppName, 1, true,
				new JSONObject().put("patientLabtestId", labtestId));
		// Opening the reports again from the same home screen makes them load after the server
		// change.
		MyLabReportsActivity again = tapOpen(home, R.id.lnrMyLabReports, MyLabReportsActivity.class);
		// Both conditions are required: the local pending table must empty and the no-data view
		// must show, since either one alone could hold too early.
		assertTrue("completed order still pending", runUntil(() -> countRows(
				"select * from PatientPendingReport where status='PENDING'") == 0
				&& again.findViewById(R.id.labreportNoData).getVisibility() == View.VISIBLE));
	}

	/** A completed test of the given order, as the lab reports screen's store gets it. */
	private static LabTest completedTest(long labtestId, String orderGroupNumber) {
		// Fills only the id, the order group, the completed status and a recommended date written
		// in the server's date form.
		LabTest test = new LabTest();
		test.patientLabtestId = labtestId;
		test.orderGroupNumber = orderGroupNumber;
		test.status = LabTest.ResultStatus.COMPL;
		test.recommendedDate = "01 Mar, 2024 10:00:00 AM";
		return test;
	}

	@Test
	public void aCompletedTestSentAgainKeepsTheOtherTestsOfItsOrder() throws Exception {
		PatientLabTestStore store = new PatientLabTestStore(RuntimeEnvironment.getApplication());
		// Test 1, test 2, then test 1 again. If the repeat were added instead of replacing the
		// stored copy, the group and the completed list would each hold 3; the asserts below
		// demand 2 and 2.
		store.addLabTest(completedTest(1L, "ORD-7"));
		store.addLabTest(completedTest(2L, "ORD-7"));
		// A later load sends the first test again, which replaces the stored copy.
		store.addLabTest(completedTest(1L, "ORD-7"));
		assertEquals(2, store.labTestsByOrderGroup.get("ORD-7").size());
		assertEquals(2, store.completedLabTests.size());
	}

	@Test
	public void healthBulletinWithoutPostsSaysSo() throws Exception {
		HomeScreen home = openHome().get();
		NewsAndUpdateWithFacebookFeedsActivity news = tapOpen(home, R.id.lnrNews,
				NewsAndUpdateWithFacebookFeedsActivity.class);
		assertTrue("no-news text not shown",
				runUntil(() -> news.findViewById(R.id.txtNoNews).getVisibility() == View.VISIBLE));
		assertEquals(news.getString(R.string.no_news),
				((TextView) news.findViewById(R.id.txtNoNews)).getText().toString());
		// With no posts, the loading bar must be gone as well as the no-news text shown.
		assertEquals(View.GONE, news.findViewById(R.id.pbLoading).getVisibility());
	}

	@Test
	public void newsPushMessageIsStoredAndNotified() throws Exception {
		logInWithProfile("uma@mail.example");
		openHome();
		// The pairs name a news-add action and recognition id 77, which the stored Recognition row
		// must carry.
		Notification notification = push("Action", "NEWSADD", "RecognitionId", "77");
		assertEquals("New event added from Selsadex", shadowOf(notification).getContentText().toString());
		// The notification's content intent must lead to NewsAndUpdateActivity.
		assertEquals(NewsAndUpdateActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, countRows("select * from Recognition where recognition_id=77"));
	}

	@Test
	public void feedbackStarRatingsAreSubmittedForTheCitysLab() throws Exception {
		logInWithProfile("neha@mail.example");
		HomeScreen home = openHome().get();
		Feedback feedback = tapOpen(home, R.id.lnrFeedback, Feedback.class);
		LinearLayout questions = (LinearLayout) feedback.findViewById(R.id.linearLayoutForQuestion);
		// Four question rows; only the first two are rated, 4 and 5 stars, before submitting.
		assertEquals(4, questions.getChildCount());
		questions.getChildAt(0).findViewById(R.id.btn4).performClick();
		questions.getChildAt(1).findViewById(R.id.btn5).performClick();
		feedback.findViewById(R.id.btnSubmit).performClick();
		Intent thanks = nextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
		// ThanksActivity receives the feedback label as its successLabel extra.
		assertEquals(feedback.getString(R.string.FeedbackLabel), thanks.getStringExtra("successLabel"));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackCityPickedSecondIsStoredWithItsOwnCityId() throws Exception {
		logInWithProfile("meera@mail.example");
		HomeScreen home = openHome().get();
		// The lab is added after openHome but before Feedback opens, so the screen's city list
		// sees two Mumbai labs.
		addSecondMumbaiLab();
		Feedback feedback = tapOpen(home, R.id.lnrFeedback, Feedback.class);
		// Mumbai has two labs, so Pune is the second city name but not the second lab.
		Spinner cities = (Spinner) feedback.findViewById(R.id.spnrState);
		// With Location rows Mumbai (10), Mumbai (13) and Pune, the sorted distinct names are
		// Mumbai, Pune. Position 1 is Pune, while the second lab row by position is still Mumbai.
		assertEquals("Pune", cities.getItemAtPosition(1).toString());
		cities.setSelection(1);
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		// LabAppSession turns on real spinner selection, so the choice is reported at the next
		// layout and the stored city has to be awaited.
		assertTrue("Pune not stored", runUntil(() -> "Pune".equals(prefs.getString("CITY"))));
		// Id "2" shows the id was taken from Pune's own row, not from the second Mumbai lab at the
		// same position.
		assertEquals("2", prefs.getString("LAB_CITY_ID"));
	}

	@Test
	public void helpOpensTheHelpDesksFaqAndChat() throws Exception {
		logInWithProfile("arun@mail.example");
		HomeScreen home = openHome().get();
		home.findViewById(R.id.lnrHelp).performClick();
		// Outside the chat hours the app first says when chat is open; its OK still opens help.
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAction2).performClick();
		}
		Intent next = nextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
		help.findViewById(R.id.inFAQ).performClick();
		// The FAQ and the chat each open an alert dialog, told apart by its title.
		assertEquals("FAQs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		help.findViewById(R.id.inContactUs).performClick();
		assertEquals("Conversation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Logs userName in (with a profile) and opens My Family from the home screen, with its one member. */
	private static MyFamilyActivity openFamily(String userName) throws Exception {
		logInWithProfile(userName);
		MyFamilyActivity family = tapOpen(openHome().get(), R.id.lnrMyFamily, MyFamilyActivity.class);
		ViewPager pager = (ViewPager) family.findViewById(R.id.viewPagerFamilyMembers);
		// The pager fills after setup; a count of one means the logged-in user is the only member.
		assertTrue("no member page", runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1));
		return family;
	}

	/** Whether a view or one of its descendants is a TextView showing text (spaces collapsed). */
	private static boolean shows(View view, String text) {
		// Whitespace runs collapse to one space and the ends are trimmed, so "A\n  B" matches "A
		// B".
		if (view instanceof TextView
				&& text.equals(((TextView) view).getText().toString().replaceAll("\\s+", " ").trim())) {
			return true;
		}
		// The search is depth-first, and the loop's instanceof test keeps leaf views from being
		// cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void myFamilyShowsTheUserWithTheLabAppsMenu() throws Exception {
		MyFamilyActivity family = openFamily("vijay@mail.example");
		// The second bottom menu row must be visible on this screen.
		assertEquals(View.VISIBLE, family.findViewById(R.id.metrolnrBottomMenusRow2).getVisibility());
		assertTrue(runUntil(() -> shows(family.findViewById(R.id.viewPagerFamilyMembers), "Ravi Kumar")));
	}

	@Test
	public void memberLabsListTheTestsOrderedAtTheLab() throws Exception {
		MyFamilyActivity family = openFamily("mira@mail.example");
		long patientId = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject())).getJSONObject(0).getJSONObject("patientOtherDetails").getLong("patientId");
		// The order is placed after My Family opens, and the Labs screen still lists it when it
		// opens.
		order(patientId, 1002);
		MyFamilyMemberMasterActivity labs = tapOpen(family, R.id.btnLabs, MyFamilyMemberMasterActivity.class);
		assertEquals("showLabtest", labs.getIntent().getStringExtra("action"));
		assertTrue("ordered test not listed", runUntil(() -> shows(labs.findViewById(R.id.content), "Lipid Profile")));
	}

	/** Taps entry i of My Family's overflow menu, checking its label. */
	private static void overflow(MyFamilyActivity family, int i, int label) {
		family.findViewById(R.id.imgRightHeader).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstOptionMenu);
		// The entry's label must match the resource, so a reordered menu fails here instead of
		// opening the wrong screen.
		assertEquals(family.getString(label), options.getItemAtPosition(i));
		// The item click passes no view; only the position i reaches the listener.
		options.performItemClick(null, i, 0);
	}

	@Test
	public void memberAddedFromMyFamilyIsStoredOnTheServer() throws Exception {
		MyFamilyActivity family = openFamily("sunil@mail.example");
		// Entry 0 of the overflow menu is Add member.
		overflow(family, 0, R.string.menu_add_member);
		MemberRelationActivity relation = Robolectric.buildActivity(MemberRelationActivity.class,
				nextStartedActivity()).setup().get();
		relation.findViewById(R.id.lnrSonLayout).performClick();
		AddMemberActivity form = Robolectric.buildActivity(AddMemberActivity.class, nextStartedActivity()).setup()
				.get();
		((EditText) form.findViewById(R.id.edtMemberFirstName)).setText("Kiran");
		form.findViewById(R.id.txtMemberAge).performClick();
		((EditText) form.findViewById(R.id.edtMemberAge)).setText("8");
		form.findViewById(R.id.btnMemberOPlus).performClick();
		form.findViewById(R.id.imgbtnNext).performClick();
		((EditText) form.findViewById(R.id.edtMemberEmail)).setText("kiran@mail.example");
		((EditText) form.findViewById(R.id.edtMemberPhone)).setText("9876512345");
		form.findViewById(R.id.btnUserMale).performClick();
		form.findViewById(R.id.btnAddMember).performClick();
		// The form finishes only after the save, so the member list is then read straight from the
		// server.
		assertTrue("member was not saved", runUntil(form::isFinishing));
		JSONArray members = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject()));
		assertEquals(2, members.length());
		// Entry 0 is the user, so the new member is expected at index 1.
		assertEquals("Kiran", members.getJSONObject(1).getJSONObject("patientBasicDetails").getString("fname"));
	}

	@Test
	public void remindersSwitchedOnFromMyFamilyPreferences() throws Exception {
		MyFamilyActivity family = openFamily("gita@mail.example");
		// Entry 2 of the overflow menu is Preferences.
		overflow(family, 2, R.string.menu_preferences);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity()).setup()
				.get();
		settings.findViewById(R.id.txtReminderSetting).performClick();
		ReminderSettingsActivity reminders = Robolectric.buildActivity(ReminderSettingsActivity.class,
				nextStartedActivity()).setup().get();
		// No record has a reminder yet, so all reminders show as off; the user turns them on.
		ToggleButton all = (ToggleButton) reminders.findViewById(R.id.tbReminders);
		// No record has a reminder yet, so the master toggle starts unchecked.
		assertFalse(all.isChecked());
		all.performClick();
		assertEquals("Turn off all Reminder",
				((TextView) reminders.findViewById(R.id.txtTurnOffReminder)).getText().toString());
		// Turning all reminders on is kept in preferences under ENABLE_ALL_REMINDER.
		assertTrue(AppPreferences.getInstance(RuntimeEnvironment.getApplication())
				.getBoolean("ENABLE_ALL_REMINDER", false));
	}

	@Test
	public void doctorFoundFromSearchIsBookedInAFreeSlot() throws Exception {
		logInWithProfile("kavya@mail.example");
		CommonSearchActivity hub = tapOpen(openHome().get(), R.id.edtFindNearestLab, CommonSearchActivity.class);
		ListView kinds = (ListView) hub.findViewById(R.id.lstCommonSearch);
		kinds.performItemClick(kinds.getAdapter().getView(1, null, kinds), 1, 0);
		Intent next = nextStartedActivity();
		// The hub passes the tapped row's position to the next screen; 1 is the doctors' row.
		assertEquals(1, next.getIntExtra("SEARCH_ITEM_POSITION", 0));
		MasterSearchActivity search = Robolectric.buildActivity(MasterSearchActivity.class, next).setup().get();
		// The screen selects the doctors' category half a second after it opens.
		long opened = System.currentTimeMillis();
		// Waits 1.5 s of real time, well past the half-second selection. Only the passing of time
		// matters, so the result is ignored.
		runUntil(() -> System.currentTimeMillis() > opened + 1500);
		((EditText) search.findViewById(R.id.edtInput)).setText("Asha");
		ListView results = (ListView) search.findViewById(R.id.lstSearch);
		// The first result must also match the typed name, so rows shown before typing cannot
		// pass.
		assertTrue("no search results", runUntil(() -> results.getAdapter().getCount() > 0
				&& ((Element2) results.getItemAtPosition(0)).title.contains("Asha")));
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);

		MasterSearchDetailsActivity details = Robolectric.buildActivity(MasterSearchDetailsActivity.class,
				nextStartedActivity()).setup().get();
		assertTrue(((TextView) details.findViewById(R.id.txtName)).getText().toString().contains("Asha"));
		details.findViewById(R.id.imgAddAppt).performClick();
		Intent bookingIntent = nextStartedActivity();
		assertEquals(AddAppointmentActivity.class.getName(), bookingIntent.getComponent().getClassName());

		// The first free slot is booked with a reason.
		AddAppointmentActivity booking = Robolectric.buildActivity(AddAppointmentActivity.class, bookingIntent)
				.setup().get();
		// Tomorrow's morning has free slots of the seeded doctor whatever the time of day now.
		pickTomorrow(booking.findViewById(R.id.dpAppointmentDate));
		GridView slots = (GridView) booking.findViewById(R.id.btngridview);
		// Slots load after the date is picked, so at least one is awaited before the first is
		// tapped.
		assertTrue("no free slot", runUntil(() -> slots.getAdapter() != null && slots.getAdapter().getCount() > 0));
		slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
		((EditText) booking.findViewById(R.id.reason)).setText("Chest pain");
		booking.findViewById(R.id.save).performClick();
		assertEquals(ThanksActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		// Appointments are read back for the person id stored in preferences, and the newest
		// booking's complaint must be the typed reason.
		JSONArray booked = new JSONArray(send("getAppointmentListWithTimestamp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("personId", AppPreferences.getInstance(RuntimeEnvironment.getApplication())
						.getString("PERSONID"))));
		assertEquals("Chest pain", booked.getJSONObject(0).getString("chiefComplaint"));
		// The search screen's typing timer (1 s) may still fire: let it run out within this test.
		long done = System.currentTimeMillis();
		runUntil(() -> System.currentTimeMillis() > done + 1500);
	}
}
