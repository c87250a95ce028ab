/*
 * Supplies three intro pages to a ViewPager, each inflated from the same layout with a different
 * string in its text view. instantiateItem adds the new page to the pager and returns the view
 * itself as the page key. isViewFromObject matches that key by identity, and destroyItem removes
 * it.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selsadex.metropolis.R;

public final class IntroPagerAdapter extends PagerAdapter
{

	Context context;
	/**
	 * currentPage and pageText refer only to the most recently instantiated page.
	 */
	View currentPage;
	TextView pageText;

	public IntroPagerAdapter(Context context) 
	{
		this.context = context;
	}

	@Override
	public final void destroyItem(View collection, final int position, Object view) 
	{
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public final int getCount() 
	{
		// A fixed count of three, matching switch positions 0 to 2 in instantiateItem.
		return 3;
	}

	@Override
	public final Object instantiateItem(View collection, final int position) 
	{
		LayoutInflater layoutInflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (position) 
		{
		case 0:
			// Inflated with a null root, so the pager supplies the layout params when the view is
			// added.
			currentPage = layoutInflater.inflate(R.layout.fragment_home1, null);
			
			((ViewPager) collection).addView(currentPage, 0);
			pageText = (TextView) currentPage.findViewById(R.id.txtHome1);
			pageText.setText(context.getResources().getString(R.string.HomeScreenTextFirst));
			
			break;

		case 1:
			currentPage = layoutInflater.inflate(R.layout.fragment_home1, null);
			
			((ViewPager) collection).addView(currentPage, 0);
			
			pageText = (TextView) currentPage.findViewById(R.id.txtHome1);
			pageText.setText(context.getResources().getString(R.string.HomeScreenTextSecond));
			
			break;

		case 2:
			currentPage = layoutInflater.inflate(R.layout.fragment_home1, null);
			
			((ViewPager) collection).addView(currentPage, 0);
			
			pageText = (TextView) currentPage.findViewById(R.id.txtHome1);
			pageText.setText(context.getResources().getString(R.string.HomeScreenTextThird));
			
			break;
		}

		return currentPage;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) 
	{
		return view == ((View) object);
	}

	@Override
	public final Parcelable saveState() 
	{
		// Returning null means the adapter keeps no state across the pager's save and restore.
		return null;
	}

}
