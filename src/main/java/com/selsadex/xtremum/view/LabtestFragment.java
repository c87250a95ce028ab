package com.selsadex.xtremum.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.expandablelist.widget.adapter.RowStateListener;
import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.DataCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LabTest;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.PatientRecord2;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.model.custom.views.XtrDateTimePicker;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.controller.PatientLabtestAddActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One family member's lab tests under the Ordered and Completed tabs, backed by the member's
 * PatientLabTestStore. Tests are added through search, given a date, time and "recommended by"
 * inline and saved to the server; a swipe deletes a row with undo. The month header opens a date
 * picker that scrolls the list to the test nearest that date. The listeners are its
 * nested classes.
 */
public class LabtestFragment extends Fragment implements DataCallback, View.OnClickListener {

	/** Stored and shown date-time form of a lab test's recommendedDate. */
	static final String DATE_FORMAT = "dd MMM, yyyy hh:mm:ss a";

	/** The tab shown: tests still ordered (saved as PSCR) or completed ones (saved as COMPL). */
	enum Mode {
		ORDERED, COMPLETED
	}

	Mode mode = Mode.ORDERED;
	PatientLabTestStore labtestStore;
	/** Looks up the LabStatus mlov id a saved row sends. */
	MetropolisDatabase lookupStore;
	LabtestListAdapter labtestAdapter;
	SwipeDeleteHelper rowHelper;
	ListView labtestList;
	View emptyView;
	/** Header with title and icons; searchLayout replaces it while searching. */
	View contentLayout, searchLayout;
	/** Closes the search and keeps the rows as they are (CloseSearchListener). */
	View addButton;
	AutoCompleteTextView searchField;
	TextView txtMonthYear;
	LabTest removedLabtest;
	/** When this screen last loaded the list; handed to the store on a delete. */
	long lastUpdated;
	final ArrayList<Object> searchResults = new ArrayList<Object>();
	final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec" };

	private Button orderedButton, completedButton;
	private ProgressBar loadingBar, searchingBar;

	/**
	 * Runs a 300 ms alpha fade; the caller sets the final visibility.
	 */
	static void animateAlpha(View view, float from, float to, Animation.AnimationListener listener) {
		AlphaAnimation alpha = new AlphaAnimation(from, to);
		alpha.setDuration(300);
		if (listener != null) {
			alpha.setAnimationListener(listener);
		}
		view.startAnimation(alpha);
	}

	/**
	 * Parses a stored "dd MMM, yyyy hh:mm:ss a" date; null or unreadable text gives null.
	 */
	static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text.replace(".", ""));
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.patient_record_list, container, false);
		contentLayout = rootView.findViewById(R.id.lnrHeader);
		searchLayout = rootView.findViewById(R.id.rltSearchContainer);
		addButton = rootView.findViewById(R.id.imgRightClose);
		searchField = (AutoCompleteTextView) rootView.findViewById(R.id.actxtSearchBar);
		searchField.setHint("Search lab test");
		searchingBar = (ProgressBar) rootView.findViewById(R.id.pbMedicationSearching);
		orderedButton = (Button) rootView.findViewById(R.id.btnActive);
		orderedButton.setText("Ordered");
		completedButton = (Button) rootView.findViewById(R.id.btnPrevious);
		completedButton.setText("Completed");
		txtMonthYear = (TextView) rootView.findViewById(R.id.txtMonthYear);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		emptyView = rootView.findViewById(R.id.lnrNoData);
		((ImageView) rootView.findViewById(R.id.imgNoData)).setImageResource(R.drawable.ic_lab_na);
		((TextView) rootView.findViewById(R.id.txtNoData)).setText("No lab tests added");
		((TextView) rootView.findViewById(R.id.txtHeaderLabel)).setText("Lab tests");
		labtestList = (ListView) rootView.findViewById(R.id.lstvwItems);
		rootView.findViewById(R.id.imgDownBack).setOnClickListener(this);
		rootView.findViewById(R.id.imgRightIcon).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyFamilyMemberMasterActivity activity = (MyFamilyMemberMasterActivity) getActivity();
		Context appContext = activity.getApplicationContext();
		lookupStore = MetropolisDatabase.getInstance(appContext);
		labtestStore = ((CoreSystemContext) appContext).loadLabTests(appContext, activity.patientId);
		labtestStore.addListener(this);
		lastUpdated = System.currentTimeMillis();

		SearchListAdapter searchAdapter = new SearchListAdapter(activity,
				AppPreferences.getInstance(appContext).getString("TOKEN"), R.layout.labtest_autocomplete_list_item,
				"searchLabtestFromView", searchingBar);
		searchAdapter.suggestionSource = labtestStore;
		searchAdapter.resultListener = new SearchResultsListener(this);
		searchField.setAdapter(searchAdapter);
		searchField.setOnItemClickListener(new SearchResultClickListener(this, searchAdapter));

		labtestAdapter = new LabtestListAdapter(this);
		labtestAdapter.setAbsListView(labtestList);
		labtestAdapter.setExpandCollapseListener(new RowExpandCollapseListener(this));
		rowHelper = new SwipeDeleteHelper(labtestList, new RowSwipeDeleteCallback(this), SwipeDeleteHelper.SwipeMode.DEFAULT,
				"Deleted");

		addButton.setOnClickListener(new CloseSearchListener(this));
		orderedButton.setOnClickListener(this);
		completedButton.setOnClickListener(this);
		txtMonthYear.setOnClickListener(this);

		if (labtestStore.loadStatus == PatientLabTestStore.LoadStatus.LOADING && labtestStore.labTests.isEmpty()) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		loadLabtests();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.imgDownBack) {
			((MyFamilyMemberMasterActivity) getActivity()).goBack();
		} else if (id == R.id.imgRightIcon) {
			// The search bar takes the header's place.
			animateAlpha(searchLayout, 0.0f, 1.0f, null);
			searchLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
			searchField.setText("");
			searchField.requestFocus();
		} else if (id == R.id.btnActive || id == R.id.btnPrevious) {
			mode = id == R.id.btnActive ? Mode.ORDERED : Mode.COMPLETED;
			// AnimatedCloseSearchListener closes any search and rebuilds the rows for the new mode.
			new AnimatedCloseSearchListener(this).onClick(view);
		} else if (id == R.id.txtMonthYear) {
			Calendar shown = Calendar.getInstance();
			Date newest = newestDate();
			if (newest != null) {
				shown.setTime(newest);
			}
			new DatePickerDialog(getActivity(), new DatePickedListener(this), shown.get(Calendar.YEAR),
					shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	/**
	 * Refills the rows from the store's list for the current mode and shows them.
	 */
	void loadLabtests() {
		orderedButton.setSelected(mode == Mode.ORDERED);
		completedButton.setSelected(mode == Mode.COMPLETED);
		// The rebuilt rows are all saved ones, so swiping is allowed again.
		rowHelper.busy = false;
		labtestAdapter.clear();
		labtestAdapter.addAll(mode == Mode.COMPLETED ? labtestStore.completedLabTests : labtestStore.activeLabTests);
		showLabtests();
	}

	/**
	 * Shows the current rows, or the empty view when there are none, with the month of the newest
	 * test in the header. An unsaved row (added from search) is opened for editing.
	 */
	void showLabtests() {
		boolean empty = labtestAdapter.getCount() == 0;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		labtestList.setVisibility(empty ? View.GONE : View.VISIBLE);
		// setAdapter drops the old row views, so expanding by position cannot reach a stale row.
		labtestList.setAdapter(labtestAdapter);
		for (int i = 0; i < labtestAdapter.getCount(); i++) {
			if (labtestAdapter.getItem(i).patientLabtestId == null && !labtestAdapter.isExpanded(i)) {
				labtestAdapter.toggle(i);
			}
		}
		Calendar shown = Calendar.getInstance();
		Date newest = newestDate();
		if (newest != null) {
			shown.setTime(newest);
		}
		txtMonthYear.setText(monthNames[shown.get(Calendar.MONTH)] + "," + shown.get(Calendar.YEAR));
	}

	private Date newestDate() {
		ArrayList<Date> dates = new ArrayList<Date>();
		for (int i = 0; i < labtestAdapter.getCount(); i++) {
			Date date = parseDate(labtestAdapter.getItem(i).recommendedDate);
			if (date != null) {
				dates.add(date);
			}
		}
		return dates.isEmpty() ? null : Collections.max(dates, new AscendingDateComparator(this));
	}

	/**
	 * Position of the row whose date is nearest the given day (month from 0), or 0.
	 */
	int getPositionForDate(int day, int month, int year) {
		Calendar picked = Calendar.getInstance();
		picked.set(year, month, day, 0, 0, 0);
		int position = 0;
		long nearest = Long.MAX_VALUE;
		for (int i = 0; i < labtestAdapter.getCount(); i++) {
			Date date = parseDate(labtestAdapter.getItem(i).recommendedDate);
			if (date != null && Math.abs(date.getTime() - picked.getTimeInMillis()) < nearest) {
				nearest = Math.abs(date.getTime() - picked.getTimeInMillis());
				position = i;
			}
		}
		return position;
	}

	void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The store reports a finished load from a background thread; the rows are rebuilt on the UI
	 * thread while this screen is shown.
	 */
	@Override
	public void onPageLoaded(ArrayList<LabTest> items, int source) {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					loadingBar.setVisibility(View.GONE);
					loadLabtests();
				}
			}
		});
	}

	@Override
	public void onItemsLoaded(ArrayList<PatientRecord2> items) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (labtestStore != null) {
			labtestStore.removeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (rowHelper != null) {
			rowHelper.commitPending();
		}
	}

	/**
	 * Rows of the list: the test name and date as title; the content shows "recommended by", or
	 * for an unsaved or edited row the date and time pickers, the name field and the save button
	 * (SaveRowClickListener).
	 */
	static final class LabtestListAdapter extends ExpandableListItemAdapter<LabTest> {
		final LabtestFragment fragment;

		LabtestListAdapter(LabtestFragment fragment) {
			super(fragment.getActivity(), R.layout.patient_medication_row, R.id.rltRowtitle, R.id.rltRowcontent,
					new ArrayList<LabTest>());
			this.fragment = fragment;
		}

		/** The content view of a shown row, or null. */
		View getRowView(int position) {
			return getContentView(position);
		}

		@Override
		public View getTitleView(int position, View convertView, ViewGroup parent) {
			View title = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_test_title, parent, false);
			LabTest labTest = getItem(position);
			((TextView) title.findViewById(R.id.txtTestName)).setText(labTest.description);
			((TextView) title.findViewById(R.id.txtTestDate)).setText(labTest.recommendedDate);
			return title;
		}

		@Override
		public View getContentView(int position, View convertView, ViewGroup parent) {
			final View row = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_test_content, parent, false);
			LabTest labTest = getItem(position);
			XtrDateTimePicker datePicker = (XtrDateTimePicker) row.findViewById(R.id.xdpDate);
			XtrDateTimePicker timePicker = (XtrDateTimePicker) row.findViewById(R.id.xdpTime);
			EditText nameField = (EditText) row.findViewById(R.id.edtRecommendedBy);
			ImageButton saveButton = (ImageButton) row.findViewById(R.id.imgSave);
			Date date = parseDate(labTest.recommendedDate);
			if (date != null) {
				datePicker.setDate(date);
				timePicker.setTime(date);
			}
			nameField.setText(labTest.recommendedBy);
			((TextView) row.findViewById(R.id.txtRecommendedBy)).setText("Recommended by: "
					+ (labTest.recommendedBy != null ? labTest.recommendedBy : "Me"));
			boolean unsaved = labTest.patientLabtestId == null;
			row.findViewById(R.id.rltAddLayout).setVisibility(unsaved ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.lnrContentLayout).setVisibility(unsaved ? View.GONE : View.VISIBLE);
			row.findViewById(R.id.pbSaving).setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			row.findViewById(R.id.txtEdit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					row.findViewById(R.id.lnrContentLayout).setVisibility(View.GONE);
					row.findViewById(R.id.rltAddLayout).setVisibility(View.VISIBLE);
				}
			});
			// A saved test opens its results and reports with the extras a lab-test reminder passes.
			final LabTest savedTest = labTest;
			((TextView) row.findViewById(R.id.txtReports)).setText("Results");
			row.findViewById(R.id.txtReports).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MyFamilyMemberMasterActivity activity = (MyFamilyMemberMasterActivity) fragment.getActivity();
					Intent labReportIntent = new Intent(activity, PatientLabtestAddActivity.class);
					labReportIntent.putExtra("codeId", savedTest.codeId);
					labReportIntent.putExtra("codeDescription", savedTest.description);
					labReportIntent.putExtra("patientId", activity.patientId);
					labReportIntent.putExtra("action", AppConstants.updateAction);
					labReportIntent.putExtra("patientName", activity.patientName);
					labReportIntent.putExtra("patientLabtestId", savedTest.patientLabtestId);
					labReportIntent.putExtra("reportType", "LAB_REPORT");
					activity.startActivity(labReportIntent);
				}
			});
			saveButton.setOnClickListener(new SaveRowClickListener(this, saveButton, datePicker,
					timePicker, nameField, labTest, row, position));
			return row;
		}

		static final class SaveRowClickListener implements View.OnClickListener {
			final LabtestFragment.LabtestListAdapter parent;
			final ImageButton button;
			final XtrDateTimePicker datePicker;
			final XtrDateTimePicker timePicker;
			final EditText editText;
			final LabTest labTest;
			final View row;
			final int position;

			SaveRowClickListener(LabtestFragment.LabtestListAdapter parent, ImageButton button,
					XtrDateTimePicker datePicker, XtrDateTimePicker timePicker, EditText editText, LabTest labTest, View row,
					int position) {
				this.parent = parent;
				this.button = button;
				this.datePicker = datePicker;
				this.timePicker = timePicker;
				this.editText = editText;
				this.labTest = labTest;
				this.row = row;
				this.position = position;
			}

			@Override
			public final void onClick(View v) {
				// The save button stays hidden for the rest of this save.
				button.setVisibility(View.GONE);

				// Uses "dd MMM, yyyy hh:mm:ss a", the same format the search click stores in recommendedDate.
				String dateString = datePicker.formatDate("dd MMM, yyyy") + " " + timePicker.formatTime("hh:mm:ss a");

				// A blank or whitespace-only name falls back to "Me".
				String performedBy = "Me";
				if (editText.getText().toString().trim().length() > 0)
					performedBy = editText.getText().toString().trim();

				labTest.recommendedBy = performedBy;
				labTest.recommendedDate = dateString;
				// Completed mode saves as COMPL and every other mode as PSCR. labStatusId takes that code's
				// LabStatus mlov id.
				LabTest.ResultStatus status = LabTest.ResultStatus.PSCR;
				if (parent.fragment.mode == LabtestFragment.Mode.COMPLETED)
					status = LabTest.ResultStatus.COMPL;

				labTest.labStatusId = parent.fragment.lookupStore.getMlovIdByTypeAndCode("LabStatus", status.toString());
				labTest.status = status;

				// A null patientLabtestId means the test was never saved, so it is added; otherwise it is
				// updated. The spinner stays shown until the save callback.
				final String action = labTest.patientLabtestId != null ? AppConstants.updateAction : AppConstants.addAction;
				((ProgressBar) row.findViewById(R.id.pbSaving)).setVisibility(View.VISIBLE);

				parent.fragment.labtestStore.saveLabTest(labTest, new SaveRowResponseListener(this, action));
			} // end of onClick()
		}

		/**
		 * Handles the server's answer to saving one lab-test row. On success the test takes the returned
		 * patientLabtestId and lastTimestamp, goes into the store and the local database, and the rows
		 * are rebuilt; on failure the row's save button comes back and the error is shown.
		 */
		static final class SaveRowResponseListener implements ApiRequests.ResponseListener {
			final SaveRowClickListener parent;
			final String action;

			SaveRowResponseListener(SaveRowClickListener parent, String action) {
				this.parent = parent;
				this.action = action;
			}

			@Override
			public final void onSuccess(String response, String method) {
				LabtestFragment fragment = parent.parent.fragment;
				LabTest labTest = parent.labTest;
				try {
					// The reply is {"patientLabtestId": id, "lastTimestamp": time}; an update keeps its id.
					JSONObject reply = new JSONObject(response);
					if (reply.has("patientLabtestId")) {
						labTest.patientLabtestId = reply.getLong("patientLabtestId");
					}
					labTest.lastTimestamp = reply.optString("lastTimestamp", labTest.lastTimestamp);
				} catch (JSONException e) {
					Logger.error("LabtestFragment", "unreadable save reply: " + response);
				}
				labTest.status = fragment.mode == LabtestFragment.Mode.COMPLETED ? LabTest.ResultStatus.COMPL
						: LabTest.ResultStatus.PSCR;
				PatientLabTestStore store = fragment.labtestStore;
				store.addLabTest(labTest);
				ArrayList<LabTest> saved = new ArrayList<LabTest>();
				saved.add(labTest);
				store.database.saveLabtests(saved, store.patientId);
				if (fragment.isAdded()) {
					parent.row.findViewById(R.id.pbSaving).setVisibility(View.GONE);
					parent.button.setVisibility(View.VISIBLE);
					fragment.loadLabtests();
					Toast.makeText(fragment.getActivity(), action.equals(AppConstants.updateAction) ? "Lab test updated successfully"
							: "Lab test added successfully", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public final void onError(VolleyError error) {
				LabtestFragment fragment = parent.parent.fragment;
				if (fragment.isAdded()) {
					parent.row.findViewById(R.id.pbSaving).setVisibility(View.GONE);
					parent.button.setVisibility(View.VISIBLE);
					Toast.makeText(fragment.getActivity(), ErrorMessages.errorMessage(error), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	static final class SearchResultsListener implements SearchListAdapter.ResultsListener {
		final LabtestFragment fragment;

		SearchResultsListener(LabtestFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onResultsChanged(ArrayList<? extends Object> searchedItems) {
			// Replaces the fragment's results with the latest set, so an empty list clears them.
			fragment.searchResults.clear();
			fragment.searchResults.addAll(searchedItems);
		}
	}

	static final class SearchResultClickListener implements AdapterView.OnItemClickListener {
		final LabtestFragment fragment;
		final SearchListAdapter adapter;

		SearchResultClickListener(LabtestFragment fragment, SearchListAdapter adapter) {
			this.fragment = fragment;
			this.adapter = adapter;
		}

		@Override
		public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			fragment.hideKeyboard(fragment.searchField);
			// The no-match placeholder row is ignored, and only the search field is cleared.
			if (adapter.getDisplayText(position).equals("No result found")) {

			} else {
				LabTest labTest = (LabTest) fragment.searchResults.get(position);
				// A null patientLabtestId marks the test as unsaved: saving takes the add path, and
				// collapsing the row drops it.
				labTest.patientLabtestId = null;
				labTest.recommendedDate = AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a");
				if (fragment.labtestAdapter.getCount() == 0) {
					fragment.labtestList.setVisibility(View.VISIBLE);
					fragment.emptyView.setVisibility(View.GONE);
				}
				fragment.rowHelper.busy = true;
				// The test goes in at the top with swiping blocked (busy) before the add button is clicked.
				fragment.labtestAdapter.add(0, labTest);
				fragment.addButton.performClick();
				fragment.searchField.clearFocus();
				fragment.labtestList.setAdapter(fragment.labtestAdapter);
			}
			fragment.searchField.setText("");
		}
	}

	static final class CloseSearchListener implements View.OnClickListener {
		final LabtestFragment fragment;

		CloseSearchListener(LabtestFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {
			// rowHelper may still be null here, so it is reset only when present.
			if (fragment.rowHelper != null) {
				fragment.rowHelper.commitPending();
			}

			fragment.contentLayout.setVisibility(View.VISIBLE);
			fragment.searchLayout.setVisibility(View.GONE);
			fragment.showLabtests();
		}
	}

	static final class AnimatedCloseSearchListener implements View.OnClickListener {
		final LabtestFragment fragment;

		AnimatedCloseSearchListener(LabtestFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {
			if (fragment.rowHelper != null)
				fragment.rowHelper.commitPending();

			// Fades the content in from fully transparent, hides the search layout and reloads the
			// tests.
			LabtestFragment.animateAlpha(fragment.contentLayout, 0.0f, 1.0f, null);
			fragment.contentLayout.setVisibility(View.VISIBLE);
			fragment.searchLayout.setVisibility(View.GONE);
			fragment.loadLabtests();
		}
	}

	static final class RowExpandCollapseListener implements RowStateListener {
		final LabtestFragment fragment;

		RowExpandCollapseListener(LabtestFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onRowExpanded(int position) {
			// The row view can be null, so the colour is set only when one is returned.
			View row = fragment.labtestAdapter.getRowView(position);
			if (row != null)
				row.setBackgroundColor(fragment.getResources().getColor(R.color.pc_white));
		}

		@Override
		public final void onRowCollapsed(int position) {
			// Collapsing an unsaved row (patientLabtestId null or 0) removes it. A saved row gets its grey
			// background back, and its content view replaces the add layout.
			LabTest labTest = (LabTest) fragment.labtestAdapter.getItem(position);
			if (labTest.patientLabtestId == null || labTest.patientLabtestId == 0) {
				// an unsaved row is dropped
				fragment.labtestAdapter.remove(position);
			} else {
				View row = fragment.labtestAdapter.getRowView(position);
				if (row != null) {
					row.setBackgroundColor(fragment.getResources().getColor(R.color.pc_white_f8f8f8));
					row.findViewById(R.id.rltAddLayout).setVisibility(View.GONE);
					row.findViewById(R.id.lnrContentLayout).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	static final class RowSwipeDeleteCallback implements SwipeDeleteHelper.SwipeCallback {
		final LabtestFragment fragment;

		RowSwipeDeleteCallback(LabtestFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final SwipeDeleteHelper.UndoAction onSwipe(final int position) {
			// The undo action reads this field when it runs rather than a copy, so it always holds the
			// latest dismissed test.
			fragment.removedLabtest = (LabTest) fragment.labtestAdapter.getItem(position);
			fragment.labtestAdapter.remove(position);

			if (fragment.labtestAdapter.getCount() == 0) {
				fragment.emptyView.setVisibility(View.VISIBLE);
				fragment.labtestList.setVisibility(View.GONE);
			} // end of if()
			fragment.labtestStore.removeLabTest(fragment.removedLabtest);
			fragment.labtestList.setAdapter(fragment.labtestAdapter);
			// The position is kept so undo reinserts at the same index.
			return new RowDeleteUndoAction(this, position);
		}
	}

	static final class RowDeleteUndoAction extends SwipeDeleteHelper.UndoAction {
		final RowSwipeDeleteCallback parent;
		final int position;

		RowDeleteUndoAction(RowSwipeDeleteCallback parent, int position) {
			super();
			this.parent = parent;
			this.position = position;
		}

		@Override
		public final void undo() {
			// Reinserts the dismissed test at its old index; dismissItem had already removed it from
			// both the adapter and the store.
			parent.fragment.labtestAdapter.add(position, parent.fragment.removedLabtest);

			// Only a test with a patientLabtestId goes back into the store; an unsaved one lives only in the
			// adapter.
			if (parent.fragment.removedLabtest.patientLabtestId != null)
				parent.fragment.labtestStore.addLabTest(parent.fragment.removedLabtest);
			if (parent.fragment.labtestAdapter.getCount() > 0) {
				parent.fragment.emptyView.setVisibility(View.GONE);
				parent.fragment.labtestList.setVisibility(View.VISIBLE);
			}
			parent.fragment.rowHelper.busy = false;
			parent.fragment.labtestList.setAdapter(parent.fragment.labtestAdapter);
		} // end of undo()

		@Override
		public final void commit() {
			// Deletion waits for commit: local database first, then the store, then the server
			// request. Unsaved tests need none of these.
			if (parent.fragment.removedLabtest.patientLabtestId != null) {
				PatientLabTestStore store = parent.fragment.labtestStore;
				LabTest labTest = parent.fragment.removedLabtest;
				long lastUpdated = parent.fragment.lastUpdated;
				ArrayList<LabTest> list = new ArrayList<>();
				list.add(labTest);
				store.database.deleteLabtests(list, store.patientId);
				store.removeLabTest(labTest);
				store.lastFetchId = lastUpdated;
				JSONObject object = new JSONObject();
				try {
					// The store's patientId names the patient.
					object.put("patientLabtestId", labTest.patientLabtestId);
					object.put("patientId", store.patientId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ApiRequests.sendAsync(store.context, object, 1, "deletePatientLabtest", AppConstants.planWritePermission,
						PatientLabTestStore.TAG, true, null, store);
			}
		} // end of commit()
	};

	static final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
		final LabtestFragment fragment;

		DatePickedListener(LabtestFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// monthOfYear is zero-based, so it indexes monthNames directly; 2 selects monthNames[2].
			String dateString = fragment.monthNames[monthOfYear];
			fragment.txtMonthYear.setText(dateString + "," + year);
			// The list then scrolls to the row found for the picked date.
			int position = fragment.getPositionForDate(dayOfMonth, monthOfYear, year);
			fragment.labtestList.smoothScrollToPosition(position);
		}
	}

	static final class AscendingDateComparator implements Comparator<Object> {
		final LabtestFragment fragment;

		AscendingDateComparator(LabtestFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Orders Date objects ascending; any other element type throws ClassCastException.
		 */
		@Override
		public final int compare(Object o1, Object o2) {
			return ((Date) o1).compareTo((Date) o2);
		} // end of compare()
	}
}
