/*
 * Lets a search menu swap the list's real adapter through the public wrappedAdapter field, while
 * the ListView keeps this object as its adapter. Besides forwarding calls, getView hands the row
 * at the menu's last highlighted position to the menu's highlight container. Observers are not
 * stored here, so one registered before wrappedAdapter is set is not carried over to it.
 */
package com.selsadex.xtremum.controller;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.selsadex.xtremum.view.ViewAttacher;
import com.selsadex.xtremum.widget.XtrGenericSearchMenu;

/**
 * Forwards every ListAdapter call to wrappedAdapter. While that is null, each call returns a fixed
 * default (0, 1, true, false or null), and observers are not registered.
 */
public class SearchListAdapter  implements ListAdapter
{
	 public static final String CLASS_NAME = SearchListAdapter.class.getName();
	 public ListAdapter wrappedAdapter;
	    
	 private Context context;
	 private XtrGenericSearchMenu searchMenu;
	    
	 public SearchListAdapter(final Context context, XtrGenericSearchMenu genericSearchMenu)
	 {
		searchMenu = genericSearchMenu;
	    this.context = context;
	 }
	    
	 @Override
	 public boolean areAllItemsEnabled()
	 {
	 	return wrappedAdapter != null ? wrappedAdapter.areAllItemsEnabled() : false;
	 }
	 
	 @Override
	 public int getCount()
	 {
		 return wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
	 }

	 @Override
	 public Object getItem(int position)
	 {
		 return wrappedAdapter != null ? wrappedAdapter.getItem(position) : null;
	 }

	 @Override
	 public long getItemId(int position)
	 {
		 return wrappedAdapter != null ? wrappedAdapter.getItemId(position) : 0;
	 }

	 @Override
	 public int getItemViewType(int position)
	 {
		 return wrappedAdapter != null ? wrappedAdapter.getItemViewType(position) : 0;
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent)
	 {
		 if (wrappedAdapter != null)
		 {
			 convertView = wrappedAdapter.getView(position, convertView, parent);

			 // attach the highlight to the last highlighted row
			 if(position == searchMenu.getLastHighlightedItemPosition() -1 )
			 {
				ViewAttacher viewAttacher = searchMenu.getHighlightViewContainer();
				
				if(viewAttacher != null)
				{
					// Runs each time that row is bound, including with recycled views, so the
					// container is given whichever view currently shows that position.
					viewAttacher.setView(convertView);
				}
			 }
			 return convertView;
		 } else
		 {
			 return null;
		 }
	 }

	    @Override
	    public int getViewTypeCount()
	    {
	            // ListView rejects a view type count below 1, so the fallback is 1 even when there
	            // are no items.
	            return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() : 1;
	    }

	    @Override
	    public boolean hasStableIds()
	    {
	            return wrappedAdapter != null ? wrappedAdapter.hasStableIds() : false;
	    }

	    @Override
	    public boolean isEmpty()
	    {
	            return wrappedAdapter != null ? wrappedAdapter.isEmpty() : true;
	    }

	    @Override
	    public boolean isEnabled(int position)
	    {
	            return wrappedAdapter != null ? wrappedAdapter.isEnabled(position) : false;
	    }

	    @Override
	    public void registerDataSetObserver(DataSetObserver observer)
	    {
	            if (wrappedAdapter != null)
	            {
	                    wrappedAdapter.registerDataSetObserver(observer);
	            }
	    }

	    @Override
	    public void unregisterDataSetObserver(DataSetObserver observer)
	    {
	            if (wrappedAdapter != null)
	            {
	                    wrappedAdapter.unregisterDataSetObserver(observer);
	            }
	    }
}
