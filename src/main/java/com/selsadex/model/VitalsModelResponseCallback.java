/*
 * Passes a request thread's raw reply to the model's parseVitals, so it follows the same parse,
 * save and notify path as onSuccess.
 */
package com.selsadex.model;

import com.selsadex.controller.ApiRequestThread;

public final class VitalsModelResponseCallback implements ApiRequestThread.ResponseCallback {
    final VitalsModel model;

    public VitalsModelResponseCallback(VitalsModel vitalsModel) { model = vitalsModel; }

    @Override
    public final void onResponse(String response) { model.parseVitals(response); }
}
