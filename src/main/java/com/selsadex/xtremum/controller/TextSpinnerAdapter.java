/*
 * Shows a list of strings in a spinner, using the same row layout and binding for the closed
 * spinner and its drop-down list.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;


import java.util.ArrayList;

public final class TextSpinnerAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;

	public TextSpinnerAdapter(Context context, int resourceId, ArrayList<String> items) {
		super(context, resourceId, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Routing both views through createView keeps the selected row and the drop-down rows
	 * identical.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);

	}

	/**
	 * Inflates a row only when no recycled view is given and keeps its TextView in a tagged
	 * holder. The text comes from ArrayAdapter's list at that position.
	 */
	private View createView(int position, View convertView, ViewGroup parent) {
		SpinnerItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_spnr_item_lab_test, parent, false);
			holder = new SpinnerItemHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.txtStateCityName);
			convertView.setTag(holder);
		} else {
			holder = (SpinnerItemHolder) convertView.getTag();
		}
		String item = getItem(position);
		holder.nameView.setText(item);

		return convertView;
	}
}
