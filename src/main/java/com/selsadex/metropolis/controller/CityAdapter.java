/*
 * Binds a list of city name strings into rows of one item layout, and uses the same row for both
 * the closed spinner view and its drop-down list. Both getView and getDropDownView delegate to
 * buildView. That method inflates a row only when no recycled view is passed in, and caches the
 * row's TextView in a CityViewHolder stored as the view's tag.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsadex.metropolis.R;

import java.util.ArrayList;

public final class CityAdapter extends ArrayAdapter<String>
{

	private LayoutInflater inflater;

	public CityAdapter(Context context, ArrayList<String> objects) 
	{
		super(context, R.layout.layout_list_item_city, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Recycled rows already carry their holder as a tag, so findViewById runs once per inflated
	 * row rather than on every bind. The text is then set from getItem for the requested position.
	 */
	private View buildView(int position, View convertView, ViewGroup parent) 
	{
		CityViewHolder holder;
		// Check if the row is used for the first time
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.layout_list_item_city, parent, false);
			holder = new CityViewHolder();
			holder.cityName = (TextView) convertView.findViewById(R.id.txtCityName);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (CityViewHolder) convertView.getTag();
		}

		String item = getItem(position);
		holder.cityName.setText(item);
		
		return convertView;
	}	
	
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) 
	{		
		return buildView(position, convertView, parent);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		return buildView(position, convertView, parent);
	}

}
