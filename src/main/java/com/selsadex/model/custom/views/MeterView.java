package com.selsadex.model.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * What HorizontalMeterView and VerticalMeterView share: a ruler from the minimum to the maximum
 * reading that the user slides (and flings, and pinches to zoom) under a fixed marker to pick a
 * value. The value under the marker is rounded to the step and reported with whether it lies in
 * the normal range. The screen sets the public fields before adding the ruler.
 */
public abstract class MeterView extends FrameLayout {

	/** Frames of a fling, and how much speed each frame keeps. */
	private static final long FRAME_MILLIS = 16;
	private static final float FLING_FRICTION = 0.9f;

	public Context context;
	/** Zoom of the ruler: currentScale runs from baseScale to maxScale. */
	public float baseScale = 1.0f;
	public float currentScale = 1.0f;
	public float maxScale = 1.0f;
	/** Pixels between two step ticks at zoom 1. */
	public float spacingPx = 20;
	/** Format of the reported value and the ruler's labels. */
	public DecimalFormat valueFormat = new DecimalFormat("##0.0");
	/** Runs the fling frames. */
	public Handler handler = new Handler();
	/** Lowest and highest reading of the ruler. */
	public float rangeStart;
	public float rangeEnd = 100;
	public RulerView rulerView;

	private float steps = 1;
	private float minNormal;
	private float maxNormal;
	/** Reading under the marker, not yet rounded to a step. */
	private float position;
	private double lastReported = Double.NaN;

	protected MeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/** True when the ruler runs top to bottom, false when left to right. */
	protected abstract boolean isVertical();

	/** Inset of the ruler's ticks from its edge, across the direction of sliding. */
	protected abstract float getSidePadding();

	/** Tells the meter's listener the value under the marker. */
	protected abstract void notifyValue(double value, boolean normal);

	public void setMinReading(int minReading) {
		rangeStart = minReading;
		position = minReading;
	}

	public void setMaxReading(int maxReading) {
		rangeEnd = maxReading;
	}

	/** The reading between two ticks; values are rounded to it. */
	public void setSteps(float steps) {
		this.steps = steps > 0 ? steps : 1;
	}

	public void setMinNormalReading(float minNormal) {
		this.minNormal = minNormal;
	}

	public void setMaxNormalReading(float maxNormal) {
		this.maxNormal = maxNormal;
	}

	/** Pixels per unit of reading at the current zoom. */
	private float pixelsPerUnit() {
		return spacingPx * currentScale / steps;
	}

	/** The reading under the marker, rounded to the step and to valueFormat. */
	private double currentValue() {
		double value = rangeStart + Math.round((position - rangeStart) / steps) * steps;
		try {
			return valueFormat.parse(valueFormat.format(value)).doubleValue();
		} catch (ParseException e) {
			return value;
		}
	}

	private void moveBy(float units) {
		position = Math.max(rangeStart, Math.min(rangeEnd, position + units));
		rulerView.invalidate();
		report(false);
	}

	/** Tells the listener the value when it has changed, or always when forced. */
	private void report(boolean force) {
		double value = currentValue();
		if (force || value != lastReported) {
			lastReported = value;
			notifyValue(value, value >= minNormal && value <= maxNormal);
		}
	}

	/**
	 * The drawn ruler: ticks every step (longer every 5, labelled every 10), the normal range
	 * shaded, and the marker across the middle.
	 */
	public class RulerView extends View {

		private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint normalPaint = new Paint();
		private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final ScaleGestureDetector scaleDetector;
		private VelocityTracker velocityTracker;
		private float lastTouch;
		private float flingVelocity;
		private final Runnable flingFrame = new Runnable() {
			@Override
			public void run() {
				moveBy(-flingVelocity * FRAME_MILLIS / 1000f / pixelsPerUnit() * direction());
				flingVelocity *= FLING_FRICTION;
				if (Math.abs(flingVelocity) > 50 && position > rangeStart && position < rangeEnd) {
					handler.postDelayed(this, FRAME_MILLIS);
				} else {
					settle();
				}
			}
		};

