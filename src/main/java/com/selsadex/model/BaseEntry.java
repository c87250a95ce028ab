package com.selsadex.model;

import java.io.Serializable;

/**
 * A row of a history list: a title, up to four subtitle lines and a date, shown under the
 * list's header title.
 */
public class BaseEntry implements Serializable {
	public final String headerTitle;
	/** Null until the server has stored the entry. */
	public Long id;
	public String title;
	public String subTitle1;
	public String subTitle2;
	public String subTitle3;
	public String subTitle4;
	public String date;

	public BaseEntry(String headerTitle) {
		this.headerTitle = headerTitle;
	}
}
