/*
 * Stand-in for com.expandablelist.widget.adapter.RowStateListener, an expand/collapse row listener from
 * an unpublished library. It is ListViewAnimations' ExpandCollapseListener under readable row names, so
 * an implementation can be set on an ExpandableListItemAdapter directly.
 */
package com.expandablelist.widget.adapter;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener;

public interface RowStateListener extends ExpandCollapseListener {

	/** Called after the row at position has been expanded. */
	void onRowExpanded(int position);

	/** Called after the row at position has been collapsed. */
	void onRowCollapsed(int position);

	@Override
	default void onItemExpanded(int position) {
		onRowExpanded(position);
	}

	@Override
	default void onItemCollapsed(int position) {
		onRowCollapsed(position);
	}
}
