/*
 * Stand-in for AChartEngine's TimeChart (org.achartengine.chart), which is not served; the shrunk field
 * name of its caller is kept. Draws the dataset's series over time: axes with date labels on x and value
 * labels on y, a line per series, point markers and value labels as each series' renderer says, and the
 * series titles as a legend.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeChart {

	private static final int X_LABELS = 4;
	private static final int Y_LABELS = 5;

	/** SimpleDateFormat pattern of the x labels; a newline splits a label into lines. */
	public String a = "dd MMM";

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	/** The shown range {minX, maxX, minY, maxY}: the renderer's bounds, unset ones taken from the data. */
	public double[] range() {
		double[] range = renderer.getRange();
		double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < dataset.a(); i++) {
			TimeSeries series = dataset.getSeriesAt(i);
			for (int p = 0; p < series.getItemCount(); p++) {
				data[0] = Math.min(data[0], series.getX(p));
				data[1] = Math.max(data[1], series.getX(p));
				data[2] = Math.min(data[2], series.getY(p));
				data[3] = Math.max(data[3], series.getY(p));
			}
		}
		for (int i = 0; i < 4; i++) {
			if (Double.isNaN(range[i])) {
				range[i] = data[0] > data[1] ? i % 2 : data[i];
			}
		}
		if (range[1] <= range[0]) {
			range[1] = range[0] + 1;
		}
		if (range[3] <= range[2]) {
			range[3] = range[2] + 1;
		}
		return range;
	}

	/** Where the data point (x, y) lies in the plot area for the given range. */
	public static PointF toScreen(double x, double y, double[] range, Rect plot) {
		float sx = (float) (plot.left + (x - range[0]) / (range[1] - range[0]) * plot.width());
		float sy = (float) (plot.bottom - (y - range[2]) / (range[3] - range[2]) * plot.height());
		return new PointF(sx, sy);
	}

	/** The plot area inside a chart of the given size, leaving room for labels and the legend. */
	public Rect plotArea(int width, int height) {
		float text = axisTextSize();
		int lines = a.split("\n").length;
		return new Rect((int) (text * 4), (int) (text * 2), width - (int) text,
				height - (int) (text * (lines + 1)));
	}

	private float axisTextSize() {
		return renderer.s.isEmpty() ? 20 : renderer.s.get(0).d_3;
	}

	/** Draws the whole chart into a width x height area at the canvas origin. */
	public void draw(Canvas canvas, int width, int height) {
		Rect plot = plotArea(width, height);
		if (plot.width() <= 0 || plot.height() <= 0) {
			return;
		}
		double[] range = range();
		float text = axisTextSize();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(text);
		paint.setTextAlign(Paint.Align.CENTER);
		SimpleDateFormat dateFormat = new SimpleDateFormat(a);
		for (int i = 0; i <= X_LABELS; i++) {
			double x = range[0] + (range[1] - range[0]) * i / X_LABELS;
			PointF at = toScreen(x, range[2], range, plot);
			String[] lines = dateFormat.format(new Date((long) x)).split("\n");
			for (int l = 0; l < lines.length; l++) {
				canvas.drawText(lines[l], at.x, plot.bottom + text * (l + 1), paint);
			}
		}
		paint.setTextAlign(Paint.Align.RIGHT);
		DecimalFormat valueFormat = new DecimalFormat("#.##");
		for (int i = 0; i <= Y_LABELS; i++) {
			double y = range[2] + (range[3] - range[2]) * i / Y_LABELS;
			PointF at = toScreen(range[0], y, range, plot);
			canvas.drawText(valueFormat.format(y), plot.left - text / 2, at.y + text / 3, paint);
		}

		canvas.save();
		canvas.clipRect(plot);
		for (int i = 0; i < dataset.a() && i < renderer.s.size(); i++) {
			drawSeries(canvas, dataset.getSeriesAt(i), renderer.s.get(i), range, plot, valueFormat);
		}
		canvas.restore();

		paint.setTextAlign(Paint.Align.LEFT);
		float legendX = plot.left;
		for (int i = 0; i < dataset.a() && i < renderer.s.size(); i++) {
			paint.setColor(renderer.s.get(i).a);
			String title = dataset.getSeriesAt(i).getTitle();
			canvas.drawText(title, legendX, text * 1.2f, paint);
			legendX += paint.measureText(title) + text;
		}
	}

	private void drawSeries(Canvas canvas, TimeSeries series, XYSeriesRenderer style, double[] range, Rect plot,
			DecimalFormat valueFormat) {
		paint.setColor(style.a);
		paint.setStrokeWidth(style.o);
		paint.setStyle(Paint.Style.STROKE);
		Path line = new Path();
		for (int p = 0; p < series.getItemCount(); p++) {
			PointF at = toScreen(series.getX(p), series.getY(p), range, plot);
			if (p == 0) {
				line.moveTo(at.x, at.y);
			} else {
				line.lineTo(at.x, at.y);
			}
		}
		canvas.drawPath(line, paint);
		paint.setTextSize(style.f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int p = 0; p < series.getItemCount(); p++) {
			PointF at = toScreen(series.getX(p), series.getY(p), range, plot);
			if (style.j && style.m == PointStyle.CIRCLE) {
				paint.setStyle(style.k ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(at.x, at.y, style.n, paint);
			}
			if (style.b) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(valueFormat.format(series.getY(p)), at.x, at.y - style.n - style.c, paint);
			}
		}
	}
}
