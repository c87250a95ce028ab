/*
 * Plain holder of code, title, subtitle and detail text.
 */
package com.selsadex.model;

public class ValueRecord {
	public String code, title, subtitle, detail;
}
