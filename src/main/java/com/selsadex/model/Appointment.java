package com.selsadex.model;

/**
 * A patient's doctor appointment, as kept in the PatientAppointment table and synced with the
 * server. clinicAddress, doctorNumber and the two reminder flags exist only on the device.
 */
public class Appointment {
	public long personId;
	public long appointmentId;
	/** Null until a doctor is chosen. */
	public Long doctorId;
	public String doctorPersonId;
	public String doctorName;
	public String doctorNumber;
	public long locationId;
	/** Account name and location name, for display only; not stored. */
	public String locationLabel;
	public String accountName;
	public String clinicAddress;
	/** In "yyyy-MM-dd HH:mm:ss" once stored. */
	public String appointmentDate;
	public String chiefComplaint;
	public boolean isDeleted;
	public Boolean isCancelled = false;
	public String lastTimestamp;
	/** The user turned reminders on. */
	public boolean isReminderEnabled;
	/** Reminders are set up and may be shown. */
	public boolean canDisplayReminder;
	/** A cancel request was sent and has no answer yet. */
	public boolean cancelPending;
	/** The doctor was found in the platform's directory, so a time slot is required. */
	public boolean fromSelsadex;
	/** Set when AppointmentManager files it among the past appointments. */
	public boolean past;
}
