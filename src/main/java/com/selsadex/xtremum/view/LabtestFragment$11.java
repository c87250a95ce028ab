package com.selsadex.xtremum.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class LabtestFragment$11 implements DatePickerDialog.OnDateSetListener {
	final LabtestFragment fragment;

	LabtestFragment$11(LabtestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, so it indexes monthNames directly; 2 selects monthNames[2].
		String dateString = fragment.monthNames[monthOfYear];
		fragment.txtMonthYear.setText(dateString + "," + year);
		// The list then scrolls to the row found for the picked date.
		int position = fragment.getPositionForDate(dayOfMonth, monthOfYear, year);
		fragment.labtestList.smoothScrollToPosition(position);
	}
}
