package com.selsadex.xtremum.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selsadex.BaseActivity;
import com.selsadex.controller.reminders.Reminder;
import com.selsadex.controller.reminders.ReminderAlarmManager;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Dosage;
import com.selsadex.model.Medication;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.xtremum.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Medication reminder settings. The meal schedule (what "before breakfast", "after dinner" and so
 * on mean as clock times) is edited per time of day in one MedicationReminderTimeSettingFragment
 * each and saved to the ReminderSettings table. Opened for one medication (extra
 * patientMedicationId), it also switches that medication's reminders on or off and sets their
 * times in a ReminderSettingDialogFragment, which schedules them through ReminderAlarmManager.
 */
public class MedicationReminderSettingsActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/** Default times of a slot not yet stored: empty stomach, before meal, after meal. */
	private static final String[][] DEFAULT_TIMES = { { "07:00 am", "08:00 am", "09:00 am" },
			{ null, "12:30 pm", "01:30 pm" }, { null, "04:30 pm", "05:30 pm" }, { null, "08:00 pm", "09:00 pm" } };
	private static final int[] SLOT_CONTAINERS = { R.id.frmMorning, R.id.frmAfternoon, R.id.frmEvening, R.id.frmNight };

	/**
	 * Meal schedule by Dosage.TimeOfDay name. The fragments edit dose (empty stomach), route
	 * (before meal) and notes (after meal).
	 */
	public HashMap<String, Dosage> mealSchedules;
	private HashSet<String> storedSlots;
	private MetropolisDatabase database;
	private long patientId, patientMedicationId;
	private String patientName;
	private TextView changeRemindersText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medication_reminder_settings);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			patientName = extras.getString("patientName");
			patientId = extras.getLong("patientId");
			patientMedicationId = extras.getLong("patientMedicationId");
		}
		database = MetropolisDatabase.getInstance(getApplicationContext());
		mealSchedules = database.getReminderSettings();
		storedSlots = new HashSet<String>(mealSchedules.keySet());
		Dosage.TimeOfDay[] slots = Dosage.TimeOfDay.values();
		for (int i = 0; i < slots.length; i++) {
			Dosage schedule = mealSchedules.get(slots[i].name());
			if (schedule == null) {
				schedule = new Dosage();
				schedule.timeSlot = slots[i].name();
				schedule.emptyStomach = DEFAULT_TIMES[i][0];
				schedule.beforeMeal = DEFAULT_TIMES[i][1];
				schedule.afterMeal = DEFAULT_TIMES[i][2];
				mealSchedules.put(slots[i].name(), schedule);
			}
			schedule.dose = schedule.emptyStomach;
			schedule.route = schedule.beforeMeal;
			schedule.notes = schedule.afterMeal;
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(SLOT_CONTAINERS[i], MedicationReminderTimeSettingFragment.newInstance(slots[i].name()))
						.commit();
			}
		}

		TextView title = (TextView) findViewById(R.id.txtHeaderTitle);
		title.setText("Meal schedule");
		if (patientMedicationId != 0) {
			Medication medication = database.getMedication(patientId, patientMedicationId);
			title.setText(extras.getString("medicationName", "Medication reminders"));
			findViewById(R.id.lnrMedicationReminder).setVisibility(View.VISIBLE);
			boolean enabled = medication != null && medication.remindersEnabled && medication.reminderSet;
			ToggleButton remindersToggle = (ToggleButton) findViewById(R.id.tbReminders);
			changeRemindersText = (TextView) findViewById(R.id.txtChangeReminders);
			changeRemindersText.setVisibility(enabled ? View.VISIBLE : View.GONE);
			changeRemindersText.setOnClickListener(this);
			remindersToggle.setChecked(enabled);
			remindersToggle.setOnCheckedChangeListener(this);
		}
		findViewById(R.id.imgDownBack).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.imgDownBack) {
			onBackPressed();
		} else if (id == R.id.txtChangeReminders) {
			showReminderTimes();
		} else if (id == R.id.btnSave) {
			saveMealSchedule();
		}
	}

	/**
	 * Writes the medication's reminder flags (AlarmReceiver shows only reminders of a medication
	 * with both set). Switching on asks for the reminder times; switching off cancels every alarm
	 * set for the medication.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		database.updateReminderFlags("PatientMedication", "patient_medication_id", patientMedicationId, isChecked,
				isChecked);
		changeRemindersText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (isChecked) {
			showReminderTimes();
		} else {
			ReminderAlarmManager alarms = ReminderAlarmManager.getInstance(getApplicationContext());
			ArrayList<Reminder> reminders = database.getReminders(patientId, Reminder.ReminderCategory.MEDICATION_REMINDER,
					patientMedicationId, AppConstants.updateAction);
			for (Reminder reminder : reminders) {
				alarms.cancelReminder(reminder);
			}
		}
	}

	/**
	 * Opens the reminder-time dialog for this medication. Under the update action the dialog
	 * schedules the reminders itself, tagged with the medication's id.
	 */
	private void showReminderTimes() {
		String now = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss aa").format(new Date());
		ReminderSettingDialogFragment.newInstance(patientId, patientId, patientName,
				Reminder.ReminderCategory.MEDICATION_REMINDER.toString(), now, AppConstants.updateAction,
				patientMedicationId, true).show(getSupportFragmentManager(), "reminderSettings");
	}

	/**
	 * Stores the edited meal schedule: slots already in the table are updated, the others added.
	 */
	private void saveMealSchedule() {
		ArrayList<Dosage> added = new ArrayList<Dosage>();
		ArrayList<Dosage> updated = new ArrayList<Dosage>();
		for (String slot : mealSchedules.keySet()) {
			Dosage schedule = mealSchedules.get(slot);
			schedule.emptyStomach = schedule.dose;
			schedule.beforeMeal = schedule.route;
			schedule.afterMeal = schedule.notes;
			(storedSlots.contains(slot) ? updated : added).add(schedule);
		}
		database.saveReminderSettings(added, AppConstants.addAction);
		database.saveReminderSettings(updated, AppConstants.updateAction);
		storedSlots.addAll(mealSchedules.keySet());
		AppUtils.showToast(this, "Meal schedule saved");
		onBackPressed();
	}
}
