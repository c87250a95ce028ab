package com.selsadex.model;

/**
 * Plain holder. sequence and flag are package-private, the others are public.
 */
public class VitalMeasurement {
	public int systolic, diastolic, pulse;
	public float height, weight, bmi;
	public int minValue, maxValue;
	public String label, unit, comment;
	int sequence;
	int flag;
}
