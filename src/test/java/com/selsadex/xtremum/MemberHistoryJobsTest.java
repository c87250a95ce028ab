package com.selsadex.xtremum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.selsadex.model.AppConstants;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.AllergyFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's medical history from the member profile: allergies (J22) and problems (J23) are
 * searched, saved on the stand-in and in the local database.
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

	/** The first list row that holds a view with the given id, after the list was laid out. */
	static View rowWith(ListView list, int id) {
		runUntil(() -> list.findViewById(id) != null && list.findViewById(id).isShown());
		return list.findViewById(id);
	}

	@Test
	public void allergyAddedFromProfileCardIsSavedOnServerAndLocally() throws Exception {
		PatientRegistration member = loginWithOneMember("asha@mail.example");
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();

		activity.findViewById(R.id.rltAllergyContainer).performClick();
		runUntil(() -> shown(activity) instanceof AllergyFragment);
		View screen = shown(activity).getView();
		screen.findViewById(R.id.imgRightIcon).performClick();
		pickSuggestion((AutoCompleteTextView) screen.findViewById(R.id.actxtSearchBar), "Amoxi");
		ListView list = (ListView) screen.findViewById(R.id.lstvwAllergy);
		((Spinner) rowWith(list, R.id.spnrReaction)).setSelection(1);
		rowWith(list, R.id.imgSave).performClick();

		assertTrue(runUntil(() -> "Allergy added successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, countRows("select * from PatientAllergy where patient_id = ? and is_active = 1",
				"" + member.version));
		JSONArray onServer = new JSONArray(send("getPatientAllergiesWithTimestamp", AppConstants.patientAppName, 0,
				true, new JSONObject().put("patientId", member.version)));
		assertEquals(1, onServer.length());
	}
}
