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
import com.selsadex.callback.CompletionCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.LabTestCache;
import com.selsadex.model.Prescription;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.model.custom.views.XtrDateTimePicker;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * One family member's imaging (radiology) items under the Pending and Completed tabs, backed by
 * the member's LabTestCache. A Prescription here is a radiology record: patientId is the record
 * id (null while unsaved), refillCount the patient, prescriptionId the code, drugName the name,
 * dosage "recommended by" and instructions the date. Items are added through search, set up inline
 * and saved; a swipe deletes one with undo. The listeners are the ImagingFragment$N classes.
 */
public class ImagingFragment extends Fragment implements CompletionCallback, View.OnClickListener {

	/** The tab shown: items still pending (saved as PSCR) or completed ones (saved as COMPL). */
	enum Mode {
		PENDING, COMPLETE
	}

	Mode mode = Mode.PENDING;
	LabTestCache labTestCache;
	ImagingAdapter adapter;
	SwipeDeleteHelper searchState;
	ListView listView;
	View emptyView;
	/** Header with title and icons, shown when no search is open. */
	View searchLayout;
	/** Search bar that replaces the header. */
	View browseLayout;
	/** Closes the search and keeps the rows as they are (ImagingFragment$7). */
	View doneButton;
	AutoCompleteTextView searchInput;
	TextView dateText;
	Prescription selectedItem;
	final ArrayList<Object> searchResults = new ArrayList<Object>();
	final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec" };

	private Button pendingButton, completedButton;
	private ProgressBar loadingBar, searchingBar;

	/**
	 * Runs a 300 ms alpha fade; the caller sets the final visibility.
	 */
	static void fadeAlpha(View view, float from, float to, Animation.AnimationListener listener) {
		AlphaAnimation alpha = new AlphaAnimation(from, to);
		alpha.setDuration(300);
		if (listener != null) {
			alpha.setAnimationListener(listener);
		}
		view.startAnimation(alpha);
	}

	/**
	 * Position of the row whose date is nearest the given day (month from 0), or 0. The name is
	 * the one ImagingFragment$11 calls.
	 */
	static int access$3000(ImagingFragment fragment, int day, int month, int year) {
		Calendar picked = Calendar.getInstance();
		picked.set(year, month, day, 0, 0, 0);
		int position = 0;
		long nearest = Long.MAX_VALUE;
		for (int i = 0; i < fragment.adapter.getCount(); i++) {
			Date date = LabtestFragment.parseDate(fragment.adapter.getItem(i).onDate);
			if (date != null && Math.abs(date.getTime() - picked.getTimeInMillis()) < nearest) {
				nearest = Math.abs(date.getTime() - picked.getTimeInMillis());
				position = i;
			}
		}
		return position;
	}

	/**
	 * Hides the keyboard shown for the given view. The name is the one ImagingFragment$6 calls.
	 */
	static void access$3300(ImagingFragment fragment, View view) {
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.patient_record_list, container, false);
		searchLayout = rootView.findViewById(R.id.lnrHeader);
		browseLayout = rootView.findViewById(R.id.rltSearchContainer);
		doneButton = rootView.findViewById(R.id.imgRightClose);
		searchInput = (AutoCompleteTextView) rootView.findViewById(R.id.actxtSearchBar);
		searchInput.setHint("Search imaging");
		searchingBar = (ProgressBar) rootView.findViewById(R.id.pbMedicationSearching);
		pendingButton = (Button) rootView.findViewById(R.id.btnActive);
		pendingButton.setText("Pending");
		completedButton = (Button) rootView.findViewById(R.id.btnPrevious);
		completedButton.setText("Completed");
		dateText = (TextView) rootView.findViewById(R.id.txtMonthYear);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		emptyView = rootView.findViewById(R.id.lnrNoData);
		((ImageView) rootView.findViewById(R.id.imgNoData)).setImageResource(R.drawable.ic_lab_na);
		((TextView) rootView.findViewById(R.id.txtNoData)).setText("No imaging added");
		((TextView) rootView.findViewById(R.id.txtHeaderLabel)).setText("Imaging");
		listView = (ListView) rootView.findViewById(R.id.lstvwItems);
		rootView.findViewById(R.id.imgDownBack).setOnClickListener(this);
		rootView.findViewById(R.id.imgRightIcon).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyFamilyMemberMasterActivity activity = (MyFamilyMemberMasterActivity) getActivity();
		Context appContext = activity.getApplicationContext();
		labTestCache = ((CoreSystemContext) appContext).getPatientImaging(appContext, activity.patientId);
		labTestCache.listeners.add(this);

