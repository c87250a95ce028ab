/*
 * Lists one family member's imaging items for the hosting MyFamilyMemberMasterActivity. The
 * member's LabTestCache holds them in pendingTests and completedTests, and mode chooses which of
 * the two lists fills the adapter. A search result picked from the dropdown becomes an unsaved row
 * at the top, which closeSearch opens for editing. SaveRowClickListener posts the row to
 * addOrUpdatePatientRadiology, and SaveRowResponseListener writes the reply into the cache and the
 * local database before the rows are rebuilt. A swipe removes a row at once, and the returned
 * UndoAction either puts it back or deletes it locally and on the server. Cache loads end in
 * onComplete, which rebuilds the rows as well.
 */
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

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.CompletionCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LabTestCache;
import com.selsadex.model.Prescription;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.model.custom.views.XtrDateTimePicker;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One family member's imaging (radiology) items under the Pending and Completed tabs, backed by
 * the member's LabTestCache. A Prescription here is a radiology record: patientId is the record
 * id (null while unsaved), refillCount the patient, prescriptionId the code, drugName the name,
 * dosage "recommended by" and instructions the date. Items are added through search, set up inline
 * and saved; a swipe deletes one with undo. The listeners are its nested classes.
 */
public class ImagingFragment extends Fragment implements CompletionCallback, View.OnClickListener {

	/** The tab shown: items still pending (saved as PSCR) or completed ones (saved as COMPL). */
	enum Mode {
		PENDING, COMPLETE
	}

	/**
	 * Starts as PENDING, so the first rebuild in onActivityCreated shows the pending list with the
	 * Pending button selected.
	 */
	Mode mode = Mode.PENDING;
	/**
	 * Null until onActivityCreated, which is why onDestroy checks it before unregistering.
	 */
	LabTestCache labTestCache;
	ImagingAdapter adapter;
	/**
	 * Its busy flag is raised while an unsaved row from search is on screen and lowered on every
	 * rebuild and undo. Its commitPending is called before the search closes and on pause.
	 */
	SwipeDeleteHelper searchState;
	ListView listView;
	View emptyView;
	/** Header with title and icons, shown when no search is open. */
	View searchLayout;
	/** Search bar that replaces the header. */
	View browseLayout;
	/** Closes the search and keeps the rows as they are (CloseSearchListener). */
	View doneButton;
	AutoCompleteTextView searchInput;
	TextView dateText;
	/**
	 * The row last swiped away. The undo and commit actions read this field when they run, not a
	 * value captured at swipe time.
	 */
	Prescription selectedItem;
	/**
	 * Filled by SearchResultsListener and indexed by SearchResultClickListener with the clicked
	 * dropdown position, so it must keep the same order as the dropdown.
	 */
	final ArrayList<Object> searchResults = new ArrayList<Object>();
	/**
	 * Indexed by a Calendar month, which counts from 0; month 2, for example, gives "Mar".
	 */
	final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec" };

	private Button pendingButton, completedButton;
	private ProgressBar loadingBar, searchingBar;

	/**
	 * Runs a 300 ms alpha fade; the caller sets the final visibility.
	 */
	static void fadeAlpha(View view, float from, float to, Animation.AnimationListener listener) {
		// Without fillAfter the view draws normally again once the animation ends, so the
		// visibility the caller sets decides what stays on screen.
		AlphaAnimation alpha = new AlphaAnimation(from, to);
		alpha.setDuration(300);
		if (listener != null) {
			alpha.setAnimationListener(listener);
		}
		view.startAnimation(alpha);
	}

