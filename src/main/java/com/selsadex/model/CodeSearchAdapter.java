/*
 * Supplies autocomplete suggestions by sending the typed text to a remote search endpoint and
 * turning each item of the reply's "reply" array into a SearchParams. The filter's
 * performFiltering builds the request and parses the reply. publishResults swaps in the new list
 * and copies it into the shared AppConstants.itemList, which getCount also rewrites on every call.
 * baseUrl, apiKeyParam, idKey and nameKey must be set before filtering runs, because they form the
 * request URL and choose the JSON fields. getItem returns an item's query text, so the view shows
 * the name.
 */
package com.selsadex.model;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches by making an API request. To be used with an AutoCompleteTextView.
 */
public final class CodeSearchAdapter extends ArrayAdapter implements Filterable {
	/**
	 * Replaced as a whole by each published result, never merged, so old suggestions vanish once a
	 * new search returns.
	 */
	private ArrayList<SearchParams> results = new ArrayList<SearchParams>(); private Context context;
	public String nameKey; public String baseUrl; public String apiKeyParam; public String idKey;
	ApiClient apiClient;

	public CodeSearchAdapter(Context mContext) {
		super(mContext, android.R.layout.simple_list_item_1);
		context = mContext;
	}

	@Override
	public int getCount() {
		// Other code reading AppConstants.itemList sees the same list this adapter is currently
		// counting.
		AppConstants.itemList = results;
		return this.results.size();
	}

	@Override
	public Filter getFilter() {
		Filter myFilter = new Filter() {
			@Override
			protected Filter.FilterResults performFiltering(CharSequence sequence) {
				Filter.FilterResults searchResults = new Filter.FilterResults();

				// With a null constraint no request is sent, and the empty FilterResults (null
				// values, count 0) leaves the old list in place while publishResults invalidates
				// the view.
				if (sequence != null) {
					JSONObject json = new JSONObject();
					try {
						json.put("searchQuery", sequence.toString());
						json.put("pageNo", "1");
						json.put("maxNoOfSearchResult", "100");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					apiClient = ApiClient.getInstance(context);
					// performFiltering runs on the Filter's worker thread, so this blocking call
					// stays off the UI thread.
					String responseFromHttpCall = ApiClient.getJsonRequest(json, baseUrl + "XtrWS/ClientAccess?&" + apiKeyParam + "=");

					JSONArray jArray = new JSONArray();
					JSONObject jObject;
					ArrayList<SearchParams> newResults = new ArrayList<SearchParams>();
					try {
						jObject = new JSONObject(responseFromHttpCall);
						// On a malformed reply jArray stays empty, so the new list below holds no
						// suggestions.
						jArray = new JSONArray(jObject.get("reply").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// A bad item ends the loop but keeps the items read before it; the new
						// list then replaces the old results.
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject json_data = jArray.getJSONObject(i);
							SearchParams nameObject = new SearchParams();
							// The numeric field named by idKey goes into status and the text named
							// by nameKey into query, which getItem returns.
							nameObject.status = json_data.getInt(idKey);
							nameObject.query = json_data.getString(nameKey);
							newResults.add(nameObject);
						}
					} catch (Exception e) {
					}

					searchResults.values = newResults;
					searchResults.count = newResults.size();
				}

				return searchResults;

			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
				if (results != null && results.values != null) {
					CodeSearchAdapter.this.results = (ArrayList<SearchParams>) results.values;
					AppConstants.itemList = CodeSearchAdapter.this.results;
				}
				// A search that yields no items invalidates the view instead of refreshing it.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return myFilter;

	}

	@Override
	public Object getItem(int position) {
		return results.get(position).query;
	}
}
