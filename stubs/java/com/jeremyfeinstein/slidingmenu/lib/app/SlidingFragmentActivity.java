/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app), which is
 * not on Maven Central. A support FragmentActivity whose window content is a SlidingMenu:
 * setBehindContentView fills the menu pane and setContentView the content pane, so fragments can be
 * put in views of either layout. Back closes an open menu first.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean installed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** Makes the SlidingMenu the window's content, once. */
	private void install() {
		if (!installed) {
			installed = true;
			super.setContentView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Inflates the layout into the menu pane. */
	public void setBehindContentView(int layoutResId) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResId, slidingMenu, false));
		install();
	}

	@Override
	public void setContentView(int layoutResId) {
		setContentView(getLayoutInflater().inflate(layoutResId, slidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		slidingMenu.setContent(view, params);
		install();
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent(true);
		} else {
			super.onBackPressed();
		}
	}
}
