package com.selsadex.xtremum.view;

import android.support.v4.view.ViewPager;

/**
 * Page-change listener that moves the pager padding between the left and right edges.
 */
final class PagerPaddingListener implements ViewPager.OnPageChangeListener {
	final FamilyMemberProfile profile;

	PagerPaddingListener(FamilyMemberProfile profile) {
		this.profile = profile;
	}

	@Override
	public final void onPageScrollStateChanged(int i) {
	}

	@Override
	public final void onPageScrolled(int i, float f, int j) {
	}

	@Override
	public final void onPageSelected(int i) {
		// On the last page, padding moves to the right; otherwise it goes on the left.
		if (i == profile.pager.getAdapter().getCount() - 1)
			profile.pager.setPadding(0, 0, profile.pagePadding, 0);
		else
			profile.pager.setPadding(profile.pagePadding, 0, 0, 0);
	}
}