		SearchListAdapter searchAdapter = new SearchListAdapter(activity,
				AppPreferences.getInstance(appContext).getString("TOKEN"), R.layout.labtest_autocomplete_list_item,
				"searchRadiologyWithoutSpeciality_Lucene", searchingBar);
		searchAdapter.suggestionSource = labTestCache;
		searchAdapter.resultListener = new ImagingFragment$1(this);
		searchInput.setAdapter(searchAdapter);
		searchInput.setOnItemClickListener(new ImagingFragment$6(this, searchAdapter));

		adapter = new ImagingAdapter(this);
		adapter.setAbsListView(listView);
		adapter.setExpandCollapseListener(new ImagingFragment$9(this));
		searchState = new SwipeDeleteHelper(listView, new ImagingFragment$10(this), SwipeDeleteHelper.SwipeMode.DEFAULT,
				"Deleted");

		doneButton.setOnClickListener(new ImagingFragment$7(this));
		pendingButton.setOnClickListener(this);
		completedButton.setOnClickListener(this);
		dateText.setOnClickListener(this);

		// LabTestCache marks a running request with FAILED.
		if (labTestCache.loadState == LabTestCache.LoadState.FAILED && labTestCache.testsById.isEmpty()) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		closeSearchAnimated();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.imgDownBack) {
			((MyFamilyMemberMasterActivity) getActivity()).goBack();
		} else if (id == R.id.imgRightIcon) {
			fadeAlpha(browseLayout, 0.0f, 1.0f, null);
			browseLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			searchInput.setText("");
			searchInput.requestFocus();
		} else if (id == R.id.btnActive || id == R.id.btnPrevious) {
			mode = id == R.id.btnActive ? Mode.PENDING : Mode.COMPLETE;
			// ImagingFragment$8 closes any search and rebuilds the rows for the new mode.
			new ImagingFragment$8(this).onClick(view);
		} else if (id == R.id.txtMonthYear) {
			Calendar shown = Calendar.getInstance();
			Date newest = newestDate();
			if (newest != null) {
				shown.setTime(newest);
			}
			new DatePickerDialog(getActivity(), new ImagingFragment$11(this), shown.get(Calendar.YEAR),
					shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	/**
	 * Refills the rows from the cache's list for the current mode and shows them.
	 */
	void closeSearchAnimated() {
		pendingButton.setSelected(mode == Mode.PENDING);
		completedButton.setSelected(mode == Mode.COMPLETE);
		// The rebuilt rows are all saved ones, so swiping is allowed again.
		searchState.busy = false;
		adapter.clear();
		adapter.addAll(mode == Mode.COMPLETE ? labTestCache.completedTests : labTestCache.pendingTests);
		closeSearch();
	}

	/**
	 * Shows the current rows, or the empty view when there are none, with the month of the newest
	 * item in the header. An unsaved row (added from search) is opened for editing.
	 */
	void closeSearch() {
		boolean empty = adapter.getCount() == 0;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		// setAdapter drops the old row views, so expanding by position cannot reach a stale row.
		listView.setAdapter(adapter);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).patientRadiologyId == null && !adapter.isExpanded(i)) {
				adapter.toggle(i);
			}
		}
		Calendar shown = Calendar.getInstance();
		Date newest = newestDate();
		if (newest != null) {
			shown.setTime(newest);
		}
		dateText.setText(monthNames[shown.get(Calendar.MONTH)] + "," + shown.get(Calendar.YEAR));
	}

	private Date newestDate() {
		ArrayList<Date> dates = new ArrayList<Date>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Date date = LabtestFragment.parseDate(adapter.getItem(i).onDate);
			if (date != null) {
				dates.add(date);
			}
		}
		return dates.isEmpty() ? null : (Date) Collections.max(dates, new ImagingFragment$12(this));
	}

	/**
	 * The cache reports a finished load from a background thread; the rows are rebuilt on the UI
	 * thread while this screen is shown.
	 */
	@Override
	public void onComplete() {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					loadingBar.setVisibility(View.GONE);
					closeSearchAnimated();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (labTestCache != null) {
			labTestCache.listeners.remove(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (searchState != null) {
			searchState.commitPending();
		}
	}

	/**
	 * Rows of the list: name and date as title; the content shows "recommended by", or for an
	 * unsaved or edited row the date and time pickers, the name field and the save button
	 * (ImagingFragment$ImagingAdapter$3).
	 */
	static final class ImagingAdapter extends ExpandableListItemAdapter<Prescription> {
		final ImagingFragment fragment;

		ImagingAdapter(ImagingFragment fragment) {
			super(fragment.getActivity(), R.layout.patient_medication_row, R.id.rltRowtitle, R.id.rltRowcontent,
					new ArrayList<Prescription>());
			this.fragment = fragment;
		}

		/** The content view of a shown row, or null. */
		View getViewAt(int position) {
			return getContentView(position);
		}

		@Override
		public View getTitleView(int position, View convertView, ViewGroup parent) {
			View title = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_test_title, parent, false);
			Prescription item = getItem(position);
			((TextView) title.findViewById(R.id.txtTestName)).setText(item.description);
			((TextView) title.findViewById(R.id.txtTestDate)).setText(item.onDate);
			return title;
		}

		@Override
		public View getContentView(int position, View convertView, ViewGroup parent) {
			final View row = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_test_content, parent, false);
			Prescription item = getItem(position);
			XtrDateTimePicker datePicker = (XtrDateTimePicker) row.findViewById(R.id.xdpDate);
			XtrDateTimePicker timePicker = (XtrDateTimePicker) row.findViewById(R.id.xdpTime);
			EditText nameField = (EditText) row.findViewById(R.id.edtRecommendedBy);
			ImageButton saveButton = (ImageButton) row.findViewById(R.id.imgSave);
			Date date = LabtestFragment.parseDate(item.onDate);
			if (date != null) {
				datePicker.setDate(date);
				timePicker.setTime(date);
			}
			nameField.setText(item.recommendedBy);
			((TextView) row.findViewById(R.id.txtRecommendedBy)).setText("Recommended by: "
					+ (item.recommendedBy != null ? item.recommendedBy : "Me"));
			boolean unsaved = item.patientRadiologyId == null;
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
			// A saved item opens its reports with the extras an imaging reminder passes.
			final Prescription savedItem = item;
			row.findViewById(R.id.txtReports).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MyFamilyMemberMasterActivity activity = (MyFamilyMemberMasterActivity) fragment.getActivity();
					Intent radiologyIntent = new Intent(activity, SpecificImagingActivity.class);
					radiologyIntent.putExtra("description", savedItem.description);
					radiologyIntent.putExtra("patientId", activity.patientId);
					radiologyIntent.putExtra("patientRadiologyId", savedItem.patientRadiologyId);
					activity.startActivity(radiologyIntent);
				}
			});
			saveButton.setOnClickListener(new ImagingFragment$ImagingAdapter$3(this, saveButton, datePicker, timePicker,
					item, nameField, row, position));
			return row;
		}
	}
}
