package com.selsadex.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.model.Account2;
import com.selsadex.model.Alarm;
import com.selsadex.model.Allergy;
import com.selsadex.model.ApiClient;
import com.selsadex.model.LabTest;
import com.selsadex.model.Medication;
import com.selsadex.model.PatientRecord2;
import com.selsadex.model.Prescription;

import java.util.ArrayList;

/**
 * Drop-down adapter of an autocomplete search field. Each typed text is looked up on a
 * background thread, through the suggestionSource when one is set and otherwise through the
 * web service's sub-test search. The matches are shown one line each and handed to the
 * resultListener; when nothing matches a single "No result found" row is shown.
 */
public class SearchListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Receives the matches of each search, in the order of the rows.
	 */
	public interface ResultsListener {
		void onResultsChanged(ArrayList<? extends Object> results);
	}

	/** Text of the row shown when a search finds nothing. */
	private static final String NO_RESULT = "No result found";

	public ResultsListener resultListener;
	public SuggestionSource suggestionSource;

	private final Context context;
	private final String token;
	private final int rowLayout;
	private final String searchName;
	private final ProgressBar progressBar;
	private ArrayList<?> results = new ArrayList<Object>();
	private boolean searched;

	/**
	 * @param token the session token, used by the sub-test search
	 * @param rowLayout layout of one row: a TextView, or a layout holding android.R.id.text1
	 * @param searchName name of the search, used in log lines
	 * @param progressBar shown while a search runs; may be null
	 */
	public SearchListAdapter(Context context, String token, int rowLayout, String searchName,
			ProgressBar progressBar) {
		this.context = context;
		this.token = token;
		this.rowLayout = rowLayout;
		this.searchName = searchName;
		this.progressBar = progressBar;
	}

	/**
	 * An adapter with the platform's one-line drop-down row and no progress bar.
	 */
	public SearchListAdapter(Context context, String token, String searchName) {
		this(context, token, android.R.layout.simple_dropdown_item_1line, searchName, null);
	}

	@Override
	public int getCount() {
		return results.isEmpty() ? (searched ? 1 : 0) : results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.isEmpty() ? NO_RESULT : results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The text shown in the row at position: NO_RESULT for the placeholder row.
	 */
	public String getDisplayText(int position) {
		return results.isEmpty() ? NO_RESULT : displayText(results.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(rowLayout, parent, false);
		TextView text = findText(row);
		if (text != null) {
			text.setText(getDisplayText(position));
		}
		return row;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint == null || constraint.toString().trim().length() == 0) {
					return filterResults;
				}
				showProgress(true);
				ArrayList<?> found = search(constraint.toString().trim());
				filterResults.values = found;
				filterResults.count = found.size();
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults filterResults) {
				showProgress(false);
				if (filterResults == null || filterResults.values == null) {
					return;
				}
				results = (ArrayList<?>) filterResults.values;
				searched = true;
				if (resultListener != null) {
					resultListener.onResultsChanged(results);
				}
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return resultValue instanceof String ? (String) resultValue : displayText(resultValue);
			}
		};
	}

	private ArrayList<?> search(String query) {
		ArrayList<?> found = null;
		try {
			if (suggestionSource != null) {
				found = suggestionSource.getSuggestions(context.getApplicationContext(), query);
			} else {
				found = ApiClient.getInstance(context).searchSubtests(context, query, token);
			}
		} catch (RuntimeException e) {
			Logger.error("SearchListAdapter", searchName + " failed: " + e);
		}
		return found != null ? found : new ArrayList<Object>();
	}

	private void showProgress(final boolean visible) {
		if (progressBar != null) {
			progressBar.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	private static TextView findText(View row) {
		if (row instanceof TextView) {
			return (TextView) row;
		}
		View text = row.findViewById(android.R.id.text1);
		if (text instanceof TextView) {
			return (TextView) text;
		}
		if (row instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) row;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView child = findText(group.getChildAt(i));
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * The name a search result is listed under.
	 */
	private static String displayText(Object item) {
		if (item instanceof Allergy) {
			return ((Allergy) item).allergyName;
		} else if (item instanceof Alarm) {
			return ((Alarm) item).title;
		} else if (item instanceof Prescription) {
			return ((Prescription) item).description;
		} else if (item instanceof LabTest) {
			return ((LabTest) item).description;
		} else if (item instanceof Medication) {
			return ((Medication) item).brandName;
		} else if (item instanceof Account2) {
			return ((Account2) item).accountName;
		} else if (item instanceof PatientRecord2) {
			return ((PatientRecord2) item).lastName;
		}
		return String.valueOf(item);
	}
}
