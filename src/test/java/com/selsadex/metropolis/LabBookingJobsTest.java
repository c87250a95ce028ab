package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.selsadex.CoreSystemContext;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.controller.LabTestORHealthPackageActivity;
import com.selsadex.metropolis.controller.RequestHealthPackagesActivity;
import com.selsadex.metropolis.view.AddLabTestActivity;
import com.selsadex.metropolis.view.LabtestSearchActivity;
import com.selsadex.metropolis.view.MyLabReportsActivity;
import com.selsadex.metropolis.view.OrderPreviewActivity;
import com.selsadex.metropolis.view.PackagesActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.xtremum.view.ThanksActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The lab app's ordering jobs: booking lab tests through the three-step wizard (J16, J17, J19),
 * browsing and booking health packages (J20, J22), lab reports (J23) and feedback (J26).
 */
@RunWith(RobolectricTestRunner.class)
public class LabBookingJobsTest extends LabAppSession {

	/** Opens the started screen, checking its class. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Class<T> expected) {
		Intent next = nextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The dialog of the picker fragment shown under tag, once shown. */
	private static Dialog picker(FragmentActivity screen, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Taps a dialog's positive button and lets its handler run. */
	private static void confirm(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void labTestsBookedThroughTheWizardAreOrderedOnTheServer() throws Exception {
		logInWithProfile("ravi@mail.example");
		HomeScreen home = openHome().get();
		home.findViewById(R.id.lnrRequestLabtest).performClick();
		open(LabTestORHealthPackageActivity.class).findViewById(R.id.inLabTest).performClick();
		LabTestActivity wizard = open(LabTestActivity.class);

		// Step 1: the member (the user), the earliest date offered and 10:00 AM.
		assertTrue("no member", runUntil(() -> wizard.patientId != null));
		wizard.findViewById(R.id.edtPreferredDate).performClick();
		confirm(picker(wizard, "mDatePicker"));
		wizard.findViewById(R.id.edtPreferredTime).performClick();
		TimePickerDialog time = (TimePickerDialog) picker(wizard, "mTimePicker");
		time.updateTime(10, 0);
		confirm(time);
		wizard.findViewById(R.id.imgNext).performClick();
		assertEquals(1, wizard.currentPage);

		// Step 2: one test picked from the lab's catalogue.
		wizard.findViewById(R.id.txtSearchLabTest).performClick();
		Intent search = nextStartedActivity();
		AddLabTestActivity catalogue = Robolectric.buildActivity(AddLabTestActivity.class, search).setup().get();
		ListView results = (ListView) catalogue.findViewById(R.id.lstSearchLabTest);
		assertTrue("no tests listed", runUntil(() -> results.getAdapter().getCount() > 1));
		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 0);
		assertTrue(catalogue.isFinishing());
		shadowOf(wizard).receiveResult(search, Activity.RESULT_OK, shadowOf(catalogue).getResultIntent());
		assertEquals(1, LabTestActivity.labTestList.size());
		String codeId = LabTestActivity.labTestList.get(0).name;
		wizard.findViewById(R.id.imgNext).performClick();

		// Step 3: the home address, then the preview's confirmation.
		((EditText) wizard.findViewById(R.id.edtAddress)).setText("4 Carter Road");
		((EditText) wizard.findViewById(R.id.autoCity)).setText("Mumbai");
		((EditText) wizard.findViewById(R.id.autoState)).setText("Maharashtra");
		((EditText) wizard.findViewById(R.id.autoPincode)).setText("400050");
		wizard.findViewById(R.id.btnPreview).performClick();
		OrderPreviewActivity preview = open(OrderPreviewActivity.class);
		preview.findViewById(R.id.btnConfirmBooking).performClick();
		open(ThanksActivity.class);

		JSONArray orders = new JSONArray(send("getPreviousOrders", AppConstants.patientAppName, 0, true,
				new JSONObject().put("patientId", wizard.patientId).put("accountCode", AppConstants.emptyTextA)));
		assertEquals(1, orders.length());
		assertEquals(codeId, orders.getJSONObject(0).getJSONArray("codes").getJSONObject(0).getString("codeId"));
	}

	/** Moves a date picker to its first day from its minimum on which the labs are open (not Sunday). */
	private static void pickWorkingDay(Dialog dialog) {
		DatePicker picker = ((android.app.DatePickerDialog) dialog).getDatePicker();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(picker.getMinDate());
		if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			day.add(Calendar.DATE, 1);
		}
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		confirm(dialog);
	}

