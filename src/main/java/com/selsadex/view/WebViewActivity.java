/*
 * Full-screen web page viewer chosen by the "action" extra, with the "title" extra shown in the
 * header. Policy, licence and social pages are downloaded over HTTPS on a background thread and
 * handed to the WebView as HTML; the survey page and any plain http or https action are loaded by
 * the WebView itself. Some page addresses come from the local account_configuration table, with
 * built-in defaults when none is set. displayMode, chosen from the title, decides the enter and
 * exit animations and whether the header shows a back or a close button, and WebClient sends
 * mailto links to an email composer.
 */
package com.selsadex.view;

import com.selsadex.R;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class WebViewActivity extends BaseActivity
{

	private WebView webView;

	private MetropolisDatabase dbHelper;
	private ProgressBar progressBar;
	private ImageButton closeButton, backButton;
	/**
	 * 1 means the screen slides in from the right and shows a back button; 0 means it rises from
	 * the bottom and shows a close button.
	 */
	private int displayMode = 0;


	/**
	 * This makes a blocking network call, so it must run off the main thread; it returns "" for
	 * any non-200 status and for every caught exception, and the body as text otherwise.
	 */
	public static String fetchUrlContent(String link) {
		String response = "";
		try {
			URL url = new URL(link);

			HttpsURLConnection con = AppUtils.openHttpsConnection(url);
			con.setRequestMethod("GET");
			con.setUseCaches(false);

			int responseCode = con.getResponseCode();
			System.out.println("GET Response Code :: " + responseCode);

			if (responseCode == HttpsURLConnection.HTTP_OK) { // success
				// print result
				InputStream input = con.getInputStream();
				response = AppUtils.readStream(input);
				System.out.println(response);
			} else {
				System.out.println("GET request not worked");
			}
		} catch (MalformedURLException e) {
		}catch (ProtocolException  e) {
			e.printStackTrace();
		}catch(SSLHandshakeException e){
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	private void closeToBottom(){
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
	}
	private void closeToRight(){
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	/**
	 * The page is downloaded on a new thread and the WebView is updated through runOnUiThread,
	 * because the view may only be touched on the UI thread. Using the page's own URL as the base
	 * lets relative links and resources resolve; a failed fetch loads an empty page.
	 */
	private void loadPageContent(final String url){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				final String resp = fetchUrlContent(url);
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadDataWithBaseURL(url, resp, "text/html", "UTF-8", null);
					}
				});
			}
		});
		thread.start();
	}

	// an account-specific value wins over the enterprise default
	private String queryConfigValue(String settingsKey){
		String sql = "select value from account_configuration ac  where ac.code = ? and isDeleted = 0 and "
				+ "(ac.enterprise_id = (select enterprise_id from account where code like ?"
				+ ") OR ac.account_id IS NULL) order by ac.account_id desc limit 1";
		// SQLite sorts NULL as the lowest value, so with descending order on account_id the
		// enterprise-wide row with a NULL account_id comes last and limit 1 keeps the account row
		// when one exists. The account code is matched with LIKE against AppConstants.emptyTextB.
		// When there is no row, "" is returned.
		Cursor cursor = dbHelper.getDatabase().rawQuery(sql,
				new String[] { settingsKey, String.valueOf(AppConstants.emptyTextB) });
		String filename = "";
		if(cursor.moveToFirst()) {
			filename = cursor.getString(0);
		}
		cursor.close();
		return filename;
	}

	@Override
	public void onBackPressed(){
		// The exit animation mirrors the entry: right-side screens slide out to the right, all
		// others drop to the bottom.
		if(displayMode == 1) {
			closeToRight();
		} else {
			closeToBottom();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();

		dbHelper = MetropolisDatabase.getInstance(getApplicationContext());

		Bundle args = getIntent().getExtras();
		// Both extras must be present, because equals is called on them directly below.
		String newLoc = args.getString("action"); 	//Various Values
		String loadingPage = args.getString("title");
		// Only these two exact, case-sensitive titles switch to the right-sliding mode.
		if(loadingPage.equals("Twitter") || loadingPage.equals("Facebook")){
			displayMode = 1;
		}else{
			displayMode = 0;
		}
		setContentView(R.layout.survey_web_view);

		TextView titleTextView = (TextView) findViewById(R.id.txtHeaderTitle);
		titleTextView.setText(loadingPage);

		progressBar = (ProgressBar)findViewById(R.id.pbLoading);
		closeButton = (ImageButton)findViewById(R.id.imgbtnClose);
		backButton = (ImageButton)findViewById(R.id.imgbtnBack);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeToBottom();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeToRight();
			}
		});
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key first steps back through the WebView's history; returning false
				// when there is no history lets the activity's own back handling close the screen.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;

					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (webView.canGoBack()) {
								webView.goBack();
								return true;
							}
							break;
					}
				}

				return false;
			}
		});

		final WebClient webClient = new WebClient();
		webView.setWebViewClient(webClient);


		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				// Only URLs ending in exactly ".pdf" are handed to an external viewer; every other
				// download is ignored.
				if (url.endsWith(".pdf")) {
					Intent viewIntent =
							new Intent("android.intent.action.VIEW",
									Uri.parse(url));
					startActivity(viewIntent);
				}
			}
		});

		if(displayMode == 1){
			// The enter animation is set here, in onCreate, so it applies to this screen's opening
			// transition.
			overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
			backButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		}else{
			overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
			backButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		}
		if(newLoc.equals("LoadPrivacyPolicy")) {
			String PRIVACY_POLICY_PAGE = "https://s3.ap-south-1.amazonaws.com/example-bucket/EULA/example/example_privacy_policy.html";
			String policyURL = queryConfigValue("PRIVACY_POLICY_URL");
			// A configured address on this particular storage host is treated as unset, so the
			// built-in page is used in its place.
			if(policyURL.contains("https://s3-ap-southeast-1.amazonaws.com/"))
				policyURL = "";
			if(TextUtils.isEmpty(policyURL))
				policyURL = PRIVACY_POLICY_PAGE;
			Logger.info("PrivacyPolicyUrl", policyURL);
			loadPageContent(policyURL);
		}else if(newLoc.equals("LoadEULA")) {
			final String EULA_POLICY_PAGE = "https://s3.ap-south-1.amazonaws.com/example-bucket/EULA/example/example_eula.html";
			String eulaURL = queryConfigValue("EULA_URL");
			// Same handling as the privacy page: an address on that storage host or an empty value
			// falls back to the built-in terms page.
			if(eulaURL.contains("https://s3-ap-southeast-1.amazonaws.com/"))
				eulaURL = "";
			if(TextUtils.isEmpty(eulaURL))
				eulaURL = EULA_POLICY_PAGE;
			Logger.info("Terms&ConditionUrl", eulaURL);
			loadPageContent(eulaURL);
		}else if(newLoc.equals("OpenSurvey")){
			String SURVEY_PAGE = "https://docs.google.com/forms/d/FORM_ID/viewform";
			// Unlike the other fixed pages, the survey is loaded by the WebView itself rather than
			// fetched in the background.
			webView.loadUrl(SURVEY_PAGE);
		}else if(newLoc.equals("OpenTwitter")){
			String TWITTER_PAGE = "https://twitter.com/exampleapp";
			loadPageContent(TWITTER_PAGE);
		}else if (newLoc.equals("OpenFacebook")) {
			String FACEBOOK_PAGE = "https://www.facebook.com/exampleapp";
			loadPageContent(FACEBOOK_PAGE);
		}else if(newLoc.equals("attributions")){
			String CONFIG_KEY = "ATTRIBUTION_LINK_ANDROID";
			String LINK = "https://secure2.exampleapp.example/Licenses/ExampleApp_Android.html";
			String value = queryConfigValue(CONFIG_KEY);
			// The attributions link has no host check; only an empty setting falls back to the
			// built-in address.
			if(TextUtils.isEmpty(value))
				value = LINK;
			loadPageContent(value);
		}else if (isWebUrl(newLoc)) {
			webView.loadUrl(newLoc);
		}
	}

	private static boolean isWebUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
	}

	/**
	 * Both overloads do the same thing: the request-based one is called on API 24 and later, the
	 * string one on older versions.
	 */
	public final class WebClient extends WebViewClient {
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if (!TextUtils.isEmpty(url)) {
				// The address is the text after the first colon, so "mailto:someone" gives
				// "someone"; returning true stops the WebView from loading the link itself.
				if (url.contains("mailto:")) {
					AppUtils.sendEmail(WebViewActivity.this, "", "", url.substring(url.indexOf(":") + 1));
					return true;
				}
			}

			return super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(!TextUtils.isEmpty(url)) {
				if(url.contains("mailto:")){
					AppUtils.sendEmail(WebViewActivity.this, "", "", url.substring(url.indexOf(":")+1));
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The bar is hidden once the first page finishes and is not shown again for later
			// pages.
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button always closes with the bottom-out animation, whatever displayMode is,
		// and the item is still passed on to the superclass.
		if (item.getItemId() == android.R.id.home)
		{
			 finish();
			overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
		}
		return super.onOptionsItemSelected(item);
	}
}
