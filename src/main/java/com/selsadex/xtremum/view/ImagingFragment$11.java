package com.selsadex.xtremum.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class ImagingFragment$11 implements DatePickerDialog.OnDateSetListener {
   final ImagingFragment fragment;

   ImagingFragment$11(ImagingFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onDateSet(DatePicker picker, int year, int month, int day) {
      // DatePicker months run 0 to 11, so month indexes monthNames directly. Only month and year
      // are shown.
      String monthName = this.fragment.monthNames[month];
      this.fragment.dateText.setText(monthName + "," + year);
      int position = ImagingFragment.access$3000(this.fragment, day, month, year);
      // Scrolls to the row position access$3000 computes from the picked date.
      this.fragment.listView.smoothScrollToPosition(position);
   }
}
