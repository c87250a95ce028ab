/*
 * Stand-in for AChartEngine's TimeSeries (org.achartengine.model), which is not served. A titled list of
 * (time, value) points in the order added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {

	private final String title;
	private final List<Long> times = new ArrayList<>();
	private final List<Double> values = new ArrayList<>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public synchronized void add(Date time, double value) {
		times.add(time.getTime());
		values.add(value);
	}

	public String getTitle() {
		return title;
	}

	public synchronized int getItemCount() {
		return times.size();
	}

	/** The point's time in milliseconds. */
	public synchronized double getX(int index) {
		return times.get(index);
	}

	public synchronized double getY(int index) {
		return values.get(index);
	}
}
