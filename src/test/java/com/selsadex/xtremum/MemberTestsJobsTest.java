package com.selsadex.xtremum;

import static com.selsadex.xtremum.MemberHistoryJobsTest.onServer;
import static com.selsadex.xtremum.MemberHistoryJobsTest.pickSuggestion;
import static com.selsadex.xtremum.MemberHistoryJobsTest.rowWith;
import static com.selsadex.xtremum.MemberHistoryJobsTest.shown;
import static com.selsadex.xtremum.MemberVitalsJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.selsadex.model.AppConstants;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.ImagingFragment;
import com.selsadex.xtremum.view.LabtestFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's lab tests (J29, from the profile's Labs icon) and imaging (J31, from the side menu):
 * a test found by search is given "recommended by" and saved on the stand-in and locally.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberTestsJobsTest extends RecordAppSession {

	/** Searches the shown list screen for text, picks the first match and saves it as recommended by Dr. Rao. */
	static ListView addRecommended(MyFamilyMemberMasterActivity activity, String text) {
		View screen = shown(activity).getView();
		screen.findViewById(R.id.imgRightIcon).performClick();
		pickSuggestion((AutoCompleteTextView) screen.findViewById(R.id.actxtSearchBar), text);
		ListView list = (ListView) screen.findViewById(R.id.lstvwItems);
		((EditText) rowWith(list, R.id.edtRecommendedBy)).setText("Dr. Rao");
		rowWith(list, R.id.imgSave).performClick();
		return list;
	}

	@Test
	public void labTestAddedFromProfileIsSavedAndListed() throws Exception {
		PatientRegistration member = loginWithOneMember("uma@mail.example");
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgLabs).performClick();
		assertTrue(runUntil(() -> shown(activity) instanceof LabtestFragment));
		ListView list = addRecommended(activity, "Lipid");

		assertTrue(runUntil(() -> "Lab test added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(runUntil(() -> withText(list, "Lipid Profile") != null));
		assertEquals(1, countRows("select * from PatientLabtest where patient_id = ?", "" + member.version));
		JSONArray onServer = new JSONObject(send("getPatientLabTestAndTestPackageWithLastTimestamp",
				AppConstants.patientAppName, 0, true, new JSONObject().put("patientId", member.version)))
				.getJSONArray("patientLabTests");
		assertEquals(1, onServer.length());
		assertEquals("Dr. Rao", onServer.getJSONObject(0).getString("recommendedBy"));
	}

	@Test
	public void imagingAddedFromSideMenuIsSavedAndListed() throws Exception {
		PatientRegistration member = loginWithOneMember("devi@mail.example");
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgSideMenuHandle).performClick();
		ListView menu = (ListView) activity.findViewById(R.id.list);
		menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
		assertTrue(runUntil(() -> shown(activity) instanceof ImagingFragment));
		ListView list = addRecommended(activity, "Chest");

		assertTrue(runUntil(() -> "Imaging added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(runUntil(() -> withText(list, "X-Ray Chest PA View") != null));
		assertEquals(1, countRows("select * from PatientImaging where patient_id = ?", "" + member.version));
		JSONArray onServer = onServer("getPatientRadiologyWithTimestamp", member);
		assertEquals(1, onServer.length());
		assertEquals(1201, onServer.getJSONObject(0).getLong("codeId"));
	}
}
