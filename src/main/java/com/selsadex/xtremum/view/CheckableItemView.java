/*
 * Horizontal list row that lays out a text container and an image side by side and paints itself
 * from its own bitmap cache. The constructor builds both children once. setImage swaps the picture
 * and setChecked records state, and each of these drops the cache so the next onDraw renders
 * again. getDrawingCache and isDrawingCacheEnabled are overridden to report that private bitmap
 * and flag rather than the platform's.
 */
package com.selsadex.xtremum.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsadex.xtremum.widget.XtrGenericSearchMenu;

public final class CheckableItemView extends LinearLayout
{
	public static final String searchMenuClassName = XtrGenericSearchMenu.class.getName();

	/**
	 * Taken from system display metrics rather than the view's context, and read once when the
	 * class loads.
	 */
	private static final float density = Resources.getSystem().getDisplayMetrics().density;

	private LinearLayout textContainer;
	private ImageView imageView;
	private Bitmap cache;
	private boolean cacheEnabled;
	private Paint paint;
	private boolean checked;

	public CheckableItemView(final Context context)
	{
		super(context);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		textContainer = new LinearLayout(getContext());
		textContainer.setOrientation(HORIZONTAL);
		textContainer.setGravity(Gravity.CENTER_VERTICAL);
		// The fixed height of 86.7 dp is truncated to whole pixels, e.g. 173 px at density 2. The
		// weights 3 and 1 give this container three quarters of the width left after padding, and
		// the image the rest.
		textContainer.setLayoutParams(new LayoutParams(0, (int) (86.7F * density), 3));
		addView(textContainer);

		imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(imageView);

		// Left padding only, 17 dp, e.g. 34 px at density 2.
		setPadding((int) (17 * density), 0, 0, 0);
		checked = false;
		this.paint = new Paint();
		cacheEnabled = true;
	}

	@Override
	public Bitmap getDrawingCache()
	{
		return cache;
	}

	@Override
	public boolean isDrawingCacheEnabled()
	{
		return cacheEnabled;
	}

	public static void reset()
	{

	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		// The first draw renders into a canvas-sized bitmap, and later draws of the same size reuse it.
		// setChecked and both setImage overloads drop the bitmap to force a re-render.
		if (isDrawingCacheEnabled())
		{
			if (cache == null || cache.getWidth() != canvas.getWidth() || cache.getHeight() != canvas.getHeight())
			{
				cache = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas s = new Canvas(cache);
				super.draw(s);
			}
			canvas.drawBitmap(cache, 0, 0, paint);
		}
		else
		{
			super.onDraw(canvas);
		}
	}

	public void setChecked(boolean checked)
	{
		// Only a real change clears the cache; repeating the current value keeps the bitmap.
		if (checked != this.checked)
		{
			this.checked = checked;
			cache = null;
		}
	}

	@Override
	public void setDrawingCacheEnabled(final boolean enabled)
	{
		cacheEnabled = enabled;
	}

	public void setImage(int resource)
	{
		imageView.setImageResource(resource);
		cache = null;
	}

	public void setImage(Drawable drawable)
	{
		imageView.setImageDrawable(drawable);
		cache = null;
	}
}
