package com.selsadex.model;

/**
 * A vital the record app can chart (the PHRVital table): name, code, unit, the allowed range and
 * the step of its picker.
 */
public class LabResult {
	public long vitalId;
	public String vitalName;
	public String vitalCode;
	public long mlovId;
	public long toAge;
	public long fromAge;
	public String vitalUnit;
	public long minValue;
	public long maxValue;
	public int isDeleted;
	public long sequenceNumber;
	public float steps;
	public long vitalTypeId;
}
