/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine.renderer), which is not served;
 * the shrunk member names of its caller are kept. The axis ranges, the pan limits and one
 * XYSeriesRenderer per series. Only scale 0 exists here.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	/** One renderer per series, in the dataset's order. */
	public final List<XYSeriesRenderer> s = new ArrayList<>();
	/** Pan limits {minX, maxX, minY, maxY}, or null for none. */
	public double[] U;

	private double minX = Double.NaN;
	private double maxX = Double.NaN;
	private double minY = Double.NaN;
	private double maxY = Double.NaN;
	private boolean panEnabled;

	private static void checkScale(int scale) {
		if (scale != 0) {
			throw new IllegalArgumentException("Only scale 0 is supported");
		}
	}

	/** The number of series renderers (getSeriesRendererCount). */
	public int a() {
		return s.size();
	}

	/** Sets the x-axis minimum (setXAxisMin). */
	public void a(double value, int scale) {
		checkScale(scale);
		minX = value;
	}

	/** Sets the x-axis maximum (setXAxisMax). */
	public void b(double value, int scale) {
		checkScale(scale);
		maxX = value;
	}

	/** Sets the y-axis minimum (setYAxisMin). */
	public void c(double value, int scale) {
		checkScale(scale);
		minY = value;
	}

	/** Sets the y-axis maximum (setYAxisMax). */
	public void d(double value, int scale) {
		checkScale(scale);
		maxY = value;
	}

	/** Lets the user pan the shown range by dragging, within the pan limits U. */
	public void e() {
		panEnabled = true;
	}

	public boolean isPanEnabled() {
		return panEnabled;
	}

	/** {minX, maxX, minY, maxY}; a bound never set is NaN. */
	public double[] getRange() {
		return new double[] {minX, maxX, minY, maxY};
	}

	/** Sets the shown range. */
	public void setRange(double[] range) {
		minX = range[0];
		maxX = range[1];
		minY = range[2];
		maxY = range[3];
	}
}
