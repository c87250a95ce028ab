/*
 * Holds a note's text fields and a count. text starts empty, and timestamp can only be set, not
 * read.
 */
package com.selsadex.model;

public final class ReportNote {
    public String summary;
    public String description;
	public String link;
    public String title;
    public int count;
    private long timestamp;

    public String text = "";

    public void setTimestamp(Long timestamp) {
    	this.timestamp = timestamp;
    }
}
