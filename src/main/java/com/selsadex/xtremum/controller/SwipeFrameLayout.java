/*
 * A frame layout that reports four-way swipes to an OnSwipeListener. onInterceptTouchEvent watches
 * touches headed for children and takes over a gesture once it moves mostly sideways past the
 * system touch slop. onTouchEvent then compares the down and up points and calls at most one
 * listener method. Both methods record downX and downY, so a gesture taken over from a child keeps
 * its real start point.
 */
package com.selsadex.xtremum.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeFrameLayout extends FrameLayout 
{

	private Context context;
	private OnSwipeListener swipeListener;
	float downX, upX, downY, upY;
	public SwipeFrameLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context=context;
	}

	private int touchDownX, touchDownY;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		final int action = ev.getAction();

		if (action == MotionEvent.ACTION_DOWN) 
		{
			touchDownX = (int) ev.getX();
			touchDownY = (int) ev.getY();
			downX = ev.getX();
			downY = ev.getY();
		}

		// xDiff and yDiff are measured from the last ACTION_DOWN this method saw, because the
		// touchDown fields change only on down events.
		final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int xDiff = Math.abs(x - touchDownX);
		int yDiff = Math.abs(y - touchDownY);

		// intercept mainly horizontal moves beyond the touch slop
		if (action == MotionEvent.ACTION_MOVE &&  xDiff > touchSlop && xDiff > yDiff)
			return true;
		
		return false;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) 
	{
	    switch (touchevent.getAction()) 
	    {
	    // when user first touches the screen we get x and y coordinate
	    case MotionEvent.ACTION_DOWN: 
	    {
	        downX = touchevent.getX();
	        downY = touchevent.getY();
	        break;
	    }
	    case MotionEvent.ACTION_UP: 
	    {
	        upX = touchevent.getX();
	        upY = touchevent.getY();

	        //we check if finger was moved to right of left
	        if(swipeListener!=null)
	        {
		        // Horizontal is checked first, and vertical is tested only when x moved 20 pixels
		        // or less. For example, down at (100,100) and up at (130,300) reports right, not
		        // down.
		        if(Math.abs(downX-upX)>20)
		        {
			        if (downX < upX)
			            swipeListener.onSwipeRight();

			        if (downX > upX)
			        	swipeListener.onSwipeLeft();
		        }
		        else if(Math.abs(downY-upY)>20)
		        {
			        if (downY < upY)
			        	swipeListener.onSwipeDown(); 
	
			        if (downY > upY)
			        	swipeListener.onSwipeUp();
		        }
	        }
	        
	        break;
	    }
		default:
			break;
	    }
	    // Returning true for every event, including ACTION_DOWN, keeps this view receiving the
	    // rest of the gesture, so ACTION_UP arrives.
	    return true;
	}
	
	public void setOnSwipeListener(OnSwipeListener listener)
	{
		swipeListener=listener;
	}
	
	public interface OnSwipeListener
	{
		void onSwipeUp();
		void onSwipeRight();
		void onSwipeLeft();
		void onSwipeDown();
	}
}
