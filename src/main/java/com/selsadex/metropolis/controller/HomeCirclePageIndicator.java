/*
 * Draws a row or column of circles, one per page of a bound ViewPager, with a filled circle
 * marking the current page. Touches on the view can also page or drag that pager. setViewPager
 * makes this view the pager's page-change listener. Its three callbacks update currentPage,
 * pageOffset, scrollState and restingPage, redraw, and forward each event to an optional listener
 * set through setOnPageChangeListener. onMeasure and onDraw place circle centres three radii apart
 * along the long axis: the width when orientation is 0, the height otherwise. onTouchEvent turns a
 * tap in the outer thirds into previous or next, and a move past the touch slop into a fake drag
 * of the pager.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.selsadex.metropolis.R;
import com.selsadex.metropolis.view.PageListener;

public class HomeCirclePageIndicator extends View implements PageListener {

	/**
	 * Saves the current page after the superclass state. The constructor reads it back in the same
	 * order it was written.
	 */
	static class SavedState extends View.BaseSavedState {

		public static final Creator<SavedState> CREATOR = new Creator() {

			@Override
			public final SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel, (byte) 0);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		int page;

		private SavedState(Parcel parcel) {
			super(parcel);
			page = parcel.readInt();
		}

		/**
		 * The byte argument is ignored; this constructor exists so CREATOR can reach the private
		 * parcel constructor.
		 */
		SavedState(Parcel parcel, byte b) {
			this(parcel);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(page);
		}
	}

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageListener;
	/**
	 * The page the fill circle is measured from. It comes from onPageScrolled, onPageSelected,
	 * setCurrentItem or restored state.
	 */
	private int currentPage;
	/**
	 * The fraction of the way from currentPage toward the next page, as reported by
	 * onPageScrolled.
	 */
	private float pageOffset;
	/**
	 * The last state from onPageScrollStateChanged; 0 is ViewPager's idle state.
	 */
	private int scrollState;
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int orientation;
	private float radius;
	private boolean centered;
	/**
	 * When true, the fill circle jumps only when a page is selected instead of following the
	 * scroll.
	 */
	private boolean snap;

	private int touchSlop;
	/**
	 * -1 marks that no pointer is being tracked.
	 */
	private float lastTouchX = -1;
	private int activePointerId = -1;
	private boolean isDragging;

	/**
	 * The page the fill circle sits on in snap mode. It is updated only by onPageSelected and by
	 * restored state.
	 */
	private int restingPage;

	public HomeCirclePageIndicator(Context context) {
		this(context, null);
	}

	public HomeCirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	public HomeCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor the constructor stops here, so the paints keep their defaults and
		// radius stays 0.
		if (isInEditMode())
			return;

		// Load defaults from resources
		final Resources res = getResources();
		final int defaultPageColor = res
		        .getColor(R.color.default_circle_indicator_page_color);
		final int defaultFillColor = res
		        .getColor(R.color.default_circle_indicator_fill_color);
		final int defaultOrientation = res
		        .getInteger(R.integer.default_circle_indicator_orientation);
		final int defaultStrokeColor = res
		        .getColor(R.color.default_circle_indicator_stroke_color);
		final float defaultStrokeWidth = res
		        .getDimension(R.dimen.default_circle_indicator_stroke_width);
		final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
		final boolean defaultCentered = res
		        .getBoolean(R.bool.default_circle_indicator_centered);
		final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

		// Retrieve styles attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
		        R.styleable.CirclePageIndicator, defStyle, 0);

		// Attributes are read by index into CirclePageIndicator, so each index must match that
		// styleable's attribute order.
		centered = a.getBoolean(2, defaultCentered);

		orientation = a.getInt(0, defaultOrientation);

		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(a.getColor(5, defaultPageColor));

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(a.getColor(8, defaultStrokeColor));
		strokePaint.setStrokeWidth(a.getDimension(3, defaultStrokeWidth));

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(a.getColor(4, defaultFillColor));

		radius = a.getDimension(6, defaultRadius);

		snap = a.getBoolean(7, defaultSnap);

		Drawable background = a.getDrawable(1);
		if (background != null) {
			setBackgroundDrawable(background);
		}

		a.recycle();

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		// ACTION_MOVE compares horizontal movement against this paging slop to tell a drag from a
		// tap.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}

	/**
	 * Gives the long-axis size: count diameters plus count-1 radius gaps plus 1. With 5 pages,
	 * radius 10 and no padding, that is 100+40+1=141. Without a pager, or with an EXACTLY spec, it
	 * just uses the spec size.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY || viewPager == null) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the width
			final int count = viewPager.getAdapter().getCount();
			result = (int) (getPaddingLeft() + getPaddingRight()
			        + (count * 2 * radius) + (count - 1) * radius + 1);
			// Respect AT_MOST value if that was what is called for by
			// measureSpec
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Gives the short-axis size: one diameter plus padding plus 1, so 21 for radius 10 and no
	 * padding.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the height
			result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
			// Respect AT_MOST value if that was what is called for by
			// measureSpec
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@Override
	public final void onPageScrollStateChanged(int position) {
		// Records the scroll state so onPageSelected knows whether the pager is at rest, then forwards it.
		scrollState = position;
		if (pageListener != null) {
			pageListener.onPageScrollStateChanged(position);
		}
	}

	/**
	 * p1 is the page at the left edge and p2 the offset toward the next page. Redrawing on each
	 * call makes the fill circle slide with the swipe.
	 */
	@Override
	public final void onPageScrolled(int p1, float p2, int p3) {
		currentPage = p1;
		pageOffset = p2;
		invalidate();
		if (pageListener != null) {
			pageListener.onPageScrolled(p1, p2, p3);
		}
	}

	@Override
	public final void onPageSelected(int p1) {
		// The page changes immediately only in snap mode or at scroll state 0. Otherwise
		// onPageScrolled updates it as scrolling proceeds.
		if (snap || scrollState == 0) {
			currentPage = p1;
			restingPage = p1;
			invalidate();
		}

		if (pageListener != null) {
			pageListener.onPageSelected(p1);
		}
	}

	public int getFillColor() {
		return fillPaint.getColor();
	}

	public int getOrientation() {
		return orientation;
	}

	public int getPageColor() {
		return pagePaint.getColor();
	}

	public float getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokePaint.getColor();
	}

	public float getStrokeWidth() {
		return strokePaint.getStrokeWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (viewPager == null) {
			return;
		}

		final int count = viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}

		// If the adapter shrank below the stored page, this moves to the last page and skips this
		// frame. setCurrentItem invalidates, so the next pass draws.
		if (currentPage >= count) {
			setCurrentItem(count - 1);
			return;
		}

		int longSize;
		int longPaddingBefore;
		int longPaddingAfter;
		int shortPaddingBefore;
		if (orientation == 0) {
			longSize = getWidth();
			longPaddingBefore = getPaddingLeft();
			longPaddingAfter = getPaddingRight();
			shortPaddingBefore = getPaddingTop();
		} else {
			longSize = getHeight();
			longPaddingBefore = getPaddingTop();
			longPaddingAfter = getPaddingBottom();
			shortPaddingBefore = getPaddingLeft();
		}

		final float threeRadius = radius * 3;
		final float shortOffset = shortPaddingBefore + radius;
		float longOffset = longPaddingBefore + radius;
		// Shifts the row so its span is centred in the padded area. With width 300, no padding, 5
		// pages and radius 10: longOffset = 10 + 150 - 75 = 85, giving centres at 85, 115, … 205.
		if (centered) {
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f)
			        - ((count * threeRadius) / 2.0f);
		}

		float dX;
		float dY;

		// The page fill shrinks by half the stroke width so it sits inside the stroke. For radius
		// 10 and stroke 2 it is drawn at radius 9.
		float pageFillRadius = radius;
		if (strokePaint.getStrokeWidth() > 0) {
			pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
		}

		// Draw stroked circles
		for (int iLoop = 0; iLoop < count; iLoop++) {
			float drawLong = longOffset + (iLoop * threeRadius);
			if (orientation == 0) {
				dX = drawLong;
				dY = shortOffset;
			} else {
				dX = shortOffset;
				dY = drawLong;
			}
			// Only paint fill if not completely transparent
			if (pagePaint.getAlpha() > 0) {
				canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);
			}

			// Only paint stroke if a stroke width was non-zero
			if (pageFillRadius != radius) {
				canvas.drawCircle(dX, dY, radius, strokePaint);
			}
		}

		// Draw the filled circle according to the current scroll
		float cx = (snap ? restingPage : currentPage) * threeRadius;
		if (!snap) {
			cx += pageOffset * threeRadius;
		}
		if (orientation == 0) {
			dX = longOffset + cx;
			dY = shortOffset;
		} else {
			dX = shortOffset;
			dY = longOffset + cx;
		}
		canvas.drawCircle(dX, dY, radius, fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure our width and height
		if (orientation == 0) {
			// In vertical orientation the specs are swapped, so measureWidth sizes the height (the
			// long axis) and measureHeight sizes the width.
			setMeasuredDimension(measureWidth(widthMeasureSpec),
			        measureHeight(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureHeight(widthMeasureSpec),
			        measureWidth(heightMeasureSpec));
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState below. Both page fields take
		// the saved value so either drawing mode resumes there.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		currentPage = savedState.page;
		restingPage = savedState.page;
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.page = currentPage;
		return savedState;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (super.onTouchEvent(ev)) {
			return true;
		}
		// With no pager or no pages, touches are not consumed.
		if (viewPager == null || viewPager.getAdapter().getCount() == 0) {
			return false;
		}

		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case android.view.MotionEvent.ACTION_DOWN: {
				activePointerId = android.support.v4.view.MotionEventCompat.getPointerId(ev, 0);
				lastTouchX = ev.getX();
				break;
			}
			case android.view.MotionEvent.ACTION_CANCEL:
			case android.view.MotionEvent.ACTION_UP: {
				// A release that never became a drag counts as a tap. With width 300, x below 100
				// goes back one page and x above 200 goes forward one. A CANCEL in those zones is
				// consumed without changing the page.
				if (!isDragging) {
					final int count = viewPager.getAdapter().getCount();
					final int width = getWidth();
					final float halfWidth = width / 2f;
					final float sixthWidth = width / 6f;

					if (currentPage > 0 && ev.getX() < halfWidth - sixthWidth) {
						if (action != MotionEvent.ACTION_CANCEL) {
							viewPager.setCurrentItem(currentPage - 1);
						}
						return true;
					} else if (currentPage < count - 1
					        && ev.getX() > halfWidth + sixthWidth) {
						if (action != MotionEvent.ACTION_CANCEL) {
							viewPager.setCurrentItem(currentPage + 1);
						}
						return true;
					}
				}
				// After a drag, or a tap in the middle third, the gesture state resets and any
				// fake drag still running on the pager is ended.
				isDragging = false;
				activePointerId = -1;
				if (viewPager.isFakeDragging()) {
					viewPager.endFakeDrag();
				}
				break;
			}

			// A newly pressed finger becomes the tracked pointer. Its x is the new baseline for
			// move deltas.
			case android.view.MotionEvent.ACTION_POINTER_DOWN: {
				final int index = android.support.v4.view.MotionEventCompat.getActionIndex(ev);
				final float x = MotionEventCompat.getX(ev, index);
				lastTouchX = x;
				activePointerId = android.support.v4.view.MotionEventCompat.getPointerId(ev, index);
				break;
			}

			case android.view.MotionEvent.ACTION_POINTER_UP:
				final int pointerIndex = android.support.v4.view.MotionEventCompat.getActionIndex(ev);
				final int pointerId = android.support.v4.view.MotionEventCompat.getPointerId(ev, pointerIndex);
				// If the tracked finger lifts, tracking moves to the other of the first two
				// pointers. lastTouchX is then re-read from whichever pointer is now tracked.
				if (pointerId == activePointerId) {
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					activePointerId = android.support.v4.view.MotionEventCompat.getPointerId(ev, newPointerIndex);
				}
				lastTouchX = MotionEventCompat.getX(ev,
				        android.support.v4.view.MotionEventCompat.findPointerIndex(ev, activePointerId));
				break;

			case android.view.MotionEvent.ACTION_MOVE: {
				final int activePointerIndex = android.support.v4.view.MotionEventCompat.findPointerIndex(ev, activePointerId);
				final float x = MotionEventCompat.getX(ev, activePointerIndex);
				final float deltaX = x - lastTouchX;

				// Until the slop is exceeded, lastTouchX stays at the down position, so the slop
				// is measured from where the touch began.
				if (!isDragging) {
					if (Math.abs(deltaX) > touchSlop) {
						isDragging = true;
					}
				}

				// Once dragging, lastTouchX moves with every event so each fakeDragBy gets only
				// the movement since the last event. A fake drag is started on the first such
				// move.
				if (isDragging) {
					lastTouchX = x;
					if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
						viewPager.fakeDragBy(deltaX);
					}
				}
				break;
			}
		}

		// Consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
		invalidate();
	}

	/**
	 * Throws IllegalStateException until setViewPager has bound a pager. currentPage is set at
	 * once rather than waiting for the pager's callbacks.
	 */
	public void setCurrentItem(int p1) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		} else {
			viewPager.setCurrentItem(p1);
			currentPage = p1;
			invalidate();
		}
	}

	public void setFillColor(int p1) {
		fillPaint.setColor(p1);
		invalidate();
	}

	/**
	 * The pager's single listener slot is taken by this view, so other code gets page events
	 * through this forwarding listener.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageListener = listener;
	}

	/**
	 * Only 0 and 1 are accepted. A layout pass is requested because the measured axes swap.
	 */
	public void setOrientation(int orientation) {
		switch (orientation) {
			case 0:
			case 1:
				this.orientation = orientation;
				requestLayout();
				break;

			default:
				throw new IllegalArgumentException(
				        "Orientation must be either HORIZONTAL or VERTICAL.");
		}
	}

	public void setPageColor(int p1) {
		pagePaint.setColor(p1);
		invalidate();
	}

	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	public void setSnap(boolean snap) {
		this.snap = snap;
		invalidate();
	}

	public void setStrokeColor(int p1) {
		strokePaint.setColor(p1);
		invalidate();
	}

	public void setStrokeWidth(float p1) {
		strokePaint.setStrokeWidth(p1);
		invalidate();
	}

	/**
	 * Rebinding the same pager does nothing. Otherwise the old pager's listener is cleared, and
	 * the new pager must already have an adapter or IllegalStateException is thrown.
	 */
	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException(
			        "ViewPager does not have adapter instance.");
		}

		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

}
