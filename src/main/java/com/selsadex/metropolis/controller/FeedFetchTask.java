/*
 * Downloads a page feed from a JSON web API on a background thread and fetches each post's
 * attachments to find an image URL. Each post is stored as a row in the local database, and each
 * row that inserts also prepends an item to the caller's list. onPostExecute then runs on the UI
 * thread, hides the progress bar if it is shown, and passes that same list to the activity, which
 * must implement FeedLoadListener.
 */
package com.selsadex.metropolis.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.selsadex.Logger;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Attachment3;
import com.selsadex.model.MetropolisDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedFetchTask extends AsyncTask
{

	private Activity activity;
	private Context context;
	private ProgressBar progressBar;
	/**
	 * Written into the status column of every stored row and into the size field of each item
	 * added to the list.
	 */
	private int status;
	private ArrayList<Attachment3> feedItems;
	private ApiClient appHelper;
	private MetropolisDatabase feedDatabase;
	private FeedLoadListener listener;
	private String feedUrl = "https://graph.facebook.com/PAGE_ID/feed?access_token=APP_ID%7CAPP_SECRET";
	private String addedPhotosKey = "added_photos";
	private String pageName = "Sample Diagnostics";

	public FeedFetchTask(Activity activity,ProgressBar progressBar,int status,ArrayList<Attachment3> feedItems) 
	{
		this.activity = activity;
		this.context = this.activity.getApplicationContext();
		this.progressBar = progressBar;
		this.status = status;
		appHelper = ApiClient.getInstance(context);
		feedDatabase = MetropolisDatabase.getInstance(context);
		feedDatabase.getDatabase();
		this.feedItems = feedItems;

		// This cast throws ClassCastException if the activity does not implement FeedLoadListener.
		listener = (FeedLoadListener) this.activity;
	}

	/**
	 * Returns the raw feed response whether or not parsing succeeds. An empty response skips all
	 * parsing and database work.
	 */
	private String fetchFeed()
	{
		String feedResultData = ApiClient.getJsonRequest(new JSONObject(), feedUrl);
		if (!TextUtils.isEmpty(feedResultData)) 
		{
			try 
			{				
				Logger.debug("TAG", "DATA, result = " + feedResultData);
				JSONObject contactObject = new
										JSONObject(feedResultData);
				JSONArray attachmentsNodes = new JSONArray(contactObject.getString("data"));
				for (int i = 0; i < attachmentsNodes.length(); i++)
				{
					String pictureUrl = null;
					// Each post maps to one item: id goes to fileName, message to mimeType, the
					// image URL to path, and the converted creation time to title.
					Attachment3 item = new Attachment3();
					JSONObject attachmentNode = attachmentsNodes.getJSONObject(i);
					item.fileName = attachmentNode.optString("id");
					item.mimeType = attachmentNode.optString("message");
					String graphUrl = "https://graph.facebook.com/v2.8/" + attachmentNode.optString("id") + "/attachments?" +
							"access_token=APP_ID%7CAPP_SECRET";
					// This is one extra blocking request per post, so a feed of N posts costs N+1
					// requests.
					String pictureGraphUrlResponse = ApiClient.getJsonRequest(new JSONObject(), graphUrl);

					if (!TextUtils.isEmpty(pictureGraphUrlResponse))
					{
						Logger.debug("HealthBulletin", "pictureGraphUrlResponse = " + pictureGraphUrlResponse);
						JSONObject pictureGraphUrlObject = new JSONObject(pictureGraphUrlResponse);

						JSONArray imagesNodes = new JSONArray(pictureGraphUrlObject.getString("data"));
						// Each attachment overwrites pictureUrl, so only the last attachment's
						// image src is kept. A post with no usable response leaves path unset.
						for (int j = 0; j < imagesNodes.length(); j++)
						{
							JSONObject imageNode = imagesNodes.getJSONObject(j);
							JSONObject mediaNode = imageNode.getJSONObject("media");
							JSONObject imageItemNode = mediaNode.getJSONObject("image");
							pictureUrl = imageItemNode.getString("src");
						}
					}

					if (!AppUtils.isEmpty(pictureUrl))
					{
						item.path = pictureUrl;
					}

					String createdTime = attachmentNode.optString("created_time");
					// Rewrites the timestamp, which includes a zone offset, into yyyy-MM-dd
					// HH:mm:ss for storage and display.
					item.title = AppUtils.convertDateFormat(createdTime,
							"yyyy-MM-dd'T'HH:mm:ssZZZZ",
							"yyyy-MM-dd HH:mm:ss");

					ContentValues rowData = new ContentValues();
					rowData.put("feed_id", item.fileName);
					rowData.put("message", item.mimeType);
					rowData.put("picture_url", item.path);
					rowData.put("createdTime", item.title);
					rowData.put("imageByte", item.content);
					rowData.put("status", status);

					long returnCode = feedDatabase
					.insertRow("facebook_feed",rowData);

					// The item joins the list only when insertRow does not return -1. Because each
					// item is inserted at index 0, posts A, B, C in the response end up as C, B, A
					// ahead of any existing items.
					if (returnCode != -1) 
					{
						item.size = status;						
						feedItems.add(0, item);
					}
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return feedResultData;
	}

	@Override
	protected final Object doInBackground(Object[] params) 
	{
		return fetchFeed();
	}

	@Override
	protected final void onPostExecute(Object feedResultData) 
	{
		// The list is handed to the listener even when nothing was added to it.
		super.onPostExecute((String)feedResultData);

		if(progressBar != null && progressBar.getVisibility ()== View.VISIBLE)
		{
			progressBar.setVisibility(View.GONE);
		}
		listener.onFeedLoaded(feedItems);
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
	}

}
