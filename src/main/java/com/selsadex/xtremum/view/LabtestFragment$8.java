package com.selsadex.xtremum.view;

import android.view.View;

final class LabtestFragment$8 implements View.OnClickListener {
	final LabtestFragment fragment;

	LabtestFragment$8(LabtestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		if (fragment.rowHelper != null)
			fragment.rowHelper.commitPending();

		// Fades the content in from fully transparent, hides the search layout and reloads the
		// tests.
		LabtestFragment.animateAlpha(fragment.contentLayout, 0.0f, 1.0f, null);
		fragment.contentLayout.setVisibility(View.VISIBLE);
		fragment.searchLayout.setVisibility(View.GONE);
		fragment.loadLabtests();
	}
}
