/*
 * Shows the places where the search item can be found as an expandable list. Each group is one
 * section of the loaded item, and its children are that section's timings, one child per distinct
 * day number. onCreate starts the detail load, and its callback copies the sections, groups each
 * section's lines by day and attaches the adapter. The inner adapter reads the fragment's lists,
 * typeface and last known position directly, so those fields must be filled before the adapter is
 * attached. Because the instance is retained, data loaded before a view rebuild is shown again by
 * onCreateView without reloading.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.controller.ObjectStore;
import com.selsadex.controller.server.ServerCallback;
import com.selsadex.model.AppUtils;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.entity.Doctor;
import com.selsadex.model.entity.Element2;
import com.selsadex.model.entity.Element2.Section;
import com.selsadex.model.entity.Element2.Section.Line;
import com.selsadex.xtremum.ItemLoader;
import com.selsadex.xtremum.MasterSearchDetailsActivity;
import com.selsadex.xtremum.MasterSearchFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class LocationDetailsFragment extends Fragment {
	private Context appContext;
	Typeface typeface;
	ExpandableListView expandableListView;
	/**
	 * Sections of the loaded item, in server order; the group index of the adapter is an index
	 * into this list.
	 */
	ArrayList<Element2.Section> locations;
	/**
	 * Keyed by each section's position field, not by its list index; the inner map goes from day
	 * number to the lines for that day.
	 */
	HashMap<Integer, HashMap<Integer, ArrayList<Element2.Section.Line>>> timingsByLocation;
	private Element2 searchItem;
	ProgressBar progressBar;
	/**
	 * Latest fix delivered to locationListener; null until one arrives.
	 */
	private Location lastLocation;
	/**
	 * Start point for the map link, rebuilt each time a group view is drawn.
	 */
	private String locationUrl = "";
	/**
	 * Tells onCreateView whether the callback has already run, so it can attach the adapter
	 * itself.
	 */
	private boolean itemLoaded = false;

	public static LocationDetailsFragment newInstance() {
		LocationDetailsFragment locationDetailsFragment = new LocationDetailsFragment();
		return locationDetailsFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes preserves locations, timingsByLocation
		// and itemLoaded, which is what lets onCreateView re-bind without a new load.
		this.setRetainInstance(true);
		this.appContext = this.getActivity().getApplicationContext();

		// Prefer the host activity's item and fall back to the copy that onSaveInstanceState
		// writes to ObjectStore.
		searchItem = ((MasterSearchDetailsActivity) getActivity()).searchItem;
		if (searchItem == null) {
			searchItem = (Element2) ObjectStore.read(appContext, "searchItem");
			Logger.log("TAG", "SAVED selectedSearchItem = " + searchItem);
		}

		locations = new ArrayList<Element2.Section>();
		timingsByLocation = new HashMap<Integer, HashMap<Integer, ArrayList<Section.Line>>>();

		typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/OpenSans-Regular.ttf");

		MasterSearchFragment.SearchCategory.DOCTOR.toString();
		// The results arrive through onItemLoaded; the other callbacks do nothing except
		// onStarted.
		ItemLoader.loadDetails(getActivity(), searchItem, new ServerCallback() {

			@Override
			public void onStarted() {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onStatusChanged(AppUtils.ConfigType connectionStatus) {
			}

			@Override
			public void onItemLoaded(Element2 item) {
				Logger.log("TAG", "RESONSE, searchItem = " + item);
				itemLoaded = true;
				progressBar.setVisibility(View.GONE);
				// A null sections list leaves locations empty, which gives an adapter with zero
				// groups.
				if (item.sections != null) locations.addAll(item.sections);
				for (int i = 0; i < locations.size(); i++) {
					HashMap<Integer, ArrayList<Section.Line>> locationTimings = new HashMap<Integer, ArrayList<Section.Line>>();
					ArrayList<Section.Line> lines = locations.get(i).lines;
					// A section with null or empty lines still gets an empty map, so
					// getChildrenCount returns 0 for it and getGroupView shows its address details
					// instead of days.
					if (lines != null && lines.size() > 0) {
						// ascending by day number
						Collections.sort(lines, new Comparator<Section.Line>() {

							@Override
							public int compare(Line lhs, Line rhs) {
								return rhs.number > lhs.number ? -1 : lhs.number == rhs.number ? 0 : 1;
							}
						});
						// Groups lines that share a day number, e.g. numbers 1, 1, 3 become {1:
						// [first, second], 3: [third]}, which gives two children and a "MON,WED"
						// summary.
						for (int k = 0; k < lines.size(); k++) {
							ArrayList<Section.Line> singleLineItem = null;
							Line currentLine = lines.get(k);
							int lineNumber = currentLine.number;
							singleLineItem = locationTimings.get(lineNumber);
							if (singleLineItem == null) singleLineItem = new ArrayList<Section.Line>();
							singleLineItem.add(currentLine);
							locationTimings.put(currentLine.number, singleLineItem);
						}
					}
					// If two sections share a position, the later map replaces the earlier one and
					// both groups read the later map.
					timingsByLocation.put(locations.get(i).position,locationTimings);
				}
				// When the view does not exist yet, onCreateView attaches the adapter later
				// because itemLoaded is now true.
				if (getView() != null) {
					expandableListView = (ExpandableListView) getView().findViewById(R.id.elvLocationsAndTimings);
					LocationDetailsAdapter locationDetailsAdapter = new LocationDetailsFragment.LocationDetailsAdapter();
					expandableListView.setAdapter(locationDetailsAdapter);
				}
			}

			@Override
			public void onItemsLoaded(ArrayList<Element2> items) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout parameters from the container are not applied.
		View locationDetailsLayout = inflater.inflate(R.layout.fragment_location_details, null);
		progressBar = (ProgressBar) locationDetailsLayout.findViewById(R.id.pbLoading);
		CustomizableTextView pageTitle = (CustomizableTextView) locationDetailsLayout.findViewById(R.id.txtPageTitle);
		pageTitle.setTypeface(typeface);
		// Stays visible until the item has loaded.
		progressBar.setVisibility(View.VISIBLE);
		// Covers a view recreated after the data arrived, because the callback will not fire
		// again.
		if (itemLoaded) {
			progressBar.setVisibility(View.GONE);
			expandableListView = (ExpandableListView) locationDetailsLayout.findViewById(R.id.elvLocationsAndTimings);
			expandableListView.setAdapter(new LocationDetailsAdapter());
		}

		Logger.log("TAG", "FRAGMENT, onCreateView()");
		// Items that are Doctor instances keep the title defined in the layout.
		if (!(searchItem instanceof Doctor)) pageTitle.setText("Locations");
		return locationDetailsLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.log("TAG", "SAVED, LocationDetailsFragment, onSaveInstanceState");
		// Written here so that onCreate can restore it when the activity no longer holds
		// searchItem.
		ObjectStore.write(appContext, "searchItem", searchItem);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Stores only the newest location; the map link uses it the next time a group row is drawn.
	 */
	public LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};

	/**
	 * Inner class, so it reads the fragment's fields live; the counts come from locations and
	 * timingsByLocation as they are at the time of each call.
	 */
	public final class LocationDetailsAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildItems(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		private ArrayList<Section.Line> getChildItems(int groupPosition, int childPosition) {
			// The child position indexes the day keys in the map's iteration order; getGroupView
			// lists the days in that same order, so the nth child matches the nth day shown.
			HashMap<Integer, ArrayList<Section.Line>> locationTimings = timingsByLocation.get(locations.get(groupPosition).position);
			return locationTimings.get(locationTimings.keySet().toArray(new Integer[locationTimings.size()])[childPosition]);
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
			final ArrayList<Section.Line> lines = getChildItems(groupPosition, childPosition);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) LocationDetailsFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.elv_location_child_view, null);
			}
			TextView txtDay = (TextView) convertView.findViewById(R.id.txtDay);
			txtDay.setTypeface(typeface);
			// Every line in the list shares one day number, so the first line names the day;
			// numbers outside 1 to 7 give an empty label.
			txtDay.setText(dayName(lines.get(0).number));
			LinearLayout llMorningTimings = (LinearLayout) convertView.findViewById(R.id.lnrMorningTimings);
			LinearLayout llEveningTimings = (LinearLayout) convertView.findViewById(R.id.lnrEveningTimings);
			ImageView imgMorning = (ImageView) convertView.findViewById(R.id.imgMorning);
			ImageView imgEvening = (ImageView) convertView.findViewById(R.id.imgEvening);
			// Recycled rows still hold the previous row's timing views, so both containers are
			// cleared before they are refilled.
			llEveningTimings.removeAllViews();
			llMorningTimings.removeAllViews();
			for (Line line : lines) {
				String dateTime = line.body;
				Calendar mydate = Calendar.getInstance();
				// A body that does not match this pattern throws ParseException, and that line is
				// skipped without being shown.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
				try {
					mydate.setTime(sdf.parse(dateTime));
					TextView timing = new TextView(getActivity().getApplicationContext());
					timing.setTextAppearance(getActivity(), R.style.LocationDetailTextView);
					timing.setTypeface(typeface);
					// Gives text such as "6:30PM-8:00PM "; an unparseable footer becomes "", which
					// gives "6:30PM- ".
					timing.setText(formatTime(line.body) + "-" + formatTime(line.footer) + " ");
					// timings starting at 17:00 or later count as evening
					if (mydate.get(Calendar.HOUR_OF_DAY) >= 17) llEveningTimings.addView(timing);
					else llMorningTimings.addView(timing);

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Each icon shows only when its half of the day has at least one timing.
			if (llEveningTimings.getChildCount() > 0) imgEvening.setVisibility(View.VISIBLE);
			else imgEvening.setVisibility(View.GONE);
			if (llMorningTimings.getChildCount() > 0) imgMorning.setVisibility(View.VISIBLE);
			else imgMorning.setVisibility(View.GONE);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			HashMap<Integer, ArrayList<Section.Line>> locationTimings = timingsByLocation.get(locations.get(groupPosition).position);
			// Returns 0 when no map exists for the section's position.
			return locationTimings != null ? locationTimings.keySet().size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupItem(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return locations.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		private Element2.Section getGroupItem(int groupPosition) {
			return locations.get(groupPosition);
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
			final Element2.Section location = getGroupItem(groupPosition);
			// Same key set that getChildItems indexes, so the day summary and the child order
			// agree.
			final Set<Integer> set = timingsByLocation.get(location.position).keySet();
			final Integer[] days = set.toArray(new Integer[set.size()]);

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) LocationDetailsFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.elv_location_group_view, null);
			}
			ImageView imgIndicator = (ImageView) convertView.findViewById(R.id.imgIndicator);
			TextView txtLocationName = (TextView) convertView.findViewById(R.id.txtLocationName);
			TextView txtLocationDetail = (TextView) convertView.findViewById(R.id.txtLocationDetail);
			ImageButton imgMap = (ImageButton) convertView.findViewById(R.id.imgMap);
			txtLocationName.setTypeface(typeface);
			txtLocationDetail.setTypeface(typeface);
			// Focusable widgets inside an ExpandableListView row stop the row from taking the tap,
			// so these are made non-focusable and the group can still expand.
			imgMap.setFocusable(false);
			imgIndicator.setFocusable(false);
			if (isExpanded) {
				imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.location_arrow_down_details));
			} else {
				imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.location_arrow_up_details));
			}
			imgIndicator.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// isExpanded is the state at the time this view was built; the list redraws
					// the group after it expands or collapses, so the listener is replaced each
					// time.
					if (isExpanded) {
						expandableListView.collapseGroup(groupPosition);
					} else {
						expandableListView.expandGroup(groupPosition);
					}
				}
			});
			// "latitude,longitude" from the last fix. With no fix, the previous value is kept,
			// which starts as "".
			if (lastLocation != null) locationUrl = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
			Logger.log("LOcation URL", locationUrl);
			imgMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The destination is the section summary followed by reference, language and
					// format, joined with "+"; the start point is whatever locationUrl held when
					// this row was drawn.
					String arguments = location.reference + "+" + location.language + "+" + location.format;
					String urlSource = "http://maps.google.co.in/maps?saddr=" + locationUrl + "&daddr=" + location.summary + "+" + arguments;
					Intent intent = !locationUrl.isEmpty() ? new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlSource)) : new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlSource));
					startActivity(intent);
				}
			});
			txtLocationName.setText(location.summary);
			// Joins the day names with commas, e.g. days 1 and 5 give "MON,FRI".
			if (days.length > 0) {
				String sourceString = "";
				for (int i = 0; i < days.length; i++) {
					String day = dayName(days[i]);
					if (i < days.length - 1) sourceString += day + ",";
					else sourceString += day;
				}
				txtLocationDetail.setVisibility(View.VISIBLE);
				txtLocationDetail.setText(sourceString);
				imgIndicator.setVisibility(View.VISIBLE);
			} else {
				// With no timings the arrow is hidden (INVISIBLE keeps its space) and the row
				// shows source, reference, language and format instead.
				imgIndicator.setVisibility(View.INVISIBLE);
				String employer = "";
				if (location.source != null && location.source.trim().length() > 0) employer += location.source + ", ";
				if (location.reference != null && location.reference.trim().length() > 0) employer += location.reference + ", ";
				boolean isLanguageAdded = false;
				if (location.language != null && location.language.trim().length() > 0) {
					employer += location.language + ", ";
					isLanguageAdded = true;
				}
				if (location.format != null && location.format.trim().length() > 0) {
					// A format that repeats the language is not added again, and the trailing ", "
					// is removed, e.g. source A, reference B, language X, format x gives "A, B, X"
					// rather than "A, B, X, x".
					if (isLanguageAdded && location.format.equalsIgnoreCase(location.language.trim())) {
						employer = employer.trim().substring(0, employer.trim().length() - 1);
					
					} else {
						employer += location.format;
					}
				}
				// With a summary, the name line shows the summary and the detail line shows the
				// address parts; without one, the address parts move into the name line.
				if (location.summary != null && !location.summary.trim().equals("")) {
					txtLocationDetail.setVisibility(View.VISIBLE);
					txtLocationDetail.setText(employer);
				} else {
					txtLocationName.setText(employer);
					txtLocationDetail.setVisibility(View.GONE);
				}
			}
			convertView.setOnClickListener(null);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Maps 1 to 7 to MON to SUN; any other value gives "".
		 */
		private String dayName(int day) {
			String dayName = "";
			if (day == 1) dayName = "MON";
			else if (day == 2) dayName = "TUE";
			else if (day == 3) dayName = "WED";
			else if (day == 4) dayName = "THU";
			else if (day == 5) dayName = "FRI";
			else if (day == 6) dayName = "SAT";
			else if (day == 7) dayName = "SUN";
			return dayName;
		}

		/**
		 * Reformats a "dd MMM, yyyy hh:mm:ss a" string into its time alone, e.g. a time part of
		 * 06:30:00 PM gives "6:30PM"; unparseable input gives "".
		 */
		private String formatTime(String dateTime) {
			SimpleDateFormat timeFormat;
			String formattedTime = "";
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
				timeFormat = new SimpleDateFormat("h:mma");
				formattedTime = timeFormat.format(sdf.parse(dateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return formattedTime;
		}
	}
}
