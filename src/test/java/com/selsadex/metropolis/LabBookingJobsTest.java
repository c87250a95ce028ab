/*
 * Drives two lab-test orders through the app's screens under Robolectric, on top of the sign-up,
 * login and home-screen helpers of LabAppSession. The first test logs in and walks the request
 * choice into LabTestActivity's three pages: member, date and time; one catalogue test; address.
 * It then confirms the preview and asks the server for the patient's previous orders, to check
 * that the test's code was stored. The second test reaches the catalogue search through the login
 * gate, picks two rows and checks that the wizard opens in that gate's mode at the city's lab.
 * Screens are chained by building each started intent's activity, as open() does.
 */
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.controller.LabTestORHealthPackageActivity;
import com.selsadex.metropolis.controller.LoginActivity;
import com.selsadex.metropolis.view.AddLabTestActivity;
import com.selsadex.metropolis.view.OrderPreviewActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.xtremum.view.ThanksActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The lab app's lab-test ordering: the request choice, the three-step wizard with a
 * test picked from the lab's catalogue and the order's preview and confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class LabBookingJobsTest extends LabAppSession {

	/** Opens the started screen, checking its class. */
	private static <T extends Activity> T open(Class<T> expected) {
		Intent next = nextStartedActivity();
		// The class is checked before anything is built, so a tap that started a different screen
		// fails here with both class names in the message.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The dialog of the picker fragment shown under tag, once shown. */
	private static Dialog picker(FragmentActivity screen, String tag) {
		// DialogFragment.show commits its fragment transaction later, so the main looper is idled
		// first; without this, findFragmentByTag can still return null.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag must belong to a support DialogFragment. An unknown tag gives null and fails
		// here with a NullPointerException.
		return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Taps a dialog's positive button and lets its handler run. */
	private static void confirm(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void labTestsBookedThroughTheWizardAreOrderedOnTheServer() throws Exception {
		// The user is logged in before openHome, so the request tile opens the choice screen
		// rather than LoginActivity, which that tile opens when no one is logged in.
		logInWithProfile("ravi@mail.example");
		HomeScreen home = openHome().get();
		home.findViewById(R.id.lnrRequestLabtest).performClick();
		open(LabTestORHealthPackageActivity.class).findViewById(R.id.inLabTest).performClick();
		LabTestActivity wizard = open(LabTestActivity.class);

		// Step 1: the member (the user), the earliest date offered and 10:00 AM.
		assertTrue("no member", runUntil(() -> wizard.patientId != null));
		wizard.findViewById(R.id.edtPreferredDate).performClick();
		// The picker is confirmed without any change, so the date is the one it opened with.
		confirm(picker(wizard, "mDatePicker"));
		wizard.findViewById(R.id.edtPreferredTime).performClick();
		TimePickerDialog time = (TimePickerDialog) picker(wizard, "mTimePicker");
		// Sets 10:00 on the dialog before its positive button reports the time, as a user's change
		// on the dial would.
		time.updateTime(10, 0);
		confirm(time);
		wizard.findViewById(R.id.imgNext).performClick();
		// currentPage counts from zero, so 1 means the wizard moved on to step 2.
		assertEquals(1, wizard.currentPage);

		// Step 2: one test picked from the lab's catalogue.
		wizard.findViewById(R.id.txtSearchLabTest).performClick();
		Intent search = nextStartedActivity();
		AddLabTestActivity catalogue = Robolectric.buildActivity(AddLabTestActivity.class, search).setup().get();
		ListView results = (ListView) catalogue.findViewById(R.id.lstSearchLabTest);
		// The list fills after setup, and row 1 is tapped next, so more than one row is awaited.
		assertTrue("no tests listed", runUntil(() -> results.getAdapter().getCount() > 1));
		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 0);
		assertTrue(catalogue.isFinishing());
		// Robolectric does not hand a finished activity's result back by itself. The catalogue's
		// result intent is delivered to the wizard by hand, under the intent that started the
		// search.
		shadowOf(wizard).receiveResult(search, Activity.RESULT_OK, shadowOf(catalogue).getResultIntent());
		// labTestList is static, and the picked test's name is kept as the code id that the server
		// must store.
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
		// open() fails here if confirming the booking starts any screen other than ThanksActivity.
		open(ThanksActivity.class);

		// Orders are read back from the server rather than from the screen, so the check covers
		// what the booking really sent.
		JSONArray orders = new JSONArray(send("getPreviousOrders", AppConstants.patientAppName, 0, true,
				new JSONObject().put("patientId", wizard.patientId).put("accountCode", AppConstants.emptyTextA)));
		assertEquals(1, orders.length());
		// The first code of the only order must equal the test picked in step 2.
		assertEquals(codeId, orders.getJSONObject(0).getJSONArray("codes").getJSONObject(0).getString("codeId"));
	}

	@Test
	public void labTestsSearchedAfterTheLoginGateAreBookedAtTheCitysLab() throws Exception {
		// Signed up and verified but not logged in, so the search tile leads to the login gate.
		JSONObject session = signUpVerified("ravi@mail.example");
		send("addOrUpdatePatientAsUser", AppConstants.clientAccessPermission, 1, false, new JSONObject()
				.put("userId", session.getLong("userId")).put("fname", "Ravi").put("dontRegister", false));
		HomeScreen home = openHome().get();
		home.findViewById(R.id.lnrSearchLabtest).performClick();
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.etUserName)).setText("ravi@mail.example");
		((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
		// Logging in from the gate goes on to the catalogue search that the tile asked for.
		login.findViewById(R.id.btnLogin).performClick();

		AddLabTestActivity search = open(AddLabTestActivity.class);
		ListView results = (ListView) search.findViewById(R.id.lstSearchLabTest);
		// Rows 0 and 2 are tapped next, so more than two rows are awaited.
		assertTrue("no tests listed", runUntil(() -> results.getAdapter().getCount() > 2));
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		results.performItemClick(results.getAdapter().getView(2, null, results), 2, 0);
		search.findViewById(R.id.txtBook).performClick();

		LabTestActivity wizard = open(LabTestActivity.class);
		// The wizard keeps the gate's mode for the search tile; LabHomeJobsTest pairs the same
		// modeEighteenth with lnrSearchLabtest.
		assertEquals(AppConstants.modeEighteenth, wizard.actionFlag);
		// Location 10 is the lab of the city picked in openHome, the same row that
		// addSecondMumbaiLab copies.
		assertEquals("10", wizard.locationId);
		assertEquals(2, LabTestActivity.labTestList.size());
		assertEquals("Selsadex Diagnostics - Andheri",
				((EditText) wizard.findViewById(R.id.edtSelectLab)).getText().toString());
	}
}
