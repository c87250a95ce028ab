package com.selsadex.xtremum.controller;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Runs on the UI thread to show a decoded bitmap. A null bitmap is ignored, so the progress bar
 * keeps showing.
 */
final class BitmapDisplayRunnable implements Runnable{
    final CircularImageCropperActivity activity;
    final Bitmap bitmap;

    BitmapDisplayRunnable(CircularImageCropperActivity circularImageCropperActivity, Bitmap bitmap2) {
        this.activity = circularImageCropperActivity;
        this.bitmap = bitmap2;
    }

    @Override
    public void run() {
        if (this.bitmap != null) {
            CircularImageCropperActivity circularImageCropperActivity = this.activity;
            circularImageCropperActivity.progressBar.setVisibility(View.GONE);
            circularImageCropperActivity.cropView.setImageBitmap(bitmap);
        }
    }
}
