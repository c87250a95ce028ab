package com.selsadex.metropolis.controller;

import com.selsadex.Logger;

/**
 * Advances the splash progress by one step every 30 ms until it reaches maxProgress. From 0 to 100
 * this takes about 3 seconds.
 */
final class ProgressThread extends Thread {
    final SplashScreenForMetropolis screen;

    ProgressThread(SplashScreenForMetropolis splashScreenForMetropolis) {
        screen = splashScreenForMetropolis;
    }

    public final void run() {
        // This is a background thread.  Go to sleep, and then
        // do whatever we need to do.
        while (screen.progress < screen.maxProgress) {
            try {
                Thread.sleep(30);
                screen.progress++;
                Logger.debug("Progress value = ", "" + screen.progress);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Views may only be changed on the UI thread, so each update is posted through the
            // screen's handler.
            screen.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Update the progress bar on the UI thread
                    screen.progressBar.setProgress(screen.progress);
                }
            });
        }

        // Set before adReady is checked, so an initialize() call arriving later sees it and
        // navigates itself.
        screen.progressFinished = true;

        if (screen.adReady) {
            screen.navigateNext();
        }

    }

}
