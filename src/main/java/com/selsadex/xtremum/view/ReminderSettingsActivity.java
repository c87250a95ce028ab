/*
 * Settings screen for one patient's reminders. A master toggle turns reminder display on or off
 * for medications, lab tests, imaging and appointments together. Four text rows each open
 * ToggleReminderActivity for a single type. onResume works out the toggle state from database
 * counts and stores it both in the ENABLE_ALL_REMINDER preference and in allRemindersEnabled. The
 * toggle listener and the back actions then call applyReminderSetting, which writes to the
 * database only when the toggle differs from allRemindersEnabled.
 */
package com.selsadex.xtremum.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.xtremum.R;

public class ReminderSettingsActivity extends BaseActivity implements View.OnClickListener {

	private long personId,patientId;
	private ToggleButton remindersToggle;
	private TextView medicationReminderText, labReminderText, turnOffReminderText;
	private TextView appointmentReminderText, imagingReminderText;

	private TextView headerTitle,headerTitleCenter;
	private MetropolisDatabase database;
	private Context appContext;
	AppPreferences controller;
	/**
	 * Holds the state last loaded or last written to the database. applyReminderSetting compares
	 * the toggle against it.
	 */
	private boolean allRemindersEnabled;
	/**
	 * Because of the guard, the database is written at most once per actual change: a write from
	 * the toggle listener makes the later call on back a no-op. Medication, lab test and imaging
	 * rows are matched by patient_id and appointment rows by person_id, and only rows that are not
	 * soft-deleted are touched. The patient's cached medications, vitals, imaging and lab tests
	 * are then cleared, so other screens reload them from the database.
	 */
	final void applyReminderSetting() {
		if (allRemindersEnabled != remindersToggle.isChecked()) {
			allRemindersEnabled = remindersToggle.isChecked();
	 		MetropolisDatabase reminderDatabase = MetropolisDatabase.getInstance(appContext);
	 		boolean checked = remindersToggle.isChecked();
	 		ContentValues values = new ContentValues();
	 		values.put("can_display_reminder", checked);
	 		String patientWhere = "is_deleted = 0 and patient_id = " + patientId;
	 		reminderDatabase.updateRows("PatientMedication", values, patientWhere, null);
	 		reminderDatabase.updateRows("PatientLabtest", values, patientWhere, null);
	 		reminderDatabase.updateRows("PatientImaging", values, patientWhere, null);
	 		reminderDatabase.updateRows("PatientAppointment", values, "is_deleted = 0 and person_id = " + personId, null);
	 		((CoreSystemContext) appContext).clearMedicationsCache(patientId);
	 		((CoreSystemContext) appContext).clearVitalsCache(personId);
	 		((CoreSystemContext) appContext).clearImagingCache(patientId);
	 		((CoreSystemContext) appContext).clearLabTestsCache(patientId);
		}
	}
	
	
	/**
	 * Passes both ids, because the target screen needs person_id for appointments and patient_id
	 * for the other types.
	 */
	private void openToggleReminder(String dataType){
		Intent intent = new Intent(this,ToggleReminderActivity.class);
		intent.putExtra("patientId", patientId);
		intent.putExtra("personId", personId);
		intent.putExtra("dataTypeToDisplay", dataType);
		startActivity(intent);
	  	overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
	}
   
	private void updateTurnOffText(boolean toggleValue) {
		if (toggleValue) {
			turnOffReminderText.setText("Turn off all Reminder");
		} else {
			turnOffReminderText.setText("Turn on all Reminder");
		}
	}

	private void exitScreen() {
		finish();
 		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}
	
	public void BackPress(final View v) {
 		applyReminderSetting();
 		exitScreen();
	}
 
