package com.selsadex.model;

/**
 * A row of the VitalGroup table: which vital belongs to which vital group, and where.
 */
public class VitalGroupMapping {
	public long vitalGroupId;
	public int vitalId;
	public int groupId;
	public long picker;
	public int sequenceNo;
}
