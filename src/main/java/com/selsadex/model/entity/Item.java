package com.selsadex.model.entity;

/**
 * An ambulance service found by the master search.
 */
public class Item extends Element2 {
	/** The service is registered on the platform. */
	public boolean enabled;
	/** The phone number. */
	public String label;
	/** The service type's mlov id and value. */
	public long timestamp2;
	public String value;
}