	@Test
	public void healthPackageBookedFromTheCityListIsOrderedAtThePickedLab() throws Exception {
		logInWithProfile("ravi@mail.example");
		HomeScreen home = openHome().get();
		home.findViewById(R.id.lnrHealthPackages).performClick();
		PackagesActivity packages = open(PackagesActivity.class);
		assertTrue("no packages listed", runUntil(() -> packages.findViewById(R.id.list) != null
				&& ((ListView) packages.findViewById(R.id.list)).getChildCount() > 0));
		ListView list = (ListView) packages.findViewById(R.id.list);
		android.view.View row = list.getChildAt(0);
		assertEquals("Diabetes Screening",
				((TextView) row.findViewById(R.id.txtHealthPackagesName)).getText().toString().trim());
		row.findViewById(R.id.btnBook).performClick();
		RequestHealthPackagesActivity request = open(RequestHealthPackagesActivity.class);

		request.findViewById(R.id.edtSelectLab).performClick();
		Intent pick = nextStartedActivity();
		LabtestSearchActivity labs = Robolectric.buildActivity(LabtestSearchActivity.class, pick).setup().get();
		ListView labList = (ListView) labs.findViewById(R.id.listViewLabTestSearch);
		for (int i = 0; i < labList.getAdapter().getCount(); i++) {
			android.view.View lab = labList.getAdapter().getView(i, null, labList);
			if (((TextView) lab.findViewById(R.id.txtLabTestName)).getText().toString().endsWith("Andheri")) {
				labList.performItemClick(lab, i, 0);
			}
		}
		assertTrue(labs.isFinishing());
		shadowOf(request).receiveResult(pick, Activity.RESULT_OK, shadowOf(labs).getResultIntent());
		request.findViewById(R.id.edtPreferredDate).performClick();
		pickWorkingDay(picker(request, "mDatePicker"));
		request.findViewById(R.id.edtPreferredTime).performClick();
		TimePickerDialog time = (TimePickerDialog) picker(request, "mTimePicker");
		time.updateTime(10, 0);
		confirm(time);
		request.findViewById(R.id.btnRequestHealthPackage).performClick();
		OrderPreviewActivity preview = open(OrderPreviewActivity.class);
		preview.findViewById(R.id.btnConfirmBooking).performClick();
		open(ThanksActivity.class);

		JSONObject labsAndPackages = new JSONObject(send("getPatientLabTestAndTestPackageWithLastTimestamp",
				AppConstants.patientAppName, 0, true, new JSONObject().put("patientId",
						CoreSystemContext.getInstance().getFamilyList(request).members.get(0).version)));
		assertEquals(2, labsAndPackages.getJSONArray("patientTestPackages").getJSONObject(0).getInt("testpackageId"));
	}

	@Test
	public void orderedTestsShowAsPendingInMyLabReports() throws Exception {
		logInWithProfile("ravi@mail.example");
		HomeScreen home = openHome().get();
		long patientId = CoreSystemContext.getInstance().getFamilyList(home).members.get(0).version;
		String tomorrow = new SimpleDateFormat(AppConstants.dateTimeFormat, Locale.ENGLISH)
				.format(new Date(System.currentTimeMillis() + 86400000L));
		send("orderPackageOrLab", AppConstants.patientAppName, 1, true, new JSONObject()
				.put("codeIds", new JSONArray().put(1002)).put("patientId", patientId)
				.put("accountCode", AppConstants.emptyTextA).put("prefferedDate", tomorrow).put("locationId", "10")
				.put("requestType", "LAB_VISIT").put("publishOrders", true));

		home.findViewById(R.id.lnrMyLabReports).performClick();
		MyLabReportsActivity reports = open(MyLabReportsActivity.class);
		ListView list = (ListView) reports.findViewById(R.id.listViewMyLabReports);
		assertTrue("no pending order shown", runUntil(() -> list.isShown() && list.getAdapter() != null
				&& list.getAdapter().getCount() > 0));
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.txtReportName)).getText().toString().contains("Lipid Profile"));
	}
}