		public RulerView(Context context) {
			super(context);
			float density = getResources().getDisplayMetrics().density;
			tickPaint.setColor(Color.DKGRAY);
			tickPaint.setStrokeWidth(density);
			textPaint.setColor(Color.DKGRAY);
			textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
			normalPaint.setColor(Color.argb(60, 131, 191, 29));
			markerPaint.setColor(Color.RED);
			markerPaint.setStrokeWidth(2 * density);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					currentScale = Math.max(baseScale, Math.min(maxScale, currentScale * detector.getScaleFactor()));
					invalidate();
					return true;
				}
			});
		}

		/** Sets the ruler's lowest (start) and highest (end) reading. */
		public static void setRange(RulerView ruler, float end, float start) {
			MeterView meter = ruler.meter();
			meter.rangeStart = start;
			meter.rangeEnd = end;
			meter.position = Math.max(start, Math.min(end, meter.position));
			ruler.invalidate();
		}

		/**
		 * Redraws the ruler. The listener is not told: the screen calls this while it is still
		 * building its rows, and the value shown already is the start of the range.
		 */
		public static void refresh(RulerView ruler) {
			ruler.requestLayout();
			ruler.invalidate();
		}

		private MeterView meter() {
			return MeterView.this;
		}

		/** Sign that turns a finger's movement along the ruler into a change of reading. */
		private float direction() {
			return isVertical() ? -1f : 1f;
		}

		private void settle() {
			position = (float) (rangeStart + Math.round((position - rangeStart) / steps) * steps);
			invalidate();
			report(false);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (isVertical() && MeterView.this instanceof VerticalMeterView) {
				VerticalMeterView meter = (VerticalMeterView) MeterView.this;
				float density = getResources().getDisplayMetrics().density;
				int width = meter.segmentWidth > 0 ? meter.segmentWidth : (int) (80 * density);
				int height = meter.meterHeight > 0 ? (int) meter.meterHeight : (int) (220 * density);
				setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
			} else {
				int height = (int) (80 * getResources().getDisplayMetrics().density);
				setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
						resolveSize(height, heightMeasureSpec));
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			boolean vertical = isVertical();
			float length = vertical ? getHeight() : getWidth();
			float across = vertical ? getWidth() : getHeight();
			float middle = length / 2;
			float inset = getSidePadding();
			float unit = pixelsPerUnit();
			// Screen coordinate of a reading along the ruler; higher readings lie right or up.
			float normalFrom = middle + (minNormal - position) * unit;
			float normalTo = middle + (maxNormal - position) * unit;
			if (vertical) {
				canvas.drawRect(inset, length - normalTo, across, length - normalFrom, normalPaint);
			} else {
				canvas.drawRect(normalFrom, 0, normalTo, across, normalPaint);
			}
			int first = (int) Math.max(0, Math.floor((position - rangeStart - middle / unit) / steps));
			int last = (int) Math.min((rangeEnd - rangeStart) / steps, Math.ceil((position - rangeStart + middle / unit) / steps));
			for (int i = first; i <= last; i++) {
				float reading = rangeStart + i * steps;
				float at = middle + (reading - position) * unit;
				if (vertical) {
					at = length - at;
				}
				float tick = (i % 10 == 0 ? 0.5f : i % 5 == 0 ? 0.35f : 0.2f) * (across - inset);
				if (vertical) {
					canvas.drawLine(inset, at, inset + tick, at, tickPaint);
				} else {
					canvas.drawLine(at, inset, at, inset + tick, tickPaint);
				}
				if (i % 10 == 0) {
					String label = valueFormat.format(reading);
					if (vertical) {
						canvas.drawText(label, inset + tick + 4, at + textPaint.getTextSize() / 3, textPaint);
					} else {
						canvas.drawText(label, at - textPaint.measureText(label) / 2, inset + tick + textPaint.getTextSize(), textPaint);
					}
				}
			}
			if (vertical) {
				canvas.drawLine(0, middle, across, middle, markerPaint);
			} else {
				canvas.drawLine(middle, 0, middle, across, markerPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			scaleDetector.onTouchEvent(event);
			float along = isVertical() ? event.getY() : event.getX();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				handler.removeCallbacks(flingFrame);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				lastTouch = along;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					moveBy(-(along - lastTouch) / pixelsPerUnit() * direction());
				}
				lastTouch = along;
				return true;
			case MotionEvent.ACTION_UP:
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000);
					flingVelocity = isVertical() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
					velocityTracker.recycle();
					velocityTracker = null;
				}
				if (Math.abs(flingVelocity) > 50) {
					handler.postDelayed(flingFrame, FRAME_MILLIS);
				} else {
					settle();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				settle();
				return true;
			default:
				return true;
			}
		}
	}
}
