package com.selsadex.model.entity;

/**
 * A lab found by the master search.
 */
public class Labeled extends Element2 {
	/** The lab is registered on the platform. */
	public boolean active;
	/** The lab's e-mail address. */
	public String text;
}
