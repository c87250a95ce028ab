/*
 * Plain holder; only title is public, the other fields are package-visible.
 */
package com.selsadex.model;

public final class SessionInfo {
	public String title;
	long lastModified;
	long timestamp;
	String label;
	String tag;
	boolean synced;
}
