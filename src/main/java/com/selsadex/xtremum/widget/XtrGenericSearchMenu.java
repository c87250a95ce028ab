package com.selsadex.xtremum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selsadex.xtremum.controller.SearchListAdapter;
import com.selsadex.xtremum.view.ViewAttacher;

/**
 * Vertical menu of search options in which the row at the middle of the list is highlighted.
 * When scrolling stops, the nearest row is brought to the middle; tapping a row scrolls it there.
 * Each time another row reaches the middle, the highlight container is moved to that row's view.
 *
 * An empty spacer row above and below the options lets the first and last option reach the
 * middle, so list positions are one ahead of option indexes: getAdapter() returns the options
 * (without the spacers), whose item for list position p is at p - 1.
 */
public class XtrGenericSearchMenu extends ListView implements AbsListView.OnScrollListener {

	private static final int SNAP_DURATION_MILLIS = 200;

	private final View topSpacer;
	private final View bottomSpacer;
	private SearchListAdapter searchListAdapter;
	private ViewAttacher highlightViewContainer;
	private int lastHighlightedItemPosition = INVALID_POSITION;
	/** False until the spacers have their height, so no row is highlighted before. */
	private boolean spacersSized;

	public XtrGenericSearchMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		topSpacer = new View(context);
		topSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		bottomSpacer = new View(context);
		bottomSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		setVerticalScrollBarEnabled(false);
		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (getHeaderViewsCount() == 0) {
			addHeaderView(topSpacer, null, false);
			addFooterView(bottomSpacer, null, false);
		}
		searchListAdapter = new SearchListAdapter(getContext(), this);
		searchListAdapter.wrappedAdapter = adapter;
		lastHighlightedItemPosition = INVALID_POSITION;
		super.setAdapter(searchListAdapter);
	}

	/**
	 * The options without the spacer rows (see the class comment).
	 */
	@Override
	public ListAdapter getAdapter() {
		return searchListAdapter != null ? searchListAdapter : super.getAdapter();
	}

	/**
	 * Gets the highlighted row's view each time the highlight moves.
	 */
	public void setHighlightViewContainer(ViewAttacher highlightViewContainer) {
		this.highlightViewContainer = highlightViewContainer;
	}

	public ViewAttacher getHighlightViewContainer() {
		return highlightViewContainer;
	}

	/**
	 * List position of the highlighted row, or INVALID_POSITION before the first layout.
	 */
	public int getLastHighlightedItemPosition() {
		return lastHighlightedItemPosition;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View option = firstOptionView();
		if (option != null) {
			// Spacers of half the free height let an end row sit in the middle.
			final int spacerHeight = Math.max(0, (getHeight() - option.getHeight()) / 2);
			if (topSpacer.getLayoutParams().height != spacerHeight) {
				topSpacer.getLayoutParams().height = spacerHeight;
				bottomSpacer.getLayoutParams().height = spacerHeight;
				spacersSized = false;
				post(new Runnable() {
					@Override
					public void run() {
						// The spacers must be measured again, and the highlighted option (at first
						// the first one) is put back in the middle.
						topSpacer.requestLayout();
						bottomSpacer.requestLayout();
						spacersSized = true;
						int position = Math.max(getHeaderViewsCount(), lastHighlightedItemPosition);
						setSelectionFromTop(position, spacerHeight);
					}
				});
			}
		}
		updateHighlight();
	}

	private View firstOptionView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != topSpacer && child != bottomSpacer) {
				return child;
			}
		}
		return null;
	}

	/** Index among the children of the option row nearest the middle, or -1 if none shows. */
	private int middleChildIndex() {
		int middle = getHeight() / 2;
		int nearest = -1;
		int nearestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == topSpacer || child == bottomSpacer) {
				continue;
			}
			int distance = Math.abs(centerOffset(child));
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = i;
			}
		}
		return nearest;
	}

	/** How far the view's centre lies below the middle of the list. */
	private int centerOffset(View child) {
		return (child.getTop() + child.getBottom()) / 2 - getHeight() / 2;
	}

	private void updateHighlight() {
		int index = spacersSized ? middleChildIndex() : -1;
		if (index < 0) {
			return;
		}
		int position = getFirstVisiblePosition() + index;
		if (position != lastHighlightedItemPosition) {
			lastHighlightedItemPosition = position;
			if (highlightViewContainer != null) {
				highlightViewContainer.setView(getChildAt(index));
			}
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (view != null && position != lastHighlightedItemPosition) {
			smoothScrollBy(centerOffset(view), SNAP_DURATION_MILLIS);
		}
		return super.performItemClick(view, position, id);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateHighlight();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			int index = middleChildIndex();
			if (index >= 0) {
				int offset = centerOffset(getChildAt(index));
				if (Math.abs(offset) > 1) {
					smoothScrollBy(offset, SNAP_DURATION_MILLIS);
				}
			}
		}
	}
}
