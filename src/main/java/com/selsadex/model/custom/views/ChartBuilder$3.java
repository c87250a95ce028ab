package com.selsadex.model.custom.views;

import java.util.Comparator;

/**
 * Orders a series' values from smallest to largest, so the first is the minimum and the last the
 * maximum.
 */
public final class ChartBuilder$3 implements Comparator<Double> {

	final ChartBuilder builder;

	public ChartBuilder$3(ChartBuilder builder) {
		this.builder = builder;
	}

	@Override
	public int compare(Double first, Double second) {
		return Double.compare(first, second);
	}
}
