/*
 * Shows a five-page swipeable intro, one page per image, heading and body text, with a dot page
 * indicator and a button to leave. onCreate loads three parallel arrays from resources, then hands
 * them to a FragmentPagerAdapter whose getItem reads the same index from each to build one
 * IntrocardFragment per page. The skip button opens LoginRegisterActivity and finishes this
 * screen.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.selsadex.BaseActivity;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.controller.HomeCirclePageIndicator;
import com.selsadex.xtremum.controller.LoginRegisterActivity;

public class IntroCardActivity extends BaseActivity {

    private ViewPager viewPager;
    private HomeCirclePageIndicator pageIndicator;
    int[] imageIds;
    String[] headingTitles;
    String[] bodyTexts;
    private AppPreferences controller;
    private Context activity;
    private Context appContext;
    protected Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.init();
        // The new screen enters with bottom_in while the screen it replaces uses empty_anim, so
        // only this screen visibly slides in.
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        setContentView(R.layout.activity_intro_card);
        activity = this;
        appContext = getApplicationContext();
        controller = AppPreferences.getInstance(appContext);

        // Index i of headingTitles, bodyTexts and imageIds together make up page i, so the three
        // arrays must keep the same order and each hold at least getCount() entries.
        headingTitles = new String[]{
                getResources().getString(R.string.IntroCardHeadingFirst),
                getResources().getString(R.string.IntroCardHeadingSecond),
                getResources().getString(R.string.IntroCardHeadingThird),
                getResources().getString(R.string.IntroCardHeadingFourth),
                getResources().getString(R.string.IntroCardHeadingSixth)
        };
        bodyTexts = new String[]{
                getResources().getString(R.string.IntroCardTextFirst),
                getResources().getString(R.string.IntroCardTextSecond),
                getResources().getString(R.string.IntroCardTextThird),
                getResources().getString(R.string.IntroCardTextFourth),
                getResources().getString(R.string.IntroCardTextSixth)
        };
        imageIds = new int[]{R.drawable.intro_card_first, R.drawable.intro_card_second,
                R.drawable.intro_card_third, R.drawable.intro_card_fourth, R.drawable.intro_card_sixth};

        // The adapter reads the arrays only when pages are built, and they are already filled
        // above before it is created.
        IntroPagerAdapter adapters = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewpagerHome);
        viewPager.setAdapter(adapters);
        pageIndicator = (HomeCirclePageIndicator) findViewById(R.id.indicatorHome);
        pageIndicator.setFillColor(getResources().getColor(R.color.color_FFFFFF));
        pageIndicator.setViewPager(viewPager);
        skipButton = (Button) findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(IntroCardActivity.this, LoginRegisterActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the login screen
                // does not return to the intro.
                finish();
                // Called after finish so it sets this transition's animations: this screen leaves
                // with bottom_out while the login screen enters with empty_anim.
                overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);

            }
        });
    }

    /**
     * getCount() is fixed at 5, so getItem(position) reads indexes 0 to 4 of each array.
     */
    public final class IntroPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public final Fragment getItem(int position) {

            // For example, position 2 gives intro_card_third with the IntroCardHeadingThird and
            // IntroCardTextThird strings; a position past 4 would throw
            // ArrayIndexOutOfBoundsException.
            return IntrocardFragment.newInstance(imageIds[position], headingTitles[position], bodyTexts[position]);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public final float getPageWidth(int position) {
            // Defers to the base width, which is one full pager width per page.
            return super.getPageWidth(position);
        }

        @Override
        public final int getItemPosition(final Object object) {
            // On notifyDataSetChanged the ViewPager treats every current page as gone and asks the
            // adapter for it again.
            return POSITION_NONE;
        }

        @Override
        public final int getCount() {
            return 5;
        }
    }
}
