/*
 * Plain data holder for one reminder and its list of alarm times, with a lookup of a time by its
 * id.
 */
package com.selsadex.controller.reminders;

import java.util.ArrayList;
import java.util.Calendar;

public final class Reminder
{
	public long	reminderId, timestamp, lastUpdated, dataAccessId,
			locationId;
	public String	title, description, label;
	public ArrayList<ReminderTime> times;
	public boolean active;
	public ReminderCategory manager;
	public ReminderAlarmManager.RepeatMode category;
	public Calendar calendar;
	public boolean repeating;
	public long nextAlarmTime; 
	
	/**
	 * Scans times in order and stops at the first entry whose id matches; a null or empty list
	 * yields null.
	 */
	public final ReminderTime findTimeById(long id)
	{
		ReminderTime timeById = null;
		if (times != null)
		{
			for (int i = 0; i < times.size(); i++)
			{
				timeById = times.get(i);
				if (timeById != null && timeById.id == id)
					break;
			}
		}
		return timeById;
	}
	
	public enum ReminderCategory
	{
		MEDICATION_REMINDER, LABTEST_REMINDER, APPOINTMENT_REMINDER, IMAGING_REMINDER
	}
	
}
