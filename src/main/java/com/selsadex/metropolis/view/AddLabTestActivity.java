/*
 * Searches lab tests for one location through paged server requests, lets the user pick tests, and
 * hands the picks to LabTestActivity for booking. Each request's callback fills the shared
 * searchResults list, and the inner adapter reads that list directly. Picks live in the adapter's
 * selectedTestMap, and the book button label follows its size. A non-empty selectedLabTestList
 * extra with the header shown starts a preview mode (modeNineteenth) that lists the passed tests
 * instead of the search box. A showHeader extra of false starts a pick-one mode, where tapping a
 * result returns it and finishes.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.metropolis.LabTestActivity;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.ItemRemoveListener;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.ContactInfo;
import com.selsadex.model.custom.views.XtrFlipCheckBox;
import com.selsadex.xtremum.TypefaceTextView;
import com.selsadex.xtremum.view.DialogHelper;
import com.selsadex.xtremum.widget.LoadMoreListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLabTestActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ItemRemoveListener, LoadMoreListView.OnLoadMoreListener {

	/**
	 * Passed to ApiRequests.sendAsync as the tag of each search request.
	 */
	private String logTag = SelectLabTestFragment.class.getName();
	private Context context;
	private Activity activity;

	private LinearLayout headerLayout;
	private TextView headerTitle;
	private TextView bookButton;
	private RelativeLayout searchLayout;
	ProgressBar progressBar;
	private EditText searchInput;
	LoadMoreListView resultsList;
	ArrayList<ContactInfo> searchResults;
	LabTestAdapter adapter;
	Handler handler;

	private ListView selectedList;
	// The inner LabTestAdapter hides the simple name of the selected-tests adapter.
	private com.selsadex.metropolis.controller.LabTestAdapter selectedAdapter;
	/**
	 * Tests passed in through the intent; a non-empty list switches onCreate to preview mode, and
	 * finishWithResult returns this list in that mode.
	 */
	private ArrayList<ContactInfo> selectedTests;

	View noDataView;
	private ImageView noDataImage;
	private TextView noDataText;

	private String labName;
	private String labLocation;
	private String locationId;
	
	/**
	 * Set in onCreate only when the header is shown: modeNineteenth for preview, modeEighteenth
	 * for search. It decides what the book button and back return.
	 */
	private int actionFlag;
	/**
	 * False means pick-one mode: the header is hidden, checkboxes are off, and an item click
	 * returns that test.
	 */
	private boolean showHeader = true;
	
	String searchQuery = "";
	/**
	 * Paging offset sent to the server; onLoadMore adds one page of twentyValue, and a new query
	 * resets it to 0.
	 */
	int lastSearchResultNo = 0;
	
	private NumberFormat priceFormat;

	/**
	 * Refreshes the list first so checkboxes redraw, then shows the book label with the pick count
	 * in brackets, such as (3) for three picks, or disables the button when nothing is picked.
	 */
	private void updateBookButton() {
		adapter.notifyDataSetChanged();
		if (adapter.selectedTestMap.size() > 0) {
			bookButton.setText(getString(R.string.book) + "(" + adapter.selectedTestMap.size() + ")");
			bookButton.setEnabled(true);
			bookButton.setTextColor(getResources().getColor(R.color.txt_header_color));
		} else {
			resetBookButton();
		}
	}

	private void resetBookButton() {
		bookButton.setText(getString(R.string.book));
		bookButton.setEnabled(false);
		bookButton.setTextColor(getResources().getColor(R.color.gray_2));
	}

	public void BackPress(View v) {
		finishWithResult();
	}

	/**
	 * Only preview mode sets a result, returning selectedTests under selectedLabTestList; the
	 * other modes finish without setting one.
	 */
	private void finishWithResult() {
		if (actionFlag == AppConstants.modeNineteenth) {
			Intent data = new Intent();
			Bundle b = new Bundle();
			b.putSerializable("selectedLabTestList", selectedTests);
			data.putExtras(b);
			setResult(RESULT_OK, data);
		}
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public final void onLoadMore() {
		// Do the work to load more items at the end of list
		lastSearchResultNo += AppConstants.twentyValue;
		searchLabTests(true);
	}

	/**
	 * The flag controls appending, not the spinner: true keeps earlier pages, false clears
	 * searchResults before the new page is added. The progress bar is shown in both cases.
	 */
	public final void searchLabTests(final boolean showProgressBar) {
		progressBar.setVisibility(View.VISIBLE);
		Logger.debug("TAG", "FILTER, lastSearchResultNo = " + lastSearchResultNo);
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("versionId", AppConstants.blankText);
			requestObject.put("accountCode", AppConstants.emptyTextA);
			requestObject.put("locationId", locationId);
			requestObject.put("searchQuery", searchQuery);
			requestObject.put("lastSearchResultNo", lastSearchResultNo);
			requestObject.put("maxNoOfSearchResult", AppConstants.twentyValue + "");
			requestObject.put("isWithoutSpeciality", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApiRequests.sendAsync(context, requestObject, 0, "searchLabtestFromView", AppConstants.patientAppName,
				logTag, true, Request.Priority.IMMEDIATE, new ApiRequests.ResponseListener() {
					@Override
					public final void onSuccess(String response, String methodName) {
						if (response != null && !response.equals("")) {
							
							// Clearing happens only for a non-empty reply, so a null or empty
							// reply leaves the old results on screen.
							if (!showProgressBar)
								searchResults.clear();
							
							try {
								// Each docFavCodes entry is mapped onto reused ContactInfo fields:
								// name holds the code id (the selection key), title the
								// description, address the price, phone the schedule and email the
								// reported-on text. A parse failure is swallowed, and entries
								// added before it stay.
								JSONArray arr = new JSONObject(response)
										.getJSONArray("docFavCodes");
								for (int i = 0; i < arr.length(); i++) {
									JSONObject jsonObject = arr
											.getJSONObject(i);
									ContactInfo labTestDetails = new ContactInfo();
									labTestDetails.name = jsonObject.optString("codeId");
									labTestDetails.title = jsonObject.optString("description");
									labTestDetails.address = jsonObject.optString("price");
									if(jsonObject.has("notes"))
										labTestDetails.notes = jsonObject.optString("notes");
									if(jsonObject.has("testSchedule"))
										labTestDetails.phone = jsonObject.optString("testSchedule");
									if(jsonObject.has("reportedOn"))
										labTestDetails.email = jsonObject.optString("reportedOn");
									searchResults.add(labTestDetails);
								}
							} catch (Exception e) {
							}
						}
						// The reply may arrive off the UI thread, so all view changes are posted
						// here; this clears the list's loading flag and hides its footer progress.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								resultsList.loading = false;
								resultsList.loadMoreProgress.setVisibility(View.GONE);
								Logger.debug("TAG", "DIALOG,dismissProgressDialog, set invisible");
								progressBar.setVisibility(View.GONE);

								// The no-data view replaces the list whenever searchResults is
								// empty after the reply.
								if (searchResults.size() > 0) {
									noDataView.setVisibility(View.GONE);
									resultsList.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								} else {
									resultsList.setVisibility(View.GONE);
									adapter.notifyDataSetChanged();
									noDataView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					
					@Override
					public final void onError(VolleyError error) {
						// A failed request leaves searchResults untouched and applies the same
						// visibility rules as success.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								resultsList.loading = false;
								resultsList.loadMoreProgress.setVisibility(View.GONE);
								Logger.debug("TAG", "DIALOG,dismissProgressDialog, set invisible");
								progressBar.setVisibility(View.GONE);

								if (searchResults.size() > 0) {
									noDataView.setVisibility(View.GONE);
									resultsList.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								} else {
									resultsList.setVisibility(View.GONE);
									adapter.notifyDataSetChanged();
									noDataView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				});
	}
	
	/**
	 * Backed directly by the activity's searchResults rather than ArrayAdapter's own storage.
	 * Selection is keyed by test name (the code id), so picks survive new queries and extra pages.
	 */
	final class LabTestAdapter extends ArrayAdapter {

		boolean showCheckBoxes;

		public LabTestAdapter(Context context) {
			super(context, R.layout.labtest_spinner_layout);
		}

		/**
		 * Row tapped last; only this row animates its checkbox, while other rows are set without
		 * animation.
		 */
		int selectedPosition;
		HashMap<String, ContactInfo> selectedTestMap = new HashMap<String, ContactInfo>();

		private ContactInfo getLabTest(int position) {
			return searchResults.get(position);
		}

		private final class ViewHolder {
			TypefaceTextView titleView;
			TypefaceTextView priceView;
			TypefaceTextView scheduleView;
			TypefaceTextView reportedOnView;
			XtrFlipCheckBox checkBox;
		}

		public final void toggleSelection(ContactInfo item) {
			// Keyed by name, so toggling the same code twice removes it, even from a different
			// ContactInfo object.
			if (selectedTestMap.containsKey(item.name))
				selectedTestMap.remove(item.name);
			else
				selectedTestMap.put(item.name, item);
		}

		@Override
		public final int getCount() {
			return searchResults.size();
		}

		@Override
		public final Object getItem(int position) {
			return getLabTest(position);
		}

		@Override
		public final long getItemId(int position) {
			// Always 0; onItemClick looks items up by position instead.
			return 0;
		}

		@Override
		public final View getView(int position, View convertView,
				final ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// A recycled row replaces this fresh holder with the one stored in its tag.
			ViewHolder holder = new ViewHolder();

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.labtest_spinner_layout, null, false);
				holder.titleView = (TypefaceTextView) convertView
						.findViewById(R.id.txtTitle);
				holder.priceView = (TypefaceTextView) convertView
						.findViewById(R.id.txtPrice);
				holder.scheduleView = (TypefaceTextView) convertView
						.findViewById(R.id.txtTestSchedule);
				holder.reportedOnView = (TypefaceTextView) convertView
						.findViewById(R.id.txtReportedOn);
				
				holder.checkBox = (XtrFlipCheckBox) convertView
						.findViewById(R.id.check);
				
				holder.titleView.setSingleLine(false);
				
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			ContactInfo item = getLabTest(position);

			if (item != null) {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setText(item.title);
				// Rows without a price, schedule or report date hide that line, so recycled rows
				// don't keep stale text.
				if(!TextUtils.isEmpty(item.address)){
					holder.priceView.setVisibility(View.VISIBLE);
					holder.priceView.setText(priceFormat.format(Float.parseFloat(item.address)));
				}else{
					holder.priceView.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(item.phone)){
					holder.scheduleView.setVisibility(View.VISIBLE);
					holder.scheduleView.setText(getString(R.string.schedule_)+" "+item.phone);
				}else{
					holder.scheduleView.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(item.email)){
					holder.reportedOnView.setVisibility(View.VISIBLE);
					holder.reportedOnView.setText(getString(R.string.report_)+" "+item.email);
				}else{
					holder.reportedOnView.setVisibility(View.GONE);
				}

				// In pick-one mode the checkbox visibility and state are left as the layout set
				// them.
				if(showCheckBoxes){
					holder.checkBox.setVisibility(View.VISIBLE);
					// Example: tapping row 4 sets selectedPosition to 4, so on the redraw only row
					// 4 flips with animation, and every other selected row is drawn checked at
					// once.
					if (selectedTestMap.containsKey(item.name)) {
						if (selectedPosition == position) {
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setCheckedInmediate(true);
						}
					} else if (selectedPosition == position) {
						holder.checkBox.setChecked(false);
					} else {
						holder.checkBox.setCheckedInmediate(false);
					}
				}

			}

			// Even and odd rows get different selector backgrounds to stripe the list.
			if (position % 2 == 0)
				convertView.setBackgroundResource(R.drawable.selector_listview_item);
			else
				convertView.setBackgroundResource(R.drawable.selector_listview_item_white);

			return convertView;
		}
	}

	/**
	 * Handles request code 123 from the book button. If a bundle comes back, its list replaces the
	 * selection: the map is cleared and each test is toggled on, so a code listed twice ends up
	 * unselected. RESULT_OK without data also finishes this activity with RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 123) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						ArrayList<ContactInfo> testList = (ArrayList<ContactInfo>) bundle
								.getSerializable("selectedLabTestList");
						adapter.selectedTestMap.clear();
						for(int i=0;i<testList.size();i++)
							adapter.toggleSelection(testList.get(i));
						updateBookButton();
					}
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In both header modes the result is set and finish runs first, and super.onBackPressed
		// still runs afterwards. In pick-one mode only super runs.
		if (actionFlag == AppConstants.modeEighteenth
				|| actionFlag == AppConstants.modeNineteenth) {
			finishWithResult();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtBook:
			// Preview mode books the passed-in selection. Otherwise order follows HashMap
			// iteration, not the order in which tests were picked.
			ArrayList<ContactInfo> testList = new ArrayList<ContactInfo>();
			if (actionFlag == AppConstants.modeNineteenth)
				testList.addAll(selectedTests);
			else
			for (Map.Entry<String, ContactInfo> entry : adapter.selectedTestMap
					.entrySet()) {
				testList.add(entry.getValue());
			}
			// LabTestActivity is always started in modeEighteenth with the lab extras; request
			// code 123 is matched in onActivityResult.
			Intent intent = new Intent(AddLabTestActivity.this,
					LabTestActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("actionFlag",AppConstants.modeEighteenth);
			bundle.putString("LabName", labName);
			bundle.putString("LocationID", locationId);
			bundle.putString("LabLocation", labLocation);
			bundle.putSerializable("selectedLabTestList",
					testList);
			intent.putExtras(bundle);
			startActivityForResult(intent, 123);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
			break;
		default:
			break;
		}
	}

	/**
	 * Views are bound before the extras are read, because the mode chosen from the extras changes
	 * their visibility. The first search always runs, even in preview mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_lab_test);
		activity = this;
		context = this.getApplicationContext();
		handler = new Handler();
		priceFormat = AppUtils.getPriceFormat();
		searchResults = new ArrayList<>();
		selectedTests = new ArrayList<>();
		
		headerLayout = (LinearLayout)findViewById(R.id.lnrHeader);
		headerTitle = (TextView) findViewById(R.id.txtHeaderTitle);
		bookButton = (TextView) findViewById(R.id.txtBook);
		headerTitle.setText(getString(R.string.select_labtest));
		bookButton.setOnClickListener(this);

		searchLayout = (RelativeLayout) findViewById(R.id.rltSearchLabTest);
		progressBar = (ProgressBar) findViewById(R.id.pbLabTestLoading);
		searchInput = (EditText) findViewById(R.id.edtInput);
		resultsList = (LoadMoreListView) findViewById(R.id.lstSearchLabTest);
		resultsList.setOnLoadMoreListener(this);
		resultsList.setOnItemClickListener(this);

		selectedList = (ListView) findViewById(R.id.lstSelectedLabTest);

		noDataView = findViewById(R.id.labreportNoData);
		noDataImage = (ImageView) noDataView.findViewById(R.id.imgNoData);
		noDataText = (TextView) noDataView.findViewById(R.id.txtNoData);
		noDataText.setText(getString(R.string.tests_not_available));
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			labName = bundle.getString("LabName");
			locationId = bundle.getString("LocationID");
			labLocation = bundle.getString("LabLocation");
			showHeader = bundle.getBoolean("showHeader", true);
			if(bundle.containsKey("selectedLabTestList")){
				// Replaces the empty list made above, so selectedTests.size() below reflects the
				// passed selection.
				selectedTests = (ArrayList<ContactInfo>)bundle.getSerializable("selectedLabTestList");
			}
		}
		
		if(!showHeader){
			headerLayout.setVisibility(View.GONE);
		} else {
			if(selectedTests.size()>0){
				actionFlag = AppConstants.modeNineteenth;
				searchLayout.setVisibility(View.GONE);
				selectedList.setVisibility(View.VISIBLE);
				headerTitle.setText(getString(R.string.preview_selection));
				bookButton.setText(getString(R.string.book) + "(" + selectedTests.size() + ")");
				// The controller adapter gets this activity as its ItemRemoveListener, whose
				// callback here does nothing.
				selectedAdapter = new com.selsadex.metropolis.controller.LabTestAdapter(this,
						selectedTests, this);
				selectedList.setAdapter(selectedAdapter);
			} else {
				searchLayout.setVisibility(View.VISIBLE);
				selectedList.setVisibility(View.GONE);
				actionFlag = AppConstants.modeEighteenth;
				resetBookButton();
			}
		}
		
		// Created after the mode is known, because checkbox display depends on showHeader.
		adapter = new LabTestAdapter(context);
		if(!showHeader){
			adapter.showCheckBoxes = false;
		} else {
			adapter.showCheckBoxes = true;
		}
		resultsList.setAdapter(adapter);
		// Initial search with an empty query and offset 0, which clears any results first.
		searchLabTests(false);
		
		// Re-run the search shortly after the query text changes.
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable s) {
				searchQuery = s.toString();
				// Earlier posts are not cancelled, so typing three letters fires three searches,
				// each 500 ms after its keystroke. Each one reads searchQuery only when it runs,
				// so all three send the latest text.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						lastSearchResultNo = 0;
						searchLabTests(false);
					}
				}, 500);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		if (!TextUtils.isEmpty(labLocation))
			searchInput.setHint(getString(R.string.search_labtest_in) + " "
					+ labLocation);
	}

	@Override
	public final void onItemRemoved(int position) {
	}

	/**
	 * In pick-one mode the tapped test goes back as labtestobj. Otherwise the tap toggles the
	 * test's selection and records the row so only it animates.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, long id) {
		if (!showHeader) {
			ContactInfo labTestDetails = new ContactInfo();
			labTestDetails = searchResults.get(position);
			Intent data = new Intent();
			Bundle b = new Bundle();
			b.putSerializable("labtestobj", labTestDetails);
			data.putExtras(b);
			setResult(RESULT_OK, data);
			finish();
		} else {
			ContactInfo selectedItem = (ContactInfo) parent
					.getItemAtPosition(position);
			adapter.selectedPosition = position;
			adapter.toggleSelection(selectedItem);
			updateBookButton();
		}
	}
	
	/**
	 * A one-shot flag on the application context; it is cleared after the dialog is shown, so the
	 * message appears once.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (((CoreSystemContext) context).getRequestsEnabled()) {
			new DialogHelper().showMessageDialog(this,
					getString(R.string.profile_created),
					getString(R.string.representative_will_call_you));
			((CoreSystemContext) context).setRequestsEnabled(false);
		}
	}
}
