/*
 * Lets the user switch reminders on or off for one kind of record: medications, lab tests,
 * appointments or imaging prescriptions, picked by the "dataTypeToDisplay" extra. onCreate loads
 * the records that have reminders from MetropolisDatabase, keyed by patientId or personId, and
 * binds them to ReminderAdapter. Each row's toggle writes its flag straight onto the record and
 * tracks it in changedItems. Leaving through the back key or BackPress runs saveChanges. It writes
 * the changed records back by type, clears the cached lists on the application context and
 * finishes with a slide-out animation.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.Appointment;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.LabTest;
import com.selsadex.model.Medication;
import com.selsadex.model.Prescription;

import java.util.ArrayList;

public class ToggleReminderActivity extends BaseActivity implements View.OnClickListener {
	private Context context;

	private ListView listView;
	/**
	 * Records of the current type; the adapter and saveChanges cast entries according to dataType.
	 */
	private ArrayList<? extends Object> items;
	/**
	 * Records whose toggle now differs from the state at bind time. They are the same references
	 * as in items, so saving them saves the toggled flags.
	 */
	private ArrayList<Object> changedItems;
	/**
	 * Selects the record class held in items and changedItems; every cast in this activity depends
	 * on it.
	 */
	private ReminderType dataType;
	private long patientId;
	/**
	 * Appointments are loaded and saved by personId; the other three types use patientId.
	 */
	private long personId;
	private AppPreferences preferenceStore;
	private ReminderAdapter adapter;
	private TextView titleText;
	private TextView centerTitleText;
	private MetropolisDatabase reminderManager;
	private ProgressBar loadingBar;

	/**
	 * Copies changedItems into a list of the current type and saves it; an empty list is still
	 * passed to the database. The application context is cast to CoreSystemContext, so the app's
	 * Application class must be that type.
	 */
	private void saveChanges() {
		switch (dataType) {
		case MEDICATIONS:
			ArrayList<Medication> medicationsList = new ArrayList<Medication>();
			for (int count = 0; count < changedItems.size(); count++)
				medicationsList.add((Medication) changedItems.get(count));
			reminderManager.saveMedications(medicationsList, patientId, AppConstants.updateAction);
			break;

		case LABTEST:
			ArrayList<LabTest> labtestsList = new ArrayList<LabTest>();
			for (int count = 0; count < changedItems.size(); count++)
				labtestsList.add((LabTest) changedItems.get(count));
			reminderManager.saveLabtests(labtestsList, patientId);
			break;

		case APPOINTMENTS:
			ArrayList<Appointment> appointmentsList = new ArrayList<Appointment>();
			for (int count = 0; count < changedItems.size(); count++)
				appointmentsList.add((Appointment) changedItems.get(count));
			reminderManager.saveAppointments(appointmentsList, personId, AppConstants.updateAction);
			break;
			
		case IMAGES:
			ArrayList<Prescription> prescriptionList = new ArrayList<Prescription>();
			for (int count = 0; count < changedItems.size(); count++)
				prescriptionList.add((Prescription) changedItems.get(count));
			reminderManager.saveImaging(prescriptionList, patientId);
			break;
		}
		((CoreSystemContext) context).clearMedicationsCache(patientId);
		((CoreSystemContext) context).clearVitalsCache(personId);
		((CoreSystemContext) context).clearImagingCache(patientId);
		((CoreSystemContext) context).clearLabTestsCache(patientId);
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	/**
	 * Takes a View so it can serve as a click handler; it saves and closes the same way as the
	 * back key.
	 */
	public void BackPress(View v) {
		saveChanges();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		saveChanges();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toggle_reminder);
		AppUtils.init();

		context = getApplicationContext();
		reminderManager = MetropolisDatabase.getInstance(context);
		reminderManager.getDatabase();
		preferenceStore = AppPreferences.getInstance(context);
		items = new ArrayList<Object>();
		changedItems = new ArrayList<Object>();
		adapter = new ReminderAdapter();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// valueOf requires the extra to match an enum constant name exactly, or it throws.
			dataType = ReminderType.valueOf(bundle.getString("dataTypeToDisplay"));
			patientId = bundle.getLong("patientId");
			personId = bundle.getLong("personId");
		}

		titleText = (TextView) findViewById(R.id.txtHeaderTitle);
		centerTitleText = (TextView) findViewById(R.id.txtHeaderTitleCenter);
		listView = (ListView) findViewById(R.id.lstData);
		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);

		centerTitleText.setVisibility(View.VISIBLE);
		// The centred header shows the enum name in title case.
		centerTitleText.setText(AppUtils.toTitleCase(dataType.toString()));
		titleText.setVisibility(View.GONE);

		// Replaces items with a copy of the database list for the chosen type. The adapter reads
		// the field on each call, so it sees the new list.
		switch (dataType) {
		case MEDICATIONS:
			items = new ArrayList<Medication>(reminderManager.getMedicationsWithReminder(patientId));
			break;

		case LABTEST:
			items = new ArrayList<LabTest>(reminderManager.getLabtestsWithReminder(patientId));
			break;

		case APPOINTMENTS:
			items = new ArrayList<Appointment>(reminderManager.getAppointmentsWithReminder(personId));
			break;
			
		case IMAGES:
			items = new ArrayList<Prescription>(reminderManager.getImagingWithReminder(patientId));
			break;
		}

		listView.setAdapter(adapter);
		// Shows the list when there are records, otherwise the no-data text.
		if (items != null && items.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.txtNoData).setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public enum ReminderType {
		MEDICATIONS, LABTEST, APPOINTMENTS,IMAGES
	}

	public final class ReminderAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup arg2) {
			ReminderHolder reminderHolder;
			if (convertView == null) {
				reminderHolder = new ReminderHolder();
				convertView = inflater.inflate(R.layout.row_reminder_toggle, null);
				reminderHolder.nameView = (TextView) convertView.findViewById(R.id.txtName);
				reminderHolder.toggle = (ToggleButton) convertView.findViewById(R.id.tbReminders);
				convertView.setTag(reminderHolder);
			} else {
				reminderHolder = (ReminderHolder) convertView.getTag();
			}

			String name = "";
			boolean reminderSetting = false;
			long id = 0;
			// The same reference as in items, so the listener below changes the listed record
			// itself.
			final Object item = getItem(position);
			switch (dataType) {
			case MEDICATIONS:
				name = ((Medication) item).brandName;
				reminderSetting = ((Medication) item).remindersEnabled;
				id = ((Medication) item).patientMedicationId;
				break;

			case LABTEST:
				name = ((LabTest) item).description;
				reminderSetting = ((LabTest) item).isReminderEnabled;
				id = ((LabTest) item).patientLabtestId;
				break;

			case APPOINTMENTS:
				name = ((Appointment) item).doctorName;
				reminderSetting = ((Appointment) item).isReminderEnabled;
				id = ((Appointment) item).appointmentId;
				break;
				
			case IMAGES:
				name = ((Prescription) item).description;
				reminderSetting = ((Prescription) item).isReminderEnabled;
				id = ((Prescription) item).patientRadiologyId;
				break;
			}

			reminderHolder.nameView.setText(name);

			// initialChecked is the flag shown when this row was bound. listedAtBind records
			// whether the item was already in changedItems then.
			final boolean initialChecked = reminderSetting;
			final boolean listedAtBind = changedItems.contains(item);
			// Items toggled back to their initial state are dropped from the change list again
			reminderHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					switch (dataType) {
						case MEDICATIONS:
							((Medication) item).remindersEnabled = isChecked;
							break;

						case LABTEST:
							((LabTest) item).isReminderEnabled = isChecked;
							break;

						case APPOINTMENTS:
							((Appointment) item).isReminderEnabled = isChecked;
							break;
							
						case IMAGES:
							((Prescription) item).isReminderEnabled = isChecked;
							break;
					}
					// A medication bound as off and switched on is added. Switched off again, it
					// is removed, unless it was already listed at bind time, in which case it
					// stays.
					if (initialChecked != isChecked) {
						if (!changedItems.contains(item))
							changedItems.add(item);
					} else if (!listedAtBind) {
						changedItems.remove(item);
					}
				}
			});
			// The listener is set before setChecked, so a recycled toggle stops changing its
			// previous item. The call then fires the new listener with a value equal to
			// initialChecked, so nothing is added.
			reminderHolder.toggle.setChecked(reminderSetting);

			return convertView;
		}

		/**
		 * Caches the name view and toggle of a row so recycled rows skip findViewById.
		 */
		private final class ReminderHolder {
			TextView nameView;
			ToggleButton toggle;
		}
	}
}
