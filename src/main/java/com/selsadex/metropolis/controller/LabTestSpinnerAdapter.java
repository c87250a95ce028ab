/*
 * Shows spinner items either as a plain string or as a PatientRecord with a title and a formatted
 * price line beneath it. The closed spinner and its drop-down rows both go through getSpinnerView.
 * That method inflates the item layout only when no recycled view is given, and keeps the two text
 * views in a SpinnerViewHolder stored as the view's tag.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsadex.metropolis.R;
import com.selsadex.model.AppUtils;
import com.selsadex.model.PatientRecord;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Items must be String or PatientRecord, because every non-String item is cast to PatientRecord
 * when its row is bound.
 */
public class LabTestSpinnerAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater inflater;
    private NumberFormat priceFormat;

    public LabTestSpinnerAdapter(Context context, ArrayList<T> items) {
        super(context, R.layout.layout_spnr_item_lab_test, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One formatter is fetched here and reused for every row's price.
        priceFormat = AppUtils.getPriceFormat();
    }

    private View getSpinnerView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_spnr_item_lab_test, parent, false);

            viewHolder = new SpinnerViewHolder();
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.txtStateCityName);
            viewHolder.subtitleText = (TextView) convertView.findViewById(R.id.txtSubTitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SpinnerViewHolder) convertView.getTag();
        }

        // A null item leaves the recycled view's earlier text and visibility unchanged.
        T item = getItem(position);
        if (item != null) {
            if (item instanceof String) {
                viewHolder.titleText.setText((String) item);
                // The subtitle is hidden explicitly because a recycled view may still show a price
                // from a PatientRecord row.
                viewHolder.subtitleText.setVisibility(View.GONE);
            } else {
                viewHolder.titleText.setText(((PatientRecord) item).title);
                // Only a positive rating shows the subtitle. A record rated 0 or below shows just
                // its title, and its subtitle is hidden again in case the view was recycled.
                if (((PatientRecord) item).rating > 0) {
                    viewHolder.subtitleText.setVisibility(View.VISIBLE);
                    viewHolder.subtitleText.setText(priceFormat.format(((PatientRecord) item).rating));
                } else {
                    viewHolder.subtitleText.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getSpinnerView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getSpinnerView(position, convertView, parent);
    }
}
