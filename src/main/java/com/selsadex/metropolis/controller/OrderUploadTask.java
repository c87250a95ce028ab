/*
 * Uploads a list of order attachments one after another in the background. When enough uploads
 * succeed, it moves OrderPreviewActivity to its thanks screen. onPreExecute shows the progress
 * layout. doInBackground sends each Attachment through ApiClient.uploadAttachment and counts
 * replies whose msgToClient equals the success string. onPostExecute hides the progress layout and
 * compares that count with LabTestActivity.packageList. The ENC and ENC_ATTACH codes are read from
 * MetropolisDatabase once, in the constructor, and passed to every upload.
 */
package com.selsadex.metropolis.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import com.selsadex.Logger;
import com.selsadex.metropolis.LabTestActivity;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.view.OrderPreviewActivity;
import com.selsadex.model.ApiClient;
import com.selsadex.model.Attachment;
import com.selsadex.model.MetropolisDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passed in must be an OrderPreviewActivity, because onPostExecute casts it to that
 * type.
 */
public final class OrderUploadTask extends AsyncTask {
    ArrayList<Attachment> orderList;
    /**
     * Incremented in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private int successCount = 0;
    private ApiClient uploader;
    private RelativeLayout progressLayout;
    private String sessionToken, patientName, encKey, encAttachKey;
    private long patientId;
    private MetropolisDatabase preferences;
    private WeakReference<Context> contextRef;
    private Activity activity;

    public OrderUploadTask(Activity context, ArrayList<Attachment> orderList, String sessionToken,
                           long patientId, String patientName, RelativeLayout progressLayout) {
        contextRef = new WeakReference<>(context);
        uploader = ApiClient.getInstance(contextRef.get());
        this.orderList = orderList;
        this.sessionToken = sessionToken;
        activity = context;
        this.patientId = patientId;
        this.patientName = patientName;
        this.progressLayout = progressLayout;

        preferences = MetropolisDatabase.getInstance(activity.getApplicationContext());
        preferences.getDatabase();
        encKey = preferences.getMlovIdByCode("ENC");
        encAttachKey = preferences.getMlovIdByCode("ENC_ATTACH");
    }

    private String uploadOrders() {
        String dataReceived = "";
        JSONObject jsonObject;
        boolean isLast = false;
        for (int i = 0; i < orderList.size(); i++) {
            Attachment attachment = orderList.get(i);
            // isLast becomes true only on the final pass, so only the last attachment is uploaded
            // with that flag. With a single attachment, that is the first call.
            if (i == orderList.size() - 1) {
                isLast = true;
            }

            Context applicationContext = activity.getApplicationContext();
            String.valueOf(patientId);
            // The reply is overwritten on each pass, so only the last attachment's reply is
            // returned.
            dataReceived = ApiClient.uploadAttachment(applicationContext, attachment, patientName,
                    encKey, encAttachKey, sessionToken, isLast);
            try {
                Logger.debug("TAG", "UPLOAD, data = " + dataReceived);
                // A reply that is not JSON or lacks msgToClient throws JSONException. It is
                // logged, counts as a failure, and the loop moves on to the next attachment.
                jsonObject = new JSONObject(dataReceived);
                String msgToClient = jsonObject.getString("msgToClient");
                Logger.info("TAG", "msgToClient = " + msgToClient);

                // Success means msgToClient matches the R.string.success text exactly.
                if (msgToClient.equals(activity.getResources().getString(R.string.success))) {
                    successCount++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dataReceived;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return uploadOrders();
    }

    @Override
    protected void onPostExecute(Object dataReceived) {
        super.onPostExecute((String) dataReceived);
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }

        // The count is compared with LabTestActivity.packageList, not with orderList. With 3
        // packages and 3 successful replies the thanks screen opens; with 2 successes only the
        // progress layout is hidden.
        if (successCount == LabTestActivity.packageList.size()) {
            ((OrderPreviewActivity) activity).openThanksScreen();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }
}