	/**
	 * Position of the row whose date is nearest the given day (month from 0), or 0. The name is
	 * the one DatePickedListener calls.
	 */
	static int getPositionForDate(ImagingFragment fragment, int day, int month, int year) {
		// Calendar.set leaves the millisecond field at the current time's value, so the picked
		// moment carries those milliseconds.
		Calendar picked = Calendar.getInstance();
		picked.set(year, month, day, 0, 0, 0);
		int position = 0;
		long nearest = Long.MAX_VALUE;
		// Rows dated the 1st and the 20th of a month, with the 12th picked, are 11 and 8 days
		// away, so the second row's position wins. Because the test is a strict <, a tie keeps the
		// earlier row. Rows whose date does not parse are skipped, and when none parse the result
		// stays 0.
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
	 * Hides the keyboard shown for the given view. The name is the one SearchResultClickListener calls.
	 */
	static void hideKeyboard(ImagingFragment fragment, View view) {
		// Needs the fragment to be attached, since getActivity supplies the system service.
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// A flags value of 0 hides the keyboard no matter how it was shown.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The generic ids of this layout (btnActive, btnPrevious, pbMedicationSearching) get
		// imaging labels and hints below.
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
		// Only the back and search icons are wired here. The other listeners need the adapter or
		// the cache, so they are set in onActivityCreated.
		rootView.findViewById(R.id.imgDownBack).setOnClickListener(this);
		rootView.findViewById(R.id.imgRightIcon).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This cast requires the host to be MyFamilyMemberMasterActivity, whose patientId selects
		// the cache.
		MyFamilyMemberMasterActivity activity = (MyFamilyMemberMasterActivity) getActivity();
		Context appContext = activity.getApplicationContext();
		// The application context must be a CoreSystemContext, which hands out the member's
		// imaging cache.
		labTestCache = ((CoreSystemContext) appContext).getPatientImaging(appContext, activity.patientId);
		// Registering is what makes onComplete run after the cache loads. onDestroy removes the
		// registration.
		labTestCache.listeners.add(this);

		// Search requests carry the stored TOKEN preference and name the radiology search
		// endpoint. The searchingBar passed in is the spinner the adapter controls.
		SearchListAdapter searchAdapter = new SearchListAdapter(activity,
				AppPreferences.getInstance(appContext).getString("TOKEN"), R.layout.labtest_autocomplete_list_item,
				"searchRadiologyWithoutSpeciality_Lucene", searchingBar);
		searchAdapter.suggestionSource = labTestCache;
		searchAdapter.resultListener = new SearchResultsListener(this);
		searchInput.setAdapter(searchAdapter);
		searchInput.setOnItemClickListener(new SearchResultClickListener(this, searchAdapter));

		// The adapter must exist before the SwipeDeleteHelper wraps the list and before
		// closeSearchAnimated fills it.
		adapter = new ImagingAdapter(this);
		adapter.setAbsListView(listView);
		adapter.setExpandCollapseListener(new RowExpandCollapseListener(this));
		searchState = new SwipeDeleteHelper(listView, new RowSwipeDeleteCallback(this), SwipeDeleteHelper.SwipeMode.DEFAULT,
				"Deleted");

		doneButton.setOnClickListener(new CloseSearchListener(this));
		pendingButton.setOnClickListener(this);
		completedButton.setOnClickListener(this);
		dateText.setOnClickListener(this);

		// LabTestCache marks a running request with FAILED.
		if (labTestCache.loadState == LabTestCache.LoadState.FAILED && labTestCache.testsById.isEmpty()) {
			// Stays visible until onComplete hides it when the cache reports in.
			loadingBar.setVisibility(View.VISIBLE);
		}
		// The first fill of the rows from the cache.
		closeSearchAnimated();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.imgDownBack) {
			((MyFamilyMemberMasterActivity) getActivity()).goBack();
		} else if (id == R.id.imgRightIcon) {
			// Opening the search fades the search bar in over the header, clears any old query and
			// focuses the field for typing.
			fadeAlpha(browseLayout, 0.0f, 1.0f, null);
			browseLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			searchInput.setText("");
			searchInput.requestFocus();
		} else if (id == R.id.btnActive || id == R.id.btnPrevious) {
			// Both tab buttons share this branch, and their view id decides the mode.
			mode = id == R.id.btnActive ? Mode.PENDING : Mode.COMPLETE;
			// AnimatedCloseSearchListener closes any search and rebuilds the rows for the new mode.
			new AnimatedCloseSearchListener(this).onClick(view);
		} else if (id == R.id.txtMonthYear) {
			// The picker opens on the newest row's date, or on today when no row date parses.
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
	 * Refills the rows from the cache's list for the current mode and shows them.
	 */
	void closeSearchAnimated() {
		// Keeps the selected look of the tab buttons in line with mode.
		pendingButton.setSelected(mode == Mode.PENDING);
		completedButton.setSelected(mode == Mode.COMPLETE);
		// The rebuilt rows are all saved ones, so swiping is allowed again.
		searchState.busy = false;
		adapter.clear();
		// The rows come from the cache's completedTests or pendingTests, chosen by mode.
		adapter.addAll(mode == Mode.COMPLETE ? labTestCache.completedTests : labTestCache.pendingTests);
		closeSearch();
	}

	/**
	 * Shows the current rows, or the empty view when there are none, with the month of the newest
	 * item in the header. An unsaved row (added from search) is opened for editing.
	 */
	void closeSearch() {
		// An empty adapter shows the empty view instead of the list.
		boolean empty = adapter.getCount() == 0;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		// setAdapter drops the old row views, so expanding by position cannot reach a stale row.
		listView.setAdapter(adapter);
		// toggle flips the state of a row, so the isExpanded test keeps an open unsaved row from
		// closing. RowExpandCollapseListener would remove an unsaved row on collapse.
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
		// Shows the short month name, a comma and the year with no space, taken from the newest
		// row or from today.
		dateText.setText(monthNames[shown.get(Calendar.MONTH)] + "," + shown.get(Calendar.YEAR));
	}

	/**
	 * Rows whose onDate does not parse are left out. Returns null when none remain.
	 */
	private Date newestDate() {
		ArrayList<Date> dates = new ArrayList<Date>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Date date = LabtestFragment.parseDate(adapter.getItem(i).onDate);
			if (date != null) {
				dates.add(date);
			}
		}
		// Taking the max under an ascending comparator gives the latest date.
		return dates.isEmpty() ? null : (Date) Collections.max(dates, new AscendingDateComparator(this));
	}

	/**
	 * The cache reports a finished load from a background thread; the rows are rebuilt on the UI
	 * thread while this screen is shown.
	 */
	@Override
	public void onComplete() {
		// getActivity is null once the fragment is detached, and the cache may report after that.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread because the fragment can be detached between
				// posting and running.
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
		// Unregistering stops the cache from calling back into a destroyed fragment.
		if (labTestCache != null) {
			labTestCache.listeners.remove(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Settles any swipe deletion still waiting for undo before the screen goes away.
		if (searchState != null) {
			searchState.commitPending();
		}
	}

	/**
	 * Rows of the list: name and date as title; the content shows "recommended by", or for an
	 * unsaved or edited row the date and time pickers, the name field and the save button
	 * (SaveRowClickListener).
	 */
	static final class ImagingAdapter extends ExpandableListItemAdapter<Prescription> {
		/**
		 * Lets rows reach the fragment's mode, cache and host activity.
		 */
		final ImagingFragment fragment;

		ImagingAdapter(ImagingFragment fragment) {
			// The row layout, the ids of its title and content containers, and an empty list that
			// add and addAll fill.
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
			// A recycled title view is filled again instead of being inflated anew.
			View title = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_test_title, parent, false);
			Prescription item = getItem(position);
			((TextView) title.findViewById(R.id.txtTestName)).setText(item.description);
			((TextView) title.findViewById(R.id.txtTestDate)).setText(item.onDate);
			return title;
		}

		@Override
		public View getContentView(int position, View convertView, ViewGroup parent) {
			// Final so the anonymous listeners below can reach this row's views.
			final View row = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.row_test_content, parent, false);
			Prescription item = getItem(position);
			XtrDateTimePicker datePicker = (XtrDateTimePicker) row.findViewById(R.id.xdpDate);
			XtrDateTimePicker timePicker = (XtrDateTimePicker) row.findViewById(R.id.xdpTime);
			EditText nameField = (EditText) row.findViewById(R.id.edtRecommendedBy);
			ImageButton saveButton = (ImageButton) row.findViewById(R.id.imgSave);
			// When onDate does not parse, the pickers keep whatever value they already hold.
			Date date = LabtestFragment.parseDate(item.onDate);
			if (date != null) {
				datePicker.setDate(date);
				timePicker.setTime(date);
			}
			nameField.setText(item.recommendedBy);
			((TextView) row.findViewById(R.id.txtRecommendedBy)).setText("Recommended by: "
					+ (item.recommendedBy != null ? item.recommendedBy : "Me"));
			// An unsaved row shows the add form; a saved one shows its details with Edit and
			// Reports.
			boolean unsaved = item.patientRadiologyId == null;
			row.findViewById(R.id.rltAddLayout).setVisibility(unsaved ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.lnrContentLayout).setVisibility(unsaved ? View.GONE : View.VISIBLE);
			// Resets a recycled view: SaveRowClickListener hides the save button and shows the
			// spinner while a request runs.
			row.findViewById(R.id.pbSaving).setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			// Edit switches a saved row to the form in place without collapsing it.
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
			// A new listener on each bind ties the save button to this position's item and views.
			saveButton.setOnClickListener(new SaveRowClickListener(this, saveButton, datePicker, timePicker,
					item, nameField, row, position));
			return row;
		}

		static final class SaveRowClickListener implements View.OnClickListener {
			final ImagingFragment.ImagingAdapter owner;
			final ImageButton button;
			final XtrDateTimePicker datePicker;
			final XtrDateTimePicker timePicker;
			final Prescription prescription;
			final EditText editText;
			final View rootView;
			final int index;

			SaveRowClickListener(ImagingFragment.ImagingAdapter owner, ImageButton button, XtrDateTimePicker datePicker, XtrDateTimePicker timePicker, Prescription prescription, EditText editText, View rootView, int index) {
				this.owner = owner;
				this.button = button;
				this.datePicker = datePicker;
				this.timePicker = timePicker;
				this.prescription = prescription;
				this.editText = editText;
				this.rootView = rootView;
				this.index = index;
			}

			@Override
			public final void onClick(View view) {
				// 8 is View.GONE. Hiding the button stops a second tap from sending another
				// request while one is in flight.
				this.button.setVisibility(8);
				// The date and time pickers are joined into one onDate string, with the time
				// written like "09:30:00 AM".
				String dateTime = this.datePicker.formatDate("dd MMM, yyyy") + " " + this.timePicker.formatTime("hh:mm:ss a");
				this.prescription.onDate = dateTime;
				String recommendedBy;
				// A blank or whitespace-only name is stored as "Me", the same default the content
				// row displays.
				if(this.editText.getText().toString().trim().length() > 0) {
					recommendedBy = this.editText.getText().toString().trim();
				} else {
					recommendedBy = "Me";
				}

				this.prescription.recommendedBy = recommendedBy;
				// The status follows the open tab: COMPL on Completed, PSCR otherwise.
				Prescription.PrescriptionStatus status = Prescription.PrescriptionStatus.PSCR;
				if(this.owner.fragment.mode == ImagingFragment.Mode.COMPLETE) {
					status = Prescription.PrescriptionStatus.COMPL;
				}

				String action;
				// The action only picks the success toast in SaveRowResponseListener.
				if(this.prescription.patientRadiologyId != null) {
					action = AppConstants.updateAction;
				} else {
					action = AppConstants.addAction;
				}

				((ProgressBar)this.rootView.findViewById(R.id.pbSaving)).setVisibility(0);
				LabTestCache cache = this.owner.fragment.labTestCache;
				Prescription item = this.prescription;
				SaveRowResponseListener listener = new SaveRowResponseListener(this, action);
				JSONObject params = new JSONObject();

				try {
					// An id that is null or 0 counts as new. Such an item drops its timestamp,
					// takes the cache's patient and gets the status id looked up under type
					// RadiologyStatus.
					if(item.patientRadiologyId != null && item.patientRadiologyId.longValue() != 0L) {
						params.put("patientRadiologyId", item.patientRadiologyId);
					} else {
						item.lastTimestamp = null;
						item.patientId = cache.patientId;
						item.patientRadiologyStatusId = Long.parseLong(cache.database.getMlovIdByTypeAndCode("RadiologyStatus", status.toString()));
						item.status = status;
					}

					// For an existing row the status id sent is the one the item already holds.
					params.put("codeId", item.codeId);
					params.put("radiologyStatusId", item.patientRadiologyStatusId);
					params.put("patientId", cache.patientId);
					params.put("recommededBy", item.recommendedBy);
					params.put("onDate", item.onDate);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The reply goes to SaveRowResponseListener.
				ApiRequests.sendAsync(cache.appContext, params, 1, "addOrUpdatePatientRadiology", AppConstants.planWritePermission, LabTestCache.tag, true, Request.Priority.IMMEDIATE, listener);
			}
		}

		/**
		 * Handles the server's answer to saving one imaging row. On success the item takes the returned
		 * patientRadiologyId (kept in patientId) and lastTimestamp (kept in notes), goes into the cache
		 * and the local database, and the rows are rebuilt; on failure the save button comes back and the
		 * error is shown.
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
				ImagingFragment fragment = parent.owner.fragment;
				Prescription item = parent.prescription;
				try {
					// The reply is {"patientRadiologyId": id, "lastTimestamp": time}; an update keeps its id.
					JSONObject reply = new JSONObject(response);
					// An update reply without patientRadiologyId keeps the item's current id. A
					// missing lastTimestamp keeps the old one.
					if (reply.has("patientRadiologyId")) {
						item.patientRadiologyId = reply.getLong("patientRadiologyId");
					}
					item.lastTimestamp = reply.optString("lastTimestamp", item.lastTimestamp);
				} catch (JSONException e) {
					// After an unreadable reply the item is still stored with its earlier id and
					// timestamp.
					Logger.error("ImagingFragment", "unreadable save reply: " + response);
				}
				// Sets the local status to match the tab where the save happened.
				item.status = fragment.mode == ImagingFragment.Mode.COMPLETE ? Prescription.PrescriptionStatus.COMPL
						: Prescription.PrescriptionStatus.PSCR;
				LabTestCache cache = fragment.labTestCache;
				// The cache and the database are updated even when the fragment is gone; only the
				// view updates wait for isAdded.
				cache.addLabTest(item);
				ArrayList<Prescription> saved = new ArrayList<Prescription>();
				saved.add(item);
				cache.database.saveImaging(saved, cache.patientId);
				if (fragment.isAdded()) {
					parent.rootView.findViewById(R.id.pbSaving).setVisibility(View.GONE);
					parent.button.setVisibility(View.VISIBLE);
					// The rebuild reads the cache lists, so the saved item shows in the list for
					// its status.
					fragment.closeSearchAnimated();
					Toast.makeText(fragment.getActivity(), action.equals(AppConstants.updateAction) ? "Imaging updated successfully"
							: "Imaging added successfully", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public final void onError(VolleyError error) {
				ImagingFragment fragment = parent.owner.fragment;
				// On failure the form stays as edited, and the save button returns so the user can
				// retry.
				if (fragment.isAdded()) {
					parent.rootView.findViewById(R.id.pbSaving).setVisibility(View.GONE);
					parent.button.setVisibility(View.VISIBLE);
					Toast.makeText(fragment.getActivity(), ErrorMessages.errorMessage(error), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	static final class SearchResultsListener implements SearchListAdapter.ResultsListener {
		final ImagingFragment fragment;

		SearchResultsListener(ImagingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onResultsChanged(ArrayList<? extends Object> results) {
			// Replaced on each change so that positions match the dropdown shown.
			this.fragment.searchResults.clear();
			this.fragment.searchResults.addAll(results);
		}
	}

	static final class SearchResultClickListener implements AdapterView.OnItemClickListener {
		final ImagingFragment fragment;
		final SearchListAdapter searchAdapter;

		SearchResultClickListener(ImagingFragment fragment, SearchListAdapter searchAdapter) {
			this.fragment = fragment;
			this.searchAdapter = searchAdapter;
		}

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImagingFragment.hideKeyboard(this.fragment, this.fragment.searchInput);
			// The "No result found" placeholder adds nothing; the query is still cleared below.
			if(!this.searchAdapter.getDisplayText(position).equals("No result found")) {
				// The result object itself becomes the row, with its id cleared so it counts as
				// unsaved and onDate set to now.
				Prescription item = (Prescription)this.fragment.searchResults.get(position);
				item.patientRadiologyId = null;
				item.onDate = AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a");
				// 0 and 8 are View.VISIBLE and View.GONE, which switch from the empty view to the
				// list.
				if(this.fragment.adapter.getCount() == 0) {
					this.fragment.listView.setVisibility(0);
					this.fragment.emptyView.setVisibility(8);
				}

				// Inserted at the top, so the new row is easy to see.
				this.fragment.adapter.add(0, item);
				// Runs CloseSearchListener, which restores the header and calls closeSearch; that
				// expands this unsaved row.
				this.fragment.doneButton.performClick();
				this.fragment.searchInput.clearFocus();
				// Stays raised until the rows are rebuilt or an undo happens.
				this.fragment.searchState.busy = true;
				this.fragment.listView.setAdapter(this.fragment.adapter);
			}

			// Runs for every click, placeholder included.
			this.fragment.searchInput.setText("");
		}
	}

	static final class CloseSearchListener implements View.OnClickListener {
		final ImagingFragment fragment;

		CloseSearchListener(ImagingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View view) {
			// Settles a waiting deletion before closeSearch resets the list adapter.
			if(this.fragment.searchState != null) {
				this.fragment.searchState.commitPending();
			}

			this.fragment.searchLayout.setVisibility(0);
			this.fragment.browseLayout.setVisibility(8);
			this.fragment.closeSearch();
		}
	}

	static final class AnimatedCloseSearchListener implements View.OnClickListener {
		final ImagingFragment fragment;

		AnimatedCloseSearchListener(ImagingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View view) {
			if(this.fragment.searchState != null) {
				this.fragment.searchState.commitPending();
			}

			// Fades the header in as the search bar hides, then rebuilds the rows for the current
			// mode.
			ImagingFragment.fadeAlpha(this.fragment.searchLayout, 0.0F, 1.0F, null);
			this.fragment.searchLayout.setVisibility(0);
			this.fragment.browseLayout.setVisibility(8);
			this.fragment.closeSearchAnimated();
		}
	}

	static final class RowExpandCollapseListener implements com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener {
		final ImagingFragment fragment;

		RowExpandCollapseListener(ImagingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onItemExpanded(int position) {
			// Null when the row is not on screen, which the null check allows for.
			View row = this.fragment.adapter.getViewAt(position);
			if(row != null) {
				row.setBackgroundColor(this.fragment.getResources().getColor(R.color.pc_white));
			}

		}

		@Override
		public final void onItemCollapsed(int position) {
			Prescription item = (Prescription)this.fragment.adapter.getItem(position);
			// Collapsing a saved row gives it the grey background and returns it from form to
			// details. Collapsing an unsaved row discards it.
			if(item.patientRadiologyId != null && item.patientRadiologyId.longValue() != 0L) {
				View row = this.fragment.adapter.getViewAt(position);
				if(row != null) {
					row.setBackgroundColor(this.fragment.getResources().getColor(R.color.pc_white_f8f8f8));
					row.findViewById(R.id.rltAddLayout).setVisibility(8);
					row.findViewById(R.id.lnrContentLayout).setVisibility(0);
				}
			} else {
				this.fragment.adapter.remove(position);
			}

		}
	}

	static final class RowSwipeDeleteCallback implements SwipeDeleteHelper.SwipeCallback {
		final ImagingFragment fragment;

		RowSwipeDeleteCallback(ImagingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final SwipeDeleteHelper.UndoAction onSwipe(final int position) {
			// Kept on the fragment for the undo and commit of the action returned below.
			this.fragment.selectedItem = (Prescription)this.fragment.adapter.getItem(position);
			this.fragment.adapter.remove(position);
			if(this.fragment.adapter.getCount() == 0) {
				this.fragment.emptyView.setVisibility(0);
				this.fragment.listView.setVisibility(8);
			}

			// Removed from the cache at once, so a rebuild before commit does not bring the row
			// back.
			this.fragment.labTestCache.removeLabTest(this.fragment.selectedItem);
			this.fragment.listView.setAdapter(this.fragment.adapter);
			return new SwipeDeleteHelper.UndoAction() {
				@Override
				public final void undo() {
					// Goes back at its old position. Only a saved item returns to the cache,
					// matching what a save would have put there.
					RowSwipeDeleteCallback.this.fragment.adapter.add(position, RowSwipeDeleteCallback.this.fragment.selectedItem);
					if(RowSwipeDeleteCallback.this.fragment.selectedItem.patientRadiologyId != null) {
						RowSwipeDeleteCallback.this.fragment.labTestCache.addLabTest(RowSwipeDeleteCallback.this.fragment.selectedItem);
					}

					if(RowSwipeDeleteCallback.this.fragment.adapter.getCount() > 0) {
						RowSwipeDeleteCallback.this.fragment.emptyView.setVisibility(8);
						RowSwipeDeleteCallback.this.fragment.listView.setVisibility(0);
					}

					RowSwipeDeleteCallback.this.fragment.searchState.busy = false;
					RowSwipeDeleteCallback.this.fragment.listView.setAdapter(RowSwipeDeleteCallback.this.fragment.adapter);
				}

				@Override
				public final void commit() {
					// Only a saved item needs the local and server delete; an unsaved row just
					// disappears.
					if(RowSwipeDeleteCallback.this.fragment.selectedItem.patientRadiologyId != null) {
						LabTestCache cache = RowSwipeDeleteCallback.this.fragment.labTestCache;
						Prescription item = RowSwipeDeleteCallback.this.fragment.selectedItem;
						ArrayList<Prescription> items = new ArrayList<>();
						items.add(item);
						// The local row is deleted before the server call, and the cache receives
						// the server's response.
						cache.database.deleteImaging(items, cache.patientId);
						cache.removeLabTest(item);
						JSONObject params = new JSONObject();

						try {
							params.put("patientRadiologyId", item.patientRadiologyId);
							params.put("patientId", item.patientId);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						ApiRequests.sendAsync(cache.appContext, params, 1, "deletePatientRadiology", AppConstants.planWritePermission, LabTestCache.tag, true, null, cache);
					}

				}
			};
		}
	}

	static final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
		final ImagingFragment fragment;

		DatePickedListener(ImagingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onDateSet(DatePicker picker, int year, int month, int day) {
			// DatePickerDialog gives the month from 0, which matches monthNames.
			String monthName = this.fragment.monthNames[month];
			this.fragment.dateText.setText(monthName + "," + year);
			int position = ImagingFragment.getPositionForDate(this.fragment, day, month, year);
			// Scrolls to the row position getPositionForDate computes from the picked date.
			this.fragment.listView.smoothScrollToPosition(position);
		}
	}

	static final class AscendingDateComparator implements Comparator {
		final ImagingFragment fragment;

		AscendingDateComparator(ImagingFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final int compare(Object first, Object second) {
			// Orders dates oldest first, which lets Collections.max in newestDate return the
			// newest.
			return ((Date)first).compareTo((Date)second);
		}
	}
}
