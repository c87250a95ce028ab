package com.selsadex.model.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Meter whose ruler runs bottom to top (higher readings above), one column of a row of meters
 * inside a CustomScrollView; the user slides it up or down to pick a value. While a finger is on
 * the ruler the scroll view does not scroll.
 */
public class VerticalMeterView extends MeterView {

	/**
	 * Told the value under the marker each time it changes.
	 */
	public interface VerticalMeterListener {
		void onValueChanged(double value, boolean normal);
	}

	/**
	 * On the ruler: stops the scroll view from scrolling while a finger is on the ruler.
	 */
	public static class RulerTouchListener implements View.OnTouchListener {
		private final VerticalMeterView meter;

		public RulerTouchListener(VerticalMeterView meter) {
			this.meter = meter;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getActionMasked();
			if (meter.scrollView != null) {
				if (action == MotionEvent.ACTION_DOWN) {
					meter.scrollView.setAllowScrolling(false);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					meter.scrollView.setAllowScrolling(true);
				}
			}
			// The ruler itself handles the slide.
			return false;
		}
	}

	/**
	 * On the scroll view: lets it scroll again once the finger is lifted, also when the finger
	 * left the ruler before.
	 */
	public static class ScrollTouchListener implements View.OnTouchListener {
		private final VerticalMeterView meter;

		public ScrollTouchListener(VerticalMeterView meter) {
			this.meter = meter;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getActionMasked();
			if (meter.scrollView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
				meter.scrollView.setAllowScrolling(true);
			}
			return false;
		}
	}

	/** Inset of the ticks from the ruler's left edge, shared by every vertical meter. */
	public static float sidePadding;

	public CustomScrollView scrollView;
	public int screenWidth;
	/** Width of the ruler. */
	public int segmentWidth;
	/** Height of the ruler. */
	public float meterHeight;

	private VerticalMeterListener listener;

	public VerticalMeterView(Context context) {
		super(context, null);
	}

	public VerticalMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVerticalMeterViewListener(VerticalMeterListener listener) {
		this.listener = listener;
	}

	@Override
	protected boolean isVertical() {
		return true;
	}

	@Override
	protected float getSidePadding() {
		return sidePadding;
	}

	@Override
	protected void notifyValue(double value, boolean normal) {
		if (listener != null) {
			listener.onValueChanged(value, normal);
		}
	}
}
