package com.selsadex.model;

/**
 * A news or recognition item of the News and Updates screens, as kept in the recognition table.
 * status is RecordStatus.READ - 1 once the user has opened it.
 */
public class NewsItem {
	public int recognitionId;
	public String recognitionName;
	public String accountId;
	public int recognitionType;
	public String description;
	/** Address of the full image or document. */
	public String image;
	/** The downloaded thumbnail. */
	public byte[] imageBytes;
	public String thumbUrl;
	/** The date of the event, for display. */
	public String eventDate;
	public int status;
	public String lastTimestamp;
	/** 1 when deleted, else 0. */
	public int isDeleted;
}