	/**
	 * The pending toggle state is applied before the screen leaves, so back never drops a change.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
 		applyReminderSetting();
 		exitScreen();
	}
	
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.txtMedicationReminderSetting) {
     		openToggleReminder(ToggleReminderActivity.ReminderType.MEDICATIONS.toString());
        } else if (id == R.id.txtLabReminderSetting) {
     		openToggleReminder(ToggleReminderActivity.ReminderType.LABTEST.toString());
        } else if (id == R.id.txtAppointmentReminderSetting) {
     		openToggleReminder(ToggleReminderActivity.ReminderType.APPOINTMENTS.toString());	
        } else if (id == R.id.txtImagingReminderSetting) {
     		openToggleReminder(ToggleReminderActivity.ReminderType.IMAGES.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
  		setContentView(R.layout.activity_reminder_settings);
        AppUtils.init();

  		appContext = getApplicationContext();
 		database = MetropolisDatabase.getInstance(appContext);
 		database.getDatabase();
	    controller = AppPreferences.getInstance(appContext);

 	 	Bundle extras = this.getIntent().getExtras();
 	 	if (extras!=null) {
 	 		patientId=extras.getLong("patientId");
 	 		personId=extras.getLong("personId");
 	 	}

        turnOffReminderText = (TextView) findViewById(R.id.txtTurnOffReminder);
        headerTitle = (TextView) findViewById(R.id.txtHeaderTitle);
        headerTitleCenter = (TextView) findViewById(R.id.txtHeaderTitleCenter);
        
        medicationReminderText = (TextView) findViewById(R.id.txtMedicationReminderSetting);
        labReminderText = (TextView) findViewById(R.id.txtLabReminderSetting);
        appointmentReminderText = (TextView) findViewById(R.id.txtAppointmentReminderSetting);
        imagingReminderText = (TextView) findViewById(R.id.txtImagingReminderSetting);
        remindersToggle = (ToggleButton) findViewById(R.id.tbReminders);


        headerTitleCenter.setVisibility(View.VISIBLE);
        headerTitleCenter.setText("Reminder Setting");
        headerTitle.setVisibility(View.GONE);

        medicationReminderText.setOnClickListener(this);
        labReminderText.setOnClickListener(this);
        appointmentReminderText.setOnClickListener(this);
        imagingReminderText.setOnClickListener(this);

        // Runs for user taps and also for setChecked in onResume. In the onResume case, the stored
        // preference already matches the new state, so nothing is written.
        remindersToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				updateTurnOffText(isChecked);
		 		
				if (controller.getBoolean("ENABLE_ALL_REMINDER", false) != isChecked) {
					controller.putBoolean("ENABLE_ALL_REMINDER", isChecked);
					controller.commit();
					applyReminderSetting();
				}
			}
        });
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// Counts the rows that both allow display and have a reminder enabled, across the four
		// tables, and turns the toggle on if any exist. For example, 0 medications, 0 labs, 0
		// imaging and 2 appointments give a total of 2, so the toggle is on. allRemindersEnabled
		// is set before setChecked, so if the listener fires, applyReminderSetting sees no
		// difference and writes nothing.
		int disabledMedications = database.countRows("PatientMedication", " where can_display_reminder = 1 and is_reminder_enabled = 1 and is_deleted = 0 and patient_id="+patientId);
		disabledMedications += database.countRows("PatientLabtest", " where can_display_reminder = 1 and is_reminder_enabled = 1 and is_deleted = 0 and patient_id="+patientId);
		disabledMedications += database.countRows("PatientImaging", " where can_display_reminder = 1 and is_reminder_enabled = 1 and is_deleted = 0 and patient_id="+patientId);
		disabledMedications += database.countRows("PatientAppointment", " where can_display_reminder = 1 and is_reminder_enabled = 1 and is_deleted = 0 and person_id="+personId);

		if (disabledMedications > 0) {
			controller.putBoolean("ENABLE_ALL_REMINDER", true);
			allRemindersEnabled = true;
			remindersToggle.setChecked(true);
		} else {
			controller.putBoolean("ENABLE_ALL_REMINDER", false);
			allRemindersEnabled = false;
			remindersToggle.setChecked(false);
		}
		controller.commit();
	 	updateTurnOffText(remindersToggle.isChecked());
    }

}
