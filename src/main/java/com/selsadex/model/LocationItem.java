package com.selsadex.model;

import java.io.Serializable;

/**
 * A lab or collection-centre location, as kept in the Location table. Serializable, because a
 * screen hands it on to the lab details screen as an Intent extra.
 */
public class LocationItem implements Serializable {
	public String locationId;
	public String locationName;
	public String street;
	public String area;
	public String accountId;
	public String primaryNumber;
	public String secondaryNumber;
	public String locationEmail;
	public String faxNumber;
	public String isDeleted;
	public String primaryContactType;
	public String secondaryContactType;
	public String country;
	public String state;
	public String city;
	public String zipcode;
	public String lastTimestamp;
	/** Address of the location's image; urlBytes holds the downloaded image. */
	public String url;
	public byte[] urlBytes;
	/** Null when the server sent no coordinates. */
	public Double latitude;
	public Double longitude;
	public String locationType;
	public int cityId;
	/** The mlov id of the primary code for a primary location. */
	public String isPrimary;
	/** When the user last picked this location, in AppConstants.dateTimeFormat. */
	public String recentSearch;
	/** Distance from the user in metres, or -1 when unknown. */
	public double distance = -1;
}
