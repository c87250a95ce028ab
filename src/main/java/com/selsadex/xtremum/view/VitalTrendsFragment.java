/*
 * Fragment that pages through trend charts for the vital types of the hosting
 * PatientVitalHistoryActivity, with one tab per page. onCreateView sets up the tab strip and
 * pager. onActivityCreated reads the vital list, group name and id from the activity, attaches
 * VitalPagerAdapter and the tab highlighting, and hides the activity's right icon. The adapter
 * turns each page index into a list of vital keys and hands it to TrendsViewFragment.newInstance,
 * with the "Blood Pressure" group mapped specially.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.model.VitalMeasurement;
import com.selsadex.model.custom.views.XtrSlidingTabStrip;
import com.selsadex.metropolis.CustomViewPager;

import java.util.ArrayList;

public class VitalTrendsFragment extends Fragment
{
	private Activity activity;

	private XtrSlidingTabStrip tabStrip;
	private CustomViewPager viewPager;
	private VitalPagerAdapter pagerAdapter;
	private ArrayList<VitalMeasurement> vitals;
	private TextView selectedTab;
	private String groupName;
	private int groupId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		vitals = new ArrayList<>(((PatientVitalHistoryActivity)activity).getVitalTypes().values());
		groupName = ((PatientVitalHistoryActivity) activity).groupName;
		groupId = ((PatientVitalHistoryActivity) activity).groupId;
		pagerAdapter = new VitalPagerAdapter(getChildFragmentManager());
		// A limit equal to the vital count keeps every page's view held instead of destroyed as
		// the user moves between tabs.
		viewPager.setOffscreenPageLimit(vitals.size());
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		// The strip's first child is the row of tab TextViews; tab 0 starts highlighted in green
		// at 16 sp.
		LinearLayout childAt = ((LinearLayout)tabStrip.getChildAt(0));
		selectedTab = (TextView)childAt.getChildAt(0);
		selectedTab.setTextColor(getResources().getColor(R.color.pc_green_83BF1D));
		selectedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index){
				// The previous tab is reset to blue at 14 sp before the newly selected tab is
				// highlighted.
				if(selectedTab!=null)
				{
					selectedTab.setTextColor(getResources().getColor(R.color.pc_blue));
					selectedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
				LinearLayout childAt = ((LinearLayout)tabStrip.getChildAt(0));
				selectedTab = (TextView)childAt.getChildAt(index);
				selectedTab.setTextColor(getResources().getColor(R.color.pc_green_83BF1D));
				selectedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			@Override
			public void onPageScrollStateChanged(int i)
			{
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}
			
		});
		((PatientVitalHistoryActivity)activity).setRightIconButtonVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_vital_trends, container, false);
		tabStrip = (XtrSlidingTabStrip) view.findViewById(R.id.indicator);
		tabStrip.setShouldExpand(true);
		tabStrip.setBackgroundColor(getResources().getColor(R.color.pc_white));
		tabStrip.setIndicatorHeight(0);
		viewPager = (CustomViewPager) view.findViewById(R.id.viewPagerVital);
		viewPager.setSwipe(false);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// pagerAdapter is created in onActivityCreated, which runs before onResume.
		pagerAdapter.notifyDataSetChanged();
	}
	
	public final class VitalPagerAdapter extends FragmentPagerAdapter
	{ 
		public VitalPagerAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		@Override
		public float getPageWidth(int pageIndex)
		{
			return super.getPageWidth(pageIndex);
		}

		@Override
		public int getCount()
		{
			// Blood Pressure shows one page fewer than its vital count because BPD and BPS share
			// page 0. For example, three vital types give two pages.
			if(groupName.equalsIgnoreCase("Blood Pressure"))
			{
				return vitals.size()-1;
			}
			else
			{
				return vitals.size();

			}
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Other groups title each page with the vital's unit; Blood Pressure overrides the
			// first two titles.
			String title = vitals.get(position).unit;
			if(groupName.equalsIgnoreCase("Blood Pressure"))
			{
				if(position == 0)
				{
					title = "BP-Sys/BP-dia";
				}
				else if(position == 1)
				{
					title = "Pulse";
				}
			}
			return title;
		}

		@Override
		public Fragment getItem(int index)
		{
			ArrayList<String> vitalKeys = new ArrayList<>();
			if(groupName.equalsIgnoreCase("Blood Pressure"))
			{
				// Page 0 charts BPD and BPS together and page 1 charts PLS; any other Blood
				// Pressure index gets an empty key list.
				if(index==0)
				{
					vitalKeys.add("BPD");
					vitalKeys.add("BPS");

				}
				else if(index ==1)
				{
					vitalKeys.add("PLS");
				}
			}
			else
			{
				// Other groups chart one key, the vital's label at the same index.
				vitalKeys.add(vitals.get(index).label);
			}
			return TrendsViewFragment.newInstance(groupName, groupId, vitalKeys);
		}
	}
}
