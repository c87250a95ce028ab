/*
 * Shows a list of news items, caches them in the local "recognition" table, and opens a tapped
 * item's attachment. Each onResume clears the list and starts LoadNewsTask, which posts the newest
 * stored timestamp to the server, inserts or updates each returned row, reloads the list from the
 * database and hands it to NewsAdapter. A tap marks the item read in the database on a plain
 * thread and in memory at once. It then starts PdfOpenTask or ImageDetailsTask by the URL's
 * extension. All three tasks share loadingBar: each shows it on start, and each completion handler
 * acts only while it is still visible. The two download tasks also share selectedItem.
 */
package com.selsadex.metropolis.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.image.DbImageLoader;
import com.selsadex.metropolis.R;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.NewsItem;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.xtremum.view.LoadView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAndUpdateActivity extends BaseActivity
{
	private MetropolisDatabase						database;
	private String									logTag	= "NewsAndUpdate";
	private ListView								newsList;
	private TextView								emptyText;
	protected ProgressBar							loadingBar;
	/**
	 * Read by NewsAdapter through the field on every call. LoadNewsTask swaps in a new list object
	 * on completion rather than filling this one, so notifyDataSetChanged must follow each swap.
	 */
	private ArrayList<NewsItem>						newsItems;
	private NewsAdapter								adapter;
	private Context									appContext;
	private ApiClient								serverClient;
	private Context									activityContext;
	/**
	 * Holds the id looked up for code "NEWS". When it is null or empty, the code writes no rows,
	 * marks nothing read in the database and skips the database reload.
	 */
	private String									recognitionType;
	Dialog											detailsDialog;
	/**
	 * Set on every tap before a download task starts. The tasks read it again when they finish, so
	 * a later tap before then changes which item they update and display.
	 */
	private NewsItem								selectedItem;

	private float									screenHeightDp;
	private float									screenWidthDp;
	private float									listItemHeight;
	private int										maxNewsLines;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//set view
		setContentView(R.layout.news_and_update);

		//set header of activity
		View headerlayout = findViewById(R.id.inHeader);
		TextView headerTextView = (TextView) headerlayout.findViewById(R.id.txtHeaderTitle);
		headerTextView.setText(getString(R.string.health_bulletin_header));

		appContext = getApplicationContext();
		activityContext = this;
		serverClient = ApiClient.getInstance(appContext);
		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
		loadingBar.setVisibility(View.VISIBLE);
		newsList = (ListView) findViewById(R.id.lstNewsAndUpdate);
		emptyText = (TextView) findViewById(R.id.txtNoNews);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		// Converts pixels to dp by dividing by density. For example, a 1920 px tall screen at
		// density 3.0 gives 640 dp.
		screenHeightDp = outMetrics.heightPixels / density;
		screenWidthDp = outMetrics.widthPixels / density;

		listItemHeight = AppUtils.dpToPx(appContext, (float) (screenHeightDp * 0.4));

		float titleHeight = AppUtils.dpToPx(appContext, (float) (screenHeightDp * 0.15));
		Logger.debug("TAG", "DIMEN, titleHeight = " + titleHeight);

		// Works out how many 14 dp text lines fit in a row after the title share. If dpToPx scales
		// linearly, a 640 dp screen gives a 256 dp row and a 96 dp title, so (256 - 96) / 14
		// truncates to 11.
		maxNewsLines = (int) ((listItemHeight - titleHeight) / AppUtils.dpToPx(appContext, 14.0F));
		Logger.debug("TAG", "DIMEN, listViewElementHeight = " + listItemHeight);
		Logger.debug("TAG", "DIMEN, maxNewsLines = " + maxNewsLines);

		database = MetropolisDatabase.getInstance(appContext);
		database.getDatabase();
		// Every where clause below matches rows on this id together with recognition_id.
		recognitionType = database.getMlovIdByCode("NEWS");
		newsItems = new ArrayList<NewsItem>();

		adapter = new NewsAdapter();
		// Wraps the adapter so rows animate in. setAbsListView ties the animation to this list
		// before the wrapper becomes its adapter.
		com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter animAdapter = new com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter(adapter);
		animAdapter.setAbsListView(newsList);
		newsList.setAdapter(animAdapter);

		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int i, long id)
			{
				// Looks the item up by position, because NewsAdapter reports id 0 for every row.
				final NewsItem item = adapter.getNewsItem(i);

				selectedItem = item;

				//mark news item read
				new Thread(new Runnable()
				{
					public final void run()
					{
						Logger.debug("TAG", "DATA, updating database");
						ContentValues values = new ContentValues();
						values.put("status", MetropolisDatabase.RecordStatus.READ - 1);

						Logger.debug("TAG", "DATA, recognition_id = " + item.recognitionId);
						String whereClause = null;
						if ((recognitionType != null) && (!recognitionType.equals("")))
						{
							whereClause = "recognition_type = " + recognitionType + " and recognition_id = " + item.recognitionId;
							database.updateRows("recognition", values, whereClause, null);
						}
					}
				}).start();

				// Updates the shown copy at once so the unread marker hides on this redraw,
				// without waiting for the next reload.
				adapter.getNewsItem(i).status = MetropolisDatabase.RecordStatus.READ - 1;
				adapter.notifyDataSetChanged();

				String eventUrl = item.image;
				Logger.debug("TAG", "DATAEVENT, eventUrl = " + eventUrl);
				if ((eventUrl != null) && (!eventUrl.equals("")))
				{
					// Takes the text from the last dot onward; for example, "…/notice.PDF" yields
					// ".PDF", which the case-insensitive check treats as a PDF. Any other
					// extension goes to the image path.
					String extension = eventUrl.substring(eventUrl.lastIndexOf("."));

					if (extension.equalsIgnoreCase(".pdf"))
					{// Url contains pdf.
						new PdfOpenTask().execute(new String[]{eventUrl});
					}
					else
					{// Url contains images.

						new ImageDetailsTask().execute(new String[]{eventUrl});
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Dismisses the details dialog before the activity goes away, so its window is not left
		// attached to a destroyed activity.
		if ((detailsDialog != null) && detailsDialog.isShowing())
		{
			detailsDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Leaves by the same path as the system back key.
	 */
	public void BackPress(View v)
	{
		closeActivity();
	}

	@Override
	public void onBackPressed()
	{
		closeActivity();
	}

	private void closeActivity()
	{
		finish();
		// Called right after finish so the slide-out animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		Logger.debug("TAG", "DATA, onResume get called");
		// Empties the list before the reload so rows from the last visit are not shown while
		// LoadNewsTask runs.
		newsItems.clear();
		adapter.notifyDataSetChanged();
		// executeOnExecutor exists only from API 11. With the thread pool, this load does not
		// queue behind other AsyncTasks on the default executor.
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			new LoadNewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
		else
		{
			new LoadNewsTask().execute(new String[0]);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Logger.debug("TAG", "DATA, onWindowFocusChanged get called with hasFocus = " + hasFocus);
		// Redraws the rows when focus returns, for example after the details dialog closes, so
		// read markers follow the item status.
		if (hasFocus)
		{
			adapter.notifyDataSetChanged();
		}
	}

	public final class LoadNewsTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Built newest-first from the server reply, then replaced by the database reload whenever
		 * recognitionType is set.
		 */
		private ArrayList<NewsItem>	loadedItems	= new ArrayList<NewsItem>();

		@Override
		protected final Object doInBackground(Object... params)
		{
			return fetchNews();
		}

		private String fetchNews()
		{
			// The latest last_timestamp in the table is passed to the request and also logged.
			String timeStamp = database.getTableLastTimestamp("recognition");
			Logger.info("TAG", "max time stamp = " + timeStamp);

			String result = ApiClient.fetchNewsAndUpdates(appContext, timeStamp);
			if (result != null)
			{
				try
				{
					Logger.info("TAG", "DATA, result = " + result);
					JSONObject reply = new JSONObject(result);
					String message = reply.getString("msgToClient");
					// The server reply counts as success only when msgToClient equals the app's
					// localized success string. Otherwise, no rows are parsed.
					if (message.equals(appContext.getResources().getString(R.string.success)))
					{
						JSONArray data = new JSONArray(reply.getString("reply"));
						for (int i = 0; i < data.length(); i++)
						{
							NewsItem item = new NewsItem();
							JSONObject news_data = data.getJSONObject(i);
							item.recognitionId = news_data.optInt("recognitionId");
							item.recognitionType = news_data.optInt("recogntionTypeId");
							item.accountId = news_data.optString("accountId");
							item.recognitionName = news_data.optString("recognitionName");
							item.description = news_data.optString("recognitionDescription");
							// Rewrites server dates into the formats stored in the database and
							// shown on screen. eventDate keeps a display form, while the local
							// eventDate variable keeps the sortable database form.
							String strTime = AppUtils.convertDateFormat(news_data.optString("lastTimestamp"), "dd MMM, yyyy hh:mm:ss a", "yyyy-MM-dd HH:mm:ss");
							item.lastTimestamp = strTime;
							// Stores the flag as 1 or 0 for the database column.
							item.isDeleted = news_data.optBoolean("isDeleted") ? 1 : 0;
							String newsDateTime = news_data.optString("recognitionDate");
							item.eventDate = AppUtils.convertDateFormat(newsDateTime, "dd MMMM, yyyy hh:mm:ss a", "EEEE, MMMM dd, yyyy, HH:mm a");
							String eventDate = AppUtils.convertDateFormat(newsDateTime, "dd MMMM, yyyy hh:mm:ss a", "yyyy-MM-dd HH:mm:ss");
							item.image = news_data.optString("image");
							item.thumbUrl = news_data.optString("thumbnailImage");

							// Inserts at index 0, so items come out in reverse of the server
							// order. Deleted items are left out of the list but still written
							// below.
							if (item.isDeleted == 0)
							{
								loadedItems.add(0, item);
							}
							String whereClause = null;
							if ((recognitionType != null) && (!recognitionType.equals("")))
							{
								whereClause = "recognition_type = " + recognitionType + " and recognition_id = " + item.recognitionId;
								ContentValues values = new ContentValues();
								values.put("recognition_id", item.recognitionId);
								values.put("recognition_name", item.recognitionName);
								values.put("recognition_type", item.recognitionType);
								values.put("account_id", item.accountId);
								values.put("description", item.description);
								values.put("last_timestamp", item.lastTimestamp);
								values.put("eventDate", eventDate);
								values.put("image", item.image);
								values.put("isDeleted", item.isDeleted);
								values.put("thumbUrl", item.thumbUrl);
								database.insertRow("recognition", values);
								// insertRow's return value decides the next step: -1 is treated as
								// a failed insert, and the same values are then written as an
								// update on the row matched by type and id.
								long count = database.insertRow("recognition", values);
								if (count == -1)
								{
									database.updateRows("recognition", values, whereClause, null);
								}
							}
						}
					}
					else
					{
						((Activity) activityContext).runOnUiThread(new Runnable()
						{
							public final void run()
							{
								ServerErrorMapper.getInstance();
							}
						});
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Runs even when the request returned null, so the list comes from stored rows whether
			// or not the server answered.
			if ((recognitionType != null) && (!recognitionType.equals("")))
			{
				loadedItems = database.getNewsItems(recognitionType);
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			super.onPostExecute((String) result);
			if ((loadingBar != null) && (loadingBar.getVisibility() == View.VISIBLE))
			{
				loadingBar.setVisibility(View.GONE);
			}
			// Publishes the task's list on the UI thread, then tells the adapter the data changed.
			newsItems = loadedItems;
			adapter.notifyDataSetChanged();
			if (newsItems.size() > 0)
			{
				newsList.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
			else if (newsItems.size() <= 0)
			{
				newsList.setVisibility(View.INVISIBLE);
				emptyText.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected final void onPreExecute()
		{
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Serves rows from newsItems and reuses row views through NewsViewHolder tags. Thumbnails come
	 * from stored bytes or from DbImageLoader.
	 */
	public final class NewsAdapter extends BaseAdapter
	{
		private LayoutInflater	inflater					= null;
		public static final int	VIEW_TYPE_NEWS				= 1;
		public static final int	VIEW_TYPE_NEWS_IMAGE		= 0;
		public static final int	VIEW_TYPE_COUNT				= 2;

		public DbImageLoader	imageLoader;
		/**
		 * Holds the holder of the row being bound. It is reassigned on every getView call.
		 */
		private NewsViewHolder	holder;

		public NewsAdapter()
		{
			inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new DbImageLoader(appContext);
		}

		public final NewsItem getNewsItem(int position)
		{
			return newsItems.get(position);
		}

		public final int getCount()
		{
			return newsItems.size();
		}

		public final Object getItem(int position)
		{
			return getNewsItem(position);
		}

		/**
		 * Every row reports id 0, so callers must work by position.
		 */
		public final long getItemId(int position)
		{
			return 0;
		}
 
		@Override
		public final int getViewTypeCount()
		{
			return VIEW_TYPE_COUNT;
		}

		@Override
		public final int getItemViewType(int position)
		{
			// Even positions get type 0 and odd positions get type 1; for example, rows 0, 2 and 4
			// are type 0, and rows 1 and 3 are type 1.
			if ((position == 0) || ((position > 0) && (position % 2 == 0)))
			{
				return VIEW_TYPE_NEWS_IMAGE;
			}
			return VIEW_TYPE_NEWS;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{

			NewsItem news = null;
			getItemViewType(position);

			if (convertView == null)
			{
				holder = new NewsViewHolder();
				convertView = inflater.inflate(R.layout.news_and_update_row, null);

				//set text
				holder.statusView = (TextView) convertView.findViewById(R.id.txtNewsStatus);

				//set image
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.imgNewsThumb);

				holder.infoView = (TextView) convertView.findViewById(R.id.txtNewsInfo);
				holder.dateView = (TextView) convertView.findViewById(R.id.txtNewsDate);
				convertView.setTag(holder);

			}
			else
			{
				holder = (NewsViewHolder) convertView.getTag();
				// Clears the recycled row's old bitmap so it is not shown while a new thumbnail
				// loads.
				holder.thumbnail.setImageBitmap(null);
			}

			news = getNewsItem(position);
			if ((news.description != null) && (!news.description.isEmpty()))
			{
				holder.infoView.setVisibility(View.VISIBLE);
				holder.infoView.setText(AppUtils.fromHtml(news.description));
			}
			else
			{
				holder.infoView.setVisibility(View.GONE);
			}
			if (news.eventDate != null)
			{
				holder.dateView.setVisibility(View.VISIBLE);
				String dateTime = "";
				try
				{

					// Reformats the stored display date to a short form. If parsing throws, the
					// error is logged and the date view stays visible with empty text.
					SimpleDateFormat inSDF = new SimpleDateFormat("EEEE, MMMM dd,yyyy");
					SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yyyy");
					Date date = inSDF.parse(news.eventDate);
					dateTime = sdf.format(date);

				}
				catch (Exception e)
				{
					Logger.error(logTag, String.valueOf(e));
				}
				holder.dateView.setText(dateTime);
			}
			else
			{
				holder.dateView.setVisibility(View.GONE);
			}

			// Stored image bytes take precedence over thumbUrl. The URL is used only when no bytes
			// are present.
			if (news.imageBytes != null)
			{
				byte[] image = news.imageBytes;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				options.inJustDecodeBounds = false;
				// Decodes at half width and half height, so an 800x600 image becomes 400x300, a
				// quarter of the pixels.
				options.inSampleSize = 2;
				options.inPurgeable = true;

				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
				holder.thumbnail.setImageBitmap(bitmap);
			}
			else
			{
				String thumbUrl = news.thumbUrl;
				Logger.debug("TAG", "DATAEVENT, newsAndUpdate.getThumbUrl() = " + thumbUrl);
				if ((thumbUrl != null) && (!thumbUrl.equals("")))
				{
					// Passes the item along with the view and the URL to the loader.
					imageLoader.displayImage(news.thumbUrl, holder.thumbnail, news);
				}
				else
				{
					holder.thumbnail.setImageBitmap(null);
				}
			}

			// The unread marker shows only when the status equals UNREAD - 1. Any other value
			// hides it.
			if (news.status == MetropolisDatabase.RecordStatus.UNREAD - 1)
			{
				holder.statusView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.statusView.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public final class NewsViewHolder
	{
		TextView		infoView;
		TextView		dateView;
		TextView		statusView;
		ImageView		thumbnail;
	}

	/**
	 * Downloads the tapped PDF in the background, then hands the file to a viewer app.
	 */
	public final class PdfOpenTask extends AsyncTask<Object, Object, Object>
	{
		private String	pdfUrl;

		@Override
		protected final Object doInBackground(Object... params)
		{
			pdfUrl = (String) ((String[]) params)[0];

			// The result is used as a local file path; null means nothing is opened.
			String result = serverClient.downloadFile(pdfUrl, selectedItem.status);
			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			super.onPostExecute((String) result);
			// The result is handled only while loadingBar is still visible.
			if ((loadingBar != null) && (loadingBar.getVisibility() == View.VISIBLE))
			{
				String fileName = (String) result;
				loadingBar.setVisibility(View.GONE);
				// Marks the item read in memory before trying to open the file.
				selectedItem.status = MetropolisDatabase.RecordStatus.READ - 1;

				if (fileName != null)
				{
					try
					{
						File file = new File(fileName);
						Logger.debug("TAG", "Show PDF File name :-" + file);

						Uri path = Uri.fromFile((file));
						Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setDataAndType(path, "application/pdf");
						startActivity(pdfIntent);

					}
					catch (Exception ex)
					{
						// If opening the local file throws, for example when no app handles PDFs,
						// the URL is passed to LoadView with action "loadPdf" instead.
						Intent query = new Intent(NewsAndUpdateActivity.this, LoadView.class);
						query.putExtra("imageURL", pdfUrl);
						query.putExtra("action", "loadPdf");
						query.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						query.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(query);
					}
				}
			}
		}

		@Override
		protected final void onPreExecute()
		{
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Downloads the tapped item's image, then shows it full size in a dialog with the description
	 * and date.
	 */
	public final class ImageDetailsTask extends AsyncTask<Object, Object, Object>
	{

		private String	imageUrl;

		@Override
		protected final Object doInBackground(Object... params)
		{
			imageUrl = (String) ((String[]) params)[0];
			String result = serverClient.downloadFile(imageUrl, selectedItem.status);

			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			super.onPostExecute((String) result);
			if ((loadingBar != null) && (loadingBar.getVisibility() == View.VISIBLE))
			{
				String fileName = (String) result;
				loadingBar.setVisibility(View.GONE);

				File file = (fileName != null) ? new File(fileName) : null;
				// Nothing is shown unless the download produced a file that exists on disk.
				if ((file != null) && file.exists())
				{
					selectedItem.status = MetropolisDatabase.RecordStatus.READ - 1;

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inJustDecodeBounds = false;
					options.inSampleSize = 2;
					options.inPurgeable = true;

					//decode image
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

					ImageView ThumbImageView = new ImageView(appContext);
					ThumbImageView.setImageBitmap(bitmap);

					// Builds a new dialog on every successful download and stores it in
					// detailsDialog, so onDestroy can dismiss it.
					detailsDialog = new Dialog(NewsAndUpdateActivity.this, R.style.DialogSlideAnimNewsAndUpdateDetails);

					detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					detailsDialog.setContentView(R.layout.news_and_update_details);
					RelativeLayout linearLayout = (RelativeLayout) detailsDialog.findViewById(R.id.relNewsAndUpdateDetails);
					linearLayout.setBackgroundColor(getResources().getColor(R.color.color_FFFFFF));
					// Set header parameters   
					View header = detailsDialog.findViewById(R.id.inHeader);
					LinearLayout backLL = (LinearLayout) header.findViewById(R.id.lnrLeftHeader);
					TextView headerTextView = (TextView) header.findViewById(R.id.txtHeaderTitle);
					headerTextView.setText(getString(R.string.health_bulletin_header));
					// The header's back area closes only the dialog; the activity stays open.
					backLL.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public final void onClick(View v)
						{
							detailsDialog.dismiss();
							overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
						}
					});
					
					// image
					ImageView imageView = (ImageView) detailsDialog.findViewById(R.id.imgNews);

					// 	info
					TextView infoTextView = (TextView) detailsDialog.findViewById(R.id.txtNewsInfo);

					// date
					TextView dateTextView = (TextView) detailsDialog.findViewById(R.id.txtNewsDate);

					imageView.setImageBitmap(bitmap);
					infoTextView.setText(AppUtils.fromHtml(selectedItem.description));
					if (selectedItem.eventDate != null)
					{

						dateTextView.setVisibility(View.VISIBLE);
						String dateTime = "";
						try
						{
							// Uses the same reformatting as the list rows. On a parse failure, the
							// date view is left empty but visible.
							SimpleDateFormat inSDF = new SimpleDateFormat("EEEE, MMMM dd,yyyy");
							SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yyyy");
							Date date = inSDF.parse(selectedItem.eventDate);
							dateTime = sdf.format(date);

						}
						catch (Exception e)
						{
							Logger.error(logTag, String.valueOf(e));
						}
						dateTextView.setText(dateTime);
					}
					else
					{
						dateTextView.setVisibility(View.GONE);
					}

					// Skips show() when the activity is finishing, because a dialog cannot be
					// shown on a closing activity's window.
					if (!isFinishing())
					{
						detailsDialog.show();
					}
				}
			}
		}

		@Override
		protected final void onPreExecute()
		{
			super.onPreExecute();
			// Shows the bar again on start, which keeps the completion handler's visibility check
			// true.
			loadingBar.setVisibility(View.VISIBLE);
		}
	}
}
