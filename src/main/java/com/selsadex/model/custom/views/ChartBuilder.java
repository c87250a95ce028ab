package com.selsadex.model.custom.views;

import android.app.Activity;
import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Holds what a vital trend chart is built from: the screen's context, the series (dataset) and
 * how they are drawn (renderer). The caller fills both, one series renderer per series; the
 * comparators ChartBuilder$1..$3 order its dates and values.
 */
public class ChartBuilder {

	public Context context;
	public XYMultipleSeriesDataset dataset;
	public XYMultipleSeriesRenderer renderer;

	public ChartBuilder(Activity activity) {
		this.context = activity;
		this.dataset = new XYMultipleSeriesDataset();
		this.renderer = new XYMultipleSeriesRenderer();
	}

	/**
	 * Space to leave above and below the plotted values on the value axis: a tenth of the largest
	 * value, rounded up, and at least 1 (120 gives 12).
	 */
	public static int getAxisMargin(double highestValue) {
		return Math.max(1, (int) Math.ceil(Math.abs(highestValue) / 10.0));
	}
}
