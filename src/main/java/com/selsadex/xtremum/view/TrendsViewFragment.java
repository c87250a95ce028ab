/*
 * Fragment that draws one time chart of vital readings for the keys passed to newInstance.
 * newInstance packs the keys, group name and id into the arguments, and onCreateView finds the
 * chart container. onActivityCreated then reads the arguments and pulls each key's date-to-value
 * map, the shared date list and the string caches from the hosting PatientVitalHistoryActivity. It
 * builds one line series per key and adds the chart to the container. The host must be that
 * activity, and its date list must be non-empty.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsadex.model.AppUtils;
import com.selsadex.model.custom.views.ChartBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TrendsViewFragment extends Fragment
{
	private Activity activity;
	private LinearLayout container;

	
	private ArrayList<Date> dates;
	private HashMap<String, HashMap<Date, Double>> valuesByKey;
	private ArrayList<HashMap<Date, Double>> seriesValues = new ArrayList<>();
	private String unit ;
	private String normalRange;

	private String groupName;
	private int groupId;

	/**
	 * One colour per series. onActivityCreated indexes this by key position, so at most two keys
	 * can be charted.
	 */
	private int[] seriesColors = new int[] {Color.parseColor("#00BFF3"), Color.MAGENTA};

	private ArrayList<String> vitalKeys;

	public static TrendsViewFragment newInstance(String groupName, int groupId, ArrayList<String> vitalKeys)
	{
		TrendsViewFragment fragment = new TrendsViewFragment();
		Bundle arguments = new Bundle();

		arguments.putStringArrayList("vitalKeys", vitalKeys);
		arguments.putString("groupName", groupName);
		arguments.putInt("groupId", groupId);

		fragment.setArguments(arguments);
		return fragment;
	}

	@SuppressWarnings("unused")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{ 
		super.onActivityCreated(savedInstanceState);



		activity = getActivity();
		vitalKeys = getArguments().getStringArrayList("vitalKeys");
		groupName = getArguments().getString("groupName");
		groupId = getArguments().getInt("groupId");


		// Every key passed in must be present in this map, because each series' values are read
		// from it without a null check.
		valuesByKey = ((PatientVitalHistoryActivity) activity).getValueHistory();

		String[] seriesNames = new String[vitalKeys.size()];
		int[] colors = new int[vitalKeys.size()];

		seriesValues.clear();
		for(int i = 0; i < vitalKeys.size(); i++)
		{
			seriesValues.add(valuesByKey.get(vitalKeys.get(i)));
			seriesNames[i] = vitalKeys.get(i);
			colors[i] = seriesColors[i];
			// These are overwritten on every pass, so unit and normalRange end up holding the last
			// key's entries.
			unit = PatientVitalHistoryActivity.stringCache.get(vitalKeys.get(i));
			normalRange = PatientVitalHistoryActivity.secondaryStringCache.get(vitalKeys.get(i));
		}

		dates = ((PatientVitalHistoryActivity)activity).getDates(); 
		ArrayList<Date> dates = this.dates;
		ArrayList<HashMap<Date, Double>> seriesValues = this.seriesValues;

		// Clears any chart from an earlier run so that charts don't stack in the container.
		container.removeAllViews();

		ChartBuilder builder = new ChartBuilder(activity);

		Collections.sort(dates, new ChartBuilder.AscendingDateComparator(builder));

		// After the sort, the first and last dates bound the x axis, each widened by one day. For
		// example, readings spanning day 3 to day 7 give an axis from day 2 to day 8.
		Date lowest = dates.get(0);
		Date highest = dates.get(dates.size() - 1);
		long oneDayMillis = 60 * 60 * 24 * 1000;
		long lowestMillis = lowest.getTime() - oneDayMillis;
		long highestMillis = highest.getTime() + oneDayMillis;

		double lowestValue = Double.MAX_VALUE;
		// This starts at zero, so the maximum is never below 0 even if every reading is negative.
		// The minimum starts at the largest double and drops to the lowest reading.
		double highestValue = 0.0;

		int dentisyTextSize = 15;

		for (int index = 0; index < colors.length; index ++)
		{
			int color = colors[index];

			XYSeriesRenderer r = new XYSeriesRenderer();
			r.a = color;
			r.m = PointStyle.CIRCLE;
			r.n = 10;

			r.k = true;

			r.o = AppUtils.dpToPx(builder.context, 2);

			r.b = true;
			r.j = true;
			r.a = color;

			r.f = AppUtils.dpToPx(builder.context, dentisyTextSize);
			r.d_3 = AppUtils.dpToPx(builder.context, dentisyTextSize);
			r.c = AppUtils.dpToPx(builder.context, 10);

			HashMap<Date, Double> currentValues = seriesValues.get(index);
			ArrayList<Double> sortableValues = new ArrayList<>(currentValues.values());

			Collections.sort(sortableValues, new ChartBuilder.DescendingValueComparator(builder));

			Collections.sort(sortableValues, new ChartBuilder.AscendingValueComparator(builder));

			// Folds this series' first and last sorted values into the running minimum and maximum
			// across all series.
			lowestValue = (sortableValues.get(0) < lowestValue) ? sortableValues.get(0) : lowestValue;
			highestValue = (sortableValues.get(sortableValues.size() - 1) > highestValue) ? sortableValues.get(sortableValues.size() - 1) : highestValue;
			TimeSeries xySeries = new TimeSeries(seriesNames[index]);


			for (int dateIndex = 0; dateIndex < dates.size(); dateIndex++)
			{
				Date date = dates.get(dateIndex);
				Double value = currentValues.get(date);

				// The date list is shared by all series, so a date this key has no reading for is
				// skipped rather than plotted as zero.
				if (value != null)
				{
					xySeries.add(date, value);
				}
			}

			builder.dataset.a(xySeries);
			builder.renderer.s.add(r);
		}

		builder.renderer.a(lowestMillis, 0);
		builder.renderer.b(highestMillis, 0);

		// Both margins come from the highest value, so the lower bound is widened by the same
		// amount as the upper.
		int minusMargin = ChartBuilder.getAxisMargin(highestValue);
		int plusMargin = ChartBuilder.getAxisMargin(highestValue);

		builder.renderer.c(lowestValue - minusMargin, 0);
		builder.renderer.d(highestValue + plusMargin, 0);

		builder.renderer.e();

		// These limits pad one more day and twice the margin beyond the bounds set above. For
		// example, with margin 5 and values 60 to 120, y runs from 50 to 130 here versus 55 to 125
		// before.
		double minX = lowestMillis - oneDayMillis;
		double maxX = highestMillis + oneDayMillis;
		double minY = lowestValue - (minusMargin * 2);
		double maxY = highestValue + (plusMargin * 2);

		double[] limits= new double[]{minX, maxX, minY, maxY};

		builder.renderer.U = limits;

		Context context = builder.context;
		XYMultipleSeriesDataset dataset = builder.dataset;
		XYMultipleSeriesRenderer renderer = builder.renderer;

		if (dataset == null || renderer == null || dataset.a() != renderer.a())
		{
			throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
		}

		TimeChart timeChart = new TimeChart(dataset, renderer);
		// date format of the x axis labels
		timeChart.a = "dd MMM\n h:mm a";

		GraphicalView chart = new GraphicalView(context, timeChart);

		chart.setBackgroundColor(builder.context.getResources().getColor(R.color.White));
		
		container.addView(chart);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// This runs before onActivityCreated, which relies on the container field set here.
		View trendsViewFragment = inflater.inflate(R.layout.fragment_trends_view, container, false);
		this.container = (LinearLayout) trendsViewFragment.findViewById(R.id.lnrTrendsViewContainer);

		return trendsViewFragment;
	}
}
