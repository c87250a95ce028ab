package com.selsadex.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selsadex.Logger;

/**
 * ViewPager with a background picture that scrolls slower than the pages: over all pages it moves
 * by its own width less the pager's, so it spans the whole set once.
 */
public class ViewPagerParallax extends ViewPager {

	private static final String TAG = ViewPagerParallax.class.getName();

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect source = new Rect();
	private final RectF destination = new RectF();
	private Bitmap background;
	private int maxPages = 1;

	public ViewPagerParallax(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public ViewPagerParallax(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * Number of pages the background spans.
	 */
	public void set_max_pages(int maxPages) {
		this.maxPages = Math.max(1, maxPages);
		invalidate();
	}

	/**
	 * Uses the bitmap drawable resId as the background.
	 */
	public void setBackgroundAsset(int resId) {
		background = BitmapFactory.decodeResource(getResources(), resId);
		if (background == null) {
			Logger.error(TAG, "Background is not a bitmap: " + resId);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (background != null && width > 0 && height > 0) {
			// The picture is scaled to the pager's height, but never narrower than the pager.
			float scale = Math.max((float) height / background.getHeight(), (float) width / background.getWidth());
			float scaledWidth = background.getWidth() * scale;
			float travel = scaledWidth - width;
			float maxScroll = (float) width * (maxPages - 1);
			float progress = maxScroll > 0 ? Math.min(1f, Math.max(0f, getScrollX() / maxScroll)) : 0f;
			// The canvas is already moved by scrollX, so the picture is placed from there.
			float left = getScrollX() - travel * progress;
			source.set(0, 0, background.getWidth(), background.getHeight());
			destination.set(left, 0, left + scaledWidth, background.getHeight() * scale);
			canvas.drawBitmap(background, source, destination, paint);
		}
		super.onDraw(canvas);
	}
}
