/*
 * Supplies a ViewPager with three pages, each inflated from its own layout when the pager asks for
 * that position and removed again when the pager destroys it. instantiateItem adds the inflated
 * view to the pager and returns that same view as the page key, which isViewFromObject then
 * matches by identity.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;


public final class HomePagerAdapter extends PagerAdapter
{
	View currentPage;

	@Override
	public final void destroyItem(View viewPager, int position, Object page)
	{
		((ViewPager) viewPager).removeView((View) page);
	}

	@Override
	public final int getCount()
	{
		// Fixed at three, so the pager only asks for positions 0, 1 and 2, the three cases in
		// instantiateItem.
		return 3;
	}

	@Override
	public final Object instantiateItem(View viewPager, int position)
	{
		LayoutInflater layoutInflater = (LayoutInflater) viewPager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each page is inflated without a parent and then added at child index 0 of the pager.
		// Because the returned key is the view itself, destroyItem can cast it back to View and
		// remove it.
		switch (position)
		{
			case 0:
			{
				currentPage = layoutInflater.inflate(R.layout.fragment_home1, null);
				((ViewPager) viewPager).addView(currentPage, 0);
			}
			break;

			case 1:
			{
				currentPage = layoutInflater.inflate(R.layout.fragment_home2, null);
				((ViewPager) viewPager).addView(currentPage, 0);
			}
			break;

			case 2:
			{
				currentPage = layoutInflater.inflate(R.layout.fragment_home3, null);
				((ViewPager) viewPager).addView(currentPage, 0);
			}
			break;

			default:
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
		// No pager state is saved, so nothing is restored from this adapter.
		return null;
	}

}
