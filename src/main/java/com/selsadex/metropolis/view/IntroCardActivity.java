/*
 * Shows a five-card onboarding pager in which each card is an IntrocardFragment built from
 * parallel icon, heading and text arrays filled in onCreate. The adapter indexes those arrays by
 * page position, and a circle indicator is bound to the pager. The bottom button works in two
 * modes, chosen by whether the launching intent has an "App Info" extra. In that mode it simply
 * closes the screen. Otherwise it records that the intro was shown and opens HomeScreen or
 * CitySelectionActivity, depending on the stored IS_CITY_SELECTED flag.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.Button;

import com.selsadex.BaseActivity;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ViewPagerParallax;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.xtremum.controller.HomeCirclePageIndicator;

public class IntroCardActivity extends BaseActivity {

    // Intro card images, headings and texts
    int icons[];
    /**
     * Index i of icons, headings and texts together make card i; each array must hold as many
     * entries as getCount returns (5).
     */
    String headings[], texts[];
    private ViewPagerParallax viewPager;
    private HomeCirclePageIndicator pageIndicator;
    protected Button skipButton;
    private Context activity;
    private Context appContext;
    AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_card);
        activity = this;
        appContext = getApplicationContext();
        prefs = AppPreferences.getInstance(appContext);
        // The order here must match the heading and text arrays below, because all three are read
        // at the same position.
        icons = new int[]{R.drawable.ic_search_icon, R.drawable.ic_all_icon,
                R.drawable.ic_order,
                R.drawable.ic_array_package_icon,R.drawable.ic_share_health_icon};
        headings = new String[]{getResources().getString(R.string.IntroCardHeadingFirst),
                getResources().getString(R.string.IntroCardHeadingSecond),
                getResources().getString(R.string.IntroCardHeadingThird),
                getResources().getString(R.string.IntroCardHeadingFourth),
                getResources().getString(R.string.IntroCardHeadingFifth)};
        texts = new String[]{getResources().getString(R.string.IntroCardTextFirst),
                getResources().getString(R.string.IntroCardTextSecond),
                getResources().getString(R.string.IntroCardTextThird),
                getResources().getString(R.string.IntroCardTextFourth),
                getResources().getString(R.string.IntroCardTextFifth)};
        // The arrays above must be filled before the adapter is attached, since the pager asks for
        // items through getItem.
        IntroCardPagerAdapter introCardPagerAdapter = new IntroCardPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPagerParallax) findViewById(R.id.viewpagerHome);
        viewPager.setAdapter(introCardPagerAdapter);
        // The 5 passed here is kept equal to the adapter's fixed count of 5 pages.
        viewPager.set_max_pages(5);
        viewPager.setBackgroundAsset(R.drawable.about_bg);
        viewPager.setCurrentItem(0);
        pageIndicator = (HomeCirclePageIndicator) findViewById(R.id.indicatorHome);
        pageIndicator.setFillColor(getResources().getColor(R.color.color_FFFFFF));
        pageIndicator.setViewPager(viewPager);
        skipButton = (Button)findViewById(R.id.skipButton);

        // Only the presence of the "App Info" key is checked; its value is ignored. The same test
        // is repeated in the click handler to pick the behaviour.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("App Info")) {
            skipButton.setText(getString(R.string.btn_close));
        } else {
            skipButton.setText(getString(R.string.btn_get_started));
        }

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("App Info")) {
                    finish();
                    overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
                } else {
                    Intent intent;
                    // The shown flag is committed before navigating, so the intro is marked as
                    // seen even if the next screen is left at once.
                    prefs.putBoolean("IS_INTRO_CARD_SHOWN", true);
                    prefs.commit();
                    // The default is false, so a user with no stored city choice is sent to city
                    // selection.
                    if (prefs.getBoolean("IS_CITY_SELECTED", false)) {
                        intent = new Intent(IntroCardActivity.this, HomeScreen.class);
                    } else {
                        intent = new Intent(IntroCardActivity.this, CitySelectionActivity.class);
                        // ScreenCode 1 is passed only on the city-selection route; HomeScreen gets
                        // no extra.
                        intent.putExtra("ScreenCode", 1);
                    }
                    // setFlags replaces any existing flags with CLEAR_TOP, and addFlags then adds
                    // NEW_TASK on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Finishing here removes the intro from the back stack, so pressing back on
                    // the next screen does not return to it.
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
                }
            }
        });
    }

    /**
     * Pager adapter which supplies the intro card pages
     */
    public final class IntroCardPagerAdapter extends FragmentPagerAdapter {

        public IntroCardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // The position stays in the range 0 to 4 because getCount returns 5, so it is a valid
            // index into all three arrays.
            IntrocardFragment fragment = IntrocardFragment.newInstance(icons[position], headings[position], texts[position]);
            return fragment;
        }

        @Override
        public final int getCount() {
            return 5;
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed when notifyDataSetChanged
            // is called, so its fragments are recreated.
            return POSITION_NONE;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Every page has an empty title; the indicator shows dots, not text.
            return "";
        }

        @Override
        public final float getPageWidth(int position) {
            // Keeps the default full page width.
            return super.getPageWidth(position);
        }


    }
}
