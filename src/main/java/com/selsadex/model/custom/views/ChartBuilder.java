package com.selsadex.model.custom.views;

import android.app.Activity;
import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Comparator;
import java.util.Date;

/**
 * Holds what a vital trend chart is built from: the screen's context, the series (dataset) and
 * how they are drawn (renderer). The caller fills both, one series renderer per series; the
 * nested comparators order its dates and values.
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

	/**
	 * Orders the chart's reading dates from earliest to latest.
	 */
	public static final class AscendingDateComparator implements Comparator<Date> {

		final ChartBuilder builder;

		public AscendingDateComparator(ChartBuilder builder) {
			this.builder = builder;
		}

		@Override
		public int compare(Date first, Date second) {
			return first.compareTo(second);
		}
	}

	/**
	 * Orders a series' values from largest to smallest.
	 */
	public static final class DescendingValueComparator implements Comparator<Double> {

		final ChartBuilder builder;

		public DescendingValueComparator(ChartBuilder builder) {
			this.builder = builder;
		}

		@Override
		public int compare(Double first, Double second) {
			return Double.compare(second, first);
		}
	}

	/**
	 * Orders a series' values from smallest to largest, so the first is the minimum and the last the
	 * maximum.
	 */
	public static final class AscendingValueComparator implements Comparator<Double> {

		final ChartBuilder builder;

		public AscendingValueComparator(ChartBuilder builder) {
			this.builder = builder;
		}

		@Override
		public int compare(Double first, Double second) {
			return Double.compare(first, second);
		}
	}
}
