package com.selsadex.model.custom.views;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders the chart's reading dates from earliest to latest.
 */
public final class ChartBuilder$1 implements Comparator<Date> {

	final ChartBuilder builder;

	public ChartBuilder$1(ChartBuilder builder) {
		this.builder = builder;
	}

	@Override
	public int compare(Date first, Date second) {
		return first.compareTo(second);
	}
}
