/*
 * Swaps a held view, calling onDetach on the old one (null on first use) before onAttach on the
 * new one.
 */
package com.selsadex.xtremum.view;

import android.view.View;

public abstract class ViewAttacher
{
	private View view;

	public abstract void onAttach(final View view);
	public abstract void onDetach(final View view);

	public final void setView(View view)
	{
		onDetach(this.view);
		this.view = view;
		onAttach(this.view);
	}
}
