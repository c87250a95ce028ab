/*
 * Sends one HTTP request off the UI thread as an AsyncTask. onPreExecute runs first on the UI
 * thread. It fetches the API client and the network status, prefixes the URL with the ipaddress
 * string resource, and reads the stored TOKEN. doInBackground uses those fields to pick one of
 * four request forms by requestType. It wraps the response with the network status, and
 * onPostExecute hands that ServerResult to the callback on the UI thread. A task can be started
 * only once, as with any AsyncTask.
 */
package com.selsadex.controller.server;

import com.selsadex.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.selsadex.controller.AppPreferences;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppUtils;

import org.json.JSONObject;

public final class ServerCommunicator extends AsyncTask<String, Void, Object> {
    final String tag = "ServerCommunicator";
    private Context context;
    private ResultCallback callback;
    private JSONObject params;
    private String url;
    private String path;
    private int requestType;
    private AppPreferences settings;
    private String token;
    private AppUtils.ConfigType networkStatus;
    private ApiClient serverApi;

    public ServerCommunicator(Context context, String path, String url, int requestType,
            JSONObject params, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
        this.params = params;
        this.url = path;
        this.path = url;
        this.requestType = requestType;
    }

    @SuppressLint("NewApi")
    public final void start() {
        // From API 11, plain execute() runs tasks one at a time, so the thread pool executor is
        // named to let requests overlap. Older versions only offer execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }

    @Override
    protected final Object doInBackground(String... params) {
        String response = null;
        // With no network, no request is sent. The callback still receives a result whose message
        // is null and whose status is NO_NETWORK.
        if (networkStatus != AppUtils.ConfigType.NO_NETWORK) {
            // A requestType outside 1 to 4 also leaves the response null.
            if (requestType == RequestType.TYPE_ONE) {
                response = ApiClient.getJsonRequest(this.params, url);
            }
            if (requestType == RequestType.TYPE_TWO) {
                // Only the client's instance methods, types two and four, receive the token, the
                // second string and the context.
                response = this.serverApi.sendGetRequest(this.params, this.url, this.path, this.token, this.context);
            }
            if (requestType == RequestType.TYPE_THREE) {
                response = ApiClient.postJsonRequest(this.params, url);
            }
            if (requestType == RequestType.TYPE_FOUR) {
                response = this.serverApi.sendPostRequest(this.params, this.url, this.path, this.token,
                        this.context);
            }
        }

        // onPostExecute casts without checking, which relies on this method always returning a
        // ServerResult.
        return new ServerResult(response, networkStatus);
    }

    @Override
    protected final void onPostExecute(Object serverResult) {
        ServerResult result = (ServerResult) serverResult;

        callback.onResult(result);
    }

    @Override
    protected final void onPreExecute() {
        // These fields are set here and read in doInBackground; AsyncTask runs this method before
        // the background work begins.
        this.serverApi = ApiClient.getInstance(this.context);
        this.networkStatus = AppUtils.getNetworkStatus(this.context);
        // Only the url field gets the resource prefix; the other string is passed as given.
        this.url = (this.context.getResources().getString(R.string.ipaddress) + this.url);

        this.settings = AppPreferences.getInstance(this.context);
        this.token = this.settings.getString("TOKEN");
    }

    public static abstract interface ResultCallback {
        public abstract void onResult(ServerResult result);
    }

    public static final class RequestType {
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;
        private static final int[] values = { TYPE_ONE, TYPE_TWO, TYPE_THREE, TYPE_FOUR };

        protected RequestType() {

        }

    }
}
