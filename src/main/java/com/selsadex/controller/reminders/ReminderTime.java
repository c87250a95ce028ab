/*
 * Mutable record of one alarm time; the copy constructor copies all four fields, and requestCode
 * gives each time its own PendingIntent.
 */
package com.selsadex.controller.reminders;

public final class ReminderTime
{
	
	public long	id, 
			duration;
	public long	triggerTime;
	public int		requestCode;
	
	public ReminderTime(ReminderTime time)
	{
		this.id = time.id;
		this.duration = time.duration;
		this.triggerTime = time.triggerTime;
		this.requestCode = time.requestCode;
	}
	
	public ReminderTime()
	{
		
	}
	
}
