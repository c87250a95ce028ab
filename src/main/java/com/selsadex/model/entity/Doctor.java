package com.selsadex.model.entity;

/**
 * A doctor found by the master search or taken from the care team.
 */
public class Doctor extends Element2 {
	public String userId;
	public String personId;
	public String specializationId;
	public String specialization;
	public String degree;
	public String cellphone;
	public String city;
	public String state;
	/** The doctor is registered on the platform. */
	public boolean isFromSelsadex;
}
