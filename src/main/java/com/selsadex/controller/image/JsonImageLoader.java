/*
 * Loads images whose request is a JSON object appended URL-encoded to a base URL, on a pool of
 * five threads. displayImage records which JSON object each view is waiting for and submits a
 * JsonImageFetcher. The fetcher checks, downloads and checks again. It then hands the bytes and
 * the caller's extra object to the public callback directly on the pool thread. Views are matched
 * to requests by JSON object identity, not content.
 */
package com.selsadex.controller.image;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.selsadex.model.ApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class JsonImageLoader {
    private Map<ImageView, JSONObject> pendingObjects = Collections
            .synchronizedMap(new WeakHashMap<ImageView, JSONObject>());
    /**
     * Must be set before any download completes; if it is null, the resulting NullPointerException
     * is caught and printed in the fetcher. It runs on a pool thread, so the implementer has to
     * move any view work onto the UI thread.
     */
    public ImageCallback callback;
    Handler handler = new Handler();

    private Context context;
    private ExecutorService executor;
    private ApiClient serverApi;

    public JsonImageLoader(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(5);
        serverApi = ApiClient.getInstance(context);
    }

    static byte[] downloadBytes(String url, JSONObject object) {
        try {
            // The JSON text is percent-encoded and appended, so {"id":1} adds %7B%22id%22%3A1%7D.
            // The base URL must already end where the value belongs.
            url += URLEncoder.encode(object.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ApiClient.downloadBytes(url);
    }

    public final void displayImage(String url, ImageView image,
            JSONObject object, Object result) {
        pendingObjects.put(image, object);
        JsonImageRequest request = new JsonImageRequest(url, image, object, result);
        executor.submit(new JsonImageFetcher(request));
    }

    // True when the view has since been bound to another request object.
    final boolean isViewReused(JsonImageRequest request) {
        JSONObject tag = pendingObjects.get(request.view);

        // Uses reference comparison, so a view rebound to an equal but distinct JSONObject still
        // counts as reused.
        return tag == null || tag != request.json;
    }

    final class JsonImageFetcher implements Runnable {
        JsonImageRequest request;

        JsonImageFetcher(JsonImageRequest request) {
            this.request = request;
        }

        @Override
        public final void run() {
            try {
                if (isViewReused(request))
                    return;

                byte[] bytes = downloadBytes(request.url, request.json);

                if (isViewReused(request))
                    return;

                // May pass null bytes if the download gave nothing.
                callback.onImageLoaded(request.view, bytes, request.tag);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    private final class JsonImageRequest {
        public String url;
        public ImageView view;
        public JSONObject json;
        /**
         * Opaque value from the caller, handed back unchanged as the callback's third argument.
         */
        public Object tag;

        public JsonImageRequest(String url, ImageView view, JSONObject object, Object result) {
            this.url = url;
            this.view = view;
            this.json = object;
            this.tag = result;
        }
    }

    public static interface ImageCallback {
        public void onImageLoaded(ImageView view, byte[] result, Object result2);
    }
}
