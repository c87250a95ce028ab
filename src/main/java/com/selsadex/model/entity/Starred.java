package com.selsadex.model.entity;

/**
 * A pharmacy found by the master search.
 */
public class Starred extends Element2 {
	/** The pharmacy is registered on the platform. */
	public boolean archived;
}
