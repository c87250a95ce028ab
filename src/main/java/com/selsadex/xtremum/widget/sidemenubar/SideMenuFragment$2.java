package com.selsadex.xtremum.widget.sidemenubar;

/**
 * Only the "SideImageSetting" action copies the member's photo into the adapter; other actions do
 * nothing. familyMember must be non-null for that action.
 */
public final class SideMenuFragment$2 implements Runnable {

	public SideMenuFragment$2(SideMenuFragment fragment, String action) {
		this.fragment = fragment;
		this.action = action;
	}

	@Override
	public final void run() {
		if (action.equals("SideImageSetting")) {
			fragment.menuAdapter.photo = fragment.familyMember.photo;
			fragment.menuAdapter.notifyDataSetChanged();
		}
	}

	final SideMenuFragment fragment;
	final String action;
}
