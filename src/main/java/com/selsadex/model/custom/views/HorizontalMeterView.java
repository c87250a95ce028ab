package com.selsadex.model.custom.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Meter whose ruler runs left to right (lower readings on the left); the user slides it sideways
 * to pick a value.
 */
public class HorizontalMeterView extends MeterView {

	/**
	 * Told the value under the marker each time it changes.
	 */
	public interface HorizontalMeterListener {
		void onValueChanged(HorizontalMeterView meter, double value, boolean normal);
	}

	/** Inset of the ticks from the ruler's top edge, shared by every horizontal meter. */
	public static float sidePadding;

	private HorizontalMeterListener listener;

	public HorizontalMeterView(Context context) {
		super(context, null);
	}

	public HorizontalMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHorizontalMeterViewListener(HorizontalMeterListener listener) {
		this.listener = listener;
	}

	@Override
	protected boolean isVertical() {
		return false;
	}

	@Override
	protected float getSidePadding() {
		return sidePadding;
	}

	@Override
	protected void notifyValue(double value, boolean normal) {
		if (listener != null) {
			listener.onValueChanged(this, value, normal);
		}
	}
}
