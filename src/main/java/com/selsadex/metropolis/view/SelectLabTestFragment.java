/*
 * Drives the lab test selection screen hosted by LabTestActivity. The user builds a list of
 * selected tests in two ways: by opening a search screen whose result comes back through
 * onActivityResult, or by tapping a previous order, whose tests are merged in while names already
 * present are skipped. Previous orders are fetched through ApiRequests when the activity is on
 * page one and its list is empty; onSuccess parses them and sorts them into the activity's
 * labItems list. Photos and documents are collected as Attachment objects and shown in a popup
 * dialog backed by AttachmentAdapter. Selected tests and attachments are shared through the
 * activity's static labTestList and packageList fields, so they outlive this fragment's view.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.LabTestActivity;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.ItemRemoveListener;
import com.selsadex.metropolis.controller.LabTestAdapter;
import com.selsadex.metropolis.controller.RecentLabTest;
import com.selsadex.metropolis.controller.RecentLabTestAdapter;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Attachment;
import com.selsadex.model.ContactInfo;
import com.selsadex.model.FileCache;
import com.selsadex.xtremum.TypefaceTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectLabTestFragment extends Fragment implements View.OnClickListener, ApiRequests.ResponseListener, ItemRemoveListener {

	/**
	 * Static so that the static showRecentSearch can disable it; it is assigned in onCreateView,
	 * so it stays null until a view has been created.
	 */
	protected static Button attachButton;
	private TextView attachmentCountText;
	private LinearLayout popupLayout;
	private ListView popupListView;
	private View popupDivider;
	private Button documentButton;
	private Button photoButton;

	Activity activity;
	private Typeface semiboldTypeface;

	private Dialog popupDialog;
	protected TypefaceTextView recentNoDataText;
	private ListView labTestList;
	/**
	 * Static so that showRecentSearch can reach it; that method checks it for null before use.
	 */
	private static RelativeLayout recentSearchLayout;
	private static RelativeLayout mainContainer;
	/**
	 * Horizontal offset for the attachment popup; with TOP|RIGHT gravity it is measured from the
	 * right edge.
	 */
	private int popupXOffset = 0;
	private AttachmentAdapter attachmentAdapter;
	private LabTestAdapter selectedTestAdapter;
	private Button closeButton;
	private TextView searchLabTestText;
	private String locationId;
	/**
	 * Backing list for the attachment popup; AttachmentAdapter reads this field directly, so
	 * replacing the reference also changes what the adapter shows.
	 */
	private ArrayList<Attachment> attachments;
	private ArrayList<ContactInfo> selectedTests = null;

	private ListView recentOrdersList;
	protected String pendingPath = null;
	private AppPreferences preferences;
	private FileCache attachmentStore;
	ProgressBar loadingProgress;
	private Context appContext;

	private boolean hideDeleteIcons;

	private int tinyDimensionPx = 0;
	private int pendingCount = 0;

	private NumberFormat numberFormat;
	protected String pendingName = null;
	/**
	 * Action tag sent with the orders request and matched in onSuccess to pick out its response.
	 */
	private String previousOrdersAction = "getPreviousOrders";

	private String authToken;
	private RecentLabTestAdapter recentOrdersAdapter;
	private String fragmentClassName = SelectLabTestFragment.class.getName();

	public static SelectLabTestFragment newInstance() {
		SelectLabTestFragment fragment = new SelectLabTestFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Stores the display label in localPath and the full path in fileName. The delete and open
	 * handlers later build the cache id from localPath plus contentType, and the open fallback
	 * reads the file from fileName. Must run on the UI thread because it notifies the adapter.
	 */
	final void addAttachment(byte[] data, String type, String label, String file_name) {
		Attachment a = new Attachment();
		a.content = data;
		a.contentType = type;
		a.localPath = label;
		a.fileName = file_name;
		attachments.add(a);
		attachmentAdapter.notifyDataSetChanged();
	}

	/**
	 * Duplicate check by name only: a test counts as present when any entry has an equal name,
	 * even if its title or price differ. An empty list yields false.
	 */
	private static boolean containsTest(ArrayList<ContactInfo> tests, ContactInfo contactInfo) {

		boolean result = false;

		for (ContactInfo item : tests) {
			if (contactInfo.name.equals(item.name)) {
				result = true;
				break;
			}

		}

		return result;
	}

	/**
	 * Reopens the recent orders panel and disables attaching while the panel is shown; does
	 * nothing until onCreateView has set the static layout.
	 */
	public static void showRecentSearch() {
		if (recentSearchLayout != null) {
			recentSearchLayout.setVisibility(View.VISIBLE);
			attachButton.setEnabled(false);
		}
	}

	@Override
	public final void onItemRemoved(int position) {
		// Removes the entry at the adapter row position and republishes the list to the activity;
		// an empty or not yet created list is ignored.
		if (selectedTests != null && selectedTests.size() > 0) {
			selectedTests.remove(position);
			selectedTestAdapter.items = selectedTests;
			selectedTestAdapter.notifyDataSetChanged();

			LabTestActivity.labTestList = this.selectedTests;
		}
	}

	@Override
	public final void onSuccess(String result, String action) {

		// Responses tagged with any other action are ignored.
		if (action.equals(previousOrdersAction)) {

			String response = result;

			if (((LabTestActivity) activity).loadingBar != null && ((LabTestActivity) activity).loadingBar.getVisibility() == View.VISIBLE)
				((LabTestActivity) activity).loadingBar.setVisibility(View.GONE);

			// An empty body leaves the existing labItems untouched; otherwise the list is cleared
			// and rebuilt from the response.
			if (response != null && !response.equals("")) {

				((LabTestActivity) activity).labItems.clear();

				try {

					// Expects a JSON array of orders, each with a required codes array; a missing
					// codes key throws, which ends parsing but keeps the orders already added.
					JSONArray tempArray = new JSONArray(response);

					for (int i = 0; i < tempArray.length(); i++) {

						JSONObject jsonObject = tempArray.getJSONObject(i);

						JSONArray labcodes = jsonObject.getJSONArray("codes");

						RecentLabTest recentLabTest = new RecentLabTest();

						// The order fields are optional: an absent key leaves the RecentLabTest
						// default in place.
						if (jsonObject.has("orderGroupNumber"))
							recentLabTest.reference = jsonObject.optString("orderGroupNumber");

						if (jsonObject.has("locationName"))
							recentLabTest.locationName = jsonObject.optString("locationName");

						if (jsonObject.has("recommendedDate"))
							recentLabTest.date = jsonObject.optString("recommendedDate");

						if (jsonObject.has("codePrice"))
							recentLabTest.price = jsonObject.optString("codePrice");

						ArrayList<ContactInfo> labTestObjects = new ArrayList<ContactInfo>();

						for (int j = 0; j < labcodes.length(); j++) {

							JSONObject testItem = labcodes.getJSONObject(j);

							ContactInfo contactInfo = new ContactInfo();

							// ContactInfo fields are reused for lab codes: name holds the code id,
							// title the description and address the price; name is the field that
							// containsTest compares.
							if (testItem.has("codeId"))
								contactInfo.name = testItem.optString("codeId");

							if (testItem.has("description"))
								contactInfo.title = testItem.optString("description");

							if (testItem.has("price"))
								contactInfo.address = testItem.optString("price");

							if (testItem.has("notes"))
								contactInfo.notes = testItem.optString("notes");

							labTestObjects.add(contactInfo);
						}

						// An order with no codes keeps labTests unset, so tapping it in the list
						// adds nothing.
						if (labTestObjects.size() > 0)
							recentLabTest.labTests = labTestObjects;

						((LabTestActivity) activity).labItems.add(recentLabTest);

					}

					// Runs inside the try, so an exception thrown while comparing also lands in
					// the catch below.
					Collections.sort(((LabTestActivity) activity).labItems, new OrderDateComparator());

					recentOrdersAdapter.items = ((LabTestActivity) activity).labItems;

				} catch (Exception e) {
				}

				// Runs even after a parse failure, so any rows added before the exception are
				// still shown.
				recentOrdersAdapter.notifyDataSetChanged();

				// The recent orders icon is updated only while the activity is on page one.
				if (((LabTestActivity) activity).currentPage == 1) {
					if (((LabTestActivity) activity).labItems != null && ((LabTestActivity) activity).labItems.size() > 0)
						((LabTestActivity) activity).recentOrderIcon.setVisibility(View.VISIBLE);
					else
						((LabTestActivity) activity).recentOrderIcon.setVisibility(View.GONE);
				}

			}

		}

	}

	@Override
	public final void onError(VolleyError error) {
		// On failure only the loading bar is hidden; labItems keeps its previous content.
		if (((LabTestActivity) activity).loadingBar != null && ((LabTestActivity) activity).loadingBar.getVisibility() == View.VISIBLE)
			((LabTestActivity) activity).loadingBar.setVisibility(View.GONE);
	}

	/**
	 * Also republishes the list to the activity on every call, so packageList tracks both
	 * additions and removals.
	 */
	public final void updateAttachmentCount() {

		int count = this.attachments.size();
		LabTestActivity.packageList = attachments;
		if (count > 0) {
			attachmentCountText.setVisibility(View.VISIBLE);
			attachmentCountText.setText(String.valueOf(count));
		} else {
			attachmentCountText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.log("TAG", "FRAGMENT, onActivityCreated ");

		this.activity = getActivity();
		this.appContext = activity.getApplicationContext();
		this.selectedTests = new ArrayList<ContactInfo>();

		// Initialize fonts
		semiboldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Semibold.ttf");

		// Set up attachment button
		attachButton.setTypeface(semiboldTypeface);
		attachButton.setOnClickListener(this);

		// The orders request is sent only on page one with an empty labItems list, so coming back
		// with orders already loaded reuses them instead of fetching again. A blank patient id
		// skips the request.
		if (((LabTestActivity) activity).currentPage == 1) {
			if (((LabTestActivity) activity).labItems != null && ((LabTestActivity) activity).labItems.size() == 0) {

				((LabTestActivity) activity).labItems.clear();

				String patientId = ((LabTestActivity) activity).patientId;
				Logger.log("TAG", "FRAGMENT, loadPreviousLabOrder, patientId = " + patientId);
				if (patientId != null && patientId.trim().length() > 0) {

					((LabTestActivity) activity).loadingBar.setVisibility(View.VISIBLE);
					Logger.log("TAG", "FRAGMENT, loadPreviousLabOrder, fetching previous orders for patient = " + patientId);

					try {

						JSONObject jsonBody = new JSONObject();
						jsonBody.put("patientId", patientId);
						jsonBody.put("locationId", ((LabTestActivity) activity).locationId);
						jsonBody.put("accountCode", AppConstants.emptyTextA);

						// The response arrives in onSuccess or onError on this fragment, tagged
						// with previousOrdersAction.
						ApiRequests.sendAsync(activity.getApplicationContext(), jsonBody, 0, previousOrdersAction, AppConstants.patientAppName,
								fragmentClassName, true, Request.Priority.IMMEDIATE, this);
					} catch (Exception e) {
					}
				}
			} else {
				if (((LabTestActivity) activity).labItems != null && ((LabTestActivity) activity).labItems.size() > 0)
					((LabTestActivity) activity).recentOrderIcon.setVisibility(View.VISIBLE);
			}
		}
		this.preferences = AppPreferences.getInstance(appContext);
		this.attachmentStore = FileCache.getInstance(appContext);
		this.authToken = preferences.getString("TOKEN");
		// A fresh list is created here and may be swapped for the activity's packageList further
		// down; the adapter follows the swap because it reads the field, not its constructor
		// argument.
		this.attachments = new ArrayList<Attachment>();

		this.attachmentAdapter = new AttachmentAdapter(appContext, attachments);

		this.locationId = ((LabTestActivity) activity).locationId;

		// Adopts the activity's shared list in place of the empty one created above, so tests
		// chosen before the view was recreated reappear.
		this.selectedTests = LabTestActivity.labTestList;

		this.selectedTestAdapter = new LabTestAdapter(activity, selectedTests, this);
		labTestList.setAdapter(selectedTestAdapter);

		this.recentOrdersAdapter = new RecentLabTestAdapter(activity, ((LabTestActivity) activity).labItems);
		recentOrdersList.setAdapter(recentOrdersAdapter);

		closeButton.setOnClickListener(this);
		searchLabTestText.setOnClickListener(this);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Converting 0 dp gives 0 pixels at any screen density.
		int newPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm);
		tinyDimensionPx = newPx;

		recentOrdersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The tapped order's tests are merged one by one: each name that is already
				// selected shows its own toast and is skipped, and the rest are appended.
				ArrayList<ContactInfo> labtests = ((LabTestActivity) activity).labItems.get(position).labTests;

				// An order without tests leaves the panel open.
				if (labtests != null && labtests.size() > 0) {

					for (int i = 0; i < labtests.size(); i++) {
						if (containsTest(selectedTests, labtests.get(i))) {
							Toast.makeText(activity, getResources().getString(R.string.DuplicateTestMessage), Toast.LENGTH_LONG).show();
						} else {

							selectedTests.add(labtests.get(i));

							LabTestActivity.labTestList = selectedTests;

							selectedTestAdapter.items = selectedTests;
							selectedTestAdapter.notifyDataSetChanged();

						}
					}

					// Closing the panel matches the close button: the bottom layout is shown and
					// attaching is enabled again.
					recentSearchLayout.setVisibility(View.GONE);

					((LabTestActivity) activity).setBottomLayoutVisible(true);

					attachButton.setEnabled(true);
				}
			}
		});
		// Restores attachments the activity kept from an earlier view, then refreshes the badge,
		// which also writes the list back to packageList.
		if ((LabTestActivity.packageList != null) && (LabTestActivity.packageList.size() > 0)) {
			attachments = LabTestActivity.packageList;
		}

		updateAttachmentCount();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The photo at AppUtils.currentPhotoPath is decoded and converted to bytes on a worker
		// thread, then added on the UI thread because addAttachment touches the adapter.
		if (resultCode == Activity.RESULT_OK && requestCode == 101) { // End camera intent
			loadingProgress.setVisibility(View.VISIBLE);

			Thread takePhotoThread = new Thread(new Runnable() {
				public void run() {
					final byte[] imageBytes = AppUtils.bitmapToBytes(AppUtils.loadBitmap(AppUtils.currentPhotoPath));

					final String fileName = FileCache.getBaseName(AppUtils.currentPhotoPath);

					activity.runOnUiThread(new Runnable() {
						public void run() {
							// The base name becomes the label and the full photo path becomes
							// fileName, with type png.
							addAttachment(imageBytes, "png", fileName, AppUtils.currentPhotoPath);
							loadingProgress.setVisibility(View.GONE);
							updateAttachmentCount();
						}
					});
				}
			});

			takePhotoThread.start();

		}

		else if (resultCode == Activity.RESULT_OK && requestCode == 104) { // End document picker intent
			Uri fileUri = intent.getData();
			String fileName = null;
			String filePath;

			// Content URIs are turned into a file path through FileCache.resolvePath, and other
			// URIs use their path directly. The extension of that path becomes the attachment
			// type, while the bytes are read from the URI itself.
			if (fileUri != null) {

				if (fileUri.toString().contains("content"))
					filePath = FileCache.resolvePath(appContext, fileUri);
				else
					filePath = fileUri.getPath();

				String fileType = FileCache.getExtension(filePath);

				byte[] fileBytes = attachmentStore.readBytes(fileUri);

				fileName = FileCache.getBaseName(filePath);

				addAttachment(fileBytes, fileType, fileName, filePath);
				updateAttachmentCount();

			}

		} else if (resultCode == Activity.RESULT_OK && requestCode == 124) {

			// Request code 124 is the search screen started from onClick; the chosen test arrives
			// as a serializable extra and is added unless its name is already selected.
			ContactInfo selectedTest = (ContactInfo) intent.getSerializableExtra("labtestobj");

			if (selectedTest != null) {
				if (containsTest(selectedTests, selectedTest)) {
					Toast.makeText(activity, getResources().getString(R.string.DuplicateTestMessage), Toast.LENGTH_LONG).show();
				} else {
					selectedTests.add(selectedTest);

					selectedTestAdapter.items = selectedTests;
					selectedTestAdapter.notifyDataSetChanged();

					LabTestActivity.labTestList = selectedTests;

				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.log("TAG", "FRAGMENT, onAttach ");

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {
		// A new dialog is built on every tap; it has no dimming and a transparent background, so
		// only the popup layout shows.
		if (view == attachButton) {

			// Set up the popup window
			popupDialog = new Dialog(activity);
			popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popupDialog.setContentView(R.layout.pop_up_layout);
			popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// Get popup window elements
			popupLayout = (LinearLayout) popupDialog.findViewById(R.id.popup);
			popupListView = (ListView) popupDialog.findViewById(R.id.listViewpopup);
			popupDivider = popupDialog.findViewById(R.id.horizontalLine);
			documentButton = (Button) popupDialog.findViewById(R.id.btnDocument);
			photoButton = (Button) popupDialog.findViewById(R.id.btnPhoto);

			// Uses the shared attachmentAdapter, so attachments added while the dialog is open
			// appear in its list.
			popupListView.setAdapter(attachmentAdapter);

			documentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					AppUtils.openFilePicker(SelectLabTestFragment.this);
				}
			});

			photoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					AppUtils.openCamera(SelectLabTestFragment.this);
				}
			});

			// Places the popup at the top right, level with the attachment count badge on screen;
			// for example, a badge whose top sits at screen y 240 gives params.y 240.
			int[] location = new int[2];
			attachmentCountText.getLocationOnScreen(location);

			WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();

			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.x = popupXOffset;
			params.y = location[1];

			popupDialog.show();
		} else if (view == closeButton) {

			((LabTestActivity) activity).setBottomLayoutVisible(true);
			recentSearchLayout.setVisibility(View.GONE);

			attachButton.setEnabled(true);
		}

		else if (view == searchLabTestText) {

			// The result comes back to onActivityResult with request code 124.
			Intent searchTest = new Intent(activity, AddLabTestActivity.class);
			searchTest.putExtra("LocationID", locationId);
			searchTest.putExtra("showHeader", false);
			searchTest.putExtra("LabName", ((LabTestActivity) activity).labName);
			searchTest.putExtra("LabLocation", ((LabTestActivity) activity).labLocation);
			startActivityForResult(searchTest, 124);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log("TAG", "FRAGMENT, onCreateView ");

		// inflate and setup layout

		View result = inflater.inflate(R.layout.select_labtest_fragment, null);

		numberFormat = AppUtils.getPriceFormat();

		// The static fields are overwritten on each view creation, so showRecentSearch acts on the
		// most recently created view.
		attachButton = (Button) result.findViewById(R.id.btnAttachment);
		attachmentCountText = (TextView) result.findViewById(R.id.txtAttachmentCount);
		searchLabTestText = (TextView) result.findViewById(R.id.txtSearchLabTest);
		labTestList = (ListView) result.findViewById(R.id.lstLabTestView);
		loadingProgress = (ProgressBar) result.findViewById(R.id.pbLoadingSmall);
		recentSearchLayout = (RelativeLayout) result.findViewById(R.id.rtlRecentSearch);
		mainContainer = (RelativeLayout) result.findViewById(R.id.rltMainContainer);
		mainContainer.setBackgroundColor(getResources().getColor(R.color.White));
		recentOrdersList = (ListView) result.findViewById(R.id.lstRecentLabOrder);

		recentNoDataText = (TypefaceTextView) result.findViewById(R.id.txtRecentNodataFound);
		closeButton = (Button) result.findViewById(R.id.btnClose);
		recentSearchLayout.setBackgroundColor(Color.parseColor("#f1f1f1"));

		return result;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only non-empty lists are written back here, so an emptied list does not replace what the
		// activity already holds.
		if ((attachments != null) && (attachments.size() > 0)) {
			LabTestActivity.packageList = attachments;
		}

		if ((selectedTests != null) && (selectedTests.size() > 0)) {
			LabTestActivity.labTestList = selectedTests;
		}

		if (((LabTestActivity) activity).loadingBar != null && ((LabTestActivity) activity).loadingBar.getVisibility() == View.VISIBLE)
			((LabTestActivity) activity).loadingBar.setVisibility(View.GONE);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Lists attachments in the popup. Counts and rows come from the fragment's attachments field,
	 * not from the attachmentList passed in, so the adapter follows that field when it is
	 * reassigned.
	 */
	private final class AttachmentAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();
		private AttachmentRowHolder rowHolder;

		public AttachmentAdapter(Context context, ArrayList<Attachment> attachmentList) {

			this.context = context;
			this.attachmentList = attachmentList;
		}

		@Override
		public final int getCount() {

			return attachments.size();

		}

		@Override
		public final Object getItem(int position) {
			return attachments.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {

			final Attachment attachment = attachments.get(position);

			// View holder reuse: a recycled row keeps its holder in its tag, so child views are
			// looked up only when a row is first inflated.
			if (convertView == null) {

				rowHolder = new AttachmentRowHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.popup_right_row_attachment, parent, false);
				rowHolder.labelView = (TextView) convertView.findViewById(R.id.label);
				rowHolder.deleteIconView = (ImageView) convertView.findViewById(R.id.deleteIcon);
				convertView.setTag(rowHolder);

			} else {

				rowHolder = (AttachmentRowHolder) convertView.getTag();
			}

			// INVISIBLE keeps the icon's space in the row, so labels stay aligned.
			if (hideDeleteIcons == true) {
				rowHolder.deleteIconView.setVisibility(View.INVISIBLE);
			} else {
				rowHolder.deleteIconView.setVisibility(View.VISIBLE);
			}

			// Set label
			rowHolder.labelView.setText(attachment.localPath);

			rowHolder.deleteIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cache id is the label plus its type; for example, label scan with type
					// pdf gives scan.pdf. The cached copy is deleted before the list entry is
					// removed.
					final String id = attachment.localPath + "." + attachment.contentType;
					attachmentStore.deleteFile(id);
					attachments.remove(position);
					attachmentAdapter.notifyDataSetChanged();

					if (attachments.size() <= 0) {
						attachments.clear();
						popupDivider.setVisibility(View.GONE);
					}

					updateAttachmentCount();
				}
			});

			rowHolder.labelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tries the cached copy first; if opening fails, FileReadTask reads the
					// original file from fileName, caches it under the same id and opens it.
					final String id = attachment.localPath + "." + attachment.contentType;
					boolean success = attachmentStore.openFile(getActivity(), id);
					if (!success) {
						new FileReadTask().execute(attachment.fileName, id);
					}
				}
			});

			// The divider is shown only while attachments exist.
			if (attachments.size() > 0)
				popupDivider.setVisibility(View.VISIBLE);
			else
				popupDivider.setVisibility(View.GONE);
			return convertView;

		}

	}

	private final class AttachmentRowHolder {
		TextView labelView;
		ImageView deleteIconView;
	}

	/**
	 * Takes the source path and then the cache id; it reads and caches the file off the UI thread
	 * and opens it afterwards.
	 */
	private final class FileReadTask extends AsyncTask<String, byte[], byte[]> {

		private String fileName;

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected final byte[] doInBackground(String... data) {

			fileName = data[1];

			File file = new File(data[0]);
			// A missing file has length 0, which gives an empty array: nothing is cached and
			// onPostExecute opens nothing.
			int size = (int) file.length();
			byte[] bytes = new byte[size];
			try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(bytes, 0, bytes.length);
				buf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (bytes.length > 0) {
				attachmentStore.saveFile(fileName, bytes);
			}
			return bytes;
		}

		@Override
		protected final void onPostExecute(byte[] result) {
			super.onPostExecute(result);

			if (result != null && result.length > 0) {
				attachmentStore.openFile(getActivity(), fileName);
			}
		}
	}

	// Sorts orders by date, newest first.
	private final class OrderDateComparator implements Comparator<RecentLabTest> {

		@Override
		public final int compare(RecentLabTest order1, RecentLabTest order2) {

			// Compares the date text as strings, with the operands reversed to give descending
			// order, so the result follows the calendar only when the text sorts the way the dates
			// do. A null date throws, which ends parsing in onSuccess.
			return order2.date.compareTo(order1.date);

		}
	}

}
