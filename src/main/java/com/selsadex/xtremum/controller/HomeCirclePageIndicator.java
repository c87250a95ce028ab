/*
 * Draws one circle per page of a bound ViewPager in a row or a column, with a filled circle
 * marking the current page, and lets taps and drags on the view move the pager. setViewPager
 * registers this view as the pager's page-change listener. The callbacks then update the current
 * page, scroll offset and scroll state that onDraw reads, and pass each event on to the optional
 * listener from setOnPageChangeListener. Measuring and drawing both place circle centres three
 * radii apart along the axis chosen by the orientation. The current page survives instance-state
 * saving through SavedState, and setCurrentItem needs a bound pager.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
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

import com.selsadex.xtremum.view.PageChangeListener;

public class HomeCirclePageIndicator extends View implements PageChangeListener {
    /**
     * Radius of every circle in pixels. It also sets the spacing, because centres sit 3 * mRadius
     * apart, which leaves a gap of one radius between neighbouring circles.
     */
    private float mRadius;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, so all three paints draw smoothed circle edges.
     */
    private final Paint mPagePaint = new Paint(1);
    private final Paint mFillPaint = new Paint(1);

    /**
     * Last scroll state reported by the pager; 0 means idle, which onPageSelected checks.
     */
    private int mScrollState;
    /**
     * Page the marker follows while scrolling. mSnapPage changes only on a selection or a restore,
     * and it is drawn instead when mSnap is set.
     */
    private int mCurrentPage;
    private int mSnapPage;
    /**
     * Fraction of the way from mCurrentPage to the next page during a scroll, as given by
     * onPageScrolled.
     */
    private float mPageOffset;
    private int mTouchSlop;
    /**
     * Both -1 when no gesture is being tracked; ACTION_DOWN sets them and ACTION_UP or
     * ACTION_CANCEL clears the pointer id.
     */
    private float mLastMotionX = -1.0f;
    private int mActivePointerId = -1;
    private boolean mIsDragging;
    /**
     * 0 lays circles out horizontally and 1 vertically; setOrientation accepts only these two
     * values.
     */
    private int mOrientation;

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mPageListener;
    private boolean mCentered;
    private final Paint mStrokePaint = new Paint(1);
    private boolean mSnap;

    public HomeCirclePageIndicator(final Context context) {
        this(context, null);
    }

    public HomeCirclePageIndicator(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public HomeCirclePageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor the styling is skipped, so the fields keep their Java defaults,
        // such as a zero radius and orientation 0.
        if (!isInEditMode()) {
            final Resources res = getResources();

            final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
            final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
            final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
            final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
            final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
            final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
            final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
            final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

            //Retrieve styles attributes
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
            // Each attribute falls back to the resource default read above when neither the layout
            // nor the style sets it.
            mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
            mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
            mPagePaint.setStyle(Paint.Style.FILL);
            mPagePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
            mStrokePaint.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));
            mFillPaint.setStyle(Paint.Style.FILL);
            mFillPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
            mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
            mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);

            final Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
            if (background != null) {
                setBackgroundDrawable(background);
            }

            // Recycled only after every attribute has been read, since a TypedArray must not be
            // used after recycle.
            a.recycle();

            final ViewConfiguration configuration = ViewConfiguration.get(context);
            // Distance in pixels a finger must move in onTouchEvent before a drag starts.
            mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }
    }

    private int measureWidth(final int measureSpec) {
        int result;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);

        // With no pager bound there is no page count, so the spec size is used as given in every
        // mode.
        if ((specMode == View.MeasureSpec.EXACTLY) || (mPager == null)) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            final int count = mPager.getAdapter().getCount();
            // Each circle takes a diameter, each gap one radius, plus padding and one pixel. For
            // example, 3 pages of radius 10 with no padding give 60 + 20 + 1 = 81.
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * mRadius) + (count - 1) * mRadius + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(final int measureSpec) {
        int result;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);

        // Height is the diameter plus vertical padding plus one pixel. For example, radius 10 with
        // 4 px top and bottom padding gives 29, capped by the spec under AT_MOST.
        if (specMode == View.MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
        // Stored so that onPageSelected can tell whether the pager is idle.
        this.mScrollState = state;

        if (mPageListener != null) {
            mPageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final void onPageScrolled(
            final int position, final float positionOffset, final int positionOffsetPixels) {
        this.mCurrentPage = position;
        this.mPageOffset = positionOffset;
        // Redraws on every scroll step so that the unsnapped marker moves with the pager.
        invalidate();

        if (mPageListener != null) {
            mPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(final int position) {
        // 0 is the idle scroll state
        if (mSnap || (mScrollState == 0)) {
            // Outside snap mode, a selection made mid-scroll is ignored, because onPageScrolled
            // already moves the marker. Otherwise both page fields jump to the selection together.
            mCurrentPage = position;
            mSnapPage = position;
            invalidate();
        }

        if (mPageListener != null) {
            mPageListener.onPageSelected(position);
        }
    }

    public int getFillColor() {
        return mFillPaint.getColor();
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getPageColor() {
        return mPagePaint.getColor();
    }

    public float getRadius() {
        return mRadius;
    }

    public int getStrokeColor() {
        return mStrokePaint.getColor();
    }

    public float getStrokeWidth() {
        return mStrokePaint.getStrokeWidth();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (mPager == null) {
            return;
        }

        final int count = mPager.getAdapter().getCount();

        if (count == 0) {
            return;
        }

        // If the adapter now has fewer pages than the current page, the pager moves to the last
        // page and this frame is skipped. setCurrentItem invalidates, so the next pass draws it.
        if (mCurrentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        // The long axis is the one circles are laid along. On the short axis each circle is held
        // at its padding plus one radius.
        int longSize;
        final int longPaddingBefore;
        final int longPaddingAfter;
        final int shortPaddingBefore;
        // orientation 0 is horizontal
        if (mOrientation == 0) {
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

        final float threeRadius = mRadius * 3;
        final float shortOffset = shortPaddingBefore + mRadius;
        float longOffset = longPaddingBefore + mRadius;
        if (mCentered) {
            // Centring shifts the row by half the free space minus half of count * 3r. For
            // example, width 200, no padding, 3 pages and radius 10 give 10 + 100 - 45 = 65, so
            // centres fall at 65, 95 and 125.
            longOffset += (longSize - longPaddingBefore - longPaddingAfter) / 2.0f - (count * threeRadius / 2.0f);
        }

        //Draw page circles and their strokes
        float dX;
        float dY;
        float pageFillRadius = mRadius;
        if (mStrokePaint.getStrokeWidth() > 0) {
            // The stroke is drawn centred on the mRadius edge, so the fill shrinks by half its
            // width to stay inside it. For example, radius 10 with a 2 px stroke gives a fill
            // radius of 9.
            pageFillRadius -= mStrokePaint.getStrokeWidth() / 2.0f;
        }

        for (int iLoop = 0; iLoop < count; iLoop++) {
            final float drawLong = longOffset + (iLoop * threeRadius);
            if (mOrientation == 0) {
                dX = drawLong;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawLong;
            }
            //Only paint fill if not completely transparent
            if (mPagePaint.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, pageFillRadius, mPagePaint);
            }

            //Only paint stroke if a stroke width was non-zero
            if (pageFillRadius != mRadius) {
                canvas.drawCircle(dX, dY, mRadius, mStrokePaint);
            }
        }

        //Draw the filled circle according to the current scroll
        float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
        // In snap mode the marker sits exactly on mSnapPage. Otherwise it slides by the scroll
        // fraction, so page 1 at offset 0.5 with radius 10 puts it 45 px past the first centre.
        if (!mSnap) {
            cx += (mPageOffset * threeRadius);
        }
        if (mOrientation == 0) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }
        // Drawn after the page circles so that it covers the one at its position.
        canvas.drawCircle(dX, dY, mRadius, mFillPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (mOrientation == 0) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            // In vertical mode the axes swap: the row length goes to the height and the diameter
            // to the width.
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState below.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mCurrentPage = savedState.currentPage;
        // Both page fields get the saved page, so the marker shows it whether or not snap is on.
        mSnapPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.currentPage = mCurrentPage;
        return savedState;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean handled = false;

        // When the parent class does not take the event, every path except the no-pages one
        // returns true, which keeps the rest of the gesture coming to this view.
        if (!super.onTouchEvent(ev)) {
            if ((mPager == null) || (mPager.getAdapter().getCount() == 0)) {
                return handled;
            }

            // Masking drops the pointer-index bits, so multi-touch actions match the cases below.
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            int index;
            float PointerIndex;
            int pointerId;
            float delta;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                    mLastMotionX = ev.getX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Finds the active pointer in this event and measures its horizontal travel
                    // since the last recorded x.
                    pointerId = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                    PointerIndex = MotionEventCompat.getX(ev, pointerId);
                    delta = PointerIndex - mLastMotionX;

                    if (!mIsDragging) {
                        // mLastMotionX is not updated until the slop is exceeded, so small moves
                        // add up from the touch-down point.
                        if (Math.abs(delta) > mTouchSlop) {
                            mIsDragging = true;
                        }
                    }

                    if (mIsDragging) {
                        mLastMotionX = PointerIndex;
                        // The first dragging move starts a fake drag on the pager, and later moves
                        // reuse it.
                        if (mPager.isFakeDragging() || mPager.beginFakeDrag()) {
                            mPager.fakeDragBy(delta);
                        }

                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A tap without a drag pages by thirds of the width. For example, at width 300
                    // a tap left of 100 goes back one page, right of 200 goes forward one, and the
                    // middle third does nothing; a cancel in an outer third is consumed without
                    // paging.
                    if (!mIsDragging) {
                        final int count = mPager.getAdapter().getCount();
                        final int width = getWidth();
                        final float halfWidth = width / 2f;
                        final float sixthWidth = width / 6f;

                        if ((mCurrentPage > 0) && (ev.getX() < halfWidth - sixthWidth)) {
                            if (action != MotionEvent.ACTION_CANCEL) {
                                mPager.setCurrentItem(mCurrentPage - 1);
                            }
                            return true;
                        } else if ((mCurrentPage < count - 1) && (ev.getX() > halfWidth + sixthWidth)) {
                            if (action != MotionEvent.ACTION_CANCEL) {
                                mPager.setCurrentItem(mCurrentPage + 1);
                            }
                            return true;
                        }

                    }
                    // Resets drag state and ends any fake drag so the pager can settle on a page.
                    mIsDragging = false;
                    mActivePointerId = -1;
                    if (mPager.isFakeDragging()) {
                        mPager.endFakeDrag();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A new finger becomes the active pointer, and its x is taken as the new
                    // reference so the next move doesn't jump.
                    index = MotionEventCompat.getActionIndex(ev);
                    mLastMotionX = MotionEventCompat.getX(ev, index);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, index);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    index = MotionEventCompat.getActionIndex(ev);
                    pointerId = MotionEventCompat.getPointerId(ev, index);
                    if (pointerId == mActivePointerId) {
                        // If the active finger lifts, the other of the first two pointers takes
                        // over: index 1 when index 0 lifted, otherwise index 0.
                        final int newPointerIndex = index == 0 ? 1 : 0;
                        mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }
                    mLastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, mActivePointerId));
                    break;
            }

            return true;
        }

        return true;
    }

    public void setCentered(final boolean centered) {
        mCentered = centered;
        invalidate();
    }

    /**
     * Throws when no pager is bound. It also sets mCurrentPage itself rather than waiting for a
     * pager callback.
     */
    public void setCurrentItem(final int item) {
        if (mPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    public void setFillColor(final int fillColor) {
        mFillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * This listener receives each page event after this view has updated its own state.
     */
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        mPageListener = listener;
    }

    public void setOrientation(final int orientation) {
        switch (orientation) {
            case 0: // horizontal
            case 1: // vertical
                mOrientation = orientation;
                // Relayout is needed because measuring swaps the width and height rules with the
                // orientation.
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException(
                        "Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setPageColor(final int pageColor) {
        mPagePaint.setColor(pageColor);
        invalidate();
    }

    public void setRadius(final float radius) {
        mRadius = radius;
        invalidate();
    }

    public void setSnap(final boolean snap) {
        mSnap = snap;
        invalidate();
    }

    public void setStrokeColor(final int strokeColor) {
        mStrokePaint.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(final float strokeWidth) {
        mStrokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * Does nothing for the pager already bound. The old pager's listener is cleared before the
     * adapter check, so if that check throws, mPager still points at the old pager. Because
     * ViewPager.setOnPageChangeListener replaces any earlier listener, other code should listen
     * through this view's setOnPageChangeListener.
     */
    public void setViewPager(final ViewPager view) {
        if (mPager != view) {
            if (mPager != null) {
                mPager.setOnPageChangeListener(null);
            }
            if (view.getAdapter() == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            }

            mPager = view;
            mPager.setOnPageChangeListener(this);
            invalidate();
        }
    }

    /**
     * Binds the pager and moves both the pager and the marker to the first page.
     */
    public final void bindViewPager(final ViewPager view) {
        setViewPager(view);
        setCurrentItem(0);
    }

    /**
     * Saves only the current page on top of the parent view's state. The parcel must be written
     * and read in the same order: parent state first, then the int.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(final Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(final int size) {
                        return new SavedState[size];
                    }
                };
        int currentPage;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }
}
