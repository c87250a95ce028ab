package com.selsadex.metropolis;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{
	public CustomViewPager(Context context)
	{
		super(context);
	}
	
	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Swiping starts disabled, so pages change only through setCurrentItem.
	 */
	private boolean swipeEnabled = false;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning false keeps the pager from taking drags, so touches reach the child views.
		if (this.swipeEnabled)
		{
			return super.onInterceptTouchEvent(ev);
		}
		
		return false;
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Drags that no child takes reach the pager here; they page only while swiping is on.
		return this.swipeEnabled && super.onTouchEvent(ev);
	}
	
	public void setSwipe(boolean val)
	{
		this.swipeEnabled = val;
	}
	
}
