package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.view.AboutUsActivity;
import com.selsadex.metropolis.view.CallActivity;
import com.selsadex.metropolis.view.Feedback;
import com.selsadex.metropolis.view.HelpActivity;
import com.selsadex.metropolis.view.MyLabReportsActivity;
import com.selsadex.metropolis.view.MyLabReportsDetailsActivity;
import com.selsadex.metropolis.view.NewsAndUpdateWithFacebookFeedsActivity;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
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

/**
 * The lab app's information jobs, each from the home screen's tile: my lab reports and their
 * details (J23), help (J24), the health bulletin (J25), feedback (J26), call us (J27), about us
 * (J28) and the record-app screens it reaches (J29-J33).
 */
@RunWith(RobolectricTestRunner.class)
public class LabInfoJobsTest extends LabAppSession {

	/** Taps a view and opens the screen it starts, checking its class. */
	@SuppressWarnings("unchecked")
	private static <T extends android.app.Activity> T tapOpen(android.app.Activity screen, int viewId,
			Class<T> expected) {
		screen.findViewById(viewId).performClick();
		Intent next = nextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void callUsDialsTheChosenCitysLab() throws Exception {
		HomeScreen home = openHome().get();
		CallActivity call = tapOpen(home, R.id.lnrCallMeback, CallActivity.class);
		runUntil(() -> ((TextView) call.findViewById(R.id.txtNumber)).getText().length() > 0);
		assertEquals("Mumbai", ((TextView) call.findViewById(R.id.txtLocation)).getText().toString());
		call.findViewById(R.id.btnCall).performClick();
		Intent dial = nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02240001111", dial.getDataString());
	}

	@Test
	public void aboutUsListsTheLabsFeatures() throws Exception {
		HomeScreen home = openHome().get();
		AboutUsActivity about = tapOpen(home, R.id.lnrShare, AboutUsActivity.class);
		LinearLayout rows = (LinearLayout) about.findViewById(R.id.lnrAboutUsFirst);
		assertEquals(3, rows.getChildCount());
		assertEquals("35 years of diagnostic expertise",
				((TextView) rows.getChildAt(0).findViewById(R.id.txtAboutUsMainTitle)).getText().toString());
	}

	/** Places a lab-visit order of one catalogue test at the Andheri lab; returns its order group. */
	private static String order(Object patientId, int codeId) throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		String date = new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH).format(day.getTime()) + " 10:00:00 AM";
		return new JSONObject(send("orderPackageOrLab", AppConstants.patientAppName, 1, true, new JSONObject()
				.put("patientId", patientId).put("locationId", 10).put("accountCode", AppConstants.emptyTextA)
				.put("prefferedDate", date).put("requestType", "LAB_VISIT").put("codeIds", new JSONArray().put(codeId))
				.put("publishOrders", true))).getString("orderGroupNumber");
	}

	/** The title of row i of a list, once the list shows that many rows. */
	private static String rowTitle(ListView list, int rows, int i) {
		assertTrue("list did not show " + rows + " rows", runUntil(() -> list.getVisibility() == View.VISIBLE
				&& list.getAdapter() != null && list.getAdapter().getCount() == rows));
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtReportName)).getText()
				.toString();
	}

	@Test
	public void labReportsShowPendingAndCompletedOrdersAndAReportsFiles() throws Exception {
		logInWithProfile("lata@mail.example");
		Application app = RuntimeEnvironment.getApplication();
		long patientId = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject())).getJSONObject(0).getJSONObject("patientOtherDetails").getLong("patientId");
		// The lab takes two orders, completes the first and attaches its report.
		String done = order(patientId, 1001);
		order(patientId, 1003);
		JSONArray tests = new JSONObject(send("getPatientLabTestAndTestPackageWithLastTimestamp",
				AppConstants.patientAppName, 0, true, new JSONObject().put("patientId", patientId)))
				.getJSONArray("patientLabTests");
		long labtestId = 0;
		for (int i = 0; i < tests.length(); i++) {
			if (done.equals(tests.getJSONObject(i).getString("orderGroupNumber"))) {
				labtestId = tests.getJSONObject(i).getLong("patientLabtestId");
			}
		}
		send("markPatientLabtestComplete", AppConstants.patientAppName, 1, true,
				new JSONObject().put("patientLabtestId", labtestId));
		ApiClient.uploadLabtestReport(app, "cbc-report.pdf", "CBC report", patientId, labtestId, "1001",
				"Complete Blood Count", "", "pdf", AppPreferences.getInstance(app).getString("TOKEN"), new byte[] { 37, 80 });

		HomeScreen home = openHome().get();
		MyLabReportsActivity reports = tapOpen(home, R.id.lnrMyLabReports, MyLabReportsActivity.class);
		ListView list = (ListView) reports.findViewById(R.id.listViewMyLabReports);
		assertEquals("Fasting Blood Sugar", rowTitle(list, 1, 0));
		reports.findViewById(R.id.btnCompleted).performClick();
		assertEquals("Complete Blood Count", rowTitle(list, 1, 0));

		list.getAdapter().getView(0, null, list).performClick();
		MyLabReportsDetailsActivity details = Robolectric.buildActivity(MyLabReportsDetailsActivity.class,
				nextStartedActivity()).setup().get();
		assertEquals("cbc-report.pdf", rowTitle((ListView) details.findViewById(R.id.listViewMyLabReports), 1, 0));
	}

	@Test
	public void healthBulletinWithoutPostsSaysSo() throws Exception {
		HomeScreen home = openHome().get();
		NewsAndUpdateWithFacebookFeedsActivity news = tapOpen(home, R.id.lnrNews,
				NewsAndUpdateWithFacebookFeedsActivity.class);
		assertTrue("no-news text not shown",
				runUntil(() -> news.findViewById(R.id.txtNoNews).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, news.findViewById(R.id.pbLoading).getVisibility());
	}

	@Test
	public void feedbackStarRatingsAreSubmittedForTheCitysLab() throws Exception {
		logInWithProfile("neha@mail.example");
		HomeScreen home = openHome().get();
		Feedback feedback = tapOpen(home, R.id.lnrFeedback, Feedback.class);
		LinearLayout questions = (LinearLayout) feedback.findViewById(R.id.linearLayoutForQuestion);
		assertEquals(4, questions.getChildCount());
		questions.getChildAt(0).findViewById(R.id.btn4).performClick();
		questions.getChildAt(1).findViewById(R.id.btn5).performClick();
		feedback.findViewById(R.id.btnSubmit).performClick();
		Intent thanks = nextStartedActivity();
		assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
		assertEquals(feedback.getString(R.string.FeedbackLabel), thanks.getStringExtra("successLabel"));
		assertTrue(feedback.isFinishing());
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
		assertEquals("FAQs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		help.findViewById(R.id.inContactUs).performClick();
		assertEquals("Conversation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Logs userName in (with a profile) and opens My Family from the home screen, with its one member. */
	private static MyFamilyActivity openFamily(String userName) throws Exception {
		logInWithProfile(userName);
		MyFamilyActivity family = tapOpen(openHome().get(), R.id.lnrMyFamily, MyFamilyActivity.class);
		ViewPager pager = (ViewPager) family.findViewById(R.id.viewPagerFamilyMembers);
		assertTrue("no member page", runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1));
		return family;
	}

	/** Whether a view or one of its descendants is a TextView showing text. */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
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
		assertEquals(View.VISIBLE, family.findViewById(R.id.metrolnrBottomMenusRow2).getVisibility());
		assertTrue(runUntil(() -> shows(family.findViewById(R.id.viewPagerFamilyMembers), "Ravi Kumar")));
	}

	@Test
	public void memberLabsListTheTestsOrderedAtTheLab() throws Exception {
		MyFamilyActivity family = openFamily("mira@mail.example");
		long patientId = new JSONArray(send("getFamilyListWithDetails", AppConstants.patientAppName, 0, true,
				new JSONObject())).getJSONObject(0).getJSONObject("patientOtherDetails").getLong("patientId");
		order(patientId, 1002);
		MyFamilyMemberMasterActivity labs = tapOpen(family, R.id.btnLabs, MyFamilyMemberMasterActivity.class);
		assertEquals("showLabtest", labs.getIntent().getStringExtra("action"));
		assertTrue("ordered test not listed", runUntil(() -> shows(labs.findViewById(R.id.content), "Lipid Profile")));
	}
}
