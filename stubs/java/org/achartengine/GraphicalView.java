/*
 * Stand-in for AChartEngine's GraphicalView (org.achartengine), which is not served. A view that draws
 * its TimeChart and, when the renderer allows it, lets the user pan the shown range by dragging,
 * within the renderer's pan limits.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.TimeChart;

public class GraphicalView extends View {

	private static final int DEFAULT_SIZE_DP = 250;

	private final TimeChart chart;
	private float lastX;
	private float lastY;

	public GraphicalView(Context context, TimeChart chart) {
		super(context);
		this.chart = chart;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int fallback = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(size(widthMeasureSpec, fallback), size(heightMeasureSpec, fallback));
	}

	/** The given size, or the fallback when none is given. */
	private static int size(int measureSpec, int fallback) {
		int size = MeasureSpec.getSize(measureSpec);
		return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED || size == 0 ? fallback : size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		chart.draw(canvas, getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!chart.getRenderer().isPanEnabled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			Rect plot = chart.plotArea(getWidth(), getHeight());
			if (plot.width() > 0 && plot.height() > 0) {
				double[] range = chart.range();
				double dx = -(event.getX() - lastX) / plot.width() * (range[1] - range[0]);
				double dy = (event.getY() - lastY) / plot.height() * (range[3] - range[2]);
				chart.getRenderer().setRange(pan(range, dx, dy, chart.getRenderer().U));
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		default:
			return true;
		}
	}

	/** The range moved by dx/dy, kept inside limits {minX, maxX, minY, maxY} when given. */
	static double[] pan(double[] range, double dx, double dy, double[] limits) {
		if (limits != null) {
			dx = Math.max(limits[0] - range[0], Math.min(dx, limits[1] - range[1]));
			dy = Math.max(limits[2] - range[2], Math.min(dy, limits[3] - range[3]));
		}
		return new double[] {range[0] + dx, range[1] + dx, range[2] + dy, range[3] + dy};
	}
}
