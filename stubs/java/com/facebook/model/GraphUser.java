/*
 * Stand-in for the Facebook Android SDK 3.x GraphUser (com.facebook.model), served only as AARs.
 * A user's profile fields.
 */
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();

	String getBirthday();

	/** The named profile field, or null. */
	Object getProperty(String name);
}
