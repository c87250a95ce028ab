package com.selsadex.xtremum.view;

import android.view.View;

final class LabtestFragment$7 implements View.OnClickListener {
    final LabtestFragment fragment;

    LabtestFragment$7(LabtestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // rowHelper may still be null here, so it is reset only when present.
        if (fragment.rowHelper != null) {
            fragment.rowHelper.commitPending();
        }

        fragment.contentLayout.setVisibility(View.VISIBLE);
        fragment.searchLayout.setVisibility(View.GONE);
        fragment.showLabtests();
    }
}
