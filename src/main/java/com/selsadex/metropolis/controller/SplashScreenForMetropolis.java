/*
 * Splash screen that animates the brand lines, fills a progress bar over about three seconds, and
 * then routes to the next screen based on stored preferences. Navigation needs two conditions, and
 * either side can complete last: initialize sets adReady, and ProgressThread sets
 * progressFinished. Whichever finishes second calls navigateNext. onResult handles an update check
 * result, either showing a forced update dialog or going on to checkPrerequisites.
 */
package com.selsadex.metropolis.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SplashScreen;
import com.selsadex.controller.UpdateChecker;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.view.CitySelectionActivity;
import com.selsadex.metropolis.view.IntroCardActivity;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LoginManager;
import com.selsadex.xtremum.controller.SetOTPActivity;

public class SplashScreenForMetropolis extends SplashScreen {

    private Context context;
    private AppPreferences preferences2;
    /**
     * ProgressThread reads these fields and increments progress from a background thread, posting
     * each UI update through handler.
     */
    ProgressBar progressBar;
    final int maxProgress = 100;
    int progress = 0;
    /**
     * Created when the activity is constructed on the main thread, so runnables that
     * ProgressThread posts to it run on the UI thread.
     */
    Handler handler = new Handler();
    private int introCardShown = 0;
    private TableLayout brandValueLines;

    @Override
    public final void initialize() {
        // If the progress thread has already finished, navigation happens here; otherwise the
        // thread navigates when it ends.
        adReady = true;
        if (progressFinished) {
            navigateNext();
        }

    }

    @Override
    public final void onResult(String result) {
        UpdateChecker checker = new UpdateChecker(appContext);
        // result is passed with the package name to UpdateChecker, which decides whether an update
        // is available.
        boolean updateAvailable = checker.isUpdateAvailable(appContext.getPackageName(), result);
        if (updateAvailable) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_alert);
            // Set dialog elements
            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtTitle.setText(getString(R.string.force_update_title));
            txtMessage.setText(getString(R.string.force_update_message));

            Button btnAction1 = (Button) dialog.findViewById(R.id.btnAction1);
            Button btnAction2 = (Button) dialog.findViewById(R.id.btnAction2);
            btnAction1.setText(getString(R.string.update));
            btnAction2.setText(getString(R.string.cancel));
            btnAction1.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the app's store listing through the market scheme, then finishes the
                    // splash so that startup does not continue behind the store page.
                    intent.setData(Uri.parse("market://details?id=" + appContext.getPackageName()));
                    dialog.dismiss();
                    startActivity(intent);
                    finish();
                }
            });
            btnAction2.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Cancel continues startup exactly as when no update is available.
                    checkPrerequisites();
                }
            });

            // The dialog is not shown on an activity that is finishing, and in that case startup
            // goes no further from here.
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            checkPrerequisites();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = getApplicationContext();
        // Window features must be requested before any content is added, so this call comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Logger.info("TAG", "onCreate");

        setContentView(R.layout.activity_main);
        preferences2 = AppPreferences.getInstance(context);
        introCardShown = preferences2.getInt("introCardShown");

        int width;
        int height;
        BitmapDrawable drawable;
        drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_tube);
        width = drawable.getBitmap().getWidth();
        height = drawable.getBitmap().getHeight();
        // The bar is sized to half the width and the full height of the tube bitmap, so a 200x400
        // bitmap gives a 100x400 bar, centred horizontally above the splash image.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 2,
                height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ABOVE, R.id.splash_imageview);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setLayoutParams(params);
        brandValueLines = (TableLayout) findViewById(R.id.tltBrandValueLines);
        Animation myAnim = AnimationUtils.loadAnimation(SplashScreenForMetropolis.this, R.anim.brand_value_lines_anim);
        brandValueLines.setVisibility(View.VISIBLE);
        brandValueLines.startAnimation(myAnim);
        // The progress thread starts after 500 ms. At 30 ms per step up to 100, progressFinished
        // is set roughly 3.5 s after this point.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressThread progressThread = new ProgressThread(SplashScreenForMetropolis.this);
                progressThread.start();
            }
        }, 500);
    }

    /**
     * progressFinished is set by ProgressThread when progress reaches maxProgress, and adReady is
     * set by initialize. Each side calls navigateNext only if it sees the other flag already true.
     */
    boolean progressFinished = false;
    boolean adReady = false;


    final void navigateNext() {
        Intent homeScreenIntent;
        // Checks run in this order: if the intro has not been shown, go to the intro cards; if no
        // city is selected, go to city selection with ScreenCode 1; if the phone is unverified and
        // a token is stored, go to OTP entry; otherwise go to the home screen.
        if (preferences2.getBoolean("IS_INTRO_CARD_SHOWN", false)) {
            boolean isCitySelected = preferences2.getBoolean("IS_CITY_SELECTED", false);
            if (isCitySelected) {
                // The default of true means a missing verification flag counts as verified, so
                // only an explicit false leads to OTP entry.
                if (!preferences2.getBoolean("IS_PHONE_VERIFIED", true)
                        && preferences2.getString("TOKEN") != null) {
                    homeScreenIntent = new Intent(SplashScreenForMetropolis.this, SetOTPActivity.class);
                    homeScreenIntent.putExtra("from", "SplashScreen");
                } else {
                    int versionCode = AppUtils.getVersionCode(context);
                    // Runs once for version codes up to 42
                    if (versionCode <= 42 && !preferences2.getBoolean("isLoggedIn", false)) {
                        LoginManager loginManager = LoginManager.getInstance(context);
                        // The flag is stored before logout, so the forced logout happens only on
                        // the first launch that reaches this branch.
                        preferences2.putBoolean("isLoggedIn", true);
                        preferences2.commit();
                        loginManager.logout(SplashScreenForMetropolis.this, null);
                    }
                    homeScreenIntent = new Intent(SplashScreenForMetropolis.this, HomeScreen.class);
                }
            } else {
                homeScreenIntent = new Intent(SplashScreenForMetropolis.this, CitySelectionActivity.class);
                homeScreenIntent.putExtra("ScreenCode", 1);
            }

        } else {
            homeScreenIntent = new Intent(SplashScreenForMetropolis.this, IntroCardActivity.class);
        }
        // CLEAR_TOP removes activities above the target if it already exists in the task, and
        // finish removes the splash so that Back does not return to it.
        homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeScreenIntent);
        finish();
        // Called right after startActivity and finish so that the slide-in animation replaces the
        // default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
    }



}
