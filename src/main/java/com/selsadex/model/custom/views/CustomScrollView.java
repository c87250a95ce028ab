package com.selsadex.model.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off, so a child (a time-slot grid, a meter) can take
 * vertical drags. Children still get their touches while scrolling is off.
 */
public class CustomScrollView extends ScrollView {

	private boolean allowScrolling = true;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Turns scrolling on or off; it starts on.
	 */
	public void setAllowScrolling(boolean allowScrolling) {
		this.allowScrolling = allowScrolling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return allowScrolling && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!allowScrolling) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
