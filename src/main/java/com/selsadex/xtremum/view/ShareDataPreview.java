/*
 * Shows a read-only preview of the health-record items picked for sharing and, once a recipient is
 * chosen, posts them to the server. onCreate copies the selections from the static lists on
 * ShareHealthProfile into a SharedPatientData model. In multi-choice mode it copies them from
 * MultiChoiceHandler.selectedItems instead. It then renders one row per item into per-category
 * containers and hides the empty ones. The share button starts a doctor picker with request code
 * 109, and onActivityResult builds a JSON payload from the model, sends it with
 * ApiRequests.sendAsync and closes the screen. The static lists must already be filled when this
 * activity starts.
 */
package com.selsadex.xtremum.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.Allergy;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Alarm;
import com.selsadex.model.Document2;
import com.selsadex.model.LabTest;
import com.selsadex.model.Medication;
import com.selsadex.model.SharedPatientData;
import com.selsadex.model.Vital;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.MasterSearchActivity;
import com.selsadex.xtremum.MasterSearchFragment;
import com.selsadex.xtremum.controller.ContextActionModeHandler;
import com.selsadex.xtremum.controller.MultiChoiceHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDataPreview extends BaseActivity implements View.OnClickListener {

	/**
	 * Application context rather than the activity, used for preferences, the package-name check
	 * in onClick and the success toast.
	 */
	private Context context;
	private LayoutInflater layoutInflater;

	private CustomizableTextView noDataText;
	private LinearLayout medicationContainer, problemContainer, allergyContainer, labTestContainer,
			vitalsContainer, bottomButtons, documentContainer;

	/**
	 * Set from the isMultiChoiceModeListenerHandler extra; when true only document rows are shown.
	 */
	private boolean multiChoiceMode;
	private Button shareWithDoctorButton;

	/**
	 * Holds everything that will be sent; filled once in onCreate by addSelectedItems, then read
	 * for the item total and by the payload builders.
	 */
	private SharedPatientData shareModel;

	/**
	 * Parsed from the selectedSpan extra and copied into shareModel.vitalDuration; stays null when
	 * the extra is absent.
	 */
	private SharedPatientData.DataDuration selectedSpan;

	/**
	 * Both stay 0 when the intent has no extras; patientId seeds the model, patientPersonId is
	 * written straight into each payload.
	 */
	private long patientId, patientPersonId;

	private AppPreferences sessionStore;

	private Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);

		setContentView(R.layout.activity_share_data_preview);
		context = this.getApplicationContext();

		layoutInflater = getLayoutInflater();

		// Without extras every field keeps its default, so the model is built for patient 0 and
		// multi-choice mode is off.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			patientId = extras.getLong("patientId");
			patientPersonId = extras.getLong("patientPersonId");

			if (extras.containsKey("selectedSpan")) {
				// valueOf throws IllegalArgumentException unless the string exactly matches a
				// DataDuration constant name.
				selectedSpan = SharedPatientData.DataDuration.valueOf(extras.getString("selectedSpan"));
			}

			if (extras.containsKey("isMultiChoiceModeListenerHandler")) {
				multiChoiceMode = extras.getBoolean("isMultiChoiceModeListenerHandler");
			} else {
				multiChoiceMode = false;
			}
		}

		typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

		// The model must exist before addSelectedItems runs, because each element is handed to
		// shareModel.addToList.
		shareModel = new SharedPatientData(this, patientId);
		shareModel.vitalDuration = selectedSpan;
		sessionStore = AppPreferences.getInstance(context);

		if (!multiChoiceMode) {
			// Each category list is fed into the model as plain Objects, in this order.
			addSelectedItems(ShareHealthProfile.allergies);
			addSelectedItems(ShareHealthProfile.problems);
			addSelectedItems(ShareHealthProfile.medications);
			addSelectedItems(ShareHealthProfile.labTests);
			addSelectedItems(ShareHealthProfile.vitals);
			addSelectedItems(ShareHealthProfile.documents);
		} else {
			// In multi-choice mode the selection is treated as documents: the static documents
			// field is pointed at the same list, so addDocumentRows later renders rows from it and
			// changes to either list show in both.
			addSelectedItems(MultiChoiceHandler.selectedItems);
			ShareHealthProfile.documents = MultiChoiceHandler.selectedItems;
		}

		View headerView = this.findViewById(R.id.inHeader);
		ImageView imgLeftHeader = (ImageView) headerView.findViewById(R.id.imgLeftHeader);
		TextView txtLeftHeaderComplete = (TextView) headerView.findViewById(R.id.txtHeaderTitle);
		TextView txtLeftHeaderCenter = (TextView) headerView.findViewById(R.id.txtHeaderTitleCenter);

		imgLeftHeader.setVisibility(View.VISIBLE);

		// The centred title is used when running under this module's own package name, the
		// left-aligned title otherwise.
		if (getPackageName().equals("com.selsadex.xtremum")) {

			txtLeftHeaderCenter.setVisibility(View.VISIBLE);
			txtLeftHeaderComplete.setVisibility(View.GONE);
			imgLeftHeader.setVisibility(View.VISIBLE);


			txtLeftHeaderCenter.setText("Share Preview");
			txtLeftHeaderCenter.setTextColor(getResources().getColor(
					R.color.pressed_btn_text_color));


		} else {
			txtLeftHeaderCenter.setVisibility(View.GONE);
			txtLeftHeaderComplete.setText("Share Preview");
			txtLeftHeaderComplete.setVisibility(View.VISIBLE);
			imgLeftHeader.setVisibility(View.VISIBLE);

		}

		medicationContainer = (LinearLayout) findViewById(R.id.lnrMedicationContainer);
		problemContainer = (LinearLayout) findViewById(R.id.lnrProblemContainer);
		allergyContainer = (LinearLayout) findViewById(R.id.lnrAllergyContainer);
		labTestContainer = (LinearLayout) findViewById(R.id.lnrLabtestContainer);
		vitalsContainer = (LinearLayout) findViewById(R.id.lnrVitalsContainer);
		documentContainer = (LinearLayout) findViewById(R.id.lnrDocumentContainer);
		bottomButtons = (LinearLayout) findViewById(R.id.lnrBottomButtons);
		shareWithDoctorButton = (Button) findViewById(R.id.btnShareWithDoctor);
		noDataText = (CustomizableTextView) findViewById(R.id.txtNoDataSelected);

		shareWithDoctorButton.setTypeface(typeface);

		shareWithDoctorButton.setOnClickListener(this);

		// Medication rows are built inline: the label is the brand name, followed by form,
		// strength and unit, each only when non-blank. For brandName "Amox", form "Tab", strength
		// "500" and unit "mg" this gives "Amox Tab 500 mg"; with a blank form it gives "Amox 500
		// mg". remarkText becomes the detail line.
		if (!multiChoiceMode) {
			if (ShareHealthProfile.medications.size() > 0) {
				for (int i = 0; i < ShareHealthProfile.medications.size(); i++) {
					Medication medication = ShareHealthProfile.medications.get(i);

					String text = "";
					if (medication.form != null && medication.form.trim().length() > 0) {
						text += medication.brandName + " " + medication.form;
					} else {
						text += "" + medication.brandName;
					}

					if (medication.strength != null && medication.strength.trim().length() > 0) {
						text += " " + medication.strength;
					}

					if (medication.strengthUnit != null
							&& medication.strengthUnit.trim().length() > 0) {
						text += " " + medication.strengthUnit;
					}

					medicationContainer.addView(buildRow(text, medication.remarkText));
				}
			} else {
				medicationContainer.setVisibility(View.GONE);
			}
			addProblemRows();
			addAllergyRows();
			addLabTestRows();
			addVitalRows();
			addDocumentRows();

		} else {
			// Multi-choice mode shows documents only, so every other category container is hidden.
			medicationContainer.setVisibility(View.GONE);
			allergyContainer.setVisibility(View.GONE);
			labTestContainer.setVisibility(View.GONE);
			problemContainer.setVisibility(View.GONE);
			vitalsContainer.setVisibility(View.GONE);
			addDocumentRows();
		}

		// The total counts the model's lists, not the static ones, so it reflects what addToList
		// stored; both vitalEntries and phrVitals are counted.
		int total = shareModel.allergies.size() + shareModel.medications.size()
				+ shareModel.labs.size() + shareModel.problems.size()
				+ shareModel.vitalEntries.size() + shareModel.phrVitals.size()
				+ shareModel.documents.size();

		// Clinical PDFs also count, so a share holding only PDFs still shows the button; with
		// nothing at all the no-data text replaces the buttons.
		if (shareModel.clinicalPdfs.size() + total > 0) {
			bottomButtons.setVisibility(View.VISIBLE);
			noDataText.setVisibility(View.GONE);
		} else {
			bottomButtons.setVisibility(View.GONE);
			noDataText.setVisibility(View.VISIBLE);
		}

	}

	// adding general items
	private View buildRow(String nameText, String detailText) {
		// Inflated without a parent, so the row's root layout attributes are not applied until
		// addView places it in a container.
		View view = layoutInflater.inflate(R.layout.share_data_preview_row, null);
		CustomizableTextView name = (CustomizableTextView) view.findViewById(R.id.txtName);
		CustomizableTextView detail = (CustomizableTextView) view.findViewById(R.id.txtDetail);

		name.setText(nameText);

		// The detail line is hidden when null or blank; problem and document rows always pass
		// null.
		if (detailText != null && detailText.trim().length() > 0) {
			detail.setText(detailText);
		} else {
			detail.setVisibility(View.GONE);
		}
		return view;
	}

	private void addProblemRows() {
		if (ShareHealthProfile.problems.size() > 0) {
			for (int i = 0; i < ShareHealthProfile.problems.size(); i++) {
				Alarm obj = ShareHealthProfile.problems.get(i);
				// Problems show only their title.
				problemContainer.addView(buildRow(obj.title, null));
			}
		} else {
			problemContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes a raw list so every category can share one loop; an empty list adds nothing.
	 */
	private void addSelectedItems(@SuppressWarnings("rawtypes") ArrayList arrayList) {
		for (int i = 0; i < arrayList.size(); i++) {
			Object obj = arrayList.get(i);
			shareModel.addToList(obj);
		}
	}

	private void addDocumentRows() {
		if (ShareHealthProfile.documents.size() > 0) {
			for (int i = 0; i < ShareHealthProfile.documents.size(); i++) {
				Document2 obj = ShareHealthProfile.documents.get(i);
				documentContainer.addView(buildRow(obj.fileTitle, null));
			}
		} else {
			documentContainer.setVisibility(View.GONE);
		}
	}

	private void addLabTestRows() {
		if (ShareHealthProfile.labTests.size() > 0) {
			for (int i = 0; i < ShareHealthProfile.labTests.size(); i++) {
				LabTest obj = ShareHealthProfile.labTests.get(i);
				// Lab tests show their description with the unit as the detail line.
				labTestContainer.addView(buildRow(obj.description, obj.unit));
			}
		} else {
			labTestContainer.setVisibility(View.GONE);
		}
	}

	private void addVitalRows() {
		if (ShareHealthProfile.vitals.size() > 0) {
			for (int i = 0; i < ShareHealthProfile.vitals.size(); i++) {
				Vital obj = ShareHealthProfile.vitals.get(i);
				// Concatenating with an empty string turns the value into text, so the detail is
				// never null and always shown.
				vitalsContainer.addView(buildRow(obj.vitalCode, obj.value + ""));
			}
		} else {
			vitalsContainer.setVisibility(View.GONE);
		}
	}

	private void addAllergyRows() {
		if (ShareHealthProfile.allergies.size() > 0) {
			for (int i = 0; i < ShareHealthProfile.allergies.size(); i++) {
				Allergy obj = ShareHealthProfile.allergies.get(i);
				// Allergies show the generic name with extra1 as the detail line.
				allergyContainer.addView(buildRow(obj.genericName, obj.extra1));
			}
		} else {
			allergyContainer.setVisibility(View.GONE);
		}
	}

	private void closeScreen() {
		this.finish();
		// The exit animation is set after finish so it slides out to the right, mirroring the
		// slide-in in onCreate.
		this.overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	public void BackPress(View v) {
		// Finishes without the slide-out animation that closeScreen adds.
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled picker leaves the preview open with nothing sent.
		switch (resultCode) {

		case Activity.RESULT_OK:
			if (MultiChoiceHandler.inSelectionMode == true) {
				// On API 11 and above the action-mode handler ends selection, while older versions
				// just clear the flag.
				if (Build.VERSION.SDK_INT >= 11) {
					new ContextActionModeHandler().onNoneSelected();
				} else {
					MultiChoiceHandler.inSelectionMode = false;
				}
			}
			switch (requestCode) {
			// result of the doctor selection started from onClick
			case 109:
				// The picker must return an Intent; the flag chooses between sending full data to
				// a doctor found in-platform and sending category names to a person by email.
				boolean isDoctorFromSelsadex = data.getBooleanExtra("isFromSelsadex", false);

				sessionStore.getString("TOKEN");

				if (isDoctorFromSelsadex) {

					// Defaults to 0 when the picker omits doctorId.
					long doctorId = data.getLongExtra("doctorId", 0);
					JSONObject object = new JSONObject();
					try {
						// Each put call writes its category into the same object before the
						// request metadata is added.
						shareModel.putAllergies(object);
						shareModel.putProblems(object);
						shareModel.putMedications(object);
						shareModel.putLabs(object);
						shareModel.putVitals(object);
						shareModel.putDocuments(object);
						shareModel.putObjects(object);
						object.put("client", "apa");
						object.put("version", "1.0");
						object.put("patientId", shareModel.patientId);
						object.put("doctorId", doctorId);
						object.put("patientPersonId", patientPersonId);
						object.put("toUserRole", SharedPatientData.UserRole.doctor.toString());
						object.put("enterpriseCode", AppConstants.emptyTextB);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The model itself is passed as the response listener, so this activity gets
					// no callback on the doctor path.
					ApiRequests.sendAsync(shareModel.context, object, 1, "shareData",
							AppConstants.patientAppName, SharedPatientData.TAG, true, Request.Priority.IMMEDIATE,
							shareModel);

					// The request runs asynchronously, so the screen closes before any response
					// arrives.
					closeScreen();

				} else {
					long personId = data.getLongExtra("personId", 0);
					String email = data.getStringExtra("email");
					ApiRequests.ResponseListener responseListener = new ApiRequests.ResponseListener() {

						@Override
						public void onSuccess(String responseString, String toTAG) {
							// Uses the application context so the toast can still show after this
							// activity has finished.
							Toast.makeText(ShareDataPreview.this.context, "Data shared successfully",
									Toast.LENGTH_LONG).show();

						}

						@Override
						public void onError(VolleyError error) {

						}
					};

					JSONObject object = new JSONObject();
					try {
						// Category codes are appended in a fixed order, and only for categories
						// that have items. VIT depends on phrVitals alone, while vitalEntries are
						// not checked here.
						if (shareModel.problems.size() > 0) {
							shareModel.objectNames.add(SharedPatientData.ShareCategory.PMH.toString());
						}
						if (shareModel.allergies.size() > 0) {
							shareModel.objectNames.add(SharedPatientData.ShareCategory.ALL.toString());
						}
						if (shareModel.documents.size() > 0) {
							shareModel.objectNames.add(SharedPatientData.ShareCategory.DOCUMENT.toString());
						}
						if (shareModel.phrVitals.size() > 0) {
							shareModel.objectNames.add(SharedPatientData.ShareCategory.VIT.toString());
						}
						if (shareModel.labs.size() > 0) {
							shareModel.objectNames.add(SharedPatientData.ShareCategory.LTRS.toString());
						}
						if (shareModel.medications.size() > 0) {
							shareModel.objectNames.add(SharedPatientData.ShareCategory.MED.toString());
						}
						if (shareModel.clinicalPdfs.size() > 0) {
							shareModel.objectNames.add(SharedPatientData.ShareCategory.CLPDF.toString());
						}
						// Only the category names and recipient details are sent on this path, not
						// the per-category data.
						shareModel.putObjects(object);
						object.put("patientId", shareModel.patientId);
						object.put("toPersonId", personId);
						object.put("patientPersonId", patientPersonId);
						object.put("toUserRole", SharedPatientData.UserRole.doctor.toString());
						object.put("enterpriseCode", AppConstants.emptyTextB);
						Logger.debug("TAG", "EMAIL, email = " + email);
						object.put("email", email);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ApiRequests.sendAsync(shareModel.context, object, 1, "shareData",
							AppConstants.patientAppName, SharedPatientData.TAG, true, Request.Priority.IMMEDIATE,
							responseListener);
					closeScreen();
				}
				break;
			default:
				break;
			}
			break;
		}

	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// When the package name matches this one, any click opens a doctor list that is loaded by
		// class name, whichever view was clicked.
		if (context.getPackageName().equalsIgnoreCase("com.selsadex.manipalcampusclinics")) {

			Class c = null;
			try {
				c = Class
						.forName("com.selsadex.manipalcampusclinics.controller.AllDoctorsForManipal");
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			Intent i = new Intent(this, c);
			i.putExtra("from", "ShareData");
			// Request code 109 routes the picker's result to onActivityResult.
			startActivityForResult(i, 109);
			overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		

		} else {
			switch (v.getId()) {

			case R.id.btnShareWithDoctor:
				intent = new Intent(this, MasterSearchActivity.class);
				intent.putExtra("from", "ShareData");
				// CLEAR_TOP reuses an existing search activity in the task instead of stacking a
				// new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// These extras make the search start at once, limited to doctors.
				intent.putExtra("AUTO_LOAD_SEARCH", true);
                intent.putExtra("AUTO_SEARCH_TYPE", MasterSearchFragment.SearchCategory.DOCTOR.toString());
				startActivityForResult(intent, 109);
				break;
			case R.id.imgBack:
				// The back image leaves through closeScreen, so it gets the same slide-out as the
				// system back button.
				closeScreen();
				break;
	
			}
		}

	}
}
