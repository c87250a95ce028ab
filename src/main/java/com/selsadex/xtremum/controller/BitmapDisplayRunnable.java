/*
 * Runnable posted to the UI thread that shows a decoded bitmap in the cropper activity's crop view
 * and hides its loading spinner.
 */
package com.selsadex.xtremum.controller;

import android.graphics.Bitmap;
import android.view.View;

final class BitmapDisplayRunnable implements Runnable{
    final CircularImageCropperActivity activity;
    final Bitmap bitmap;

    BitmapDisplayRunnable(CircularImageCropperActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // A null bitmap does nothing, so the spinner stays visible and the crop view keeps its old
        // content.
        if (this.bitmap != null) {
            this.activity.progressBar.setVisibility(View.GONE);
            this.activity.cropView.setImageBitmap(bitmap);
        }
    }
}
