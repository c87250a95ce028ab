/*
 * Groups the widgets of one list row. Appointment rows use the doctor, date, address, reason,
 * reminder and cancel views, and document rows use the name, tags, date, open, edit and submit
 * views, along with the shown appointment's id and cancel state.
 */
package com.selsadex.model;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Holds the views of an appointment or document row, kept as the row's tag.
 */
public class AppointmentViewHolder {
	public RelativeLayout mainLayout;
	public RelativeLayout appointmentLayout;
	public RelativeLayout reasonLayout;
	public RelativeLayout editLayout;
	public LinearLayout textLayout;
	public LinearLayout imageLayout;
	public TextView doctorName;
	public TextView dateTime;
	public TextView address;
	public TextView reason;
	public TextView changeReminders;
	public TextView cancelIndicator;
	public TextView toggleHint;
	public TextView nameText;
	public TextView tagsText;
	public TextView dateText;
	public TextView openButton;
	public TextView editButton;
	public EditText tagsEdit;
	public ImageView submitButton;
	public ImageView cancelButton;
	public ToggleButton reminderToggle;
	/** The appointment shown in the row. */
	public long appointmentId;
	/**
	 * A Boolean, like Appointment.isCancelled, so it can be null as well as true or false.
	 */
	public Boolean cancelled;
}
