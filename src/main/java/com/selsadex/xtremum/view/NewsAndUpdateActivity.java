/*
 * Shows news items kept in a local database, refreshes the unread ones from the server each time
 * the activity resumes, and opens a tapped item's attachment. A PDF attachment goes to an external
 * viewer, and an image attachment appears in a detail dialog. The inner tasks and the adapter all
 * use the activity's fields directly: newsList feeds the adapter, selectedNews passes the tapped
 * item to the open tasks, and the visibility of progressBar tells each task whether its result
 * should still be shown. onCreate must assign the contexts, database and views before anything
 * else runs. onResume then clears the list and starts NewsFetchTask. A tap sets selectedNews,
 * starts a read-status update on its own thread, and then starts one of the two open tasks.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.image.DbImageLoader;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.NewsItem;
import com.selsadex.model.ServerErrorMapper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAndUpdateActivity extends BaseActivity {
    /**
     * Downloads the tapped item's attachment in the background and shows it, with the description
     * and a reformatted date, in a full-screen detail dialog.
     */
    public final class ImageOpenTask extends AsyncTask {

        private String imageUrl;

        protected final Object doInBackground(Object[] aobj) {
            // The argument is the one-element String[] built in onItemClick, so any other array
            // type would fail this cast.
            imageUrl = ((String[]) aobj)[0];
            // The result is a local file path string, or null. selectedNews must already be set,
            // because its status is passed along here and changed again in onPostExecute.
            return apiClient.downloadFile(this.imageUrl, selectedNews.status);
        }

        protected final void onPostExecute(Object aobj) {
            final String newsImageString = (String) aobj;
            super.onPostExecute(newsImageString);
            // The dialog is built only while the spinner that onPreExecute showed is still
            // visible. If it was already hidden, the downloaded result is dropped.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);

                // A null path or a missing file shows nothing; only the spinner is hidden.
                File actualImage = newsImageString != null ? new File(newsImageString) : null;
                if (actualImage != null && actualImage.exists()) {
                    // Updates the in-memory item to the same status that onItemClick's background
                    // thread writes to the database.
                    selectedNews.status = MetropolisDatabase.RecordStatus.READ - 1;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inJustDecodeBounds = false;
                    // A sample size of 2 halves each dimension, so a 2000x1000 image decodes to
                    // 1000x500, which is a quarter of the pixels.
                    options.inSampleSize = 2;
                    options.inPurgeable = true;
                    Bitmap newsImage = BitmapFactory.decodeFile(actualImage.getAbsolutePath(), options);

                    ImageView image = new ImageView(appContext);
                    image.setImageBitmap(newsImage);
                    // Kept in detailDialog so that onDestroy can dismiss it if it is still
                    // showing. Each new tap replaces the reference.
                    detailDialog = new Dialog(NewsAndUpdateActivity.this, R.style.DialogSlideAnimNewsAndUpdateDetails);
                    detailDialog.requestWindowFeature(1);
                    detailDialog.setContentView(R.layout.news_and_update_details);
                    
                    View linHeader = detailDialog.findViewById(R.id.inHeader);
                    
                    // The dialog reuses the activity's header layout: the left button area is
                    // hidden and the title is shown in green, as in onCreate.
                    TextView txtLeftHeader = (TextView) linHeader.findViewById(R.id.txtLeftHeader);
                    View lnrLeftheader = linHeader.findViewById(R.id.lnrLeftHeader);
                    lnrLeftheader.setVisibility(View.GONE);
                    txtLeftHeader.setText("News & Updates");
                    txtLeftHeader.setVisibility(View.VISIBLE);
                    txtLeftHeader.setTextColor(getResources().getColor(R.color.txt_green));

                    ImageView newsImg = (ImageView) detailDialog.findViewById(R.id.imgNews);
                    TextView txtNewsInfo = (TextView) detailDialog.findViewById(R.id.txtNewsInfo);
                    TextView txtNewsDate = (TextView) detailDialog.findViewById(R.id.txtNewsDate);
                    newsImg.setImageBitmap(newsImage);
                    // The description is HTML, so it goes through AppUtils.fromHtml instead of
                    // being set as plain text.
                    txtNewsInfo.setText(AppUtils.fromHtml(selectedNews.description));
                    if (selectedNews.eventDate != null) {
                        txtNewsDate.setVisibility(View.VISIBLE);
                        String eventDate = "";
                        try {
                            // Converts from full weekday and month names with no space before the
                            // year to an abbreviated weekday, day, abbreviated month and year.
                            // Both patterns use the default locale. If parsing fails, the
                            // exception is logged and the date line stays visible but empty.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd,yyyy");
                            Date date = dateFormat.parse(selectedNews.eventDate);
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yyyy");
                            eventDate = sdf.format(date);
                        } catch (Exception exception) {
                            Logger.error(logTag, String.valueOf(exception));
                        }
                        txtNewsDate.setText(eventDate);
                    } else {
                        txtNewsDate.setVisibility(View.GONE);
                    }
                    // Skips showing the dialog when the activity is already finishing, so the
                    // dialog is never attached to a window that is closing.
                    if (!isFinishing()) {
                        detailDialog.show();
                    }
                }
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            // This spinner is the signal that onPostExecute checks before acting on the result.
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Downloads a PDF attachment and hands the local file to any installed app that accepts
     * application/pdf. If starting that app throws, it falls back to LoadView.
     */
    public final class PdfOpenTask extends AsyncTask {

        protected final Object doInBackground(Object[] aobj) {
            pdfUrl = ((String[]) aobj)[0];
            return apiClient.downloadFile(this.pdfUrl, selectedNews.status);
        }

        protected final void onPostExecute(Object aobj) {
            final String newsPdfUrl = (String) aobj;
            super.onPostExecute(newsPdfUrl);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
                // This status change comes before the null check, so the item is marked read even
                // when the download returned null.
                selectedNews.status = MetropolisDatabase.RecordStatus.READ - 1;
                if ((newsPdfUrl != null)) {
                    try {

                        File path = new File(newsPdfUrl);
                        Logger.debug("TAG", "Show PDF File name :-" + path);
                        // Builds a file URI from the downloaded path and sends it as the data of
                        // an ACTION_VIEW intent.
                        Uri uri = Uri.fromFile(path);
                        Intent intentImageView = new Intent(Intent.ACTION_VIEW);
                        intentImageView.setDataAndType(uri, "application/pdf");
                        startActivity(intentImageView);
                    } catch (Exception exception) {
                        // The fallback passes the original remote path stored in pdfUrl, not the
                        // downloaded file, under the "imageURL" key with the "loadPdf" action.
                        Intent intent = new Intent(NewsAndUpdateActivity.this, LoadView.class);
                        intent.putExtra("imageURL", pdfUrl);
                        intent.putExtra("action", "loadPdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(268435456);
                        startActivity(intent);
                    }
                }
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Written in doInBackground and read later by the fallback in onPostExecute on the UI
         * thread.
         */
        private String pdfUrl;

    }

    /**
     * Cached in each row's tag so that findViewById runs once per inflated row and not on every
     * bind.
     */
    public final class ViewHolder {

        ImageView thumbnail;
        TextView info;
        TextView date;

    }

    /**
     * Reads the outer activity's newsList directly. Replacing that list and then calling
     * notifyDataSetChanged is the only way the displayed rows change.
     */
    public final class NewsAdapter extends BaseAdapter {

		/**
		 * Used only for items that have no stored image bytes; it loads the thumbnail from its URL
		 * into the row.
		 */
		public DbImageLoader imageLoader;
        private LayoutInflater inflater;
        /**
         * One holder field is shared by all getView calls and is overwritten at the start of each
         * call.
         */
        private ViewHolder holder;

        /**
         * Indexes the current newsList, so the position must be below getCount().
         */
        public final NewsItem getNews(int i) {
            return newsList.get(i);
        }

        public final int getCount() {
            return newsList.size();
        }

        public final Object getItem(int i) {
            return getNews(i);
        }

        public final long getItemId(int i) {
            // Every item reports id 0, so ids cannot tell rows apart.
            return 0L;
        }

        // Even positions use view type 0, odd positions view type 1
        public final int getItemViewType(int i) {
            // Positions 0 and 4 give type 0, and 3 gives type 1. With two types, the ListView
            // keeps separate recycle pools for even and odd rows.
            boolean flag = i == 0 || i > 0 && i % 2 == 0;
            int j = 1;
            if (flag) {
                j = 0;
            }
            return j;
        }

        public final int getViewTypeCount() {
            return 2;
        }

        public final View getView(int position, View convertView, ViewGroup viewgroup) {
            getItemViewType(position);

            // A new row is inflated only when no recycled view is offered. A recycled row has its
            // thumbnail cleared first, so the previous item's image is not shown while the new one
            // loads.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.news_and_update_row, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imgNewsThumb);
                holder.info = (TextView) convertView.findViewById(R.id.txtNewsInfo);
                holder.date = (TextView) convertView.findViewById(R.id.txtNewsDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.thumbnail.setImageBitmap(null);
            }
            final NewsItem newsAndUpdate = getNews(position);
            // A null or empty description hides the text view, so a recycled row shows no stale
            // text.
            if (newsAndUpdate.description != null && !newsAndUpdate.description.isEmpty()) {
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(AppUtils.fromHtml(newsAndUpdate.description));
            } else {
                holder.info.setVisibility(View.GONE);
            }
            // Uses the same conversion as the detail dialog. A parse failure leaves the date
            // empty, not hidden.
            if (newsAndUpdate.eventDate != null) {
                holder.date.setVisibility(View.VISIBLE);
                String eventDate = "";
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd,yyyy");
                    Date date = dateFormat.parse(newsAndUpdate.eventDate);
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yyyy");
                    eventDate = sdf.format(date);
                } catch (Exception exception) {
                    Logger.error(logTag, String.valueOf(exception));
                }
                holder.date.setText(eventDate);
            } else {
                holder.date.setVisibility(View.GONE);
            }
            // Image bytes stored on the item take priority, and the URL loader is used only when
            // there are none.
            if (newsAndUpdate.imageBytes != null) {
            	
                byte thumbScretchedBytes[] = newsAndUpdate.imageBytes;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
                options.inPurgeable = true;
                Bitmap thumbScretchedImage = BitmapFactory.decodeByteArray(thumbScretchedBytes, 0, thumbScretchedBytes.length, null);
                holder.thumbnail.setImageBitmap(thumbScretchedImage);
                
            } else {
                String imageUrl = newsAndUpdate.thumbUrl;
                Logger.debug("TAG", "DATAEVENT, newsAndUpdate.getThumbUrl() = " + imageUrl);
                // A null or empty thumbnail URL leaves the row without a thumbnail.
                if (imageUrl != null && !imageUrl.equals("")) {
                    imageLoader.displayImage(newsAndUpdate.thumbUrl, holder.thumbnail, newsAndUpdate);
                } else {
                    holder.thumbnail.setImageBitmap(null);
                }
            }
            return convertView;
        }

        public NewsAdapter() {
            inflater = null;
            inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new DbImageLoader(appContext);
        }
    }

    /**
     * Reloads the news list in the background. It reads the cached items, asks the server about
     * the unread ids, writes each returned record over its database row, and reads the list again.
     * onPostExecute then swaps the result into newsList and toggles the empty view.
     */
    public final class NewsFetchTask extends AsyncTask {

        /**
         * Filled on the background thread and read in onPostExecute. It stays null when
         * recognitionType is null or empty.
         */
        private ArrayList<NewsItem> fetchedList;

        protected final Object doInBackground(Object[] aobj) {
            // Returns the raw server response or null. onPostExecute works from fetchedList and
            // does not use this string for display.
            return fetchNews();
        }

        protected final void onPostExecute(Object aobj) {
            String result = (String) aobj;
            super.onPostExecute(result);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            // When fetchedList is null, newsList keeps its old contents. Because onResume clears
            // the list, that means the empty view is shown.
            if (fetchedList != null) {
                newsList = fetchedList;
            }
            // INVISIBLE keeps the list's layout space while the no-news text is shown.
            if (newsList.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                noNewsView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                listView.setVisibility(View.INVISIBLE);
                noNewsView.setVisibility(View.VISIBLE);
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        private String fetchNews() {
            String result = null;

            // The cached list is read first, so it is still returned when the server is skipped,
            // replies with an error, or sends bad JSON.
            if (recognitionType != null && recognitionType != "") {
                fetchedList = database.getNewsItems(recognitionType);
            }

            ArrayList<String> recognitionIdList = new ArrayList<String>();
            if (recognitionType != null && recognitionType != "") {
                recognitionIdList = database.getUnreadRecognitionIds(recognitionType);
            }

            // The server is contacted only when there are unread ids. Otherwise result stays null
            // and the cached list is used unchanged.
            if (recognitionIdList.size() > 0) {
                result = ApiClient.fetchRecognitionsById(appContext, recognitionIdList);
            }

            if (result != null) {
                JSONObject root;
                try {
                    Logger.info("TAG", "DATA, result = " + result);

                    root = new JSONObject(result);

                    // getString throws JSONException when the key is missing. That is caught
                    // below, and fetchedList stays the cached list.
                    String errorMessage = root.getString("msgToClient");
                    // The reply counts as successful only when msgToClient equals the app's
                    // localized success string.
                    if (errorMessage.equals(appContext.getResources().getString(R.string.success))) {
                        JSONArray newsAndUpdatesArray = new JSONArray(root.getString("reply"));
                        
                        for (int index = 0; index < newsAndUpdatesArray.length(); index++) {
                            NewsItem newsItem = new NewsItem();
                            JSONObject newsData = newsAndUpdatesArray.getJSONObject(index);
                            // The opt getters return 0, "" or false for missing keys, so a record
                            // with absent fields is still stored and does not stop the loop.
                            newsItem.recognitionId = newsData.optInt("recognitionId");
                            newsItem.recognitionType = newsData.optInt("recogntionTypeId");
                            newsItem.accountId = newsData.optString("accountId");
                            newsItem.recognitionName = newsData.optString("recognitionName");
                            newsItem.description = newsData.optString("recognitionDescription");
                            newsItem.lastTimestamp = newsData.optString("lastTimestamp");
                            // Every record returned by the server is stored with the unread status
                            // value.
                            newsItem.status = MetropolisDatabase.RecordStatus.UNREAD - 1;
                            newsItem.isDeleted = newsData.optBoolean("isDeleted") ? 1 : 0;
                            String recognitionDate = newsData.optString("recognitionDate");
                            // The server sends a 12-hour time with an AM/PM marker. That time
                            // becomes the display string on the item and a "yyyy-MM-dd HH:mm:ss"
                            // string for the eventDate column, so a time of 02:30:00 PM is stored
                            // as 14:30:00.
                            SimpleDateFormat recognitionDateFormat = new SimpleDateFormat("dd MMMM, yyyy hh:mm:ss aa");
                            String newsDate;
                            try {
                                Date tmpDate = recognitionDateFormat.parse(recognitionDate);
                                SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy, HH:mm a");
                                newsItem.eventDate = displayFormat.format(tmpDate);
                                displayFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
                                newsDate = displayFormat.format(tmpDate);
                            } catch (ParseException parseException) {
                                parseException.printStackTrace();
                                newsDate = "";
                            }
                            newsItem.image = newsData.optString("image");
                            newsItem.thumbUrl = newsData.optString("thumbnailImage");


                            // Writes the fetched values over the database row matched by both the
                            // news type and the recognition id.
                            if (recognitionType != null && recognitionType != "") {
                                String whereClause = "recognition_type = " + recognitionType + " and recognition_id = "
                                        + newsItem.recognitionId;
                                ContentValues cvRecog = new ContentValues();
                                cvRecog.put("recognition_id", newsItem.recognitionId);
                                cvRecog.put("recognition_name", newsItem.recognitionName);
                                cvRecog.put("recognition_type", newsItem.recognitionType);
                                cvRecog.put("account_id", newsItem.accountId);
                                cvRecog.put("description", newsItem.description);
                                cvRecog.put("last_timestamp", newsItem.lastTimestamp);
                                cvRecog.put("status", newsItem.status);
                                cvRecog.put("eventDate", newsDate);
                                cvRecog.put("image", newsItem.image);
                                cvRecog.put("isDeleted", newsItem.isDeleted);
                                cvRecog.put("thumbUrl", newsItem.thumbUrl);
                                database.updateRows("recognition", cvRecog, whereClause, null);
                            }

                        }
                        // The list is read again, so each refreshed item shows once and deleted ones drop out.
                        fetchedList = database.getNewsItems(recognitionType);
                    } else {
                        ((Activity) activityContext).runOnUiThread(new Runnable() {
                            public void run() {
                                ServerErrorMapper.getInstance();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A JSON error is printed and the task still returns result. fetchedList then
                    // holds the cached list, or the partly updated reread if the error came later.
                    e.printStackTrace();
                }// end try
            }
            return result;
        }

    }

    /**
     * Set by the item click before an open task starts, and read by that task on both the
     * background and UI threads.
     */
    private NewsItem selectedNews;
    private Context appContext;
    private Context activityContext;
    private MetropolisDatabase database;
    private TextView noNewsView;
    private Dialog detailDialog;
    private ArrayList<NewsItem> newsList;
    private ListView listView;
    /**
     * The id found for the code "NEWS". It filters every query and update here, and a null or
     * empty value turns off all database reads and writes in this activity.
     */
    private String recognitionType;
    /**
     * Shared by all three tasks. Each task's onPreExecute shows it, and each onPostExecute checks
     * and hides it.
     */
    protected ProgressBar progressBar;
    private NewsAdapter adapter;
    private ApiClient apiClient;
    private String logTag = "NewsAndUpdate";
    
    private float screenHeightDp;
    private float screenWidthDp;
    private float listElementHeight;
    private int maxNewsLines;

    /**
     * Ends the activity with a slide-down animation that mirrors the slide-in started in onCreate.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    /**
     * Has the public View-argument signature that a layout onClick attribute requires.
     */
    public void BackPress(View v) {
    	
        closeActivity();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the screen in from the bottom; closeActivity plays the reverse.
        overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        setContentView(R.layout.news_and_update);
        
        /*
         * Setting header layout
         */
        View inHeader = findViewById(R.id.inHeader);
        LinearLayout lnrLeftheader = (LinearLayout) inHeader.findViewById(R.id.lnrLeftHeader);
        TextView txtLeftHeader = (TextView) inHeader.findViewById(R.id.txtLeftHeader);
        txtLeftHeader.setTextColor(getResources().getColor(R.color.txt_green));
        txtLeftHeader.setText("News & Updates");
        txtLeftHeader.setVisibility(View.VISIBLE);
        txtLeftHeader.setTextColor(getResources().getColor(R.color.txt_green));
        lnrLeftheader.setVisibility(View.GONE);
        
        
        // The application context is given to long-lived helpers, and the activity context is used
        // for the inflater and for UI-thread calls. Both must be set before NewsAdapter is built.
        appContext = this.getApplicationContext();
        activityContext = NewsAndUpdateActivity.this;
        apiClient = ApiClient.getInstance(appContext);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        // Visible from the start, so the first NewsFetchTask.onPostExecute finds it visible and
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lstNewsAndUpdate);
        noNewsView = (TextView) findViewById(R.id.txtNoNews);
        
        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Pixels are divided by density to get dp. For example, 1920 px tall at density 3.0 gives
        // 640 dp.
        screenHeightDp = outMetrics.heightPixels / density;
        screenWidthDp = outMetrics.widthPixels / density;

       
        listElementHeight = AppUtils.dpToPx(appContext, (float)(screenHeightDp*0.4));
        float titleHeight= AppUtils.dpToPx(appContext, (float)(screenHeightDp*0.15));
        Logger.debug("TAG", "DIMEN, titleHeight = " + titleHeight);
        // All three values go through dpToPx together, so with a proportional conversion a 640 dp
        // screen gives (256 - 96) / 14 = 11.4, truncated to 11 lines.
        maxNewsLines = (int)((listElementHeight - titleHeight)/AppUtils.dpToPx(appContext,(float)14)); 
        Logger.debug("TAG", "DIMEN, listViewElementHeight = " + listElementHeight);
        Logger.debug("TAG", "DIMEN, maxNewsLines = " + maxNewsLines);
        database = MetropolisDatabase.getInstance(appContext);
        database.getDatabase();
        // Looks up the type id used to filter news rows. It must be set before any task runs.
        recognitionType = database.getMlovIdByCode("NEWS");
        // Starts empty. The adapter reads this list, and NewsFetchTask replaces it.
        newsList = new ArrayList<NewsItem>();
        adapter = new NewsAdapter();
        // Wraps the adapter in the listviewanimations scale-in adapter. setAbsListView gives the
        // wrapper the list whose rows it animates, while positions still map one-to-one to
        // newsList.
        com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter adapterWrapper = new com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter(adapter);
        adapterWrapper.setAbsListView(listView);
        listView.setAdapter(adapterWrapper);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
                final NewsItem newsAndUpdate = adapter.getNews(i);
                // Must be assigned before either open task starts, because both read selectedNews.
                selectedNews = newsAndUpdate;
                // The database write runs on its own thread, so the click handler does not wait
                // for it. It can run at the same time as the open task started below.
                new Thread(new Runnable() {

                    public final void run() {
                        Logger.debug("TAG", "DATA, updating database");
                        ContentValues cvRecog = new ContentValues();
                        cvRecog.put("status", MetropolisDatabase.RecordStatus.READ - 1);
                        Logger.debug("TAG", "DATA, recognition_id = " + newsAndUpdate.recognitionId);
                        if (recognitionType != null && recognitionType != "") {
                            String whereClause = "recognition_type = " + recognitionType + " and recognition_id = "
                                    + newsAndUpdate.recognitionId;
                            database.updateRows("recognition", cvRecog, whereClause, null);
                        }
                    }
                }).start();
                String newsImagePath = newsAndUpdate.image;
                Logger.debug("TAG", "DATAEVENT, eventUrl = " + newsImagePath);
                // With a null or empty path, the item is still marked read in the database but
                // nothing opens.
                if (newsImagePath != null && !newsImagePath.equals("")) {
                    // Chooses the task from the text after the last dot, compared without regard
                    // to case. A path ending in ".PDF" opens as a PDF, and one ending in ".jpg"
                    // opens as an image.
                    String extension = newsImagePath.substring(newsImagePath.lastIndexOf("."));
                    if (extension.equalsIgnoreCase(".pdf")) {
                        (new PdfOpenTask()).execute(new String[] { newsImagePath });
                    } else {
                        (new ImageOpenTask()).execute(new String[] { newsImagePath });
                    }
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        // The detail dialog is dismissed before the activity is destroyed, so its window does not
        // outlive the activity.
        if (detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        Logger.debug("TAG", "DATA, onResume get called");
        // The list is emptied on every resume, and the fetch started below refills it from the
        // database and server.
        newsList.clear();
        // From API 11, executeOnExecutor runs the fetch on the shared thread pool, so it does not
        // wait behind other tasks. Older levels use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            new NewsFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            new NewsFetchTask().execute(new String[0]);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("TAG", "DATA, onWindowFocusChanged get called with hasFocus = " + hasFocus);
        if (hasFocus) {
            // Redraws the rows whenever the window gets focus back, such as after the detail
            // dialog closes or the PDF viewer returns.
            adapter.notifyDataSetChanged();
        }
    }
}
