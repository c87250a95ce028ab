/*
 * Groups a search menu with its scale, offsets and size in public mutable fields, and only the
 * menu is set at construction.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.widget.XtrGenericSearchMenu;

public class SearchMenuParams {

	public static final String TAG = SearchMenuParams.class.getName();

	public XtrGenericSearchMenu menu;
	public float scale;
	public int offsetX;
	public int offsetY;
	public int height;
	public int width;

	public SearchMenuParams(XtrGenericSearchMenu menu) {
		this.menu = menu;
	}
}
