/*
 * Lists recent lab-test orders, one row per RecentLabTest, showing the location, a reformatted
 * date and a short summary of the ordered tests. getView inflates the row layout only when no
 * recycled view is given and keeps its text views in a RecentLabTestViewHolder tag. On every bind
 * the location, date and test text are rewritten, so a recycled row does not keep them. The price
 * view is hidden when a row is first built, although its text is still set on later binds.
 */
package com.selsadex.metropolis.controller;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selsadex.metropolis.R;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.ContactInfo;
import com.selsadex.xtremum.TypefaceTextView;

import java.util.ArrayList;

public final class RecentLabTestAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list object, so the adapter reads whatever
     * that list holds when it is asked for rows.
     */
    public ArrayList<RecentLabTest> items = new ArrayList<>();

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Shared across calls and reassigned in each getView to the holder of the row being bound.
     */
    private RecentLabTestViewHolder holder;

    /**
     * Creates the adapter for the given recent lab test rows.
     */
    public RecentLabTestAdapter(Activity activity, ArrayList<RecentLabTest> items) {
        this.activity = activity;
        this.items = items;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RecentLabTest item = items.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.recent_lab_test_row, null, false);
            holder = new RecentLabTestViewHolder();
            holder.locationText = (TypefaceTextView) view.findViewById(R.id.txtLocationName);
            holder.labTestText = (TypefaceTextView) view.findViewById(R.id.txtLabtest);
            holder.priceText = (TypefaceTextView) view.findViewById(R.id.txtLabtestPrice);
            holder.dateText = (TypefaceTextView) view.findViewById(R.id.txtDate);

            // The test summary is limited to four lines, with an ellipsis at the end when it is
            // cut.
            holder.labTestText.setMaxLines(4);
            holder.labTestText.setEllipsize(TextUtils.TruncateAt.END);

            holder.priceText.setVisibility(View.GONE);

            view.setTag(holder);
        } else {
            holder = (RecentLabTestViewHolder) view.getTag();
        }

        // Each field is written when it is non-null and not blank; location and date are cleared otherwise.
        if (item.locationName != null && item.locationName.trim().length() > 0) {
            holder.locationText.setText(item.locationName);
        } else {
            holder.locationText.setText("");
        }
        if (item.price != null && item.price.trim().length() > 0) {
            // A blank price leaves the recycled row's previous price text, which stays hidden.
            holder.priceText.setText(item.price);
        }
        if (item.date != null && item.date.trim().length() > 0) {
            // Converts the stored date from AppConstants.dateTimeFormat into the "dd MMM, yyyy"
            // display pattern.
            String formattedDate = AppUtils.convertDateFormat(item.date, AppConstants.dateTimeFormat, "dd MMM, yyyy");
            holder.dateText.setText(formattedDate);
        } else {
            holder.dateText.setText("");
        }

        ArrayList<ContactInfo> tests = new ArrayList<>();
        String testNames = "";

        tests = item.labTests;
        if (tests != null && tests.size() > 0) {
            // Joins at most the first three test titles with ", ". For example, five tests A to E
            // give "A, B, C", and the next step appends " +2 More".
            for (int i = 0; i < 3; i++) {
                if (i < tests.size()) {
                    if (i == 0) {
                        testNames = tests.get(i).title;
                    } else {
                        testNames += ", " + tests.get(i).title;
                    }
                }
            }
            if (tests.size() > 3) {
                testNames += " +" + (tests.size() - 3) + " More";

            }
        }

        // If there are no tests, the row's test text is cleared.
        if (testNames != null && testNames.trim().length() > 0) {
            holder.labTestText.setText(testNames);
        } else {
            holder.labTestText.setText("");
        }

        return view;
    }

    /**
     * Holds the views of one row.
     */
    private final class RecentLabTestViewHolder {
        TypefaceTextView locationText;
        TypefaceTextView labTestText;
        TypefaceTextView priceText;
        TypefaceTextView dateText;
    }

}
