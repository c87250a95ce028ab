package com.selsadex.xtremum;

import static com.selsadex.xtremum.MemberVitalsJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.AllergyFragment;
import com.selsadex.xtremum.view.ProblemsFragment;
import com.selsadex.xtremum.view.VisitHistoryFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's medical history from the member profile: allergies and problems are
 * searched, saved on the stand-in and in the local database, and deleted by a swipe (with undo);
 * visits are kept on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberHistoryJobsTest extends RecordAppSession {

	/** The fragment the member screen shows now. */
	static Fragment shown(MyFamilyMemberMasterActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Types text into a search field and picks the first suggestion once one is shown. */
	static void pickSuggestion(AutoCompleteTextView search, String text) {
		search.setText(text);
		assertTrue("no suggestion for " + text, runUntil(() -> search.getAdapter().getCount() > 0
				&& !"No result found".equals(search.getAdapter().getItem(0))));
		search.getOnItemClickListener().onItemClick(null, search, 0, 0);
	}

	/**
	 * Waits until the list screen's first load from the stand-in is shown: that load refills the
	 * list, and a row being added before it would be dropped.
	 */
	static void awaitLoaded(View screen) {
		View loading = screen.findViewById(R.id.pbLoading);
		runUntil(() -> loading == null || !loading.isShown());
	}

	/** The first list row that holds a view with the given id, after the list was laid out. */
	static View rowWith(ListView list, int id) {
		runUntil(() -> list.findViewById(id) != null && list.findViewById(id).isShown());
		return list.findViewById(id);
	}

	/** Opens the member's profile, taps a card and returns its list screen once loaded. */
	static View openCard(PatientRegistration member, int cardId, Class<?> screenClass) {
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(cardId).performClick();
		assertTrue(runUntil(() -> screenClass.isInstance(shown(activity))));
		View screen = shown(activity).getView();
		awaitLoaded(screen);
		return screen;
	}

	/**
	 * Opens the member's profile, taps a card and searches its list screen for text, picking the
	 * first match (a new row to fill in); returns the list.
	 */
	static ListView addFromCard(PatientRegistration member, int cardId, Class<?> screenClass, String text,
			int listId) {
		View screen = openCard(member, cardId, screenClass);
		screen.findViewById(R.id.imgRightIcon).performClick();
		pickSuggestion((AutoCompleteTextView) screen.findViewById(R.id.actxtSearchBar), text);
		return (ListView) screen.findViewById(listId);
	}

	/** The member's rows of a record kind on the stand-in. */
	static JSONArray onServer(String method, PatientRegistration member) throws Exception {
		return new JSONArray(send(method, AppConstants.patientAppName, 0, true,
				new JSONObject().put("patientId", member.version)));
	}

	/** Drags the list's row that shows text off to the right, as a finger does, and lets it slide out. */
	static void swipeAway(ListView list, String text) {
		assertTrue(runUntil(() -> withText(list, text) != null));
		View row = list.getChildAt(list.getPositionForView(withText(list, text)) - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, list.getWidth() * i / 4f - 5, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Swipes away the row that shows text, taps Undo and sees it back, then swipes it away again and
	 * lets the undo bar time out; returns once the stand-in's rows (read by rows) are gone.
	 */
	static void swipeUndoAndDelete(ListView list, String text, Callable<JSONArray> rows) {
		swipeAway(list, text);
		assertNull(withText(list, text));
		withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Undo")
				.performClick();
		assertTrue(runUntil(() -> withText(list, text) != null));
		swipeAway(list, text);
		assertNull(withText(list, text));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(runUntil(() -> {
			try {
				return rows.call().length() == 0;
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void allergyAddedFromProfileCardIsSavedOnServerAndLocally() throws Exception {
		PatientRegistration member = loginWithOneMember("asha@mail.example");
		ListView list = addFromCard(member, R.id.rltAllergyContainer, AllergyFragment.class, "Amoxi",
				R.id.lstvwAllergy);
		((Spinner) rowWith(list, R.id.spnrReaction)).setSelection(1);
		rowWith(list, R.id.imgSave).performClick();

		assertTrue(runUntil(() -> "Allergy added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, countRows("select * from PatientAllergy where patient_id = ? and is_active = 1",
				"" + member.version));
		assertEquals(1, onServer("getPatientAllergiesWithTimestamp", member).length());
	}

	@Test
	public void problemAddedFromProfileCardIsSavedOnServerAndLocally() throws Exception {
		PatientRegistration member = loginWithOneMember("ravi@mail.example");
		ListView list = addFromCard(member, R.id.rltProblemContainer, ProblemsFragment.class, "diabetes",
				R.id.lstvwProblem);
		rowWith(list, R.id.imgSave).performClick();

		assertTrue(runUntil(() -> "Problem added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(runUntil(() -> withText(list, "Type 2 diabetes") != null));
		assertEquals(1, countRows("select * from PatientProblem where patient_id = ?", "" + member.version));
		JSONArray problems = onServer("getPatientDiagnosisWithTimestamp", member);
		assertEquals(1, problems.length());
		assertEquals(1401, problems.getJSONObject(0).getLong("codeId"));
	}

	/** Opens the member screen anew and its side menu's Visit history; returns the visit list. */
	static ListView visitHistory(PatientRegistration member) {
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgSideMenuHandle).performClick();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		menu.performItemClick(menu.getAdapter().getView(9, null, menu), 9, 9);
		assertTrue(runUntil(() -> shown(activity) instanceof VisitHistoryFragment));
		return (ListView) shown(activity).getView().findViewById(R.id.list);
	}

	@Test
	public void opdAndIpdVisitsAddedFromSideMenuAreListedAfterRestart() throws Exception {
		PatientRegistration member = loginWithOneMember("vijay@mail.example");
		ListView list = visitHistory(member);
		// The form's name fields follow the visit type: doctor, speciality, clinic for OPD; clinic first for IPD.
		for (String[] visit : new String[][] { { "OPD", "Dr. Mehta", "Fever" }, { "IPD", "City Hospital", "Surgery" } }) {
			((View) list.getParent()).findViewById(R.id.imgRightIcon).performClick();
			rowWith(list, visit[0].equals("OPD") ? R.id.btn_OPD : R.id.btn_IPD).performClick();
			ViewGroup names = (ViewGroup) rowWith(list, R.id.lnr_topTextViews);
			((EditText) names.getChildAt(0)).setText(visit[1]);
			((EditText) names.getChildAt(1)).setText("Dr. Rao");
			((EditText) rowWith(list, R.id.edt_reason)).setText(visit[2]);
			rowWith(list, R.id.imgSubmit).performClick();
			assertTrue(runUntil(() -> MemberVitalsJobsTest.withText(list, visit[1]) != null));
		}
		assertTrue(runUntil(() -> {
			try {
				return onServer("getVisitHistoryForPatient", member).length() == 2;
			} catch (Exception e) {
				return false;
			}
		}));

		ListView again = visitHistory(member);
		assertTrue(runUntil(() -> MemberVitalsJobsTest.withText(again, "Dr. Mehta") != null
				&& MemberVitalsJobsTest.withText(again, "City Hospital") != null
				&& MemberVitalsJobsTest.withText(again, "Surgery") != null));
	}

	@Test
	public void visitAddedWithoutPickingItsTypeIsSavedAsOpd() throws Exception {
		PatientRegistration member = loginWithOneMember("vijay@mail.example");
		ListView list = visitHistory(member);
		// The form opens in the OPD field order: doctor, speciality, clinic.
		((View) list.getParent()).findViewById(R.id.imgRightIcon).performClick();
		ViewGroup names = (ViewGroup) rowWith(list, R.id.lnr_topTextViews);
		((EditText) names.getChildAt(0)).setText("Dr. Mehta");
		((EditText) rowWith(list, R.id.edt_reason)).setText("Fever");
		rowWith(list, R.id.imgSubmit).performClick();
		assertTrue(runUntil(() -> {
			try {
				return onServer("getVisitHistoryForPatient", member).length() == 1;
			} catch (Exception e) {
				return false;
			}
		}));
		String opd = MetropolisDatabase.getInstance(RuntimeEnvironment.getApplication())
				.getMlovIdByTypeAndCode("EncounterType", "OPD");
		assertEquals(opd, onServer("getVisitHistoryForPatient", member).getJSONObject(0).optString("encounterTypeId"));
	}

	@Test
	public void allergySwipedAwayComesBackOnUndoAndIsDeleted() throws Exception {
		PatientRegistration member = loginWithOneMember("kiran@mail.example");
		send("addOrUpdatePatientAllergy", AppConstants.medicalHistoryWritePermission, 1, true, new JSONObject()
				.put("patientId", member.version).put("patientAllergies", new JSONArray()
						.put(new JSONObject().put("drugId", 1314).put("reactionName", "Rash"))));
		ListView list = (ListView) openCard(member, R.id.rltAllergyContainer, AllergyFragment.class)
				.findViewById(R.id.lstvwAllergy);
		swipeUndoAndDelete(list, "Pollen", () -> onServer("getPatientAllergiesWithTimestamp", member));
	}

	@Test
	public void problemSwipedAwayComesBackOnUndoAndIsDeleted() throws Exception {
		PatientRegistration member = loginWithOneMember("mohan@mail.example");
		send("addOrUpdatePatientDiagnosis", AppConstants.diagnosisWritePermission, 1, true, new JSONObject()
				.put("patientId", member.version).put("codeId", 1403).put("isAdded", true)
				.put("diagnosedOn", "10 Jan, 2024 10:30:00 AM"));
		ListView list = (ListView) openCard(member, R.id.rltProblemContainer, ProblemsFragment.class)
				.findViewById(R.id.lstvwProblem);
		swipeUndoAndDelete(list, "Asthma", () -> onServer("getPatientDiagnosisWithTimestamp", member));
	}
}
