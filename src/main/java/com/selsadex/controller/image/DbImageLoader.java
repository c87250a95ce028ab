/*
 * Downloads images for list rows on a pool of five threads, shows them on the thread that built
 * the loader, and saves the bytes on the item and in the "recognition" table. displayImage records
 * the URL each view should show, then submits an ImageFetcher. The fetcher downloads the bytes and
 * posts a DbBitmapSetter through the Handler. Both stages check isViewReused, so a view that was
 * recycled for another URL is left untouched. The pendingViews map is the only state that the
 * calling thread and the pool threads share.
 */
package com.selsadex.controller.image;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.NewsItem;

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

public final class DbImageLoader {
    /**
     * Holds the URL each view was last asked to show. Weak keys let views that are no longer
     * referenced drop out. The synchronized wrapper is needed because pool threads read the map
     * while displayImage writes to it.
     */
    private Map<ImageView, String> pendingViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    Context context;
    /**
     * Bound to the Looper of the constructing thread, so posted setters run there. The loader must
     * therefore be built on a thread that has a Looper, such as the UI thread.
     */
    Handler handler = new Handler();

    private ExecutorService executor;

    public DbImageLoader(Context context) {
        this.context = context;
        // At most five downloads run at once; further requests wait in the pool's queue.
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Blocking GET that returns the body only for status 200 with an entity. It returns null for
     * any other status, a missing entity, or a protocol or I/O error, which is printed rather than
     * thrown. The finally block shuts the client down on every path.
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
            NewsItem item) {
        // The map entry is written before submitting so the fetcher's first check sees this URL. A
        // later call for the same view overwrites it and makes this request stale.
        pendingViews.put(image, url);
        DbImageRequest request = new DbImageRequest(url, image, item);
        executor.submit(new ImageFetcher(request));
    }

    // True when the view has since been bound to another URL.
    final boolean isViewReused(DbImageRequest request) {
        String tag = pendingViews.get(request.view);

        // A view bound first to "a" and then to "b" maps to "b", so a pending request for "a" is
        // dropped. A missing entry also counts as reused.
        return tag == null || !tag.equals(request.url);
    }

    final class DbBitmapSetter implements Runnable {
        byte[] bytes = null;
        DbImageRequest request;

        public DbBitmapSetter(byte[] bytes, DbImageRequest request) {
            this.bytes = bytes;
            this.request = request;
        }

        @Override
        public final void run() {
            // Checked again on the handler thread, because the view may have been rebound between
            // the post and this run.
            if (isViewReused(request)) {
                return;
            }

            if (this.bytes == null) {
                return;
            }

            // The bytes are kept on the item even if the decode below fails.
            request.recognition.imageBytes = bytes;
            MetropolisDatabase database = MetropolisDatabase.getInstance(context);
            database.getDatabase();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inJustDecodeBounds = false;
            // Halves each dimension: an 800x600 image decodes to 400x300, a quarter of the pixels.
            opts.inSampleSize = 2;
            opts.inPurgeable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (bmp != null) {
                request.view.setImageBitmap(bmp);
            }
            // The raw bytes go into the imageByte column of the row whose recognition_id matches,
            // whether or not the decode succeeded.
            ContentValues values = new ContentValues();
            values.put("imageByte", bytes);
            database.updateRows("recognition", values, "recognition_id=?", new String[] { ""
                    + request.recognition.recognitionId });
        }
    }

    final class ImageFetcher implements Runnable {
        DbImageRequest request;

        ImageFetcher(DbImageRequest request) {
            this.request = request;
        }

        @Override
        public final void run() {
            try {
                // This first check skips the network call for a view that was already rebound.
                if (isViewReused(request))
                    return;

                byte[] bytes = downloadBytes(request.url);

                // This second check covers a rebind that happened during the download, so nothing
                // is posted.
                if (isViewReused(request))
                    return;

                DbBitmapSetter bs = new DbBitmapSetter(bytes, request);
                // Null bytes are still posted; the setter discards them.
                handler.post(bs);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Carries one display call's inputs. isViewReused compares its view and URL against
     * pendingViews.
     */
    private final class DbImageRequest {
        public String url;
        public ImageView view;
        public NewsItem recognition;

        public DbImageRequest(String url, ImageView view, NewsItem recognition) {
            this.url = url;
            this.view = view;
            this.recognition = recognition;
        }
    }
}
