package com.selsadex.model.custom.views;

import java.util.Comparator;

/**
 * Orders a series' values from largest to smallest.
 */
public final class ChartBuilder$2 implements Comparator<Double> {

	final ChartBuilder builder;

	public ChartBuilder$2(ChartBuilder builder) {
		this.builder = builder;
	}

	@Override
	public int compare(Double first, Double second) {
		return Double.compare(second, first);
	}
}
