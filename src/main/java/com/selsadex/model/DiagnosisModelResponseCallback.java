/*
 * Forwards a request thread's raw reply to the model's parseDiagnoses, so it follows the same
 * parse, save and notify path as onSuccess.
 */
package com.selsadex.model;

import com.selsadex.controller.ApiRequestThread;

public final class DiagnosisModelResponseCallback implements ApiRequestThread.ResponseCallback {
    final DiagnosisModel model;

    public DiagnosisModelResponseCallback(DiagnosisModel diagnosisModel) {
        model = diagnosisModel;
    }

    @Override
    public final void onResponse(String response) {
        model.parseDiagnoses(response);
    }
}
