/*
 * Visit history entry that gives BaseEntry the label "Visit History" and adds count, date, type,
 * provider, clinic, speciality and notes fields.
 */
package com.selsadex.model;

public class VisitHistory extends BaseEntry {
	public int visitCount;
	public String visitDate;
	public String visitType;
	public String providerName;
	public String clinicName;
	public String notes;
	public String specialityName;
	
	public VisitHistory() {
		super("Visit History");
	}
}
