/*
 * Runnable that LogoutResponseListener posts to the UI thread to dismiss its progress dialog, if
 * it has one.
 */
package com.selsadex.model;

final class DismissDialogTask implements Runnable {
    final LogoutResponseListener listener;

    DismissDialogTask(LogoutResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener.dialog != null) {
            listener.dialog.dismiss();
        }
    }
}
