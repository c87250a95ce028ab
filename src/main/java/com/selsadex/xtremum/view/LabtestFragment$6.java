package com.selsadex.xtremum.view;

import android.view.View;
import android.widget.AdapterView;

import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LabTest;

final class LabtestFragment$6 implements AdapterView.OnItemClickListener {
    final LabtestFragment fragment;
    final SearchListAdapter adapter;

    LabtestFragment$6(LabtestFragment fragment, SearchListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        fragment.hideKeyboard(fragment.searchField);
        // The no-match placeholder row is ignored, and only the search field is cleared.
        if (adapter.getDisplayText(position).equals("No result found")) {

        } else {
            LabTest labTest = (LabTest) fragment.searchResults.get(position);
            // A null patientLabtestId marks the test as unsaved: saving takes the add path, and
            // collapsing the row drops it.
            labTest.patientLabtestId = null;
            labTest.recommendedDate = AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a");
            if (fragment.labtestAdapter.getCount() == 0) {
                fragment.labtestList.setVisibility(View.VISIBLE);
                fragment.emptyView.setVisibility(View.GONE);
            }
            fragment.rowHelper.busy = true;
            // The test goes in at the top with swiping blocked (busy) before the add button is clicked.
            fragment.labtestAdapter.add(0, labTest);
            fragment.addButton.performClick();
            fragment.searchField.clearFocus();
            fragment.labtestList.setAdapter(fragment.labtestAdapter);
        }
        fragment.searchField.setText("");
    }
}
