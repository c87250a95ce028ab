/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset (org.achartengine.model), which is not served;
 * the shrunk member names of its callers are kept. The series a chart draws.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	private final List<TimeSeries> series = new ArrayList<>();

	/** Adds a series (addSeries). */
	public synchronized void a(TimeSeries timeSeries) {
		series.add(timeSeries);
	}

	/** The number of series (getSeriesCount). */
	public synchronized int a() {
		return series.size();
	}

	public synchronized TimeSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
