/*
 * Builds the collapsed title rows for an expandable list of BaseEntry items. For each position,
 * getTitleView either asks the subclass for a custom view or inflates the shared row layout,
 * passes the item through the subclass's prepareItem, and fills the title, four subtitles and
 * date. getContentView only logs and returns null.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.model.BaseEntry;

public abstract class ItemRowAdapter extends com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter<BaseEntry> {
	
	/**
	 * Holds the last row built by getTitleView and is overwritten on every call, so it only refers
	 * to the most recent row.
	 */
	protected View rowView;

	TextView title;
	TextView subTitle1;
	TextView subTitle2;
	TextView subTitle3;
	TextView subTitle4;
	TextView date;
	
	private BaseEntry currentItem;
	private Context context;
    
	// in case where we would like to use differnt custom view
	public boolean useCustomView;
	public boolean highlighted;
	
	private LayoutInflater inflater;
	
	protected ItemRowAdapter()
	{
		super(null, 0,0,0, null);
	}	
	
	/**
	 * Rows go in the library's own title and content holders and are inflated with context.
	 */
	protected ItemRowAdapter(Context context)
	{
		super(context, null);
		this.context = context;
	}
	
	public abstract View createCustomView();
	
	// builds the row view for the given position
	@Override
    public final View getTitleView(int position, View convertView, ViewGroup parent) 
    {
		// convertView is not reused. The custom branch replaces it with createCustomView's result
		// and the other branch with a freshly inflated row, so every call creates a new view.
		rowView = convertView;
		if(useCustomView)
		{
			// This branch skips getItem and prepareItem, so the custom view gets no item data from
			// this method.
			rowView = createCustomView();
		}
		else if(!useCustomView)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowConvertView = inflater.inflate(R.layout.row_fragment_view, null);
			currentItem = getItem(position);
			// prepareItem's result replaces the item. The field reads below dereference it, so it
			// must not return null.
			currentItem = prepareItem(currentItem);

			title = (TextView)rowConvertView.findViewById(R.id.txtTitle);
			subTitle1 = (TextView)rowConvertView.findViewById(R.id.txtSubTitle1);
			subTitle2 = (TextView)rowConvertView.findViewById(R.id.txtSubTitle2);
			subTitle3 = (TextView)rowConvertView.findViewById(R.id.txtSubTitle3);
			subTitle4 = (TextView)rowConvertView.findViewById(R.id.txtSubTitle4);
			date = (TextView)rowConvertView.findViewById(R.id.txtDate);
			
			// Each text field is shown only when it is non-null and not blank after trim;
			// otherwise its view is set to GONE so the row closes up. For example, a subtitle of "
			// " hides that TextView.
			if(currentItem.title != null && currentItem.title.trim().length() > 0)
			{
				title.setText(currentItem.title);	
	            title.setVisibility(View.VISIBLE);
			}
			else
			{
				title.setVisibility(View.GONE);
			}
			
			if(currentItem.subTitle2 != null && currentItem.subTitle2.trim().length() > 0)
			{
				subTitle2.setText(currentItem.subTitle2);
				subTitle2.setVisibility(View.VISIBLE);
				
			}
			else
			{
				subTitle2.setVisibility(View.GONE);
			}
			
			
			if(currentItem.subTitle1 != null && currentItem.subTitle1.trim().length() > 0)
			{
				subTitle1.setText(currentItem.subTitle1);
				subTitle1.setVisibility(View.VISIBLE);
				
			  }
			else
			  {
				subTitle1.setVisibility(View.GONE);  
			  }   
			
			
			  if(currentItem.subTitle3 != null &&  currentItem.subTitle3.trim().length() > 0)
			  {
				subTitle3.setText(currentItem.subTitle3);
				subTitle3.setVisibility(View.VISIBLE);
				
			  }
			  else
			  {
				subTitle3.setVisibility(View.GONE);  
			  } 
			  
			  
			  
			if(currentItem.subTitle4 != null && currentItem.subTitle4.trim().length() > 0)
			  {
				subTitle4.setText(currentItem.subTitle4);
				subTitle4.setVisibility(View.VISIBLE);
				
			  }
			  else
			  {
				subTitle4.setVisibility(View.GONE);  
			  } 
			
			// The date is set with no blank check, and its visibility is not changed here.
			date.setText(currentItem.date);

			rowView = rowConvertView;
		}
	    return rowView;
	}
	   
	   public abstract BaseEntry prepareItem(BaseEntry item);
	   
	   @Override
	    public final View getContentView(int position, View convertView, ViewGroup parent) {

	        Logger.log("Content", "Content");
	        return null;
	    }

}
