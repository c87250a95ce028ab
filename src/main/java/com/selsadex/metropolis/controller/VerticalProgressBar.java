/*
 * Draws a standard ProgressBar turned a quarter turn so that it fills from bottom to top.
 * onSizeChanged passes the view's width and height to the superclass swapped, so the bar lays
 * itself out as if it were horizontal. onDraw then rotates the canvas to show that horizontal
 * drawing vertically.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class VerticalProgressBar extends ProgressBar
{
	public VerticalProgressBar(Context p_Context) 
	{
	    super(p_Context);
	}

	public VerticalProgressBar(Context p_Context, AttributeSet p_Attributes)
	{
	    super(p_Context, p_Attributes);
	}

	public VerticalProgressBar(Context p_Context, AttributeSet p_Attributes, int p_nDefStyle) 
	{
	    super(p_Context, p_Attributes, p_nDefStyle);
	}

	protected synchronized void onDraw(Canvas p_Canvas) 
	{
		
	    // Rotating by -90 makes the x axis point up, and shifting by -getHeight() moves the origin
	    // to the bottom edge, so progress drawn along x grows upward.
	    p_Canvas.rotate(-90);
	    p_Canvas.translate(-getHeight(), 0);
	    
	    super.onDraw(p_Canvas);
	    
	}

	protected synchronized void onMeasure(int p_nWidthMeasureSpec, int p_nHeightMeasureSpec)
	{
	    super.onMeasure(p_nWidthMeasureSpec, p_nHeightMeasureSpec);
	}
	
	protected void onSizeChanged(int p_nWidth, int p_nHeight, int p_nOldWidth, int p_nOldHeight)
	{
	    super.onSizeChanged(p_nHeight, p_nWidth, p_nOldHeight, p_nOldWidth);
	}
	
	public synchronized void setProgress(int p_nProgress)
	{
	    super.setProgress(p_nProgress);
	    // postInvalidate queues a redraw of the rotated bar and may be called from a non-UI
	    // thread.
	    postInvalidate();
	}

}
