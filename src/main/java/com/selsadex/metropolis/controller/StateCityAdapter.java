/*
 * Adapts a list of PatientRegistration entries into spinner rows that show each entry's given and
 * family name. getView and getDropDownView share buildView, which inflates a row only when no
 * recycled view is passed in. It keeps the row's TextView in a SpinnerViewHolder stored as the
 * view tag.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsadex.metropolis.R;
import com.selsadex.view.PatientRegistration;

import java.util.ArrayList;

public final class StateCityAdapter extends BaseAdapter
{

	/**
	 * This is the caller's list itself, so its current size and order are read on each getCount
	 * and each bind.
	 */
	public ArrayList<PatientRegistration> items;
	private LayoutInflater inflater;

	public StateCityAdapter(Context context, ArrayList<PatientRegistration> entries) 
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = entries;
	}

	private View buildView(int position, View convertView, ViewGroup parent) 
	{
		SpinnerViewHolder holder;
		// Check if the row is used for the first time
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.layout_spnr_item_lab_test, parent, false);
			holder = new SpinnerViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.txtStateCityName);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (SpinnerViewHolder) convertView.getTag();
		}

		PatientRegistration item = getEntry(position);
		// The two names are joined with one space, so given "A" and family "B" show "A B". A null
		// part is printed as "null".
		holder.titleText.setText(item.givenName + " " + item.familyName);

		return convertView;
	}	


	@Override
	public final int getCount() 
	{
		return items.size();
	}

	public final PatientRegistration getEntry(int position) 
	{
		return items.get(position);
	}

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) 
	{		
		return buildView(position, convertView, parent);
	}

	@Override
	public final Object getItem(int position) 
	{
		return getEntry(position);
	}

	@Override
	public final long getItemId(int position) 
	{
		// Every entry reports id 0.
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		return buildView(position, convertView, parent);
	}

}
