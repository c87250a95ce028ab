/*
 * Shows a URL from the launching intent in a WebView that slides in from the bottom and back out
 * on Back. onCreate reads the "imageURL" extra and, when the "action" extra is "loadPdf", routes
 * it through the embedded docs.google.com viewer instead of loading it directly; load errors are
 * only logged.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsadex.Logger;
import com.selsadex.model.AppUtils;

public class LoadView extends Activity {

    @Override
    public void onBackPressed() {
        finish();
        // Runs after finish() so the closing screen slides out to the bottom, mirroring the entry
        // animation set in onCreate.
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        AppUtils.init();
        setContentView(R.layout.load_view);
        WebView video = (WebView) findViewById(R.id.webView1);

        // get intent data
        Intent intent = getIntent();

        if (intent != null) {
            video.getSettings().setLoadWithOverviewMode(true);
            video.getSettings().setUseWideViewPort(true);
            video.getSettings().setBuiltInZoomControls(true);

            Logger.log("", "URL for image:----" + intent.getStringExtra("imageURL"));

            String link = intent.getStringExtra("action");
            // The null check comes first so a missing "action" extra does not throw; any value
            // other than "loadPdf" loads the URL as is.
            if (link != null && link.equals("loadPdf")) {
                // Uri.encode escapes the document URL so its own query characters stay inside the
                // viewer's url parameter.
                video.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(intent.getStringExtra("imageURL")));
            } else {
                video.loadUrl(intent.getStringExtra("imageURL"));
            }

        }
        video.getSettings().setJavaScriptEnabled(true);

        video.setWebViewClient(new WebViewClient() {
            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.log("WEB_VIEW_TEST", "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

}
