/*
 * Shows specialities as rows, each with a name and a check icon that is visible only for the
 * option whose numeric key equals selectedId. selectedId is public, so the mark moves when it is
 * reassigned and the adapter is refreshed. Row views are recycled through a tagged holder.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.model.Option;

import java.util.ArrayList;

public final class SpecializationAdapter extends BaseAdapter {

	/**
	 * This is unboxed for comparison, so it must not be null. A value of 0 marks no row unless
	 * some option's key is "0".
	 */
	public Integer selectedId = 0;
	private Activity activity;
	private Context context;
	public ArrayList<Option> items;

	public SpecializationAdapter(Activity activity, ArrayList<Option> items) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		SpecializationViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.specialization_gride_item_layout, null);
			holder = new SpecializationViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.textSpecilaity);
			holder.selectedIcon = (ImageView) view.findViewById(R.id.imgSelected);
			view.setTag(holder);
		} else {
			holder = (SpecializationViewHolder) view.getTag();
			Logger.log("Inside Log View", "LOg View");
		}

		// Each option key must parse as an integer, or binding throws NumberFormatException.
		// Visibility is set in both branches, so a recycled row never keeps another row's mark.
		if (selectedId == Integer.parseInt(items.get(position).key)) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
		holder.nameView.setText(items.get(position).value);
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Regular.ttf");
		holder.nameView.setTypeface(typeface);
		return view;
	}

	public final class SpecializationViewHolder {
		TextView nameView;
		ImageView selectedIcon;
	}
}
