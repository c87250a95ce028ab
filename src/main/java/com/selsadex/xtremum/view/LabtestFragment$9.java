package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.view.View;

import com.expandablelist.widget.adapter.RowStateListener;
import com.selsadex.model.LabTest;

final class LabtestFragment$9 implements RowStateListener {
	final LabtestFragment fragment;

	LabtestFragment$9(LabtestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onRowExpanded(int position) {
		// The row view can be null, so the colour is set only when one is returned.
		View row = fragment.labtestAdapter.getRowView(position);
		if (row != null)
			row.setBackgroundColor(fragment.getResources().getColor(R.color.pc_white));
	}

	@Override
	public final void onRowCollapsed(int position) {
		// Collapsing an unsaved row (patientLabtestId null or 0) removes it. A saved row gets its grey
		// background back, and its content view replaces the add layout.
		LabTest labTest = (LabTest) fragment.labtestAdapter.getItem(position);
		if (labTest.patientLabtestId == null || labTest.patientLabtestId == 0) {
			// an unsaved row is dropped
			fragment.labtestAdapter.remove(position);
		} else {
			View row = fragment.labtestAdapter.getRowView(position);
			if (row != null) {
				row.setBackgroundColor(fragment.getResources().getColor(R.color.pc_white_f8f8f8));
				row.findViewById(R.id.rltAddLayout).setVisibility(View.GONE);
				row.findViewById(R.id.lnrContentLayout).setVisibility(View.VISIBLE);
			}
		}
	}
}
