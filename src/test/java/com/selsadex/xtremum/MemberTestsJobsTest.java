/*
 * Exercises the lab-test and imaging screens of a member's profile under Robolectric, checking
 * what lands in the local tables and on the server. Rows are added through addRecommended, which
 * searches the list screen now shown and saves the first match with a recommender. Rows for the
 * delete and report tests are posted straight to the server with send before the screen opens, so
 * the screen's first load shows them. Deletion reuses swipeUndoAndDelete, and openReports expands
 * a row and taps its reports action; each test builds the started activity itself from the
 * recorded intent. One test checks that screens left with Back can be garbage-collected.
 */
package com.selsadex.xtremum;

import static com.selsadex.xtremum.MemberHistoryJobsTest.awaitLoaded;
import static com.selsadex.xtremum.MemberHistoryJobsTest.openCard;
import static com.selsadex.xtremum.MemberHistoryJobsTest.onServer;
import static com.selsadex.xtremum.MemberHistoryJobsTest.pickSuggestion;
import static com.selsadex.xtremum.MemberHistoryJobsTest.rowWith;
import static com.selsadex.xtremum.MemberHistoryJobsTest.swipeUndoAndDelete;
import static com.selsadex.xtremum.MemberHistoryJobsTest.shown;
import static com.selsadex.xtremum.MemberVitalsJobsTest.near;
import static com.selsadex.xtremum.MemberVitalsJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.selsadex.model.AppConstants;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.controller.PatientLabtestAddActivity;
import com.selsadex.xtremum.view.AllergyFragment;
import com.selsadex.xtremum.view.AppointmentFragment;
import com.selsadex.xtremum.view.DocumentFragment;
import com.selsadex.xtremum.view.FamilyMemberProfile;
import com.selsadex.xtremum.view.ImagingFragment;
import com.selsadex.xtremum.view.LabtestFragment;
import com.selsadex.xtremum.view.MedicationFragment;
import com.selsadex.xtremum.view.MultipleVitalsFragment;
import com.selsadex.xtremum.view.ProblemsFragment;
import com.selsadex.xtremum.view.SpecificImagingActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's lab tests (from the profile's Labs icon) and imaging (from the side menu):
 * a test found by search is given "recommended by" and saved on the stand-in and locally. A lab
 * test's results and an imaging item's reports are entered on the screens that a saved
 * row's reports action opens. Both lists delete a row by a swipe, with undo.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberTestsJobsTest extends RecordAppSession {

	/** Searches the shown list screen for text, picks the first match and saves it as recommended by Dr. Rao. */
	static ListView addRecommended(MyFamilyMemberMasterActivity activity, String text) {
		// The caller must already have waited for the right fragment class, since this takes
		// whatever fragment now fills the content area.
		View screen = shown(activity).getView();
		// Must come before the add icon is tapped, or the first load could replace the new row.
		awaitLoaded(screen);
		// The right-hand icon brings up the search bar that pickSuggestion types into.
		screen.findViewById(R.id.imgRightIcon).performClick();
		pickSuggestion((AutoCompleteTextView) screen.findViewById(R.id.actxtSearchBar), text);
		// Lab tests and imaging both use lstvwItems as their list id, which lets this one helper
		// serve both screens.
		ListView list = (ListView) screen.findViewById(R.id.lstvwItems);
		((EditText) rowWith(list, R.id.edtRecommendedBy)).setText("Dr. Rao");
		// The save is not awaited here; each caller waits for its own toast and row text.
		rowWith(list, R.id.imgSave).performClick();
		return list;
	}

	@Test
	public void labTestAddedFromProfileIsSavedAndListed() throws Exception {
		PatientRegistration member = loginWithOneMember("uma@mail.example");
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		// The Labs icon replaces the profile with the lab-test list.
		activity.findViewById(R.id.imgLabs).performClick();
		assertTrue(runUntil(() -> shown(activity) instanceof LabtestFragment));
		ListView list = addRecommended(activity, "Lipid");

		assertTrue(runUntil(() -> "Lab test added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(runUntil(() -> withText(list, "Lipid Profile") != null));
		assertEquals(1, countRows("select * from PatientLabtest where patient_id = ?", "" + member.version));
		// This endpoint answers with an object rather than an array, so onServer cannot be used;
		// the rows sit under patientLabTests.
		JSONArray onServer = new JSONObject(send("getPatientLabTestAndTestPackageWithLastTimestamp",
				AppConstants.patientAppName, 0, true, new JSONObject().put("patientId", member.version)))
				.getJSONArray("patientLabTests");
		assertEquals(1, onServer.length());
		// The recommender typed into the row must reach the server unchanged.
		assertEquals("Dr. Rao", onServer.getJSONObject(0).getString("recommendedBy"));
	}

	@Test
	public void labTestSwipedAwayComesBackOnUndoAndIsDeleted() throws Exception {
		PatientRegistration member = loginWithOneMember("lata@mail.example");
		// The lab test is created on the server before the screen opens, so the list's first load
		// brings it in as the row to swipe.
		send("addOrUpdatePatientLabtest", AppConstants.planWritePermission, 1, true, new JSONObject()
				.put("codeId", 1002).put("patientId", member.version).put("recommendedBy", "Me")
				.put("recommendedDate", "10 Dec, 2026 09:30:00 AM"));
		ListView list = (ListView) openCard(member, R.id.imgLabs, LabtestFragment.class).findViewById(R.id.lstvwItems);
		// The callable reads the wrapped list afresh each time swipeUndoAndDelete polls it, so it
		// sees the deletion once the undo bar has timed out.
		swipeUndoAndDelete(list, "Lipid Profile", () -> new JSONObject(send(
				"getPatientLabTestAndTestPackageWithLastTimestamp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("patientId", member.version))).getJSONArray("patientLabTests"));
	}

	@Test
	public void screensLeftFromProfileAreNotKeptByTheirStores() throws Exception {
		PatientRegistration member = loginWithOneMember("rekha@mail.example");
		// With a lab test the member's store is kept (an empty one is built anew on each open).
		send("addOrUpdatePatientLabtest", AppConstants.planWritePermission, 1, true, new JSONObject()
				.put("codeId", 1002).put("patientId", member.version).put("recommendedBy", "Me")
				.put("recommendedDate", "10 Dec, 2026 09:30:00 AM"));
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		// Weak references let the test see whether anything still holds a left screen, without the
		// test holding it itself.
		ArrayList<WeakReference<Fragment>> left = new ArrayList<>();
		// cards and screens are parallel arrays: tapping the card at index i must show the
		// fragment class at the same index.
		int[] cards = { R.id.imgLabs, R.id.rltMedicationContainer, R.id.rltVitalsContainer, R.id.rltAllergyContainer,
				R.id.rltProblemContainer, R.id.imgDocuments, R.id.imgAppointments };
		Class<?>[] screens = { LabtestFragment.class, MedicationFragment.class, MultipleVitalsFragment.class,
				AllergyFragment.class, ProblemsFragment.class, DocumentFragment.class, AppointmentFragment.class };
		// Each pass records one profile and one card screen, so 14 references are collected over
		// the seven cards.
		for (int i = 0; i < cards.length; i++) {
			Class<?> screen = screens[i];
			// The profile itself is replaced by the card's screen, and a new one is shown on return.
			left.add(new WeakReference<>(shown(activity)));
			activity.findViewById(cards[i]).performClick();
			assertTrue(runUntil(() -> screen.isInstance(shown(activity))));
			// Waiting for the first load means Back is pressed on a screen that has finished
			// loading, not one still waiting for its data.
			awaitLoaded(shown(activity).getView());
			left.add(new WeakReference<>(shown(activity)));
			// Back pops the card's screen; the next pass records the new profile shown in its
			// place.
			activity.onBackPressed();
			assertTrue(runUntil(() -> shown(activity) instanceof FamilyMemberProfile));
		}
		// Labs is opened once more: the fragment manager lets go of the screen it animated out only
		// at the next frame.
		activity.findViewById(R.id.imgLabs).performClick();
		assertTrue(runUntil(() -> shown(activity) instanceof LabtestFragment));
		// The member's stores live as long as the app; a screen left is freed once they let go of
		// it.
		assertTrue(runUntil(() -> {
			// System.gc is only a request, so it is repeated on each poll until every recorded
			// screen is cleared or runUntil stops waiting.
			System.gc();
			return left.stream().allMatch(screen -> screen.get() == null);
		}));
	}

	@Test
	public void imagingAddedFromSideMenuIsSavedAndListed() throws Exception {
		PatientRegistration member = loginWithOneMember("devi@mail.example");
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgSideMenuHandle).performClick();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		// Imaging is position 4 of the side menu; getView builds that row so performItemClick has
		// a view to pass along with the position and id.
		menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
		assertTrue(runUntil(() -> shown(activity) instanceof ImagingFragment));
		// Searches for text and saves the first match through the same helper the lab-test flow
		// uses.
		ListView list = addRecommended(activity, "Chest");

		assertTrue(runUntil(() -> "Imaging added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(runUntil(() -> withText(list, "X-Ray Chest PA View") != null));
		assertEquals(1, countRows("select * from PatientImaging where patient_id = ?", "" + member.version));
		// The radiology endpoint answers with a plain array, so onServer can read it here.
		JSONArray onServer = onServer("getPatientRadiologyWithTimestamp", member);
		assertEquals(1, onServer.length());
		// The saved row must carry the code of the match that was picked.
		assertEquals(1201, onServer.getJSONObject(0).getLong("codeId"));
	}

	@Test
	public void imagingSwipedAwayComesBackOnUndoAndIsDeleted() throws Exception {
		PatientRegistration member = loginWithOneMember("mala@mail.example");
		// The imaging row is created on the server before the screen opens, so the list's first
		// load shows it.
		send("addOrUpdatePatientRadiology", AppConstants.planWritePermission, 1, true, new JSONObject().put("codeId", 1201)
				.put("patientId", member.version).put("recommededBy", "Me").put("onDate", "10 Dec, 2026 09:30:00 AM"));
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgSideMenuHandle).performClick();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
		assertTrue(runUntil(() -> shown(activity) instanceof ImagingFragment));
		// The list's first load must be over before the swipe, so the gesture works on the rows
		// that load brought in.
		awaitLoaded(shown(activity).getView());
		swipeUndoAndDelete((ListView) shown(activity).getView().findViewById(R.id.lstvwItems), "X-Ray Chest PA View",
				() -> onServer("getPatientRadiologyWithTimestamp", member));
	}

	/** Expands the first row of a list screen once it is shown and taps its reports action; the intent it starts. */
	static Intent openReports(MyFamilyMemberMasterActivity activity) {
		ListView list = (ListView) shown(activity).getView().findViewById(R.id.lstvwItems);
		// Waits for at least one row, since the list fills only after its load.
		assertTrue(runUntil(() -> list.getChildCount() > 0));
		// Tapping the first row expands it, and only then is its reports action laid out and shown
		// for rowWith to find.
		list.getChildAt(0).performClick();
		rowWith(list, R.id.txtReports).performClick();
		// getNextStartedActivity takes the oldest recorded intent off Robolectric's queue, so each
		// openReports call returns the intent from its own tap.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void completedLabTestRowOpensResultsWhereTwoResultsAreSavedAndShown() throws Exception {
		PatientRegistration member = loginWithOneMember("tara@mail.example");
		// The seeded row carries a description, a recommender and a labStatusId, and the list is
		// switched with btnPrevious before its first row is opened.
		send("addOrUpdatePatientLabtest", AppConstants.planWritePermission, 1, true, new JSONObject()
				.put("codeId", 1001).put("codeDescription", "Complete Blood Count").put("patientId", member.version)
				.put("recommendedDate", "10 Dec, 2026 09:30:00 AM").put("recommendedBy", "Me").put("labStatusId", 194));
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgLabs).performClick();
		assertTrue(runUntil(() -> shown(activity) instanceof LabtestFragment));
		// After this switch the seeded row is expected to be the list's first row, which
		// openReports opens.
		shown(activity).getView().findViewById(R.id.btnPrevious).performClick();
		Intent results = openReports(activity);
		// setup runs the screen through create, start and resume, so it starts loading the
		// sub-test rows.
		PatientLabtestAddActivity screen = Robolectric.buildActivity(PatientLabtestAddActivity.class, results).setup()
				.get();
		// One row per sub-test of the test, then an empty row for another one.
		View rows = screen.findViewById(R.id.lnrSubtestDetailsContainer);
		// Waits for the last named sub-test row, since the rows may be added only after later
		// looper work.
		assertTrue(runUntil(() -> withText(rows, "Platelet Count") != null));
		((EditText) near(withText(rows, "Haemoglobin"), R.id.edtValue)).setText("13.5");
		((EditText) near(withText(rows, "Platelet Count"), R.id.edtValue)).setText("250000");
		// Only two of the rows are filled; the empty row left for another result is not filled.
		screen.findViewById(R.id.btnDone).performClick();

		assertTrue(runUntil(() -> "Lab test updated successfully".equals(ShadowToast.getTextOfLatestToast())));
		// isFinishing turns true once the screen has called finish after the update.
		assertTrue(runUntil(screen::isFinishing));
		// Two results are expected on the server, one per filled sub-test.
		assertEquals(2, onServer("getPatientLabTestResultWithLastTimestamp", member).length());
		// A second reports tap opens a fresh screen, so the values below must come back from
		// storage, not from the first screen's fields.
		PatientLabtestAddActivity again = Robolectric.buildActivity(PatientLabtestAddActivity.class,
				openReports(activity)).setup().get();
		// The second value is checked without polling, since the rows are already shown once the
		// first value is found.
		assertTrue(runUntil(() -> withText(again.findViewById(R.id.lnrSubtestDetailsContainer), "250000") != null));
		assertTrue(withText(again.findViewById(R.id.lnrSubtestDetailsContainer), "13.5") != null);
	}

	@Test
	@Config(qualifiers = "h800dp") // both reports' rows fit on the screen
	public void imagingRowOpensReportsWhereTwoReportsAreKept() throws Exception {
		PatientRegistration member = loginWithOneMember("neha@mail.example");
		send("addOrUpdatePatientRadiology", AppConstants.planWritePermission, 1, true, new JSONObject()
				.put("codeId", 1201).put("patientId", member.version).put("recommededBy", "Me")
				.put("onDate", "10 Dec, 2026 09:30:00 AM"));
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgSideMenuHandle).performClick();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
		assertTrue(runUntil(() -> shown(activity) instanceof ImagingFragment));
		// The reports screen is built from the intent that the expanded row's reports action
		// started.
		SpecificImagingActivity screen = Robolectric.buildActivity(SpecificImagingActivity.class,
				openReports(activity)).setup().get();
		for (String title : new String[] { "Chest X-ray", "Follow-up X-ray" }) {
			// Each report is added through the attach button, and attachFile from the documents
			// tests fills in its title and notes.
			screen.findViewById(R.id.imgbtnAddAttachments).performClick();
			MemberDocumentsJobsTest.attachFile(screen, title, "No findings");
			// Waiting for each title's row before the next pass keeps the two attachments from
			// overlapping.
			assertTrue(runUntil(() -> withText(screen.findViewById(R.id.lstvwSpecificImaging), title) != null));
		}

		// Both reports must be on the server, one row each.
		assertEquals(2, onServer("getPatientRadiologyReportWithTimestamp", member).length());
	}
}
