/*
 * A ListView that asks its listener for more rows when the user scrolls to the bottom, showing a
 * progress footer while it waits. The list registers itself as its own scroll listener and
 * forwards every event to any outside listener. The loading flag blocks repeat requests until the
 * caller clears it, and allDataLoaded stops requests for good.
 */
package com.selsadex.xtremum.widget;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selsadex.Logger;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
	private OnLoadMoreListener loadMoreListener;
	/**
	 * Set true here when a load starts and never cleared in this class; the caller must reset it
	 * once new rows arrive.
	 */
	public boolean loading = false;
	private boolean allDataLoaded = false;

	private RelativeLayout footerView;
	public ProgressBar loadMoreProgress;
	/**
	 * Read from the backColor attribute with white as the default. The one-argument constructor
	 * skips this, so the field stays 0.
	 */
	private int backColor;

	private LayoutInflater inflater;

	private int scrollState;
	private OnScrollListener scrollListener;

	public interface OnLoadMoreListener {

		public void onLoadMore();
	}

	public LoadMoreListView(Context context) {
		super(context);
		initView(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.LoadMoreListView,
				0, 0);
		this.backColor = typedArray.getColor(
				R.styleable.LoadMoreListView_backColor,
				android.graphics.Color.WHITE);
		typedArray.recycle();
		initView(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.LoadMoreListView, 0, 0);
		this.backColor = typedArray.getColor(
				R.styleable.LoadMoreListView_backColor,
				android.graphics.Color.WHITE);
		typedArray.recycle();
		initView(context);
	}

	private void initView(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = (RelativeLayout) inflater.inflate(
				R.layout.load_more_footer, this, false);
		footerView.setBackgroundColor(backColor);
		loadMoreProgress = (ProgressBar) footerView
				.findViewById(R.id.load_more_progressBar);
		addFooterView(footerView);
		// Calls super so this list gets the events itself; the override below only stores an
		// outside listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

		if (loadMoreListener != null) {
			// Example: first 15, visible 5, total 20 gives 20 >= 20, so the bottom is reached. The
			// total counts the footer row too.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			if (!allDataLoaded && !loading) {
				// scrollState starts at 0, which equals SCROLL_STATE_IDLE. Loading therefore
				// starts only while a touch scroll or fling is in progress, not from layout passes
				// alone.
				if (loadMore && scrollState != SCROLL_STATE_IDLE) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					Logger.debug("TAG", "DIALOG, onScroll, if1,set visible");
					loading = true;
					Logger.info("LoadMoreListView", "onLoadMore");
					if (loadMoreListener != null) {
						loadMoreListener.onLoadMore();
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stored before forwarding, so onScroll can check it.
		this.scrollState = scrollState;
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * Once true, onScroll makes no further load requests until this is set back to false.
	 */
	public void setAllDataLoaded(boolean allDataLoaded) {
		this.allDataLoaded = allDataLoaded;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	@Override
	public void setOnScrollListener(final OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
