package com.selsadex.model.entity;

/**
 * A hospital found by the master search.
 */
public class Flagged extends Element2 {
	/** The hospital is registered on the platform. */
	public boolean selected;
}
