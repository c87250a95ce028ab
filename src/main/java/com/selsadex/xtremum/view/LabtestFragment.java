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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;
import com.selsadex.CoreSystemContext;
import com.selsadex.callback.DataCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.AppConstants;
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
import java.util.Date;

/**
 * One family member's lab tests under the Ordered and Completed tabs, backed by the member's
 * PatientLabTestStore. Tests are added through search, given a date, time and "recommended by"
 * inline and saved to the server; a swipe deletes a row with undo. The month header opens a date
 * picker that scrolls the list to the test nearest that date. The listeners are the
 * LabtestFragment$N classes.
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
	/** Closes the search and keeps the rows as they are (LabtestFragment$7). */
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
		searchAdapter.resultListener = new LabtestFragment$1(this);
		searchField.setAdapter(searchAdapter);
		searchField.setOnItemClickListener(new LabtestFragment$6(this, searchAdapter));

		labtestAdapter = new LabtestListAdapter(this);
		labtestAdapter.setAbsListView(labtestList);
		labtestAdapter.setExpandCollapseListener(new LabtestFragment$9(this));
		rowHelper = new SwipeDeleteHelper(labtestList, new LabtestFragment$10(this), SwipeDeleteHelper.SwipeMode.DEFAULT,
				"Deleted");

		addButton.setOnClickListener(new LabtestFragment$7(this));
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
			// LabtestFragment$8 closes any search and rebuilds the rows for the new mode.
			new LabtestFragment$8(this).onClick(view);
		} else if (id == R.id.txtMonthYear) {
			Calendar shown = Calendar.getInstance();
			Date newest = newestDate();
			if (newest != null) {
				shown.setTime(newest);
			}
			new DatePickerDialog(getActivity(), new LabtestFragment$11(this), shown.get(Calendar.YEAR),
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
		return dates.isEmpty() ? null : Collections.max(dates, new LabtestFragment$12(this));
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
	public void onPause() {
		super.onPause();
		if (rowHelper != null) {
			rowHelper.commitPending();
		}
	}

	/**
	 * Rows of the list: the test name and date as title; the content shows "recommended by", or
	 * for an unsaved or edited row the date and time pickers, the name field and the save button
	 * (LabtestFragment$LabtestListAdapter$6).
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
			saveButton.setOnClickListener(new LabtestFragment$LabtestListAdapter$6(this, saveButton, datePicker,
					timePicker, nameField, labTest, row, position));
			return row;
		}
	}
}
