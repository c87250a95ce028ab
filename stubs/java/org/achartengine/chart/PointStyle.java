/*
 * Stand-in for AChartEngine (org.achartengine), which is not served; its callers use shrunk member
 * names, kept here. The marker drawn at each data point.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
