/*
 * Shows one family member's medications in a list and edits them through dialogs, keeping the
 * member's shared MedicationCache, the local database and the server in step. onActivityCreated
 * has to run before anything else: it takes the patient from MyFamilyMemberMasterActivity, fetches
 * the cache, registers this fragment as its listener and wires up the drug search and the list
 * adapter. A search pick or a row tap opens showEditor. Its Save goes through saveMedication
 * (server first, then cache) and its Delete goes through deleteMedication, and both end by
 * rebuilding the list through showMedications. The rows list is the adapter's only data and is
 * refilled from the cache's active or inactive list each time.
 */
package com.selsadex.xtremum.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.NoticeListCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Medication;
import com.selsadex.model.MedicationCache;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.MedicationReminderSettingsActivity;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One family member's medications under the Active and Previous tabs, backed by the member's
 * MedicationCache. A drug found through search is added, a row opens an editor for status, dose
 * and notes (and delete), and every change goes to the web service before the cache and the local
 * database take it. The alarm icon and the editor's Reminders button open
 * MedicationReminderSettingsActivity.
 */
public class MedicationFragment extends Fragment implements NoticeListCallback, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = MedicationFragment.class.getSimpleName();
	/**
	 * Request code that onActivityResult matches to tell a return from the reminder screen apart
	 * from other results.
	 */
	private static final int REMINDER_SETTINGS = 119;
	/**
	 * Index 0 is the default status for new and unknown medications; the editor spinner shows
	 * these in this order, so spinner position and array index agree.
	 */
	private static final String[] STATUSES = { "Active", "Inactive" };

	private MedicationCache medicationCache;
	private MetropolisDatabase database;
	/**
	 * The only data the list adapter reads; showMedications rebuilds it from the cache, so editing
	 * it directly changes nothing lasting.
	 */
	private final ArrayList<Medication> rows = new ArrayList<Medication>();
	/**
	 * Filled by the search adapter's result listener and indexed by dropdown position when a
	 * suggestion is picked.
	 */
	private final ArrayList<Medication> searchResults = new ArrayList<Medication>();
	/**
	 * True shows the Active tab and false shows Previous; saveMedication also sets it so the tab
	 * follows the saved status.
	 */
	private boolean showActive = true;
	private long patientId;
	private String patientName;
	/** The medication whose reminder settings are open; its flags are reread on return. */
	private Medication reminderMedication;

	private View headerLayout, searchLayout, emptyView;
	private AutoCompleteTextView searchField;
	private Button activeButton, previousButton;
	private ListView medicationList;
	private ProgressBar loadingBar, searchingBar;
	private BaseAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.patient_record_list, container, false);
		headerLayout = rootView.findViewById(R.id.lnrHeader);
		searchLayout = rootView.findViewById(R.id.rltSearchContainer);
		searchField = (AutoCompleteTextView) rootView.findViewById(R.id.actxtSearchBar);
		searchField.setHint("Search medication");
		searchingBar = (ProgressBar) rootView.findViewById(R.id.pbMedicationSearching);
		activeButton = (Button) rootView.findViewById(R.id.btnActive);
		activeButton.setText("Active");
		previousButton = (Button) rootView.findViewById(R.id.btnPrevious);
		previousButton.setText("Previous");
		rootView.findViewById(R.id.txtMonthYear).setVisibility(View.GONE);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		emptyView = rootView.findViewById(R.id.lnrNoData);
		((ImageView) rootView.findViewById(R.id.imgNoData)).setImageResource(R.drawable.ic_medication_na);
		((TextView) rootView.findViewById(R.id.txtNoData)).setText(getString(R.string.no_medication_added));
		((TextView) rootView.findViewById(R.id.txtHeaderLabel)).setText("Medications");
		medicationList = (ListView) rootView.findViewById(R.id.lstvwItems);
		rootView.findViewById(R.id.imgReminderSettings).setVisibility(View.VISIBLE);
		// One listener serves all six views, and onClick dispatches on the view id, so a new
		// clickable view needs both an entry here and a branch there.
		for (int id : new int[] { R.id.imgDownBack, R.id.imgRightIcon, R.id.imgRightClose, R.id.imgReminderSettings,
				R.id.btnActive, R.id.btnPrevious }) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyFamilyMemberMasterActivity activity = (MyFamilyMemberMasterActivity) getActivity();
		Context appContext = activity.getApplicationContext();
		patientId = activity.patientId;
		patientName = activity.patientName;
		database = MetropolisDatabase.getInstance(appContext);
		// The cache comes from the application object by patient id, so other screens for the same
		// patient share it; the listener added here is removed in onDestroy.
		medicationCache = ((CoreSystemContext) appContext).getPatientMedications(appContext, patientId);
		medicationCache.addListener(this);

		final SearchListAdapter searchAdapter = new SearchListAdapter(activity,
				AppPreferences.getInstance(appContext).getString("TOKEN"), R.layout.labtest_autocomplete_list_item,
				"searchDrugsFromViewForPatientApp", searchingBar);
		// Lets the search adapter draw suggestions from this patient's cache as well as from the
		// named server search.
		searchAdapter.suggestionSource = medicationCache;
		searchAdapter.resultListener = new SearchListAdapter.ResultsListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void onResultsChanged(ArrayList<? extends Object> results) {
				searchResults.clear();
				// The cast assumes this adapter reports only Medication objects.
				searchResults.addAll((Collection<? extends Medication>) results);
			}
		};
		searchField.setAdapter(searchAdapter);
		searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The "No result found" row adds nothing.
				if (!searchAdapter.getDisplayText(position).equals("No result found")) {
					// The lookup relies on the listener's list matching the dropdown rows position
					// for position.
					Medication drug = searchResults.get(position);
					// Clearing the id makes showEditor treat the pick as new, so Save sends an add
					// and no Delete or Reminders button appears; this changes the search result
					// object itself.
					drug.patientMedicationId = null;
					drug.statusText = STATUSES[0];
					closeSearch();
					showEditor(drug);
				}
				searchField.setText("");
			}
		});

		listAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Object getItem(int position) {
				return rows.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row view when the list offers one and inflates a new row only
				// when it doesn't.
				View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(
						R.layout.patient_medication_row_title, parent, false);
				Medication medication = rows.get(position);
				((TextView) row.findViewById(R.id.txtMedicationName)).setText(displayName(medication));
				((TextView) row.findViewById(R.id.txtMedicationForm)).setText(medication.form);
				String dose = medication.doseText != null ? medication.doseText : "";
				((TextView) row.findViewById(R.id.txtTopRemarks)).setText((dose + " " + textOf(medication.notes)).trim());
				return row;
			}
		};
		medicationList.setAdapter(listAdapter);
		medicationList.setOnItemClickListener(this);

		// MedicationCache marks a running request with FAILED.
		if (medicationCache.loadState == MedicationCache.LoadState.FAILED && medicationCache.medications.isEmpty()) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		showMedications();
	}

	private static String textOf(String text) {
		return text != null ? text : "";
	}

	/** Brand name with strength and unit, e.g. "Brand 500 mg". */
	private static String displayName(Medication medication) {
		// Each missing part counts as empty and trim drops the spaces at the ends, so brand "X"
		// with a null strength and unit shows as "X".
		return (textOf(medication.brandName) + " " + textOf(medication.strength) + " " + textOf(medication.strengthUnit))
				.trim();
	}

	/**
	 * Shows the cache's active or previous medications, or the empty view when there are none.
	 */
	private void showMedications() {
		activeButton.setSelected(showActive);
		previousButton.setSelected(!showActive);
		rows.clear();
		// Copies the cache's list rather than keeping a reference to it, so the adapter only sees
		// changes when this method runs again.
		rows.addAll(showActive ? medicationCache.activeMedications : medicationCache.inactiveMedications);
		listAdapter.notifyDataSetChanged();
		emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		medicationList.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void closeSearch() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the search bar collapses, so it doesn't stay open over the
		// header.
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		searchLayout.setVisibility(View.GONE);
		headerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.imgDownBack) {
			((MyFamilyMemberMasterActivity) getActivity()).goBack();
		} else if (id == R.id.imgRightIcon) {
			headerLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			searchField.setText("");
			searchField.requestFocus();
		} else if (id == R.id.imgRightClose) {
			closeSearch();
		} else if (id == R.id.imgReminderSettings) {
			openReminderSettings(null);
		} else if (id == R.id.btnActive || id == R.id.btnPrevious) {
			// Both tab buttons share this branch; the clicked id decides the tab, and
			// showMedications updates both buttons' selected state.
			showActive = id == R.id.btnActive;
			showMedications();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes rows directly because getItemId returns the position.
		showEditor(rows.get(position));
	}

	/**
	 * Opens the reminder settings: the meal schedule, and for a saved medication also its own
	 * reminder times.
	 */
	private void openReminderSettings(Medication medication) {
		// Null from the alarm icon, so onActivityResult has nothing to reread in that case.
		reminderMedication = medication;
		Intent intent = new Intent(getActivity(), MedicationReminderSettingsActivity.class);
		intent.putExtra("patientName", patientName);
		intent.putExtra("patientId", patientId);
		if (medication != null) {
			// Only the Reminders button of a saved medication passes a non-null medication, so
			// patientMedicationId is set here.
			intent.putExtra("patientMedicationId", medication.patientMedicationId.longValue());
			intent.putExtra("medicationName", displayName(medication));
		}
		startActivityForResult(intent, REMINDER_SETTINGS);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
	}

	/**
	 * The reminder screen writes the medication's reminder flags to the database; the cached copy
	 * takes them too, since saving a medication writes them back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts to any result code, since the reminder screen may have written flags even when
		// the user backs out.
		if (requestCode == REMINDER_SETTINGS && reminderMedication != null) {
			Medication stored = database.getMedication(patientId, reminderMedication.patientMedicationId.longValue());
			if (stored != null) {
				reminderMedication.reminderSet = stored.reminderSet;
				reminderMedication.remindersEnabled = stored.remindersEnabled;
			}
			// Cleared so a later, unrelated result doesn't reread flags for a stale medication.
			reminderMedication = null;
		}
	}

	/**
	 * Editor of one medication: status, dose and notes. A new medication (no patientMedicationId)
	 * is added on Save; a saved one is updated, can be deleted and reaches its reminders.
	 */
	private void showEditor(final Medication medication) {
		final boolean isNew = medication.patientMedicationId == null;
		View editor = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_medication_edit, null);
		((TextView) editor.findViewById(R.id.txtMedicationName)).setText(displayName(medication));
		final Spinner statusSpinner = (Spinner) editor.findViewById(R.id.spnrStatus);
		statusSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
				STATUSES));
		// Only an exact "Inactive" selects index 1; null or any other text selects Active.
		statusSpinner.setSelection(STATUSES[1].equals(medication.statusText) ? 1 : 0);
		final EditText doseField = (EditText) editor.findViewById(R.id.edtDose);
		doseField.setText(medication.doseText);
		final EditText notesField = (EditText) editor.findViewById(R.id.edtNotes);
		notesField.setText(medication.notes);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(editor)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The spinner and fields are read when Save is clicked, so the dialog's
						// final values are sent and the medication object itself is not touched
						// here.
						saveMedication(medication, (String) statusSpinner.getSelectedItem(),
								doseField.getText().toString().trim(), notesField.getText().toString().trim(), isNew);
					}
				});
		if (!isNew) {
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteMedication(medication);
				}
			});
		}
		// show() has to come first because the Reminders button needs the dialog reference so it
		// can dismiss it before opening reminders.
		final AlertDialog dialog = builder.show();
		if (!isNew) {
			Button remindersButton = (Button) editor.findViewById(R.id.btnReminders);
			remindersButton.setVisibility(View.VISIBLE);
			remindersButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					openReminderSettings(medication);
				}
			});
		}
	}

	/**
	 * Mlov id of a medication status ("Active" or "Inactive"), or null when the database has none.
	 */
	private Long statusId(String status) {
		// The status text and the Status type id are bound as arguments instead of being pasted
		// into the SQL.
		Cursor cursor = database.getDatabase().rawQuery("select mlov_id from mlov where value = ? and mlov_type_id = ?",
				new String[] { status, database.getMlovTypeId("Status") });
		try {
			// Reads only the first matching row; with no match the caller keeps the statusId it
			// cloned.
			return cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
		} finally {
			// Closed in finally so the cursor is released even when reading it throws.
			cursor.close();
		}
	}

	/**
	 * Sends the edited copy; only when the server accepts it do the cache and the local database
	 * take it (with the new patientMedicationId for an add).
	 */
	private void saveMedication(Medication medication, String status, String dose, String notes, boolean isNew) {
		final Medication edited;
		try {
			// Edits go to a copy, so a refused or failed save leaves the cached medication exactly
			// as it was.
			edited = (Medication) medication.clone();
		} catch (CloneNotSupportedException e) {
			Logger.error(TAG, "medication not copied: " + e.getMessage());
			// Returns before the loading bar is shown, so no spinner is left running.
			return;
		}
		edited.statusText = status;
		Long mlovId = statusId(status);
		if (mlovId != null) {
			edited.statusId = mlovId;
		}
		// An empty dose is stored as null, and the row then shows notes alone.
		edited.doseText = dose.length() > 0 ? dose : null;
		edited.notes = notes;
		edited.patientId = patientId;
		if (isNew) {
			// Only an add sets the start date, using day, short month, year and a 12-hour time
			// with an AM/PM marker in the default locale; an update keeps the cloned value.
			edited.startDate = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a").format(new Date());
		}
		final String action = isNew ? AppConstants.addAction : AppConstants.updateAction;
		ArrayList<Medication> batch = new ArrayList<Medication>();
		batch.add(edited);
		loadingBar.setVisibility(View.VISIBLE);
		medicationCache.saveMedications(batch, action, new ApiRequests.ResponseListener() {
			@Override
			public void onSuccess(String response, String method) {
				try {
					// The reply may itself be a {msgToClient, reply} envelope around
					// {"patientMedications":[{"patientMedicationId": id}]}.
					JSONObject reply = new JSONObject(response);
					if (reply.has("reply")) {
						reply = new JSONObject(reply.getString("reply"));
					}
					JSONArray saved = reply.has("patientMedications") ? new JSONArray(reply.getString("patientMedications"))
							: new JSONArray();
					// Only the first entry is read because the batch holds a single medication.
					if (saved.length() > 0 && saved.getJSONObject(0).has("patientMedicationId")) {
						edited.patientMedicationId = saved.getJSONObject(0).getLong("patientMedicationId");
					}
				} catch (JSONException e) {
					Logger.error(TAG, "unreadable save reply: " + response);
				}
				// An add whose reply gave no id still has the null set when it was picked, so it
				// is treated as an error; an update keeps its cloned id and goes on even when the
				// reply couldn't be read.
				if (edited.patientMedicationId == null) {
					onError(null);
					return;
				}
				// The cache is updated even when the fragment is no longer attached, so the shared
				// data stays current for the next screen.
				medicationCache.updateMedication(edited, action);
				// The reply can arrive after the user has left; without this check the view and
				// getActivity calls would run on a detached fragment.
				if (isAdded()) {
					loadingBar.setVisibility(View.GONE);
					// Switches to the tab where the saved medication now appears, for example to
					// Previous after it is saved as Inactive.
					showActive = "Active".equals(edited.statusText);
					showMedications();
					AppUtils.showToast(getActivity(), isNew ? "Medication added successfully"
							: "Medication updated successfully");
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (isAdded()) {
					loadingBar.setVisibility(View.GONE);
					// A null error comes from the missing-id case above and gets the generic
					// message.
					AppUtils.showToast(getActivity(), error != null ? ErrorMessages.errorMessage(error)
							: "Medication could not be saved");
				}
			}
		});
	}

	/**
	 * Removes the medication from the cache and the local database, and asks the server to delete
	 * it; the cache cancels its reminders first.
	 */
	private void deleteMedication(Medication medication) {
		// Everything local is removed right away, without waiting for any server reply.
		medicationCache.deleteMedication(medication, patientId);
		ArrayList<Medication> deleted = new ArrayList<Medication>();
		deleted.add(medication);
		database.deleteMedications(deleted, patientId);
		// Removing from all four cache collections keeps the lists and the id lookup consistent
		// before showMedications rebuilds rows from them.
		medicationCache.medications.remove(medication);
		medicationCache.activeMedications.remove(medication);
		medicationCache.inactiveMedications.remove(medication);
		medicationCache.medicationsById.remove(medication.patientMedicationId);
		showMedications();
		AppUtils.showToast(getActivity(), "Medication deleted");
	}

	/**
	 * The cache reports a finished load from a background thread; the list is rebuilt on the UI
	 * thread while this screen is shown.
	 */
	@Override
	public void onNoticesLoaded(ArrayList<Medication> data) {
		// The cache may report after the fragment has left its activity; with no activity there is
		// no UI thread to post to.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the Runnable because the fragment may detach between
				// posting and running.
				if (isAdded()) {
					loadingBar.setVisibility(View.GONE);
					showMedications();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guards the case where onActivityCreated never ran and no cache was fetched.
		if (medicationCache != null) {
			medicationCache.removeListener(this);
		}
	}
}
