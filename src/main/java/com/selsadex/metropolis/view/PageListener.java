package com.selsadex.metropolis.view;

import android.support.v4.view.ViewPager;

/**
 * Adds no members of its own to ViewPager.OnPageChangeListener.
 */
public interface PageListener extends ViewPager.OnPageChangeListener {
}
