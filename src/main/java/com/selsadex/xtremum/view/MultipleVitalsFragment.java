/*
 * Shows a family member's vitals as one row per vital group and opens the vital history screen for
 * adding or reviewing readings. Once the host activity exists, the fragment gets the patient and
 * the database singleton and asks the application context for the patient's vitals model. If that
 * model is still syncing, the fragment registers as its batch listener, and onBatchLoaded rebuilds
 * the rows on the UI thread. renderVitals reads the model's byGroup map and the database's group
 * definitions, so both must be set before it runs. The header add button and each row's tap launch
 * PatientVitalHistoryActivity with the patient and group as extras.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.BatchCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.FileMeta;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Vital;
import com.selsadex.model.VitalMeasurement;
import com.selsadex.model.VitalsModel;
import com.selsadex.view.PatientRegistration;
import com.selsadex.view.PopupDialogRight;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Acts as the click handler for its own header buttons and as the batch callback the vitals model
 * notifies after loading.
 */
public class MultipleVitalsFragment extends Fragment  implements View.OnClickListener, BatchCallback
{
	private LinearLayout vitalsContainer;
	private LayoutInflater layoutInflater;  
	private Context context;
	private VitalsModel memberVitalsData;
	private Typeface semiboldFont, regularFont, lightFont;
	private AppPreferences vitalsController;
	PatientRegistration patientInfo;
	MetropolisDatabase vitalsRepository;
	/**
	 * Maps group kind to reading date to vital id to Vital, taken from memberVitalsData.byGroup on
	 * each render; a group with no readings has no entry.
	 */
	HashMap<Integer, LinkedHashMap<Date,LinkedHashMap<Integer, Vital>>>vitalsByGroup;
	Point screenPoint;
	Activity activity;
	private ProgressBar loadingBar;

