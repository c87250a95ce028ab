package com.selsadex.model;

/**
 * One recorded vital-sign value of a patient, as kept in the PatientVital table. A vital entered
 * on the device and not yet sent to the server has a negative patientVitalId.
 */
public class Vital {
	public long patientVitalId;
	public long patientId;
	public int vitalId;
	public String vitalCode;
	/** Mlov code of the vital's type, sent to the server with the value. */
	public String vitalType;
	public float value;
	public boolean isAbnormal;
	public boolean isDeleted;
	public String lastTimestamp;
	public String comment;
	/** Date and time of the reading, in "dd MMM, yyyy hh:mm:ss a". */
	public String updatedDate;
	public int groupId;
	/** Whether the vital is picked for sharing. */
	public boolean selected;
}
