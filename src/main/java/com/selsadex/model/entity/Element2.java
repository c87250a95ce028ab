package com.selsadex.model.entity;

import com.selsadex.model.Reminder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of the master search: a doctor, hospital, lab, pharmacy, blood bank or ambulance.
 * For located results url holds the latitude and thumbnail the longitude. Serializable, because
 * a chosen result is kept in a file between screens.
 */
public class Element2 implements Serializable {
	/** The server's id of the result. */
	public Long timestamp;
	public String title;
	public String description;
	public String url;
	public String thumbnail;
	/** Distance from the user in km. */
	public double score;
	public int count;
	/** The result has a photo on the server. */
	public boolean locked;
	/** The result is verified. */
	public boolean visible;
	/** Photo bytes, once downloaded. */
	public byte[] data;
	/** The result's locations, filled in by the details request. */
	public ArrayList<Section> sections;
	private ArrayList<Reminder> items;
	private String name;

	/** Sets the server id. */
	public void setTimestamp(long id) {
		timestamp = id;
	}

	/** Returns the contacts (phone numbers, e-mail addresses) of the result, or null. */
	public ArrayList<Reminder> getItems() {
		return items;
	}

	public void setItems(ArrayList<Reminder> items) {
		this.items = items;
	}

	/** Returns the e-mail address of the result, or null. */
	public String getName() {
		return name;
	}

	/** Sets the e-mail address of the result. */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A location of a result: position is the location id, summary its name, and source,
	 * reference, language, format, license and owner its street, area, city, state, country and
	 * zip code.
	 */
	public static class Section implements Serializable {
		public int position;
		public String summary;
		/** The doctor's user id at this location. */
		public String name;
		public String source;
		public String reference;
		public String language;
		public String format;
		public String license;
		public String owner;
		/** The working hours at this location. */
		public ArrayList<Line> lines;

		/** Working hours of one weekday: number is the weekday, body and footer the from and to times. */
		public static class Line implements Serializable {
			public int number;
			public String body;
			public String footer;

			public Line(int weekday, String userId, int locationId, String workingHoursTypeId,
					boolean isHoliday, String fromTime, String toTime) {
				number = weekday;
				body = fromTime;
				footer = toTime;
			}
		}
	}
}
