/*
 * Shows a list of feed posts read from the local database and opens a full-screen details dialog
 * when one is tapped. The inner adapter reads the activity's newsList field each time it is
 * called, so replacing that field in onCreate or onFeedLoaded and then notifying the adapter is
 * enough to redraw the list. Each record's size field holds its read status: a tap sets it to READ
 * - 1 both in memory and in the facebook_feed table, which hides the row's unread marker. Each
 * onResume starts a FeedFetchTask, and the task reports back through onFeedLoaded.
 */
package com.selsadex.metropolis.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.selsadex.controller.image.ImageLoader;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.FeedFetchTask;
import com.selsadex.metropolis.controller.FeedLoadListener;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Attachment3;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.MetropolisDatabase.RecordStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewsAndUpdateWithFacebookFeedsActivity extends BaseActivity implements FeedLoadListener
{
	/**
	 * Tag passed to Logger from inside the adapter; the other log calls use the literal "TAG".
	 */
	private final String logTag = NewsAndUpdateWithFacebookFeedsActivity.class.getSimpleName();
	private NewsAdapter adapter;
	private ListView listView;
	private Context context;
	private Context appContext;
	private MetropolisDatabase database;
	private ArrayList<Attachment3> newsList;
	private Attachment3 selectedNews;
	/**
	 * Status value passed to FeedFetchTask; onResume sets it from whether any feeds are already
	 * held.
	 */
	private int statusFilter;
	private float screenHeightDp;
	private float screenWidthDp;
	/**
	 * Created in the NewsAdapter constructor, so the click handler can use it only after onCreate
	 * has built the adapter.
	 */
	public ImageLoader imageLoader;
	private TextView emptyView;
	private float listItemHeight;
	Dialog detailsDialog;
	/**
	 * How many 14dp text lines fit below the title in a row; computed in onCreate.
	 */
	private int maxNewsLines;
	protected ProgressBar progressBar;
	
	
	
	/**
	 * Orders by title descending. The adapter treats title as a timestamp in yyyy-MM-dd HH:mm:ss
	 * form, so plain string order is also time order and the newest post sorts first. Any
	 * exception, such as a null title, makes the pair compare as equal.
	 */
	private Comparator<Attachment3> dateComparator = new Comparator<Attachment3>()
	{
		public int compare(Attachment3 news1, Attachment3 news2)
		{
			int c = 0;
			try
			{
				// descending order
				c = news2.title.compareTo(news1.title);
			}
			catch (Exception e)
			{
			}
			return c;
		}
	};
	
	/**
	 * Caches a row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	public final class ViewHolder
	{
		ImageView thumb;
		TextView info;
		TextView date;
		TextView status;
	}
	
	/**
	 * Relies on the outer context and appContext fields, so it must be built after onCreate has
	 * assigned them.
	 */
	public final class NewsAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		private ViewHolder holder;
		
		public NewsAdapter()
		{
			// Uses the activity context, so inflated rows pick up the activity's theme.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(appContext);
		}
		
		public int getCount()
		{
			return newsList.size();
		}
		
		public Attachment3 getNewsAt(int position)
		{
			return newsList.get(position);
		}
		
		public Object getItem(int position)
		{
			return getNewsAt(position);
			
		}
		
		/**
		 * Every item reports id 0, so the id passed to the click listener carries no meaning; only
		 * the position is used.
		 */
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Even positions get type 0 and odd positions get type 1; for example, position 3
			// gives 3 % 2 = 1.
			if (position == 0 || (position > 0 && position % 2 == 0))
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.news_and_update_row, null);
				
				holder.status = (TextView) convertView.findViewById(R.id.txtNewsStatus);
				holder.thumb = (ImageView) convertView.findViewById(R.id.imgNewsThumb);
				holder.info = (TextView) convertView.findViewById(R.id.txtNewsInfo);
				holder.date = (TextView) convertView.findViewById(R.id.txtNewsDate);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
				// A recycled row first drops its old thumbnail so it can't show the previous
				// post's image while the new one loads.
				holder.thumb.setImageBitmap(null);
			}
			
			Attachment3 newsAndUpdate = getNewsAt(position);
			
			// The mimeType field holds the post's HTML text, rendered through fromHtml; the text
			// view is hidden when it is null or empty.
			if (newsAndUpdate.mimeType != null && !newsAndUpdate.mimeType.isEmpty())
			{
				holder.info.setVisibility(View.VISIBLE);
				holder.info.setText(AppUtils.fromHtml(newsAndUpdate.mimeType));
			}
			else
			{
				holder.info.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(newsAndUpdate.title))
			{
				holder.date.setVisibility(View.VISIBLE);
				
				String dateOriginal = newsAndUpdate.title;
				String dateFinal = AppUtils.convertDateFormat(dateOriginal, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM, yyyy");
				holder.date.setText(dateFinal);
				
			}
			else
			{
				holder.date.setVisibility(View.GONE);
			}
			
			// Stored image bytes take priority. Only when they are absent does the path URL go to
			// the ImageLoader, which receives the record as well.
			if (newsAndUpdate.content != null)
			{
				byte[] bytes = newsAndUpdate.content;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = 2;
				opt.inPurgeable = true;
				
				Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
				
				holder.thumb.setImageBitmap(bm);
			}
			else
			{
				String url = newsAndUpdate.path;
				Logger.log(logTag, "DATAEVENT, newsAndUpdate.getThumbUrl() = " + url);
				if (url != null && !url.equals(""))
				{
					imageLoader.displayImage(newsAndUpdate.path, holder.thumb, newsAndUpdate);
				}
				else
					holder.thumb.setImageBitmap(null);
			}
			
			// the status marker is shown only for unread items
			if (newsAndUpdate.size == (RecordStatus.UNREAD - 1))
				holder.status.setVisibility(View.VISIBLE);
			else
				holder.status.setVisibility(View.GONE);
			
			return convertView;
		}
		
	}
	
	/**
	 * Takes a View argument so it can serve as a click callback; it closes the screen the same way
	 * as the back key.
	 */
	public void BackPress(View view)
	{
		closeWithAnimation();
	}
	
	private void closeWithAnimation()
	{
		// Finishing first and then overriding the transition makes the screen slide out to the
		// right instead of using the default exit animation.
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}
	
	@Override
	public void onBackPressed()
	{
		closeWithAnimation();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_and_update);
		
		
		View inHeader = findViewById(R.id.inHeader);
		TextView textView_HeaderTitle = (TextView) inHeader.findViewById(R.id.txtHeaderTitle);
		textView_HeaderTitle.setText(getString(R.string.health_bulletin_header));
		
		
		// Both contexts must be set before NewsAdapter is built below, because its constructor
		// reads them.
		appContext = getApplicationContext();
		context = this;
		
		progressBar = (ProgressBar) findViewById(R.id.pbLoading);
		
		listView = (ListView) findViewById(R.id.lstNewsAndUpdate);
		emptyView = (TextView) findViewById(R.id.txtNoNews);
		
		// DimensionAdjust
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		float density = getResources().getDisplayMetrics().density;
		
		screenHeightDp = displayMetrics.heightPixels / density;
		screenWidthDp = displayMetrics.widthPixels / density;
		// Sizes are worked out in dp and then converted to pixels. On a 640dp-tall screen, a row
		// is 0.4 × 640 = 256dp and the title is 0.15 × 640 = 96dp, which leaves 160dp for text.
		listItemHeight = AppUtils.dpToPx(appContext, (float) (0.4 * screenHeightDp));
		float titleHeight = AppUtils.dpToPx(appContext, (float) (0.15 * screenHeightDp));
		Logger.log("TAG", "DIMEN, titleHeight = " + titleHeight);
		// The pixel space left below the title is divided by the pixel height of one 14dp line,
		// and the int cast truncates the result to whole lines.
		maxNewsLines = (int) ((listItemHeight - titleHeight) / AppUtils.dpToPx(appContext, 14f));
		
		Logger.log("TAG", "DIMEN, listViewElementHeight = " + listItemHeight);
		Logger.log("TAG", "DIMEN, maxNewsLines = " + maxNewsLines);
		
		database = MetropolisDatabase.getInstance(appContext);
		database.getDatabase();
		
		newsList = new ArrayList<Attachment3>();
		adapter = new NewsAdapter();
		
		
		newsList.clear();
		
		// Replaces the empty list created above with the stored feeds; the adapter sees the new
		// list because it reads the field.
		newsList = database.getFacebookFeeds();
		
		// Sorts newest first by the title timestamp, using dateComparator.
		Collections.sort(newsList, dateComparator);
		
		com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter scaleAdapter = new com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter(adapter);
		scaleAdapter.setAbsListView(listView);
		
		listView.setAdapter(scaleAdapter);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id)
			{
				final Attachment3 news = adapter.getNewsAt(position);
				selectedNews = news;
				
				// The read status is written to facebook_feed on a separate thread so the click
				// isn't blocked. The row is matched on feed_id, using the record's fileName.
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						Logger.log("TAG", "DATA, updating database");
						Logger.log("TAG", "DATA, recognition_id = " + news.fileName);
						
						ContentValues rowValues = new ContentValues();
						rowValues.put("status", RecordStatus.READ - 1);
						
						String whereClause = "feed_id = ?";
						database.updateRows("facebook_feed", rowValues, whereClause, new String[] { String.valueOf(news.fileName) });
						
						
					}
				});
				t.start();
				
				// Marking the record read in memory right away hides its unread marker without
				// reloading from the database.
				selectedNews.size = RecordStatus.READ - 1;
				
				detailsDialog = new Dialog(NewsAndUpdateWithFacebookFeedsActivity.this, R.style.DialogSlideAnimNewsAndUpdateDetails);
				detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				detailsDialog.setContentView(R.layout.news_and_update_details);
				
				RelativeLayout layout = (RelativeLayout) detailsDialog.findViewById(R.id.relNewsAndUpdateDetails);
				layout.setBackgroundColor(getResources().getColor(R.color.color_FFFFFF));
				
				View headerView = detailsDialog.findViewById(R.id.inHeader);
				LinearLayout lnrLeftHeader = (LinearLayout) headerView.findViewById(R.id.lnrLeftHeader);
				TextView textView_HeaderTitle = (TextView) headerView.findViewById(R.id.txtHeaderTitle);
				textView_HeaderTitle.setText(getString(R.string.health_bulletin_header));
				
				lnrLeftHeader.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View clickedView)
					{
						// Closes only the dialog; the list activity stays open underneath.
						detailsDialog.dismiss();
						overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
						
					}
				});
				
				ImageView icon = (ImageView) detailsDialog.findViewById(R.id.imgNews);
				TextView txtNewsInfo = (TextView) detailsDialog.findViewById(R.id.txtNewsInfo);
				TextView txtNewsDate = (TextView) detailsDialog.findViewById(R.id.txtNewsDate);
				
				// The dialog shows the same text, date and image fields as the row, so it follows
				// the same null and empty rules.
				txtNewsInfo.setText(AppUtils.fromHtml(selectedNews.mimeType));
				if (!TextUtils.isEmpty(selectedNews.title))
				{
					txtNewsDate.setVisibility(View.VISIBLE);
					
					String dateOriginal = selectedNews.title;
					String dateFinal = AppUtils.convertDateFormat(dateOriginal, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM, yyyy");
					txtNewsDate.setText(dateFinal);
					
				}
				else
				{
					txtNewsDate.setVisibility(View.GONE);
				}
				if (selectedNews.content != null)
				{
					byte[] bytes = selectedNews.content;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					opt.inJustDecodeBounds = false;
					opt.inSampleSize = 2;
					opt.inPurgeable = true;
					
					Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
					
					
					icon.setImageBitmap(bm);
				}
				else
				{
					String url = selectedNews.path;
					Logger.log("TAG", "DATAEVENT, newsAndUpdate.getThumbUrl() = " + url);
					if (url != null && !url.equals(""))
						imageLoader.displayImage(selectedNews.path, icon, selectedNews);
					else
						icon.setImageBitmap(null);
				}
				
				
				// A dialog is shown only while the activity isn't finishing, since it can't be
				// shown on a window that is going away.
				if (!isFinishing())
				{
					detailsDialog.show();
				}
				
				adapter.getNewsAt(position).size = RecordStatus.READ - 1;
				// Redraws the rows so the tapped row loses its unread marker.
				adapter.notifyDataSetChanged();
			}
			
		});
		
		
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismissing an open dialog before the activity is destroyed keeps its window from
		// outliving the activity.
		if (detailsDialog != null && detailsDialog.isShowing())
			detailsDialog.dismiss();
		super.onDestroy();
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		
		
		// With no feeds held, the spinner is shown and the fetch uses READ - 1; otherwise it uses
		// UNREAD - 1 and no spinner is shown. The fetch runs on every resume, including the first
		// one after onCreate.
		if (newsList.size() == 0)
		{
			
			statusFilter = RecordStatus.READ - 1;
			
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			statusFilter = RecordStatus.UNREAD - 1;
		}
		
		new FeedFetchTask(this, progressBar, statusFilter, newsList).execute();
		
		
	}
	
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		Logger.log("TAG", "DATA, onWindowFocusChanged get called with hasFocus = " + hasFocus);
		
		// Regaining focus, for example after the details dialog closes, redraws the rows so read
		// markers are current.
		if (hasFocus)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public final void onFeedLoaded(ArrayList<Attachment3> feedList)
	{
		// The null check guards against a callback arriving while the progress bar reference is
		// unset.
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
		{
			progressBar.setVisibility(View.GONE);
		}
		
		// The fetched list replaces the current one. When it is empty, the list is made invisible
		// and the no-news text is shown instead.
		this.newsList = feedList;
		if (this.newsList.size() > 0)
		{
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
		else
		{
			listView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
}
