package com.selsadex.model;

/**
 * A health package ordered for a patient (the PatientTestPackage table). Its reports appear among
 * the patient's lab reports.
 */
public class PatientTestPackage {
	public long patientTestPackageId;
	public int testPackageId;
	public String packageName;
	public long patientId;
	public int encounterId;
	/** In "dd MMM, yyyy hh:mm:ss a". */
	public String onDate;
	public String reportReceivedOn;
	public boolean isDeleted;
	public String lastTimestamp;

	public void setPatientId(long patientId) {
		this.patientId = patientId;
	}
}
