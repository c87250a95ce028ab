package com.selsadex.xtremum.view;

import android.view.View;

import com.selsadex.model.LabTest;
import com.selsadex.model.custom.views.SwipeDeleteHelper;

final class LabtestFragment$10 implements SwipeDeleteHelper.SwipeCallback {
    final LabtestFragment fragment;

    LabtestFragment$10(LabtestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final SwipeDeleteHelper.UndoAction onSwipe(final int position) {
        // The undo action reads this field when it runs rather than a copy, so it always holds the
        // latest dismissed test.
        fragment.removedLabtest = (LabTest) fragment.labtestAdapter.getItem(position);
        fragment.labtestAdapter.remove(position);

        if (fragment.labtestAdapter.getCount() == 0) {
            fragment.emptyView.setVisibility(View.VISIBLE);
            fragment.labtestList.setVisibility(View.GONE);
        } // end of if()
        fragment.labtestStore.removeLabTest(fragment.removedLabtest);
        fragment.labtestList.setAdapter(fragment.labtestAdapter);
        // The position is kept so undo reinserts at the same index.
        return new LabtestFragment$10$1(this, position);
    }
}
