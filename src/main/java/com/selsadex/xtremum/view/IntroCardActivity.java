package com.selsadex.xtremum.view;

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
import com.selsadex.xtremum.AppResources.Anim;
import com.selsadex.xtremum.AppResources.Color2;
import com.selsadex.xtremum.AppResources.Id;
import com.selsadex.xtremum.AppResources.Layout;
import com.selsadex.xtremum.AppResources.StringRes;
import com.selsadex.xtremum.controller.HomeCirclePageIndicator;
import com.selsadex.xtremum.controller.LoginRegisterActivity;

/**
 * Onboarding pager of five cards. Skip opens LoginRegisterActivity and finishes this screen.
 */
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
        // Pairs with the bottom_out transition used when Skip leaves.
        overridePendingTransition(Anim.bottom_in, Anim.empty_anim);
        setContentView(Layout.activity_intro_card);
        activity = this;
        appContext = getApplicationContext();
        controller = AppPreferences.getInstance(appContext);

        // Page n reads entry n of headingTitles, bodyTexts and imageIds. With getCount() at 5,
        // each array needs at least five entries, in the same order.
        headingTitles = new String[]{
                getResources().getString(StringRes.IntroCardHeadingFirst),
                getResources().getString(StringRes.IntroCardHeadingSecond),
                getResources().getString(StringRes.IntroCardHeadingThird),
                getResources().getString(StringRes.IntroCardHeadingFourth),
                getResources().getString(StringRes.IntroCardHeadingSixth)
        };
        bodyTexts = new String[]{
                getResources().getString(StringRes.IntroCardTextFirst),
                getResources().getString(StringRes.IntroCardTextSecond),
                getResources().getString(StringRes.IntroCardTextThird),
                getResources().getString(StringRes.IntroCardTextFourth),
                getResources().getString(StringRes.IntroCardTextSixth)
        };

        IntroPagerAdapter adapters = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(Id.viewpagerHome);
        viewPager.setAdapter(adapters);
        pageIndicator = (HomeCirclePageIndicator) findViewById(Id.indicatorHome);
        pageIndicator.setFillColor(getResources().getColor(Color2.color_FFFFFF));
        pageIndicator.setViewPager(viewPager);
        skipButton = (Button) findViewById(Id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(IntroCardActivity.this, LoginRegisterActivity.class);
                startActivity(intent);
                // finish() removes this screen from the back stack. The transition is overridden
                // after finish so it replaces this activity's exit animation.
                finish();
                overridePendingTransition(Anim.empty_anim, Anim.bottom_out);

            }
        });
    }

    /**
     * getCount() is fixed at 5, so a(position) reads indexes 0 to 4 of each array.
     */
    public final class IntroPagerAdapter extends android.support.v4.app.q {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public final Fragment a(int position) {

            // position indexes imageIds, headingTitles and bodyTexts in parallel. A shorter array
            // throws ArrayIndexOutOfBoundsException.
            return IntrocardFragment.newInstance(imageIds[position], headingTitles[position], bodyTexts[position]);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Pages carry no title text.
            return "";
        }

        @Override
        public final float getPageWidth(int position) {
            return super.getPageWidth(position);
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
         * keeping the old fragments.
         */
        @Override
        public final int getItemPosition(final Object object) {
            return POSITION_NONE;
        }

        @Override
        public final int getCount() {
            return 5;
        }
    }
}
