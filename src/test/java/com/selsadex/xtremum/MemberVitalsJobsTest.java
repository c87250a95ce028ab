/*
 * Tests the Vitals card of a member's profile under Robolectric, and holds view helpers that the
 * other member test classes import. withText searches a view tree depth first for a shown TextView
 * with exactly the given text, and near climbs from a view to the closest ancestor that holds a
 * given id; together they find a control beside a label. Each flow goes from the overview to a
 * history activity built from the intent the overview started, then to an entry activity the
 * history started for a result, whose result is handed back by hand. openEntry must finish waiting
 * before any reading is changed.
 */
package com.selsadex.xtremum;

import static com.selsadex.xtremum.MemberHistoryJobsTest.onServer;
import static com.selsadex.xtremum.MemberHistoryJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.CoreSystemContext;
import com.selsadex.model.AppConstants;
import com.selsadex.model.VitalsModel;
import com.selsadex.model.custom.views.HorizontalMeterView;
import com.selsadex.model.custom.views.MeterView;
import com.selsadex.view.HWBEntryActivity;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.MultipleVitalsFragment;
import com.selsadex.xtremum.view.PatientVitalHistoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's vitals from the profile's Vitals card: the overview, readings entered on the
 * meters and the history of a group.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberVitalsJobsTest extends RecordAppSession {

	/** The first view under root that shows exactly text, or null. */
	static TextView withText(View root, String text) {
		// contentEquals compares characters, so styled text also matches; isShown is false if the
		// view or any ancestor is hidden or it is not attached, so hidden text is never found.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			// Children are searched in index order and the first hit is returned, so with
			// duplicate texts the earliest in layout order wins.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// A leaf that does not match, or a group with no matching descendant, gives null.
		return null;
	}

	/** The view with id in the nearest ancestor of a view that holds one. */
	static View near(View view, int id) {
		// The search starts from the parent, so the view itself is never returned even if it has
		// the id.
		View parent = (View) view.getParent();
		// findViewById covers the parent's whole subtree, siblings included, so the closest
		// enclosing group with the id wins; the climb continues one level up only on a miss.
		return parent.findViewById(id) != null ? parent.findViewById(id) : near(parent, id);
	}

	/** Opens the Vitals card of the member's profile and returns the overview. */
	static View vitalsOverview(PatientRegistration member) {
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.rltVitalsContainer).performClick();
		assertTrue(runUntil(() -> shown(activity) instanceof MultipleVitalsFragment));
		// Returns without waiting for content; callers poll withText until the cards they need are
		// shown.
		return shown(activity).getView();
	}

	/** Slides a meter's ruler leftwards by pixels, slowly (no fling). */
	static void slide(HorizontalMeterView meter, float pixels) {
		long t = SystemClock.uptimeMillis();
		// The drag starts at x 400 and moves left by pixels over 5 s, then is released 5 s later
		// at the same place; for 200 px that is about 40 px per second.
		meter.rulerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 10, 0));
		meter.rulerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, 400 - pixels, 10, 0));
		meter.rulerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, 400 - pixels, 10, 0));
	}

	/**
	 * Opens the entry screen the history started and waits until the screen's own fetch of the
	 * member's readings is handled, as a user would: an answer handled after a save would drop the
	 * unsynced reading.
	 */
	static HWBEntryActivity openEntry(Intent entryIntent) {
		// setup runs the entry screen through create, start and resume, which starts its own fetch
		// of the member's readings.
		HWBEntryActivity entry = Robolectric.buildActivity(HWBEntryActivity.class, entryIntent).setup().get();
		// The shared vitals model is looked up by the patientId extra from the intent, with 0 if
		// the extra is missing.
		VitalsModel vitals = CoreSystemContext.getInstance().getPatientVitals(entry.getApplicationContext(),
				entryIntent.getLongExtra("patientId", 0));
		// Polls until the model's groupId field equals VitalsSyncState.LOADED.
		assertTrue(runUntil(() -> vitals.groupId == VitalsModel.VitalsSyncState.LOADED));
		return entry;
	}

	/**
	 * On the blood-pressure entry screen the history has just opened, slides the systolic meter
	 * down by pixels (slowly), saves and hands the result back to the history.
	 */
	static void enterPressure(PatientVitalHistoryActivity history, float pixels) {
		// The history starts the entry screen for a result, both during setup and after its add
		// icon is tapped, and this takes the newest such intent.
		Intent entryIntent = shadowOf(history).getNextStartedActivityForResult().intent;
		HWBEntryActivity entry = openEntry(entryIntent);
		// The first tracker in the container is taken as the systolic meter.
		View ruler = ((MeterView) ((ViewGroup) entry.findViewById(R.id.lnrTrackersContainer)).getChildAt(0)).rulerView;
		long t = SystemClock.uptimeMillis();
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The drag moves down by pixels over 5 s, with the release 5 s later, so the ruler moves
		// only by the drag.
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, 10, 10 + pixels, 0));
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, 10, 10 + pixels, 0));
		entry.findViewById(R.id.btnSave).performClick();
		// The toast is read without polling, so the save must post it before performClick returns.
		assertEquals("Blood Pressure added successfully", ShadowToast.getTextOfLatestToast());
		// The two activities were built separately, so the entry's result intent is passed to the
		// history by hand, keyed by the intent that started it.
		shadowOf(history).receiveResult(entryIntent, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
	}

	@Test
	public void readingEnteredFromOverviewIsSavedAndShownInHistory() throws Exception {
		PatientRegistration member = loginWithOneMember("meena@mail.example");
		View overview = vitalsOverview(member);
		// The overview's cards are added after its load, so the label is polled for first.
		assertTrue(runUntil(() -> withText(overview, "Add(Body Basics)") != null));
		// near climbs from the label to the card that holds the add control, so the right card's
		// control is tapped.
		near(withText(overview, "Add(Body Basics)"), R.id.rltAddVital).performClick();

		Intent historyIntent = nextStartedActivity();
		PatientVitalHistoryActivity history = Robolectric.buildActivity(PatientVitalHistoryActivity.class,
				historyIntent).setup().get();
		// The history starts the entry screen during setup with no tap, so that intent is already
		// recorded.
		Intent entryIntent = shadowOf(history).getNextStartedActivityForResult().intent;
		HWBEntryActivity entry = openEntry(entryIntent);
		// Sliding the body-basics meter 200 px left is expected to give 50.0.
		slide((HorizontalMeterView) entry.findViewById(R.id.hmvTracker), 200);
		entry.findViewById(R.id.btnSave).performClick();
		// The shown value is read after the save, so it is the value that was saved.
		assertEquals("50.0", ((TextView) entry.findViewById(R.id.txtVitalValue)).getText().toString());
		assertEquals("Body Basics added successfully", ShadowToast.getTextOfLatestToast());
		shadowOf(history).receiveResult(entryIntent, Activity.RESULT_OK, shadowOf(entry).getResultIntent());

		// The new reading must be listed once the history has handled the result.
		assertTrue(runUntil(() -> withText(history.findViewById(R.id.fragmentContent), "50") != null));
		assertTrue(runUntil(() -> {
			try {
				JSONArray readings = onServer("getPatientVitalForPatientAppWithTimeStamp", member);
				// The server is expected to hold three rows after this one save, with 50 as the
				// first row's value.
				return readings.length() == 3 && readings.getJSONObject(0).getDouble("vitalValue") == 50;
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void readingOnServerShowsInOverviewAndHistory() throws Exception {
		PatientRegistration member = loginWithOneMember("gopal@mail.example");
		// The reading is created on the server for group 2 with three vital values, and the
		// overview and history are expected to show 150 and 95 from it.
		send("addOrUpdateVitalsForPatientApp", AppConstants.patientAppName, 1, true, new JSONObject()
				.put("patientId", member.version).put("groupId", 2).put("onDate", "10 Dec, 2026 09:30:00 AM")
				.put("patientVitals", new JSONArray().put(new JSONObject().put("vitalId", 4).put("vitalValue", 150))
						.put(new JSONObject().put("vitalId", 5).put("vitalValue", 95))
						.put(new JSONObject().put("vitalId", 6).put("vitalValue", 72))));
		View overview = vitalsOverview(member);
		assertTrue(runUntil(() -> withText(overview, "150") != null));
		assertTrue(withText(overview, "Blood Pressure") != null);
		// Tapping the block that holds 150 starts that group's history, built below from the
		// recorded intent.
		near(withText(overview, "150"), R.id.lnrVitals).performClick();

		PatientVitalHistoryActivity history = Robolectric.buildActivity(PatientVitalHistoryActivity.class,
				nextStartedActivity()).setup().get();
		View list = history.findViewById(R.id.fragmentContent);
		// Both values come from the server's reading, since nothing was entered on screen.
		assertTrue(runUntil(() -> withText(list, "150") != null && withText(list, "95") != null));
	}

	@Test
	public void twoBloodPressureReadingsEnteredAreSavedAndShownInHistory() throws Exception {
		PatientRegistration member = loginWithOneMember("suresh@mail.example");
		View overview = vitalsOverview(member);
		assertTrue(runUntil(() -> withText(overview, "Add(Blood Pressure)") != null));
		near(withText(overview, "Add(Blood Pressure)"), R.id.rltAddVital).performClick();
		PatientVitalHistoryActivity history = Robolectric.buildActivity(PatientVitalHistoryActivity.class,
				nextStartedActivity()).setup().get();
		// Drags of 600 and 700 px are expected to leave 120 and 130 as the two readings shown
		// below.
		enterPressure(history, 600);
		// The history groups readings by the second they were taken in, as a user's readings are.
		Thread.sleep(1000);
		// The add icon starts a fresh entry for a result, which the second enterPressure call
		// takes from the queue.
		history.findViewById(R.id.imgRightIcon).performClick();
		enterPressure(history, 700);

		View list = history.findViewById(R.id.fragmentContent);
		assertTrue(runUntil(() -> withText(list, "120") != null && withText(list, "130") != null));
		assertTrue(runUntil(() -> {
			try {
				// Six server rows are expected for the two saves.
				return onServer("getPatientVitalForPatientAppWithTimeStamp", member).length() == 6;
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
