/*
 * Handles two kinds of broadcast: device boot, and the firing of one reminder time. On boot it
 * reads every Reminder row that is not snoozed, loads its times, and passes each reminder to
 * ReminderAlarmManager.scheduleReminder. For an alarm it loads the Reminder and the ReminderTime
 * named in the extras. It then checks that the linked medication, appointment, lab test or imaging
 * record still allows reminders, and posts a notification that opens ReminderAndAlertsActivity.
 * For a non-snooze DAILY or SPECIFIC_DAYS reminder, it also saves a new ReminderTime and sets its
 * alarm.
 */
package com.selsadex.controller.reminders;

import com.selsadex.R;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.selsadex.Logger;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Appointment;
import com.selsadex.model.LabTest;
import com.selsadex.model.Medication;
import com.selsadex.model.Prescription;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Reassigned from the MetropolisDatabase singleton at the start of every onReceive, so nothing
     * carries over between broadcasts through this field.
     */
    private MetropolisDatabase store;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("TAG", "ALARM, received the alarm");
        store = MetropolisDatabase.getInstance(context);
        // Called before any query runs; its return value is not kept.
        store.getDatabase();
        // Alarm intents built here and in ReminderAndAlertsActivity.snooze set no action, so they
        // always take the else branch; only a boot broadcast takes this one.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.debug("TAG", "ALARM, device boot completed");
            // Alarms do not survive a reboot, so every reminder that is not snoozed is scheduled again
            ReminderAlarmManager manager = ReminderAlarmManager.getInstance(context);
            ArrayList<Reminder> reminders = new ArrayList<>();
            // Snoozed rows are left out, so a pending snooze is not turned back into a regular
            // alarm by the reboot pass.
            String query = "select * from Reminder where is_snooze = 0";
            Cursor cursor = manager.store.getDatabase().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Reminder reminder = new Reminder();
                    // Columns map onto fields whose names differ: timestamp comes from person_id,
                    // nextAlarmTime from patient_id, locationId from start_date and lastUpdated
                    // from end_date. The alarm branch below looks up the linked records through
                    // these same fields.
                    reminder.reminderId = cursor.getLong(cursor.getColumnIndex("reminder_id"));
                    reminder.timestamp = cursor.getLong(cursor.getColumnIndex("person_id"));
                    reminder.nextAlarmTime = cursor.getLong(cursor.getColumnIndex("patient_id"));
                    reminder.dataAccessId = cursor.getLong(cursor.getColumnIndex("data_access_id"));
                    // Enum.valueOf throws IllegalArgumentException if the stored text matches no
                    // ReminderCategory constant, which aborts the whole boot pass.
                    reminder.manager = Reminder.ReminderCategory.valueOf(cursor.getString(cursor.getColumnIndex("reminder_type")));
                    reminder.label = cursor.getString(cursor.getColumnIndex("message"));
                    reminder.locationId = cursor.getLong(cursor.getColumnIndex("start_date"));
                    reminder.lastUpdated = cursor.getLong(cursor.getColumnIndex("end_date"));
                    reminder.title = cursor.getString(cursor.getColumnIndex("patient_name"));
                    // The query filters on is_snooze = 0, so active is false for every row read
                    // here.
                    reminder.active = cursor.getInt(cursor.getColumnIndex("is_snooze")) == 1;
                    reminder.category = ReminderAlarmManager.RepeatMode.valueOf(cursor.getString(cursor.getColumnIndex("reminder_interval")));
                    reminder.repeating = cursor.getInt(cursor.getColumnIndex("is_secondary")) == 1;
                    reminder.description = cursor.getString(cursor.getColumnIndex("second_reminder_option"));
                    // Runs one further query per reminder row to attach its ReminderTime list.
                    reminder.times = manager.store.getReminderTimes(reminder.reminderId);
                    reminders.add(reminder);
                }while (cursor.moveToNext());
            }
            cursor.close();
            // Scheduling runs only after the cursor is closed. Each reminder goes through
            // updateAction rather than an add.
            for (int i = 0; i < reminders.size(); i++) {
                manager.scheduleReminder(reminders.get(i), AppConstants.updateAction);
            }
        }else {
            boolean isSnooze = false;
            // Missing extras default to 0; the lookup result is then used without a null check.
            long reminderId = intent.getLongExtra("reminderId", 0);
            long reminderTimeId = intent.getLongExtra("reminderTimeId", 0);
            Reminder reminder = store.getReminder(reminderId);
            ReminderTime reminderTime = reminder.findTimeById(reminderTimeId);
            // A snooze alarm carries its own fire time. That time replaces triggerTime in memory
            // only, so the one-minute lateness check below measures against the snooze time and
            // not the original schedule.
            if (intent.hasExtra("isSnooze")) {
                isSnooze = intent.getBooleanExtra("isSnooze", false);
                if (isSnooze) {
                    if (intent.hasExtra("reminderDateTime")) {
                        long snoozeTime = intent.getLongExtra("reminderDateTime", 0);
                        reminderTime.triggerTime = snoozeTime;
                    }
                }
            }
            // Starts true, so a category outside the four cases below is always shown.
            boolean isValid = true;
            Reminder.ReminderCategory category = reminder.manager;
            long timestamp = reminder.timestamp;
            long nextAlarmTime = reminder.nextAlarmTime;
            long dataAccessId = reminder.dataAccessId;
            switch (category) {
                case MEDICATION_REMINDER:
                    // Medication, lab test and imaging records are keyed by nextAlarmTime (the
                    // patient_id column), while appointments use timestamp (person_id). For every
                    // category, both flags on the record must be true.
                    Medication medication = store.getMedication(nextAlarmTime, dataAccessId);
                    isValid = medication.reminderSet && medication.remindersEnabled;
                    break;
                case APPOINTMENT_REMINDER:
                    Appointment appointment = store.getAppointment(timestamp, dataAccessId);
                    isValid = appointment.canDisplayReminder && appointment.isReminderEnabled;
                    break;
                case LABTEST_REMINDER:
                    LabTest labTest = store.getLabtest(nextAlarmTime, dataAccessId);
                    isValid = labTest.canDisplayReminder && labTest.isReminderEnabled;
                    break;
                case IMAGING_REMINDER:
                    Prescription prescription = store.getImaging(nextAlarmTime, dataAccessId);
                    isValid = prescription.canDisplayReminder && prescription.isReminderEnabled;
                    break;
                default:
                    break;
            }
            if (isValid) {
                Logger.debug("TAG", "ALARM, reminderTime = " + reminderTime.triggerTime);
                Logger.debug("TAG", "ALARM, reminderTime = " + reminderTime.triggerTime);
                Logger.debug("TAG", "ALARM, currentTimeInMillis = " + System.currentTimeMillis());
                // Alarms that are more than a minute late are not shown
                if (reminderTime.triggerTime + 60000 >= System.currentTimeMillis()) {
                    // Example: with triggerTime t, a delivery at t + 45 s posts the notification,
                    // while one at t + 90 s posts nothing. The repeat scheduling further down
                    // still runs either way.
                    int icon = R.drawable.ic_notification;
                    int largeIcon = R.drawable.app_icon;
                    long when = System.currentTimeMillis();
                    // Stays empty for an unmatched category. The app name is the content title,
                    // and this category text becomes both the content text and the ticker.
                    String title = "";
                    String contentTitle = context.getString(R.string.app_name);
                    String name = reminder.title;
                    Reminder.ReminderCategory alertCategory = reminder.manager;
                    switch (alertCategory) {
                        case APPOINTMENT_REMINDER:
                            // Replaces the default app_icon as the large icon; imaging reuses the
                            // lab icon.
                            largeIcon = R.drawable.ic_appt_ntfn;
                            title = name + "'s appointment Reminder";
                            break;
                        case LABTEST_REMINDER:
                            largeIcon = R.drawable.ic_lab_ntfn;
                            title = name + "'s labtest Reminder";
                            break;
                        case MEDICATION_REMINDER:
                            largeIcon = R.drawable.ic_med_ntfn;
                            title = name + "'s medication Reminder";
                            break;
                        case IMAGING_REMINDER:
                            largeIcon = R.drawable.ic_lab_ntfn;
                            title = name + "'s radiology Reminder";
                            break;
                        default:
                            break;
                    }
                    Intent notificationIntent = new Intent(context, ReminderAndAlertsActivity.class);
                    notificationIntent.putExtra("reminderId", reminder.reminderId);
                    notificationIntent.putExtra("reminderTimeId", reminderTime.id);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    // The ReminderTime's requestCode serves both as the PendingIntent request code
                    // and, at notify, as the notification id. A later notification for the same
                    // time therefore replaces the earlier one, and FLAG_UPDATE_CURRENT refreshes
                    // the extras the activity reads.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, reminderTime.requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Resources res = context.getResources();
                    Bitmap bitmapIcon = BitmapFactory.decodeResource(res, largeIcon);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentIntent(contentIntent);
                    // DEFAULT_ALL turns on the default sound, vibration and lights. Auto-cancel
                    // removes the notification once it is tapped.
                    builder.setContentTitle(contentTitle).setContentText(title).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);
                    builder.setLargeIcon(bitmapIcon);
                    builder.setSmallIcon(icon).setTicker(title).setWhen(when);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(reminderTime.requestCode, builder.build());
                }
            }
            // A snooze firing does not schedule a next occurrence; that happened when the original
            // alarm fired.
            if (!isSnooze) {
                // Repeating reminders get their next occurrence scheduled
                ReminderAlarmManager.RepeatMode repeatMode = reminder.category;
                if (repeatMode == ReminderAlarmManager.RepeatMode.DAILY || repeatMode == ReminderAlarmManager.RepeatMode.SPECIFIC_DAYS) {
                    ReminderTime newReminderTime = new ReminderTime(reminderTime);
                    long nextTime = 0;
                    Calendar c = Calendar.getInstance();
                    // The next occurrence is counted from the scheduled trigger time, not from
                    // now, so a late delivery does not push the series back. Example: DAILY from 1
                    // 000 000 gives 87 400 000; SPECIFIC_DAYS adds 604 800 000 ms, which is seven
                    // days.
                    c.setTimeInMillis(reminderTime.triggerTime);
                    switch (repeatMode) {
                        case DAILY:
                            c.add(Calendar.MILLISECOND, 86400000);
                            nextTime = c.getTimeInMillis();
                            break;
                        case SPECIFIC_DAYS:
                            c.add(Calendar.MILLISECOND, 604800000);
                            nextTime = c.getTimeInMillis();
                            break;
                        default:
                            break;
                    }
                    // The id is cleared before saving, and the id that saveReminderTime returns
                    // replaces it. That returned id goes into the reminderTimeId extra, so the
                    // next firing finds this new time.
                    newReminderTime.id = 0;
                    newReminderTime.triggerTime = nextTime;
                    ReminderAlarmManager reminderManager = ReminderAlarmManager.getInstance(context);
                    Intent alarmIntent = new Intent(reminderManager.context, AlarmReceiver.class);
                    // The reminderId extra is taken from the new time's duration field.
                    alarmIntent.putExtra("reminderId", newReminderTime.duration);
                    newReminderTime.id = reminderManager.store.saveReminderTime(newReminderTime);
                    AlarmManager alarmManager = (AlarmManager) reminderManager.context.getSystemService(Context.ALARM_SERVICE);
                    alarmIntent.putExtra("reminderTimeId", newReminderTime.id);
                    // A one-shot RTC_WAKEUP alarm wakes the device. Each firing sets only the next
                    // one, so the series continues only while this branch keeps running.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, newReminderTime.triggerTime, PendingIntent.getBroadcast(reminderManager.context, newReminderTime.requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        }
    }
}
