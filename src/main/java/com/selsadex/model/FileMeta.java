package com.selsadex.model;

/**
 * A vital group (the Groups table): kind is the group id, title its name, sortOrder its place in
 * the list and count its is_deleted flag.
 */
public class FileMeta {
	public int kind;
	public String title;
	public int sortOrder;
	public int count;
	public String lastTimestamp;
}
