/*
 * Gives ViewPager.OnPageChangeListener a local name and adds no methods of its own.
 */
package com.selsadex.xtremum.view;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener { }
