package com.selsadex.model;

/**
 * A remembered master search (the RecentSearch table): what was searched for, the optional
 * specialization, and where.
 */
public class RecentSearch {
	/** Name of the SearchCategory searched. */
	public String searchType;
	/** 0 when the search had no specialization. */
	public int specialityId;
	public String specialityName;
	public String latitude;
	public String longitude;
	public String area;
	public String city;
	public String state;
	public String country;
}
