/*
 * Schedules and cancels wall-clock alarms for reminders through one shared instance bound to the
 * first Context passed in. scheduleReminder saves a new reminder first to get its row id, then
 * registers one broadcast PendingIntent per ReminderTime aimed at AlarmReceiver. cancelReminder
 * rebuilds the same PendingIntents to cancel them, then deletes the reminder from the store. The
 * request code of each ReminderTime keeps one time's alarm from replacing another's.
 */
package com.selsadex.controller.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selsadex.Logger;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;

public final class ReminderAlarmManager
{
	
	MetropolisDatabase	store;
	
	private static ReminderAlarmManager	instance	= null;
	
	Context	context;
	
	/**
	 * Later calls return the first instance and ignore their context argument; synchronized so two
	 * threads cannot each create one.
	 */
	public static synchronized ReminderAlarmManager getInstance(Context context)
	{
		if (instance == null)
			instance = new ReminderAlarmManager(context);
		return instance;
	}
	
	private ReminderAlarmManager(Context ctx)
	{
		context = ctx;
		store = MetropolisDatabase.getInstance(ctx);
		store.getDatabase();
	}
	
	private ReminderAlarmManager()
	{
		
	}
	
	public final void scheduleReminder(Reminder reminder, String actionFlag)
	{
		long saveRowId = reminder.reminderId;
		// Only the add action inserts a row; any other flag reuses the existing reminderId, and
		// the new id is written back so the caller's object carries it.
		if (actionFlag.equals(AppConstants.addAction))
		{
			saveRowId = store.saveReminder(reminder, actionFlag);
			reminder.reminderId = saveRowId;
		}
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("reminderId", saveRowId);
		alarmIntent.putExtra("dataAccessId", reminder.dataAccessId);
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		for (ReminderTime time : reminder.times)
		{
			alarmIntent.putExtra("reminderTimeId", time.id);
			// PendingIntents are matched on request code and intent, not on extras, so two times
			// sharing a request code overwrite each other; FLAG_UPDATE_CURRENT swaps in this
			// time's reminderTimeId extra.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					time.requestCode, alarmIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Logger.debug("TAG", "ALARM, SET, pendingIntent content= "
					+ pendingIntent.describeContents());
			Logger.debug("TAG", "ALARM, SET, pendingIntent= "
					+ pendingIntent.toString());
			Logger.debug("TAG", "ALARM, SET, alarmRequestId= " + time.requestCode);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, time.triggerTime,
					pendingIntent);
		}
		
	}
	
	public final void cancelReminder(Reminder reminder)
	{
		Logger.debug("TAG", "REMINDER, cancelReminder = " + reminder.dataAccessId);
		Logger.debug("TAG", "REMINDER, cancelReminder = "
				+ reminder.manager.toString());
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);
		// Leaving out dataAccessId does not stop the match, because extras play no part in
		// PendingIntent matching; target class and request code must stay as in scheduleReminder.
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("reminderId", reminder.reminderId);
		PendingIntent pendingIntent = null;
		for (ReminderTime time : reminder.times)
		{
			alarmIntent.putExtra("reminderTimeId", time.id);
			pendingIntent = PendingIntent.getBroadcast(context, time.requestCode,
					alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.cancel(pendingIntent);
		}
		store.deleteReminder(reminder);
	}
	
	public static final class SelectionType
	{
		
		public static final int ONE = 1;
		public static final int TWO = 2;
		public static final int THREE = 3;
		public static final int FOUR = 4;
		private static final int[] VALUES = { ONE, TWO, THREE, FOUR };
		
		public static int[] values()
		{
			return VALUES.clone();
		}
		
		protected SelectionType()
		{
		}
	}
	
	public enum RepeatMode
	{
		DAILY, ON_SAME_DAY, A_DAY_BEFORE, PICK_A_DATE, SPECIFIC_DAYS
	}
	
	public static final class AlarmKind
	{
		
		public static final int ONE = 1;
		public static final int TWO = 2;
		public static final int THREE = 3;
		public static final int FOUR = 4;
		private static final int[] VALUES = { ONE, TWO, THREE, FOUR };
		
		public static int[] values()
		{
			return VALUES.clone();
		}
		
		protected AlarmKind()
		{
		}
	}
}