	private LinearLayout leftHeaderLayout;
	private ImageButton backButton;
	private ImageView leftHeaderIcon;
	/**
	 * Rebuilds the whole list: for each group from the database it inflates a row that is either
	 * an add prompt or the latest readings with their age.
	 */
	private void renderVitals()
	{	
		// Clearing first keeps repeated renders (after loading or an activity result) from
		// stacking duplicate rows.
		vitalsContainer.removeAllViews();
		this.vitalsByGroup=memberVitalsData.byGroup;
		final ArrayList<FileMeta>groupItems=this.vitalsRepository.getVitalGroups();
		for(int i=0;i<groupItems.size();i++)
		{
			final FileMeta fileMeta=groupItems.get(i);
			// Null when the patient has no readings in this group.
			LinkedHashMap<Date, LinkedHashMap<Integer, Vital>> allReadings=vitalsByGroup.get(fileMeta.kind);
			HashMap<Integer, VitalMeasurement> chartValues=vitalsRepository.getVitalGroupItemMap(fileMeta.kind);
			View vital_row = layoutInflater.inflate(R.layout.vital_row, null);
			RelativeLayout rltVitalLabel=(RelativeLayout)vital_row.findViewById(R.id.rltVitalLabel);
			RelativeLayout rltAddVital=(RelativeLayout)vital_row.findViewById(R.id.rltAddVital);
			
			// A group that defines measurements but has no readings shows only the add prompt; a
			// group with no measurements and no readings falls to the else branch and shows an
			// empty labelled row.
			if(chartValues.size()>0 && allReadings==null)
			{
				rltVitalLabel.setVisibility(View.GONE);
				rltAddVital.setVisibility(View.VISIBLE);
				TextView txtAddVital = (TextView) vital_row.findViewById(R.id.txtAddVital);
				txtAddVital.setTypeface(regularFont);
				txtAddVital.setText("Add("+fileMeta.title+")");
				
				rltAddVital.setOnClickListener(new View.OnClickListener() 
				{				
					@Override
					public void onClick(View v) 
					{
						Intent vitalHistory = new Intent(activity.getApplicationContext(), PatientVitalHistoryActivity.class);
						vitalHistory.putExtra("patientId", patientInfo.version);
						vitalHistory.putExtra("groupId", fileMeta.kind);
						vitalHistory.putExtra("groupName", fileMeta.title);
						vitalHistory.putExtra("action", "AddVital");
						MultipleVitalsFragment.this.startActivity(vitalHistory);
					}
				});
			}
			else
			{
				rltVitalLabel.setVisibility(View.VISIBLE);
				rltAddVital.setVisibility(View.GONE);
				
				LinearLayout layoutVitals = (LinearLayout)vital_row.findViewById(R.id.lnrVitals);
				TextView txtGroupName = (TextView) vital_row.findViewById(R.id.txtGroupName);
				TextView txtDateTime = (TextView) vital_row.findViewById(R.id.txtDateTime);
				txtGroupName.setTypeface(regularFont);
				txtDateTime.setTypeface(regularFont);
				txtGroupName.setText(fileMeta.title);
				layoutVitals.setTag(((Integer)fileMeta.kind));
				
				String dateTime= "";
				
				// The list keeps the map's iteration order, so the last element is the last date
				// inserted into the map.
				ArrayList<Date> sortedDates=allReadings==null ? new ArrayList<Date>() : new ArrayList<Date>(allReadings.keySet());
				final ArrayList<Integer> vitalIds = new ArrayList<Integer>();
				
				if(sortedDates.size()>0)
				{
					// readings of the most recent date
					LinkedHashMap<Integer, Vital> dateReadings=allReadings.get(sortedDates.get(sortedDates.size()-1));
					
					// Kept final so the row's click listener can pass the same ids as the
					// "vitalsId" extra.
					vitalIds.addAll(new ArrayList<Integer>(dateReadings.keySet()));
					for(int k=0;k<vitalIds.size();k++)
					{
						Vital vitalDetail=dateReadings.get(vitalIds.get(k));
						VitalMeasurement chartObj=chartValues.get(vitalDetail.vitalId);
						
						View vital_value = layoutInflater.inflate(R.layout.vital_value, null);
						// Zero width with weight 1 splits the row's width equally among the
						// readings of that date.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1);
						vital_value.setLayoutParams(layoutParams);
						
						TextView txtVitalName = (TextView) vital_value.findViewById(R.id.txtVitalName);
						TextView txtVitalUnit = (TextView) vital_value.findViewById(R.id.txtVitalUnit);
						TextView txtVitalValue = (TextView) vital_value.findViewById(R.id.txtVitalValue);				
						ImageView imgPulse = (ImageView) vital_value.findViewById(R.id.imgPulse);
						
						String unit=chartObj.unit.toUpperCase();
						// The entry labelled "PLS" shows the pulse icon in place of the
						// upper-cased unit text.
						if(chartObj.label.equals("PLS"))
						{
							txtVitalName.setVisibility(View.GONE);
							imgPulse.setVisibility(View.VISIBLE);
						}
						else
						{
							txtVitalName.setText(unit);
							txtVitalName.setVisibility(View.VISIBLE);
							imgPulse.setVisibility(View.GONE);
						}
						
						// Each reading's chart entry is looked up by the Vital's vitalId, not by
						// the map key.
						txtVitalValue.setTag(chartObj.systolic);
						
						if(vitalDetail!=null)
						{
							float value = vitalDetail.value;
							Logger.log("TAG", "VITAL, value = "+value);
							// Each reading overwrites dateTime, so the age label uses the
							// updatedDate of the last reading iterated.
							dateTime=vitalDetail.updatedDate;
		
							Logger.log("TAG", "VITAL, vitalDetail.getFromValue() = "+chartObj.height);
							Logger.log("TAG", "VITAL, vitalDetail.getToValue() = "+chartObj.bmi);
							
							// Inclusive range check: with bounds 60 and 100, a value of 100 gets
							// the normal colour and 101 the abnormal one.
							if(value >= chartObj.height && value <= chartObj.bmi)
							{
								Logger.log("TAG", "VITAL, in If");
								txtVitalValue.setTextColor(context.getResources().getColor(R.color.VitalNameColor));
							}
							else
							{
								Logger.log("TAG", "VITAL, in Else");
								txtVitalValue.setTextColor(context.getResources().getColor(R.color.AbnormalVitalValue));
							}
							// Whole values drop the fraction: 72.0 shows as "72", while 36.6 shows
							// as "36.6".
							if(value%1 ==0)
							{
								int newValue = (int) value;
								txtVitalValue.setText(""+newValue);
							}
							else
							{
								txtVitalValue.setText(String.valueOf(value));
							}	
						}				
						txtVitalUnit.setText(chartObj.comment);				
						// Hides the divider on the reading whose index equals the last index of
						// the group's chart map; with three chart entries, the reading at k = 2
						// loses its line.
						if(k==chartValues.size()-1)
						{
							vital_value.findViewById(R.id.viewVerticalLine).setVisibility(View.GONE);
						}
						
						layoutVitals.addView(vital_value);
					}
						
				}
					
				// The current time is formatted and re-parsed with the same seconds-level pattern,
				// so both instants compare at the same precision; dateTime must match "dd MMM,
				// yyyy hh:mm:ss a".
				try
				{
					Calendar cal = Calendar.getInstance();
	    			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
	    			String currentDateTimeString = sdf.format(cal.getTime());
			
	    			SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
	    			SimpleDateFormat outputFormatter =  new SimpleDateFormat("dd MMM, yyyy hh:mm a");
	    			java.util.Date lastSyncTime = formatter.parse(dateTime);
			    	java.util.Date checkTime = formatter.parse(currentDateTimeString);
			    	long timeDifference = checkTime.getTime() - lastSyncTime.getTime();
					// Integer division truncates: 23 hours gives 0 and "today", 47 hours gives 1
					// and "1 days ago". When there were no readings, dateTime is still empty,
					// parsing throws, and the label keeps its layout text.
					long daysDifference = timeDifference / (1000l * 60 * 60 * 24);
					if(daysDifference != 0)
						txtDateTime.setText(""+daysDifference + " days ago");
					else
						txtDateTime.setText("today");
	   	        } catch (ParseException e) 
	   	        {
	   	            e.printStackTrace();
	   	        }
				
				// Opens the history screen for this group without the "AddVital" action, passing
				// the ids shown in the row.
				layoutVitals.setOnClickListener(new View.OnClickListener()
				{						
					@Override
					public void onClick(View v) 
					{
						Intent vitalHistory = new Intent(activity.getApplicationContext(), PatientVitalHistoryActivity.class);
						vitalHistory.putExtra("patientId", patientInfo.version);
						vitalHistory.putExtra("groupId", fileMeta.kind);
						vitalHistory.putExtra("groupName", fileMeta.title);
						vitalHistory.putIntegerArrayListExtra("vitalsId", vitalIds);
						MultipleVitalsFragment.this.startActivity(vitalHistory);
					}
				});
			}			
			vitalsContainer.addView(vital_row);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only binds views and listeners here; data loading waits for onActivityCreated, where the
		// host activity is available.
		View rootView = inflater.inflate(R.layout.member_vitals_fragment, container, false);
		
		View includeHeaderMember = rootView.findViewById(R.id.inHeader);
		this.leftHeaderIcon= (ImageView) includeHeaderMember.findViewById(R.id.imgLeftHeader);	
		TextView txtHeaderTitle = (TextView)includeHeaderMember.findViewById(R.id.txtHeaderTitle);
		ImageView imgRightHeader = (ImageView)includeHeaderMember.findViewById(R.id.imgRightHeader);		
		
		txtHeaderTitle.setText("Vitals");
		imgRightHeader.setVisibility(View.VISIBLE);
		imgRightHeader.setImageResource(R.drawable.ic_add_green); 
		// Both the add button and the back button route to this fragment's onClick, which switches
		// on the view id.
		imgRightHeader.setOnClickListener(this);
		
		this.vitalsContainer = (LinearLayout) rootView.findViewById(R.id.lnrVitalsContainer);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pbVitalsLoading);
		this.backButton = (ImageButton) rootView.findViewById(R.id.imgDownBack);
		this.leftHeaderLayout = (LinearLayout)rootView.findViewById(R.id.lnrLeftHeader);
		
		backButton.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Every later step depends on the activity, so nothing is loaded or rendered when it is
		// null.
		activity = getActivity();
		if(activity!=null)
		{
			this.layoutInflater = activity.getLayoutInflater();
			this.context = activity.getApplicationContext();
			// The host is cast to MyFamilyMemberMasterActivity; the patient's version field is the
			// key used to load vitals and is sent as "patientId".
			patientInfo=((MyFamilyMemberMasterActivity)activity).member;
			
			this.vitalsRepository=MetropolisDatabase.getInstance(context);
			this.vitalsRepository.getDatabase();
			vitalsController = AppPreferences.getInstance(context);
			
			// When profileReturn is set, the back button replaces the header icon and the left
			// header area loses its background.
			if(((MyFamilyMemberMasterActivity)activity).profileReturn)
			{
				backButton.setVisibility(View.VISIBLE);
				this.leftHeaderIcon.setVisibility(View.GONE);
				leftHeaderLayout.setBackgroundResource(0);
				leftHeaderLayout.setOnClickListener(this);
			}
			else
			{
				backButton.setVisibility(View.GONE);
				this.leftHeaderIcon.setVisibility(View.VISIBLE);
			}
			loadingBar.setVisibility(View.VISIBLE);
			// The application context is cast to CoreSystemContext to get this patient's vitals
			// model.
			this.memberVitalsData = ((CoreSystemContext)context).getPatientVitals(context,this.patientInfo.version);
			
			// Only a model in the REFRESHED state registers this fragment and keeps the spinner
			// showing; any other state hides the spinner at once.
			if (this.memberVitalsData.groupId== VitalsModel.VitalsSyncState.REFRESHED)
				this.memberVitalsData.addListener(this);
			else
				loadingBar.setVisibility(View.GONE);
			
			// Fonts must exist before renderVitals, which applies regularFont to the row texts.
			this.regularFont=Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
			this.lightFont=Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
			this.semiboldFont=Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
				
			// Renders at once with whatever the model holds; a pending load triggers a second
			// render from onBatchLoaded.
			renderVitals();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops the model from calling back into a destroyed fragment.
		if (memberVitalsData != null) {
			memberVitalsData.listeners.remove(this);
		}
	}
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras)
    {
		Logger.log("TAG","RESULT, onActivityResult, requestCode = "+requestCode+" resultCode = "+resultCode);
		// Re-renders only for an OK result with request code 7.
		if (resultCode == Activity.RESULT_OK && requestCode==7)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					renderVitals();									
				}
			});
		}
    }
	@Override
	public void onBatchLoaded(ArrayList<Vital> objects)
	{
		// The state is marked LOADED even when the fragment is detached and the views are not
		// updated.
		memberVitalsData.groupId= VitalsModel.VitalsSyncState.LOADED;
		// Skips UI work if the views were never created or the fragment has lost its activity.
		if(!(loadingBar==null || getActivity()==null))
		{
			final Activity activity = getActivity();
			// The callback can arrive off the main thread, so view changes are posted to the UI
			// thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					loadingBar.setVisibility(View.GONE);
					renderVitals();
				}
			});
		}
	}
	@Override
	public void onClick(View v) 
	{		
		int id=v.getId();
		if(id==R.id.imgDownBack)
		{
			((MyFamilyMemberMasterActivity)activity).goBack();
		}
		else if(id==R.id.imgRightHeader)
		{
			// The button's on-screen position anchors the popup next to it.
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			this.screenPoint = new Point();
			screenPoint.x = location[0];
			screenPoint.y = location[1];
			// The popup lists every vital group with the same icon, and a chosen position indexes
			// back into this list.
			final ArrayList<FileMeta> list=vitalsRepository.getVitalGroups();
			String[] titles = new String[list.size()];
			int[] itemIcons = new int[list.size()];
			for(int i=0;i<list.size();i++)
			{
				FileMeta fileMeta=list.get(i);
				titles[i] = fileMeta.title;
				itemIcons[i] = R.drawable.popupwindow_ic_vitals;
			}
			if(screenPoint!=null)
			{
				final PopupDialogRight popup = new PopupDialogRight();
				popup.showListPopup(activity, screenPoint, titles, itemIcons, new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
					{
						popup.popupWindow.dismiss();
						FileMeta fileMeta = list.get(position);
						ArrayList<VitalMeasurement>chartValues=vitalsRepository.getVitalGroupItems(fileMeta.kind);
						
						Intent vitalHistory = new Intent(activity.getApplicationContext(), PatientVitalHistoryActivity.class);
						vitalHistory.putExtra("patientId", patientInfo.version);
						vitalHistory.putExtra("groupId", fileMeta.kind);
						vitalHistory.putExtra("groupName", fileMeta.title);
						// Uses the same rule as renderVitals: the add action is requested only for
						// a group that defines measurements but has no readings.
						if(chartValues.size()>0 && vitalsByGroup.get(fileMeta.kind)==null)
							vitalHistory.putExtra("action", "AddVital");
						MultipleVitalsFragment.this.startActivity(vitalHistory);
					}
				});
			}
		}
	}
}
