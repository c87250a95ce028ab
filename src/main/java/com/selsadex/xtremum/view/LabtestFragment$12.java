package com.selsadex.xtremum.view;

import java.util.Comparator;
import java.util.Date;

final class LabtestFragment$12 implements Comparator<Object> {
	final LabtestFragment fragment;

	LabtestFragment$12(LabtestFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Orders Date objects ascending; any other element type throws ClassCastException.
	 */
	@Override
	public final int compare(Object o1, Object o2) {
		return ((Date) o1).compareTo((Date) o2);
	} // end of compare()
}
