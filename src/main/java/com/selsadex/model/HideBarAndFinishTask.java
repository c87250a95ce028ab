/*
 * Runnable that LoginResponseListener posts to the UI thread after a successful login: it hides
 * the progress bar if there is one, then finishes the activity.
 */
package com.selsadex.model;

import android.view.View;

final class HideBarAndFinishTask implements Runnable {
    final LoginResponseListener listener;

    HideBarAndFinishTask(LoginResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener.bar != null) {
            listener.bar.setVisibility(View.GONE);
        }
        listener.activity.finish();
    }
}
