package com.selsadex.model;

/**
 * The enterprise (lab chain) the accounts belong to (the Enterprise table).
 */
public class Enterprise {
	public long enterpriseId;
	public String enterpriseCode;
	public String enterpriseName;
	public String contactWork;
	public String email;
	public String website;
	public boolean isActive;
	public String lastTimestamp;
}
