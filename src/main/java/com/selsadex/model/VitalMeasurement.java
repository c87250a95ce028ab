package com.selsadex.model;

/**
 * Plain holder. sequence and flag are package-private, the others are public. As a vital of a
 * vital group (VitalGroup joined with PHRVital and PHRVitalRange) systolic is the vital id,
 * diastolic its picker, pulse its mlov id, label its code, unit its name, comment its unit,
 * minValue and maxValue its range, weight the picker step, height and bmi the normal range,
 * sequence the vital group row id and flag the vital type id.
 */
public class VitalMeasurement {
	public int systolic, diastolic, pulse;
	public float height, weight, bmi;
	public int minValue, maxValue;
	public String label, unit, comment;
	int sequence;
	int flag;
}
