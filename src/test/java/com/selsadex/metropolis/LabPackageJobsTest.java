/*
 * Robolectric tests that drive the lab app's health-package screens by clicking real views and
 * following each activity the app starts. The helper open takes the intent the app started last,
 * checks its target class and builds that activity from it, so every move to a new screen goes
 * through one call. openPackageList and allTab wait through runUntil until the packages screen's
 * "All" fragment has a view and a list adapter, because its rows arrive after the screen is set
 * up. The booking test ends by asking the server itself through send, so it checks the stored
 * order as well as the screens.
 */
package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.controller.RequestHealthPackagesActivity;
import com.selsadex.metropolis.view.LabtestSearchActivity;
import com.selsadex.metropolis.view.OrderPreviewActivity;
import com.selsadex.metropolis.view.PackageDetailsActivity;
import com.selsadex.metropolis.view.PackagesActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.xtremum.view.ThanksActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The lab app's health-package jobs: browsing a city's packages, a package's details and
 * sharing it by e-mail, and booking one.
 */
@RunWith(RobolectricTestRunner.class)
public class LabPackageJobsTest extends LabAppSession {

	/** Opens the screen the app started last, checking its class. */
	private static <T extends Activity> T open(Class<T> expected) {
		// Depends on the app having just started an activity; comparing class names makes a wrong
		// screen fail here rather than on a later cast or view lookup.
		Intent next = nextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup() runs the activity through create, start and resume and makes it visible, so its
		// views exist and their click handlers work before the caller uses them.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Opens Health packages from the home screen and returns the "All" tab's list (Mumbai's). */
	private static ListView openPackageList() {
		HomeScreen home = openHome().get();
		home.findViewById(R.id.lnrHealthPackages).performClick();
		PackagesActivity packages = open(PackagesActivity.class);
		// runUntil keeps checking allTab until it returns a list with an adapter, and the test
		// fails with "no packages" if that never happens.
		assertTrue("no packages", runUntil(() -> allTab(packages) != null));
		return allTab(packages);
	}

	/** Row i of a package list. */
	private static View row(ListView list, int i) {
		// Asks the adapter for a new row view without a recycled one, so the row exists even
		// before the list is laid out; clicks on it run only the listeners the adapter sets on
		// that view.
		return list.getAdapter().getView(i, null, list);
	}

	/** The name a package row shows (its title up to the first "-"). */
	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.txtHealthPackagesName)).getText().toString();
	}

	/** The "All" tab's list once it has its rows, or null. */
	private static ListView allTab(PackagesActivity packages) {
		for (Fragment page : packages.getSupportFragmentManager().getFragments()) {
			// Fragments are told apart by their "filter_type" argument, and an "All" fragment
			// whose view is not yet created is skipped.
			if ("All".equals(page.getArguments().getString("filter_type")) && page.getView() != null) {
				ListView list = (ListView) page.getView().findViewById(R.id.list);
				// An "All" list that has no adapter yet gives null, so the caller's runUntil keeps
				// waiting.
				return list.getAdapter() == null ? null : list;
			}
		}
		return null;
	}

	@Test
	public void cityPackagesListCheapestFirstAndOpenTheirDetails() throws Exception {
		ListView list = openPackageList();
		// The city has two packages, checked by position: Diabetes Screening in row 0 and Full
		// Body Check-up in row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Diabetes Screening", name(row(list, 0)));
		// startsWith is used because a row cuts its title at the first "-", so "Full Body
		// Check-up" shows as "Full Body Check" here, while the details screen checked below shows
		// the full title.
		assertTrue(name(row(list, 1)).startsWith("Full Body Check"));
		row(list, 1).performClick();
		PackageDetailsActivity details = open(PackageDetailsActivity.class);
		assertEquals("Full Body Check-up",
				((TextView) details.findViewById(R.id.txtHealthPackagesName)).getText().toString());
		LinearLayout sections = (LinearLayout) details.findViewById(R.id.lnrDetails);
		// The details are separate TextViews inside lnrDetails: first the numbered section
		// heading, then the section's tests.
		assertEquals("1. COMPLETE BLOOD COUNT", ((TextView) sections.getChildAt(0)).getText().toString());
		assertEquals("Haemoglobin", ((TextView) sections.getChildAt(1)).getText().toString());
	}

	@Test
	public void secondCityPickedOnThePackagesScreenBecomesTheWorkingCity() throws Exception {
		HomeScreen home = openHome().get();
		// The second lab is added after the home screen opens but before the packages screen loads
		// its cities.
		addSecondMumbaiLab();
		home.findViewById(R.id.lnrHealthPackages).performClick();
		PackagesActivity packages = open(PackagesActivity.class);
		assertTrue("no packages", runUntil(() -> allTab(packages) != null));
		// Mumbai has two labs, so Pune is the second city name but not the second lab.
		Spinner cities = (Spinner) packages.findViewById(R.id.spnrState);
		cities.setSelection(1);
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		// The spinner selection is saved to the preferences later, so the city name is polled for
		// before the stored id is checked.
		assertTrue("Pune not stored", runUntil(() -> "Pune".equals(prefs.getString("CITY"))));
		assertEquals("2", prefs.getString("LAB_CITY_ID"));
	}

	@Test
	public void packageSharedByEmailFromItsDetails() throws Exception {
		logInWithProfile("asha@mail.example");
		row(openPackageList(), 0).performClick();
		PackageDetailsActivity details = open(PackageDetailsActivity.class);
		details.findViewById(R.id.lnrShare).performClick();
		// The dialog's views are reached through frlInput's root view, which holds the whole alert
		// layout, including edtInput and btnAction2.
		View dialog = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.frlInput).getRootView();
		((EditText) dialog.findViewById(R.id.edtInput)).setText("friend@mail.example");
		dialog.findViewById(R.id.btnAction2).performClick();
		// The expected toast comes from the app's own string resource, so the check follows the
		// app's wording.
		String shared = details.getString(R.string.HealthPackageSharedSuccess);
		assertTrue("not shared", runUntil(() -> shared.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The dialog of the picker fragment a screen shows under tag. */
	private static Dialog picker(RequestHealthPackagesActivity screen, String tag) {
		// Idling the main looper commits any pending fragment transactions, so the picker fragment
		// can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void packageBookedAtAChosenLabIsOrderedOnTheServer() throws Exception {
		logInWithProfile("kiran@mail.example");
		row(openPackageList(), 0).findViewById(R.id.btnBook).performClick();
		RequestHealthPackagesActivity booking = open(RequestHealthPackagesActivity.class);
		Spinner members = (Spinner) booking.findViewById(R.id.spnrFamilyMembers);
		// The family members and the profile's e-mail are filled in asynchronously, so both are
		// awaited before the form is used.
		assertTrue("no member", runUntil(() -> members.getSelectedItem() != null));
		EditText email = (EditText) booking.findViewById(R.id.edtEmailAddress);
		assertTrue("no e-mail", runUntil(() -> "kiran@mail.example".equals(email.getText().toString())));

		// The lab, picked from the package's city.
		booking.findViewById(R.id.edtSelectLab).performClick();
		Intent search = nextStartedActivity();
		LabtestSearchActivity labs = Robolectric.buildActivity(LabtestSearchActivity.class, search).setup().get();
		ListView list = (ListView) labs.findViewById(R.id.listViewLabTestSearch);
		assertTrue("no labs", runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		int i = 0;
		// Looks through the rows by their shown name to find the position of the Andheri lab.
		while (!"Selsadex Diagnostics - Andheri".equals(((TextView) list.getAdapter().getView(i, null, list)
				.findViewById(R.id.txtLabTestName)).getText().toString())) {
			i++;
		}
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		// Gives the search screen's result intent back to the booking screen as a RESULT_OK
		// result, because the test built the search activity itself.
		shadowOf(booking).receiveResult(search, Activity.RESULT_OK, shadowOf(labs).getResultIntent());

		// A working day of the lab (Monday to Saturday) two or more days on, at 10:00.
		Calendar day = Calendar.getInstance();
		// Adding two days never lands on a Sunday except from Friday, which gets three: Friday
		// plus 3 is Monday, Thursday plus 2 is Saturday, Sunday plus 2 is Tuesday.
		day.add(Calendar.DATE, day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? 3 : 2);
		booking.findViewById(R.id.edtPreferredDate).performClick();
		DatePickerDialog date = (DatePickerDialog) picker(booking, "mDatePicker");
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		// Each picker is confirmed and the looper idled, so its listener fills the field before
		// the next click.
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		booking.findViewById(R.id.edtPreferredTime).performClick();
		TimePickerDialog time = (TimePickerDialog) picker(booking, "mTimePicker");
		time.updateTime(10, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		booking.findViewById(R.id.btnRequestHealthPackage).performClick();
		// Requesting the booking leads to the order preview, and confirming there leads to the
		// thanks screen; open checks each step.
		open(OrderPreviewActivity.class).findViewById(R.id.btnConfirmBooking).performClick();
		open(ThanksActivity.class);

		// The patientId of the first family member on the server is needed to ask for that
		// patient's orders.
		JSONObject member = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject())).getJSONObject(0).getJSONObject("patientOtherDetails");
		JSONArray pending = new JSONArray(send("getPreviousOrdersWithTimestamp", AppConstants.patientAppName, 0, true,
				new JSONObject().put("patientId", member.get("patientId")).put("accountCode", AppConstants.emptyTextA)));
		// Exactly one order is expected, placed at the chosen lab and listing the booked package
		// from row 0.
		assertEquals(1, pending.length());
		assertEquals("Selsadex Diagnostics - Andheri", pending.getJSONObject(0).getString("locationName"));
		assertEquals("Diabetes Screening", pending.getJSONObject(0).getJSONArray("codeDescriptionList").getString(0));
	}
}
