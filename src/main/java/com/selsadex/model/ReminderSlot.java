package com.selsadex.model;

/**
 * Plain holder. label is visible only inside com.selsadex.model.
 */
public class ReminderSlot {
	public long entryId, startTime, endTime;
	public int repeatCount, hour, minute;
	String label;
}
