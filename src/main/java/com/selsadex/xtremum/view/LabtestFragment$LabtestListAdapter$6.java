package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTest;
import com.selsadex.model.custom.views.XtrDateTimePicker;

final class LabtestFragment$LabtestListAdapter$6 implements View.OnClickListener {
    final LabtestFragment.LabtestListAdapter parent;
    final ImageButton button;
    final XtrDateTimePicker datePicker;
    final XtrDateTimePicker timePicker;
    final EditText editText;
    final LabTest labTest;
    final View row;
    final int position;

    LabtestFragment$LabtestListAdapter$6(LabtestFragment.LabtestListAdapter parent, ImageButton button,
            XtrDateTimePicker datePicker, XtrDateTimePicker timePicker, EditText editText, LabTest labTest, View row,
            int position) {
        this.parent = parent;
        this.button = button;
        this.datePicker = datePicker;
        this.timePicker = timePicker;
        this.editText = editText;
        this.labTest = labTest;
        this.row = row;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        // The save button stays hidden for the rest of this save.
        button.setVisibility(View.GONE);

        // Uses "dd MMM, yyyy hh:mm:ss a", the same format the search click stores in recommendedDate.
        String dateString = datePicker.formatDate("dd MMM, yyyy") + " " + timePicker.formatTime("hh:mm:ss a");

        // A blank or whitespace-only name falls back to "Me".
        String performedBy = "Me";
        if (editText.getText().toString().trim().length() > 0)
            performedBy = editText.getText().toString().trim();

        labTest.recommendedBy = performedBy;
        labTest.recommendedDate = dateString;
        // Completed mode saves as COMPL and every other mode as PSCR. labStatusId takes that code's
        // LabStatus mlov id.
        LabTest.ResultStatus status = LabTest.ResultStatus.PSCR;
        if (parent.fragment.mode == LabtestFragment.Mode.COMPLETED)
            status = LabTest.ResultStatus.COMPL;
        
        labTest.labStatusId = parent.fragment.lookupStore.getMlovIdByTypeAndCode("LabStatus", status.toString());
        labTest.status = status;

        // A null patientLabtestId means the test was never saved, so it is added; otherwise it is
        // updated. The spinner stays shown until the save callback.
        final String action = labTest.patientLabtestId != null ? AppConstants.updateAction : AppConstants.addAction;
        ((ProgressBar) row.findViewById(R.id.pbSaving)).setVisibility(View.VISIBLE);
        
        parent.fragment.labtestStore.saveLabTest(labTest, new LabtestFragment$LabtestListAdapter$6$1(this, action));
    } // end of onClick()
}
