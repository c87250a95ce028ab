package com.selsadex.xtremum;

import static com.selsadex.xtremum.MemberHistoryJobsTest.onServer;
import static com.selsadex.xtremum.MemberHistoryJobsTest.shown;
import static com.selsadex.xtremum.MemberVitalsJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.DocumentFragment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A member's documents from the profile's Documents icon: a file picked in the file browser
 * is titled, uploaded to the stand-in and listed, and opens in a viewer app.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberDocumentsJobsTest extends RecordAppSession {

	/** Opens the member's Documents screen from the profile and taps its add button. */
	static MyFamilyMemberMasterActivity openDocumentsAndTapAdd(PatientRegistration member) {
		MyFamilyMemberMasterActivity activity = openMember(member, "showMemberDetail").get();
		activity.findViewById(R.id.imgDocuments).performClick();
		assertTrue(runUntil(() -> shown(activity) instanceof DocumentFragment));
		shown(activity).getView().findViewById(R.id.imgDocumentAdd).performClick();
		return activity;
	}

	/** Taps the option at position ("Photo" 0, "File browser" 1) in the add popup just opened. */
	static void chooseAddOption(int position) {
		ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listViewpopup);
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
	}

	/**
	 * Picks "File browser" in the add popup just opened, returns a PDF as the picked file to the
	 * activity and fills in the title and comment form that follows and taps its Upload button.
	 */
	static void attachFile(Activity activity, String title, String comment) throws Exception {
		chooseAddOption(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = File.createTempFile("report", ".pdf");
		Files.write(file.toPath(), "%PDF-1.4 report".getBytes("UTF-8"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestDialog() != null
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.edtTitle) != null));
		AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.edtTitle)).setText(title);
		((EditText) form.findViewById(R.id.edtComment)).setText(comment);
		withText(form.findViewById(R.id.edtTitle).getRootView(), "Upload").performClick();
	}

	@Test
	public void pickedFileIsUploadedAndListed() throws Exception {
		PatientRegistration member = loginWithOneMember("hema@mail.example");
		MyFamilyMemberMasterActivity activity = openDocumentsAndTapAdd(member);
		View screen = shown(activity).getView();
		attachFile(activity, "Blood report", "March tests");

		assertTrue(runUntil(() -> "Document uploaded.".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(runUntil(() -> withText(screen, "Blood report") != null));
		assertEquals(1, countRows("select * from PatientDocument where patient_id = ?", "" + member.version));
		JSONArray onServer = onServer("getPatientDocumentListWithTimestamp", member);
		assertEquals(1, onServer.length());
		assertEquals("March tests", onServer.getJSONObject(0).getString("comment"));
	}

	@Test
	public void uploadedFileOpensInAViewerThatMayReadIt() throws Exception {
		PatientRegistration member = loginWithOneMember("nila@mail.example");
		MyFamilyMemberMasterActivity activity = openDocumentsAndTapAdd(member);
		View screen = shown(activity).getView();
		attachFile(activity, "Scan report", "April scan");
		assertTrue(runUntil(() -> withText(screen, "Scan report") != null));
		ListView list = (ListView) screen.findViewById(R.id.lstvwDocument);
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		row.findViewById(R.id.txtOpen).performClick();

		// The stored file goes out through the app's FileProvider, with read access for the viewer.
		Intent view = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals(activity.getPackageName() + ".fileProvider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void photoOptionGivesTheCameraAFileProviderUriToWriteTo() throws Exception {
		PatientRegistration member = loginWithOneMember("lata@mail.example");
		MyFamilyMemberMasterActivity activity = openDocumentsAndTapAdd(member);
		chooseAddOption(0);

		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(activity.getPackageName() + ".fileProvider", output.getAuthority());
	}
}
