/*
 * Plain holder of an int order plus code, label, value and detail text.
 */
package com.selsadex.model;

public class LabelValueRecord {
	public int order;
	public String code, label, value, detail;
}
