/*
 * Shows a list of lab test entries held as ContactInfo objects, each with a name, an optional note
 * and a price. Each row can expand or collapse its note and can request its own deletion. Rows are
 * recycled through a ViewHolder kept in the view tag. The show and hide icons flip the entry's
 * enabled flag and redraw the list, while the delete icon reports the row position to the
 * ItemRemoveListener, which performs the actual removal.
 */
package com.selsadex.metropolis.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsadex.metropolis.R;
import com.selsadex.model.AppUtils;
import com.selsadex.model.ContactInfo;
import com.selsadex.xtremum.TypefaceTextView;

import java.text.NumberFormat;
import java.util.ArrayList;

public final class LabTestAdapter extends BaseAdapter 
{

	/**
	 * After construction this refers to the caller's list, so changes made outside appear once
	 * notifyDataSetChanged is called.
	 */
	public ArrayList<ContactInfo> items = new ArrayList<ContactInfo>();
	private NumberFormat priceFormat;
	private LayoutInflater inflater;
	private Activity activity;
	private ItemRemoveListener listener;
	/**
	 * Shared by all rows and reassigned on every getView call, so it only refers to the row
	 * currently being bound.
	 */
	private ViewHolder holder;

	public LabTestAdapter(Activity activity, ArrayList<ContactInfo> objects, ItemRemoveListener listener) 
	{
		this.activity = activity;		
		items = objects;
		inflater = this.activity.getLayoutInflater();
		priceFormat = AppUtils.getPriceFormat();
		this.listener = listener;

	}

	@Override
	public final int getCount() 
	{
		return items.size();
	}

	@Override
	public final Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) 
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{

		final ContactInfo contact = items.get(position);

		// Check if the row is used for the first time
		if (convertView == null) 
		{

			convertView = inflater.inflate(R.layout.labtest_search_table_row, null, false);
			holder = new ViewHolder();
			holder.nameView = (TypefaceTextView) convertView.findViewById(R.id.txtLabtestName);
			holder.descView = (TypefaceTextView) convertView.findViewById(R.id.txtLabtestDesc);
			holder.priceView = (TypefaceTextView) convertView.findViewById(R.id.txtLabtestPrice);
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.imgDelete);
			holder.showNoteIcon = (ImageView) convertView.findViewById(R.id.imgNoteShow);
			holder.hideNoteIcon = (ImageView) convertView.findViewById(R.id.imgNoteHide);
			holder.noteLayout = (LinearLayout) convertView.findViewById(R.id.lnrDesp);
			convertView.setTag(holder);
		} 
		else 
		{
			// and recycle the existing view
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameView.setText(contact.title);
		// Click listeners are replaced on each bind, so a recycled row acts on the entry it now
		// shows rather than the one it held before.
		holder.showNoteIcon.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				contact.enabled = true;
				notifyDataSetChanged();
			}
		});
		holder.hideNoteIcon.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				contact.enabled = false;
				notifyDataSetChanged();
			}
		});

		// enabled means the note is expanded: the description, the note area and the hide icon are
		// shown.
		if (contact.enabled) 
		{
			holder.descView.setVisibility(View.VISIBLE);
			holder.showNoteIcon.setVisibility(View.GONE);
			holder.hideNoteIcon.setVisibility(View.VISIBLE);
			holder.noteLayout.setVisibility(View.VISIBLE);
		} 
		else 
		{
			holder.descView.setVisibility(View.GONE);
			holder.showNoteIcon.setVisibility(View.VISIBLE);
			holder.hideNoteIcon.setVisibility(View.GONE);	
			holder.noteLayout.setVisibility(View.GONE);
		}

		// This overrides the show icon visibility set just above. The icon appears only when the
		// note is non-blank and the row is collapsed, so a row without a note offers no expand
		// icon.
		if (contact.notes != null && contact.notes.trim().length() > 0 && !contact.enabled) 
		{
			holder.showNoteIcon.setVisibility(View.VISIBLE);
		} 
		else 
		{
			holder.showNoteIcon.setVisibility(View.GONE);
		}

		if (contact.notes != null && contact.notes.trim().length() > 0) 
		{
			holder.descView.setText(contact.notes);
		}

		holder.deleteIcon.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				// position is captured when the row is bound, so rows keep their old positions
				// after a removal until the list is redrawn.
				listener.onItemRemoved(position);
			}
		});

		if (contact.address != null && contact.address.trim().length() > 0) 
		{
			// The address field holds the price as text and is parsed as a float, so for example
			// "499" is formatted as 499.0 with the app price format. Non-numeric text makes
			// getView throw NumberFormatException.
			holder.priceView.setText(priceFormat.format(Float.parseFloat(contact.address)));
		}
		else 
		{
			holder.priceView.setText("");
		}
		return convertView;
	}

	private final class ViewHolder
	{
		TypefaceTextView nameView;
		TypefaceTextView descView;
		TypefaceTextView priceView;
		ImageView deleteIcon;
		ImageView showNoteIcon;
		ImageView hideNoteIcon;
		LinearLayout noteLayout;

	}

}
