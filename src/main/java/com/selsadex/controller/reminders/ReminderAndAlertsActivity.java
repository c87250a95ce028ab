/*
 * Shows a reminder screen, opened from the notification that AlarmReceiver posts. onCreate reads
 * the reminderId and reminderTimeId extras, loads the Reminder and ReminderTime, builds title and
 * detail text from the linked record, and shows only the actions that fit the category. Every tap
 * goes through onClick. Snooze slides up a panel of four durations, and each duration sets an
 * alarm back to AlarmReceiver flagged as a snooze. Done, skip, close and attachments call
 * dismissReminder, which drops this time and deletes the reminder once no times are left. Each
 * snooze and dismiss ends by finishing the activity.
 */
package com.selsadex.controller.reminders;

import com.selsadex.R;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.XtrCustomViewDialogFragment;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Appointment;
import com.selsadex.model.LabTest;
import com.selsadex.model.Medication;
import com.selsadex.model.Prescription;
import com.selsadex.model.custom.views.CustomScrollView;

import java.util.ArrayList;
import java.util.Calendar;

public class ReminderAndAlertsActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Both texts are built in onCreate's category switch and written to the two TextViews at its
     * end.
     */
    private String title;
    private String detail;
    /**
     * Target translationY for the bottom panel. onClick sets it to -70 dp before one animation and
     * puts it back to 0 afterwards, so the next animateBottomSheet call slides the panel down
     * again.
     */
    private float translationOffset;
    /**
     * Only its context is read here, as the context for the snooze alarm and its intent.
     */
    private ReminderAlarmManager reminderScheduler;
    /**
     * Defaults to ONE, which snooze maps to five minutes.
     */
    private int snoozeOption = ReminderAlarmManager.AlarmKind.ONE;
    /**
     * Filled only for appointments that have a non-empty doctor number; otherwise it stays empty
     * and the call action shows a toast.
     */
    private ArrayList<String> phoneNumbers;

    private MetropolisDatabase database;
    /**
     * Both are set in onCreate from the intent extras; onClick and snooze read them without null
     * checks.
     */
    private Reminder reminder;
    private ReminderTime reminderTime;

    private CustomScrollView bottomScrollView;
    private LinearLayout snoozeContainer;
    private LinearLayout optionsContainer;
    private RelativeLayout bottomLayout, topContainer;

    private ImageButton snoozeButton, callButton, attachmentsButton, doneButton, skipButton;
        private ImageButton closeButton, directionButton, snooze5MinButton, snooze15MinButton;
    private ImageButton snooze30MinButton, snooze1HourButton;

    private RelativeLayout snoozeLayout, callLayout, attachmentsLayout, doneLayout, skipLayout,
        directionLayout, snooze5MinLayout, snooze15MinLayout, snooze30MinLayout, snooze1HourLayout;

    private AppPreferences contextHelper;
    /**
     * The application context, not the activity. It is used for toasts, the attachment intents and
     * the singleton lookups.
     */
    private Context context;

    /**
     * Computes the fire time as now plus the chosen duration: ONE 300 000 ms, TWO 900 000, THREE 1
     * 800 000, FOUR 3 600 000. Example: TWO at 1 000 000 gives 1 900 000. An unmatched option
     * leaves the duration at 0 and fires at once.
     */
    private void snooze() {
        long currentTimeMillis = System.currentTimeMillis();
        long snoozeDuration = 0;
        switch (snoozeOption) {
            case ReminderAlarmManager.AlarmKind.ONE:
                snoozeDuration = 300000;
                break;
            case ReminderAlarmManager.AlarmKind.TWO:
                snoozeDuration = 900000;
                break;
            case ReminderAlarmManager.AlarmKind.THREE:
                snoozeDuration = 1800000;
                break;
            case ReminderAlarmManager.AlarmKind.FOUR:
                snoozeDuration = 3600000;
                break;
            default:
                break;
        }
        long triggerTime = currentTimeMillis + snoozeDuration;
        AlarmManager alarmManager = (AlarmManager) reminderScheduler.context.getSystemService(Context.ALARM_SERVICE);
        // With no action set, AlarmReceiver takes its alarm branch. isSnooze and reminderDateTime
        // make it check lateness against this snooze time and skip the repeat scheduling.
        Intent snoozeIntent = new Intent(reminderScheduler.context, AlarmReceiver.class);
        // The reminderId extra is taken from the duration field of the ReminderTime, matching how
        // AlarmReceiver fills it for repeat alarms.
        snoozeIntent.putExtra("reminderId", reminderTime.duration);
        snoozeIntent.putExtra("reminderTimeId", reminderTime.id);
        snoozeIntent.putExtra("isSnooze", true);
        snoozeIntent.putExtra("reminderDateTime", triggerTime);
        // The ReminderTime's requestCode is reused, and FLAG_UPDATE_CURRENT makes any matching
        // pending broadcast carry these new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(reminderScheduler.context, reminderTime.requestCode, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.debug("TAG", "ALARM, SNOOZE, pendingIntent content= " + pendingIntent.describeContents());
        Logger.debug("TAG", "ALARM, SNOOZE, pendingIntent= " + pendingIntent);
        Logger.debug("TAG", "ALARM, SNOOZE, alarmRequestId= " + reminderTime.requestCode);
        Logger.debug("TAG", "ALARM, SNOOZE, time= " + triggerTime);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        // Called with the current offset, which is normally 0 after onClick, so the panel slides
        // back before the activity finishes.
        animateBottomSheet();
        translationOffset = 0;
        finish();
    }

    /**
     * Passing a single value animates translationY from wherever the panel is to translationOffset
     * over 500 ms. The snooze container is made visible on every call, whether the panel is going
     * up or down.
     */
    private void animateBottomSheet() {
        ObjectAnimator downAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", new float[]{translationOffset});
        downAnimator.setDuration(500);
        downAnimator.start();
        snoozeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Removes this time from the in-memory list and deletes the reminder row only when the list is
     * then empty. With a single time the reminder is deleted; with two, nothing is deleted here.
     */
    private void dismissReminder() {
        reminder.times.remove(reminderTime);
        if (reminder.times.size() == 0) {
            this.database.deleteReminder(reminder);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Every action has both a layout id and an image id, so tapping the row or its icon does
        // the same thing.
        int id = view.getId();
        if (id == R.id.rltSnooze || id == R.id.imgSnooze) {
            // -70 dp moves the panel up to reveal the snooze durations. The offset is then reset
            // to 0, so the next animateBottomSheet call moves it back down.
            translationOffset = -AppUtils.dpToPx(context, 70.0F);
            animateBottomSheet();
            translationOffset = 0;

        } else if (id == R.id.rltCall || id == R.id.imgCall) {
            // Acts only for appointments; for other categories the tap does nothing, and onCreate
            // hides this row for them.
            Reminder.ReminderCategory category = reminder.manager;
            if (category == Reminder.ReminderCategory.APPOINTMENT_REMINDER) {
                if (phoneNumbers != null && phoneNumbers.size() > 0) {
                    // A single number is dialed directly with ACTION_CALL; two or more open a
                    // picker dialog; none shows a toast.
                    if (phoneNumbers.size() == 1) {
                        String number = phoneNumbers.get(0);
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + number));
                        startActivity(callIntent);

                    } else {
                        XtrCustomViewDialogFragment fragment = XtrCustomViewDialogFragment.newInstance("sendMessage",
                                phoneNumbers);
                        fragment.show(getSupportFragmentManager(), "numberPickDialog");
                    }
                } else {
                    Toast.makeText(this.context, "No contact number is available", Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.rltDirection || id == R.id.imgDiretion) {
            // The appointment is looked up by timestamp and dataAccessId, as in AlarmReceiver. A
            // null, empty or whitespace-only address gives a toast instead of directions.
            Reminder.ReminderCategory category = reminder.manager;
            if (category == Reminder.ReminderCategory.APPOINTMENT_REMINDER) {
                Appointment appointment = this.database.getAppointment(reminder.timestamp, reminder.dataAccessId);
                Logger.debug("TAG", "CLINIC ADDRESS, address = " + appointment.clinicAddress);
                String address = appointment.clinicAddress;
                if (address != null && address.trim().length() > 0) {
                    AppUtils.openDirections(this,  "", appointment.clinicAddress);
                } else {
                    Toast.makeText(this.context, "No address available", Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.rltAttachments|| id == R.id.imgAttachments) {
            Reminder.ReminderCategory category = reminder.manager;
            if (category == Reminder.ReminderCategory.LABTEST_REMINDER) {
                // Lab tests and imaging records are keyed by nextAlarmTime, which is also passed
                // on as the patientId extra.
                LabTest labTest = this.database.getLabtest(reminder.nextAlarmTime, reminder.dataAccessId);
                try {
                    // The target activity is resolved by class name at run time. If the class is
                    // not found, the exception is printed and nothing starts, but the reminder is
                    // still dismissed below.
                    Class<?> activityClass = Class.forName("com.selsadex.xtremum.controller.PatientLabtestAddActivity");
                    Intent labReportIntent = new Intent(context, activityClass);
                    labReportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    labReportIntent.putExtra("codeId", labTest.codeId);
                    labReportIntent.putExtra("codeDescription", labTest.description);
                    labReportIntent.putExtra("patientId", reminder.nextAlarmTime);
                    labReportIntent.putExtra("action", AppConstants.updateAction);
                    labReportIntent.putExtra("patientName", reminder.title);
                    labReportIntent.putExtra("patientLabtestId", labTest.patientLabtestId);
                    labReportIntent.putExtra("reportType", "LAB_REPORT");
                    startActivity(labReportIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }else if (category == Reminder.ReminderCategory.IMAGING_REMINDER) {
                Prescription prescription = this.database.getImaging(reminder.nextAlarmTime, reminder.dataAccessId);
                try {
                    Class<?> activityClass = Class.forName("com.selsadex.xtremum.view.SpecificImagingActivity");
                    Intent radiologyIntent = new Intent(context, activityClass);
                    radiologyIntent.putExtra("description", prescription.description);
                    radiologyIntent.putExtra("patientId", reminder.nextAlarmTime);
                    radiologyIntent.putExtra("patientRadiologyId", prescription.patientRadiologyId);
                    startActivity(radiologyIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Runs for every category after the attachment branch, so opening attachments also
            // removes this reminder time.
            dismissReminder();
        }

        else if (id == R.id.rltDone || id == R.id.imgDone) {
            // Done, skip and close all remove the reminder time in the same way; skip is shown
            // only for medication.
            dismissReminder();
        }

        else if (id == R.id.rltSkip || id == R.id.imgSkip) {
            dismissReminder();
        }
        else if (id == R.id.rltSnooz5Min || id == R.id.imgSnooz5Min) {
            // Each duration button stores its option and then calls snooze, which sets the alarm
            // and finishes the activity.
            snoozeOption = ReminderAlarmManager.AlarmKind.ONE;
            snooze();

        }
        else if (id == R.id.rltSnooz15Min || id == R.id.imgSnooz15Min) {
            snoozeOption = ReminderAlarmManager.AlarmKind.TWO;
            snooze();

        }
        else if (id == R.id.rltSnooz30Min || id == R.id.imgSnooz30Min) {
            snoozeOption = ReminderAlarmManager.AlarmKind.THREE;
            snooze();

        }
        else if (id == R.id.rltSnooz1Hour || id == R.id.imgSnooz1Hour) {
            snoozeOption = ReminderAlarmManager.AlarmKind.FOUR;
            snooze();

        } else if (id == R.id.rltTopContainer) {
            // The offset is already 0 here, so tapping the top area slides an open snooze panel
            // back down.
            animateBottomSheet();
            translationOffset = 0;
        }
        else if (id == R.id.imgClose) {
            dismissReminder();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.medication_reminder_dialog1);

        // The application context is kept so that the singletons and intents do not hold on to
        // this activity.
        this.context = this.getApplicationContext();
        this.database = MetropolisDatabase.getInstance(this.context);
        this.database.getDatabase();
        reminderScheduler = ReminderAlarmManager.getInstance(context);
        contextHelper = AppPreferences.getInstance(context);
        this.phoneNumbers = new ArrayList<String>();

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 for a missing key.
            long reminderId = extras.getLong("reminderId");
            long reminderTimeId = extras.getLong("reminderTimeId");
            this.reminder = this.database.getReminder(reminderId);
            this.reminderTime = this.reminder.findTimeById(reminderTimeId);
        }

        snoozeLayout = (RelativeLayout) this.findViewById(R.id.rltSnooze);
        callLayout = (RelativeLayout) this.findViewById(R.id.rltCall);
        attachmentsLayout = (RelativeLayout) this.findViewById(R.id.rltAttachments);
        doneLayout = (RelativeLayout) this.findViewById(R.id.rltDone);
        skipLayout = (RelativeLayout) this.findViewById(R.id.rltSkip);
        directionLayout = (RelativeLayout) this.findViewById(R.id.rltDirection);
        snooze5MinLayout = (RelativeLayout) this.findViewById(R.id.rltSnooz5Min);
        snooze15MinLayout = (RelativeLayout) this.findViewById(R.id.rltSnooz15Min);
        snooze30MinLayout = (RelativeLayout) this.findViewById(R.id.rltSnooz30Min);
        snooze1HourLayout = (RelativeLayout) this.findViewById(R.id.rltSnooz1Hour);
        optionsContainer = (LinearLayout) this.findViewById(R.id.lnrOptionsContainer);
        snoozeContainer = (LinearLayout) this.findViewById(R.id.lnrSnoozeContainer);
        bottomLayout = (RelativeLayout) this.findViewById(R.id.rltBottom);
        topContainer = (RelativeLayout) this.findViewById(R.id.rltTopContainer);
        bottomScrollView = (CustomScrollView) this.findViewById(R.id.scrBottomContainer);
        // The bottom scroll view is locked; the panel moves only through the translation
        // animation.
        bottomScrollView.setAllowScrolling(false);

        snoozeButton = (ImageButton) this.findViewById(R.id.imgSnooze);
        callButton = (ImageButton) this.findViewById(R.id.imgCall);
        attachmentsButton = (ImageButton) this.findViewById(R.id.imgAttachments);
        doneButton = (ImageButton) this.findViewById(R.id.imgDone);
        skipButton = (ImageButton) this.findViewById(R.id.imgSkip);
        closeButton = (ImageButton) this.findViewById(R.id.imgClose);
        directionButton = (ImageButton) this.findViewById(R.id.imgDiretion);
        snooze5MinButton = (ImageButton) this.findViewById(R.id.imgSnooz5Min);
        snooze15MinButton = (ImageButton) this.findViewById(R.id.imgSnooz15Min);
        snooze30MinButton = (ImageButton) this.findViewById(R.id.imgSnooz30Min);
        snooze1HourButton = (ImageButton) this.findViewById(R.id.imgSnooz1Hour);

        Reminder.ReminderCategory category = reminder.manager;

        Calendar calendar = Calendar.getInstance();
        // The calendar is used only by the medication case to format the due time.
        calendar.setTimeInMillis(reminderTime.triggerTime);

        switch (category) {
            case APPOINTMENT_REMINDER:
                Appointment appointment = this.database.getAppointment(reminder.timestamp, reminder.dataAccessId);
                title = reminder.title + "'s Appointment";
                detail = "With " + appointment.doctorName;
                // The clinic address is appended on its own line only when it is not null; the
                // doctor line is always shown.
                if (appointment.clinicAddress != null) {
                    detail += "\n" + appointment.clinicAddress;
                }
                callLayout.setVisibility(View.VISIBLE);
                directionLayout.setVisibility(View.VISIBLE);
                doneLayout.setVisibility(View.VISIBLE);
                attachmentsLayout.setVisibility(View.GONE);
                skipLayout.setVisibility(View.GONE);
                // Only a non-empty doctor number is added, so the call action can tell "no number"
                // from "one number".
                if (appointment.doctorNumber != null && appointment.doctorNumber.length() > 0) {
                    this.phoneNumbers.add(appointment.doctorNumber);
                }
                break;

            case LABTEST_REMINDER:
                LabTest labTest = this.database.getLabtest(reminder.nextAlarmTime, reminder.dataAccessId);
                title = reminder.title + "'s " + labTest.description + " Lab Test";
                // Shows who recommended the test and the recommendedDate value exactly as stored.
                detail = "Prescribed by " + labTest.recommendedBy + "\non " + labTest.recommendedDate;
                callLayout.setVisibility(View.GONE);
                directionLayout.setVisibility(View.GONE);
                doneLayout.setVisibility(View.VISIBLE);
                attachmentsLayout.setVisibility(View.VISIBLE);
                skipLayout.setVisibility(View.GONE);
                break;

            case IMAGING_REMINDER:
                Prescription prescription = this.database.getImaging(reminder.nextAlarmTime, reminder.dataAccessId);
                title = reminder.title + "'s " + prescription.description + " Radiology";
                detail = "Prescribed by " + prescription.recommendedBy + "\non " + prescription.onDate;
                callLayout.setVisibility(View.GONE);
                directionLayout.setVisibility(View.GONE);
                doneLayout.setVisibility(View.VISIBLE);
                attachmentsLayout.setVisibility(View.VISIBLE);
                skipLayout.setVisibility(View.GONE);
                break;

            case MEDICATION_REMINDER:
                Medication medication = this.database.getMedication(reminder.nextAlarmTime, reminder.dataAccessId);
                title = reminder.title + "'s Medicine " + medication.brandName;
                String dueTime = "";
                // Calendar.HOUR is the 12-hour field, 0 to 11. Example: 14:05 gives hour 2 and
                // minute 5, so "Due at 02:05", followed by a space and the text from
                // AppUtils.getAmPm. At noon the hour reads 00.
                int hour = calendar.get(Calendar.HOUR);
                if (hour < 10) {
                    dueTime = "Due at 0" + hour;
                }else {
                    dueTime = "Due at " + hour;
                }
                int minute = calendar.get(Calendar.MINUTE);
                if (minute < 10) {
                    dueTime += ":0"+ minute;
                }else {
                    dueTime += ":"+ minute;
                }
                dueTime += " "+ AppUtils.getAmPm(calendar);
                // With an empty dosage the detail is only the due time; otherwise a "Take" line
                // comes first.
                if (medication.dosage.equals("") || medication.dosage == "") {
                    detail = dueTime;
                }else {
                    detail = "Take " + medication.dosage + "\n"+ dueTime;
                }

                callLayout.setVisibility(View.GONE);
                directionLayout.setVisibility(View.GONE);
                doneLayout.setVisibility(View.VISIBLE);
                attachmentsLayout.setVisibility(View.GONE);
                skipLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        // Listeners are set on the layouts and on their image buttons. The close button has no
        // layout counterpart, and the top container handles sliding the panel back.
        topContainer.setOnClickListener(this);
        snoozeLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        attachmentsLayout.setOnClickListener(this);
        doneLayout.setOnClickListener(this);
        skipLayout.setOnClickListener(this);
        directionLayout.setOnClickListener(this);
        snooze15MinLayout.setOnClickListener(this);
        snooze5MinLayout.setOnClickListener(this);
        snooze30MinLayout.setOnClickListener(this);
        snooze1HourLayout.setOnClickListener(this);

        snoozeLayout.setOnClickListener(this);
        snoozeButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        attachmentsButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        directionButton.setOnClickListener(this);
        snooze5MinButton.setOnClickListener(this);
        snooze15MinButton.setOnClickListener(this);
        snooze30MinButton.setOnClickListener(this);
        snooze1HourButton.setOnClickListener(this);

        TextView titleView = (TextView) this.findViewById(R.id.txtTitle);
        TextView detailView = (TextView) this.findViewById(R.id.txtDetail);
        // The texts are set after the switch; for an unmatched category, title and detail are
        // never assigned.
        titleView.setText(title);
        detailView.setText(detail);
    }
}
