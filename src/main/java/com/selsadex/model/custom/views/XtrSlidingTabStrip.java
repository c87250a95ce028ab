package com.selsadex.model.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.R;

import java.util.Locale;

/**
 * Row of tabs over a ViewPager, one per page, with an indicator line under the current tab that
 * follows the pager while it scrolls. Tapping a tab shows its page. The tabs sit in a horizontal
 * LinearLayout, the strip's only child, in page order.
 */
public class XtrSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Implemented by a pager adapter that draws its own tabs; without it a tab shows the page
	 * title.
	 */
	public interface TabViewProvider {
		/** Returns the tab view for the page at position. */
		View getTabView(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final PageListener pageListener = new PageListener();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;

	private int currentPosition;
	private float currentPositionOffset;
	private int indicatorHeight;
	/** How far the current tab stays from the left edge when the strip scrolls to it. */
	private final int scrollOffset;
	private final int tabPadding;
	private boolean shouldExpand;
	private boolean allCaps = true;

	public XtrSlidingTabStrip(Context context) {
		this(context, null);
	}

	public XtrSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		indicatorHeight = dp(3);
		scrollOffset = dp(52);
		tabPadding = dp(12);
		indicatorPaint.setColor(context.getResources().getColor(R.color.pc_green_83BF1D));
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Binds the strip to pager, whose adapter must be set, and builds the tabs.
	 */
	public void setViewPager(ViewPager pager) {
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		if (this.pager != null) {
			this.pager.removeOnPageChangeListener(pageListener);
		}
		this.pager = pager;
		pager.addOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	/**
	 * Gets the pager's scroll and page events after the strip has handled them.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * Rebuilds the tabs from the pager's adapter; call it after the pages change.
	 */
	public void notifyDataSetChanged() {
		if (pager == null) {
			return;
		}
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View tab;
			if (adapter instanceof TabViewProvider) {
				tab = ((TabViewProvider) adapter).getTabView(i);
			} else {
				tab = createTextTab(adapter.getPageTitle(i));
			}
			addTab(i, tab);
		}
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateSelection(currentPosition);
		post(new Runnable() {
			@Override
			public void run() {
				scrollToChild(currentPosition, 0);
			}
		});
	}

	private TextView createTextTab(CharSequence title) {
		TextView tab = new TextView(getContext());
		String text = title == null ? "" : title.toString();
		tab.setText(allCaps ? text.toUpperCase(Locale.getDefault()) : text);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		return tab;
	}

	private void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		LinearLayout.LayoutParams params = shouldExpand
				? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tabsContainer.addView(tab, position, params);
	}

	/** Marks the tab at position selected and every other tab not selected. */
	private void updateSelection(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setSelected(i == position);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (position >= tabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != getScrollX()) {
			scrollTo(newScrollX, 0);
		}
	}

	/** When true the tabs share the strip's width equally; otherwise each is as wide as it needs. */
	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		notifyDataSetChanged();
	}

	/** Whether title tabs show their text in capitals (the default). */
	public void setAllCaps(boolean allCaps) {
		this.allCaps = allCaps;
		notifyDataSetChanged();
	}

	/** Height of the indicator line in pixels; 0 hides it. */
	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (indicatorHeight <= 0 || currentPosition >= tabsContainer.getChildCount()) {
			return;
		}
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		// While the pager scrolls, the line slides towards the next tab.
		if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
		}
		int height = getHeight();
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

	/** Moves the indicator with the pager and hands each event on to the delegate listener. */
	private final class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			if (position < tabsContainer.getChildCount()) {
				scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
			}
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			currentPositionOffset = 0f;
			updateSelection(position);
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}
}
