/*
 * Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer), which is not served; the
 * shrunk field names its caller writes are kept. How one series is drawn. Sizes are in pixels.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	/** Colour of the line, points and value labels. */
	public int a = 0xFF0000FF;
	/** Marker of each point, or null for none. */
	public PointStyle m;
	/** Radius of the point markers. */
	public float n = 3;
	/** Whether point markers are filled. */
	public boolean k;
	/** Width of the line. */
	public float o = 1;
	/** Whether each point's value is written next to it. */
	public boolean b;
	/** Whether point markers are drawn at all. */
	public boolean j;
	/** Text size of the value labels. */
	public float f = 10;
	/** Text size of the axis labels. */
	public float d_3 = 10;
	/** Gap between a point and its value label. */
	public float c = 5;
}
