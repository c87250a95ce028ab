/*
 * Fetches attachment images on a pool of five threads and shows them on the thread that built the
 * loader. displayImage records the URL each view should show and submits an ImageDownloader. The
 * downloader fetches the bytes and posts a BitmapSetter through the Handler. The setter stores the
 * bytes on the attachment's content field and sets the decoded bitmap. isViewReused runs before
 * the download, after it, and again on the handler thread, so a view recycled for another URL
 * keeps its newer image.
 */
package com.selsadex.controller.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Attachment3;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class ImageLoader {
    /**
     * Holds the URL each view was last asked to show. Weak keys drop views that are no longer
     * referenced, and synchronization covers the pool threads reading while displayImage writes.
     */
    private Map<ImageView, String> pendingViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    Context context;
    /**
     * Bound to the constructing thread's Looper, so the loader must be created on a Looper thread
     * such as the UI thread.
     */
    Handler handler = new Handler();

    private ExecutorService executor;

    public ImageLoader(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Returns the body only for an HTTP 200 response with an entity. Otherwise it returns null,
     * and errors are printed, not thrown. The client is shut down in every case.
     */
    static byte[] downloadBytes(String url) {
        byte[] result = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        try {

            HttpResponse response = httpclient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toByteArray(entity);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    public final void displayImage(String url, ImageView image,
            Attachment3 message) {
        // Writing the map before submitting lets the worker's first check see this URL. A newer
        // call for the same view replaces it and makes this request stale.
        pendingViews.put(image, url);
        ImageRequest request = new ImageRequest(url, image, message);
        executor.submit(new ImageDownloader(request));
    }

    // True when the view has since been bound to another URL.
    final boolean isViewReused(ImageRequest request) {
        String tag = pendingViews.get(request.view);

        // If a view was asked for "x.png" and then "y.png", a request for "x.png" sees "y.png" and
        // stops. A view with no entry is treated the same way.
        return tag == null || !tag.equals(request.url);
    }

    final class BitmapSetter implements Runnable {
        byte[] bytes = null;
        ImageRequest request;

        public BitmapSetter(byte[] bytes, ImageRequest request) {
            this.bytes = bytes;
            this.request = request;
        }

        @Override
        public final void run() {
            // The view may have been rebound between the post and this run on the handler thread.
            if (isViewReused(request)) {
                return;
            }

            if (this.bytes == null) {
                return;
            }

            // The attachment keeps the downloaded bytes even when decoding fails below.
            request.item.content = bytes;
            MetropolisDatabase database = MetropolisDatabase.getInstance(context);
            database.getDatabase();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inJustDecodeBounds = false;
            // Decodes at half width and half height, for example 1024x768 to 512x384.
            opts.inSampleSize = 2;
            opts.inPurgeable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (bmp != null) {
                request.view.setImageBitmap(bmp);
            }
        }
    }

    final class ImageDownloader implements Runnable {
        ImageRequest request;

        ImageDownloader(ImageRequest request) {
            this.request = request;
        }

        @Override
        public final void run() {
            try {
                // The check before downloading avoids network work for a view that was already
                // rebound.
                if (isViewReused(request))
                    return;

                byte[] bytes = downloadBytes(request.url);

                // The check after downloading avoids posting a setter for a view rebound during
                // the fetch.
                if (isViewReused(request))
                    return;

                BitmapSetter bs = new BitmapSetter(bytes, request);
                handler.post(bs);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    private final class ImageRequest {
        public String url;
        public ImageView view;
        public Attachment3 item;

        public ImageRequest(String url, ImageView view, Attachment3 item) {
            this.url = url;
            this.view = view;
            this.item = item;
        }
    }
}
