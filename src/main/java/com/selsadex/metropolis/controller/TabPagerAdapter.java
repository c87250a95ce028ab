/*
 * Supplies a three-page pager of profile, lab-test selection and order placement fragments, and a
 * custom tab view per title for XtrSlidingTabStrip. The titles array sets both the page count and
 * the tab labels. getItem creates a new fragment for positions 0 to 2. getItemPosition returning
 * POSITION_NONE makes the pager discard and recreate every page whenever notifyDataSetChanged is
 * called.
 */
package com.selsadex.metropolis.controller;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.selsadex.metropolis.R;
import com.selsadex.metropolis.view.PlaceOrderFragment;
import com.selsadex.metropolis.view.ProfileFragment;
import com.selsadex.metropolis.view.SelectLabTestFragment;
import com.selsadex.model.PatientRecord;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.XtrSlidingTabStrip;

import java.util.ArrayList;

public final class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter implements XtrSlidingTabStrip.TabViewProvider {
    private String[] titles;
    private Fragment currentFragment;
    private Fragment[] fragments;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Sized from the titles. Each entry stays null until getTabView builds that tab, and it is
     * public so other code can reach a tab's view.
     */
    public View[] tabViews;
    private ArrayList<PatientRecord> tabItems = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm, String[] titlrs, Activity activity) {
        super(fm);
        this.currentFragment = new Fragment();
        this.titles = titlrs;
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        fragments = new Fragment[3];
        tabViews = new View[titles.length];
    }

    @Override
    public View getTabView(int position) {
        // Each call inflates a fresh tab view and replaces the stored one. The icon is hidden so
        // only the title shows.
        View view = inflater.inflate(R.layout.tab_search_details, null);
        tabViews[position] = view;
        CustomizableTextView tabTitle = (CustomizableTextView) view.findViewById(R.id.txtTabTitle);
        tabTitle.setText(titles[position]);
        ImageView tabIcon = (ImageView) view.findViewById(R.id.imgTabIcon);
        tabIcon.setVisibility(View.GONE);
        return view;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 returns the fragment from the previous call, which is a plain
        // Fragment if getItem has not run yet.
        switch (position) {
            case 0:
                currentFragment = ProfileFragment.newInstance();
                break;
            case 1:
                currentFragment = SelectLabTestFragment.newInstance();
                break;
            case 2:
                currentFragment = PlaceOrderFragment.newInstance();
                break;
        }

        return currentFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public float getPageWidth(int position) {
        // Defers to the default width, which is one full page.
        return super.getPageWidth(position);
    }
}
