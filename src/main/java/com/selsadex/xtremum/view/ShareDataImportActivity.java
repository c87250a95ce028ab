/*
 * Shows the medical data another party has shared with the patient and lets the user accept or
 * reject it. onCreate reads the share log id, sender name and patient id from the intent extras,
 * builds a SharedPatientData for that patient, installs a SyncListener on it and then sends a
 * getShareDataForShareLogId request, passing shareData to ApiRequests. When the listener fires,
 * the UI thread rebuilds the container with one header section per non-empty data set, drawing
 * vitals as groups by name and every other item as a row chosen by its type. The Import and
 * Discard buttons report the choice for the same share log id through shareData, and
 * finishActivity clears flagOne on the application context before finishing.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.Allergy;
import com.selsadex.model.Alarm;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LabResult;
import com.selsadex.model.LabTest;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Medication;
import com.selsadex.model.PatientRecord2;
import com.selsadex.model.SessionInfo;
import com.selsadex.model.SharedPatientData;
import com.selsadex.model.SharedPatientData.SyncListener;
import com.selsadex.model.SharedPatientData.VitalEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing medical information shared with the patient and letting the user import or discard it
 */
public class ShareDataImportActivity extends BaseActivity implements OnClickListener{

	private TextView headerLabel;
	private Button importButton, discardButton;
	
	private ArrayList<Medication> medications;
	private ArrayList<Allergy> documents;
	private ArrayList<Alarm> allergies;
	
	private Activity activity;
	private AppPreferences prefs;
	private MetropolisDatabase syncManager;

	private String token;	
	
	/**
	 * Both stay 0 when the launching intent carries no extras; shareLogId is sent with the initial
	 * request and again with the import or discard decision.
	 */
	private long patientId, shareLogId;
	
	Context appContext;
	private ProgressBar loadingBar;
	/**
	 * Sender name from the intent extras, placed in the title of every visit-history row; it is
	 * null when no extras were supplied.
	 */
	String sharedBy;
	
	/**
	 * Deals with clicks on individual View elements present in layout activity_import.xml
	 * 
	 * @param currentView View on which click event has occurred
	 */
	@Override
	public void onClick(View currentView) {
		
		int clickedViewId = currentView.getId();
		
		// Import sets flagOne on the application context and reports IMPORTED for this share log
		// id; finishActivity then sets flagOne back to false before finishing.
		if (clickedViewId == R.id.btnImport) {
			
			((CoreSystemContext)appContext).flagOne = true;
			
			shareData.sendImportOrDiscard(shareLogId, SharedPatientData.ImportAction.IMPORTED);
			finishActivity();
			
		} else if (clickedViewId == R.id.btnDiscard) {
			
			// Discard reports DISCARDED for the same share log id and closes; nothing is rendered
			// or stored locally here.
			shareData.sendImportOrDiscard(shareLogId, SharedPatientData.ImportAction.DISCARDED);	
			finishActivity();
		}
	}
	
	/**
	 * Button clicks and the back key close through here, so flagOne on the shared application
	 * context is cleared each time; the up button in onOptionsItemSelected calls finish directly
	 * and leaves flagOne unchanged.
	 */
	private void finishActivity(){
		CoreSystemContext c =(CoreSystemContext)appContext;			                	
		c.flagOne = false;
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The superclass back handling runs first, then flagOne is cleared and finish is
		// requested.
		super.onBackPressed();		
		finishActivity();
	}
	
	
	/**
	 * Called when activity is first created
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
	 *            null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Slides this screen in from the bottom while the outgoing screen uses empty_anim.
		overridePendingTransition(R.anim.bottom_in,R.anim.empty_anim);
		
		
		// Full screen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_import);

		// The casts to CoreSystemContext in onClick and finishActivity depend on this application
		// context being of that type.
		appContext = getApplicationContext();
		
		// Initialize the variables
		activity = ShareDataImportActivity.this;
		prefs = AppPreferences.getInstance(appContext);
		syncManager = MetropolisDatabase.getInstance (appContext);
		syncManager.getDatabase();
		token = prefs.getString("TOKEN");

		medications = new ArrayList<Medication>();
		documents = new ArrayList<Allergy>();
		allergies = new ArrayList<Alarm>();

		
		inflater = getLayoutInflater();
		
		//set layout param for each child view inside a medication(parent view)
		 childParams =new LinearLayout.LayoutParams( 0,LayoutParams.WRAP_CONTENT,1.0f);
		 childParams.leftMargin = childParams.rightMargin = AppUtils.dpToPx(appContext,2.0f);
		 
		 //set layout param for each divider inside a medication(parent view)
		 dividerParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(appContext, 1.0f), LayoutParams.MATCH_PARENT);
		
		
		// find the views
		loadingBar = (ProgressBar)findViewById(R.id.pbLoading);
		
		headerLabel = (TextView)findViewById(R.id.txtHeaderLabel);
		this.shareDataContainer = (LinearLayout)findViewById(R.id.lnrShareData);
		
		importButton = ((Button)findViewById(R.id.btnImport));
		discardButton = ((Button)findViewById(R.id.btnDiscard));
		
		importButton.setOnClickListener(this);
		discardButton.setOnClickListener(this);
		
		headerLabel.setText("Import medical information");
		
		Bundle extras = null;
		
		// Without extras, shareLogId and patientId keep 0 and sharedBy stays null, and those
		// values flow into the request, the SharedPatientData and the visit titles.
		if( (extras=getIntent().getExtras()) != null)
		{
			shareLogId = extras.getLong("shareLogId");
			sharedBy = extras.getString("sharedBy");
			patientId = extras.getLong("patientId");
			extras.getLong("patientPersonId");
		}
		
		// shareData holds the lists the listener reads and also sends the import or discard
		// decision from onClick.
		shareData = new SharedPatientData(activity,patientId);
		
		// Assigned before the request at the end of onCreate is sent, so the listener is already
		// set when shareData is handed to ApiRequests.
		shareData.listener = new SyncListener(){

			@Override
			public void onSyncComplete() 
			{
				// The progress bar is hidden on the calling thread, before the rendering is posted
				// to the UI thread.
				if(loadingBar != null) loadingBar.setVisibility(LinearLayout.GONE);
				
				runOnUiThread( new Runnable(){

					@Override
					public void run() {						
						
						// Clearing first means a repeated sync completion rebuilds the sections
						// instead of appending duplicates.
						ShareDataImportActivity.this.shareDataContainer.removeAllViews();
						
						// Collect the non-empty data sets in display order
						SharedPatientData data = shareData;
						// LinkedHashMap keeps insertion order, so sections appear from MEDICATION
						// down to VISIT HISTORY; an empty list gets no key, so no empty header is
						// drawn. The map holds the same list objects as shareData.
						LinkedHashMap<String, ArrayList<?>> datasetMap = new LinkedHashMap<String, ArrayList<?>>();
						
						if(data.medications.size() > 0) datasetMap.put("MEDICATION", data.medications);
						if(data.labs.size() > 0) datasetMap.put("LABTEST", data.labs);
						if(data.allergies.size() > 0) datasetMap.put("ALLERGY", data.allergies);
						if(data.problems.size() > 0) datasetMap.put("PROBLEM", data.problems);
						if(data.documents.size() > 0) datasetMap.put("DOCUMENTS", data.documents);
						if(data.vitalEntries.size() > 0) datasetMap.put("VITALS", data.vitalEntries);
						if(data.clinicalPdfs.size() > 0) datasetMap.put("VISIT HISTORY", data.clinicalPdfs);
						
						for(String key:datasetMap.keySet())
						{
							@SuppressWarnings("unchecked")
							ArrayList<Object> childs = (ArrayList<Object>) datasetMap.get(key);
							
							// One header view per data set, titled with the map key; its selection
							// checkbox is hidden, so items cannot be picked one by one.
							View shareHeaderView = inflater.inflate(R.layout.share_data_view, null);
							
							CheckBox checkBoxSelection = (CheckBox) shareHeaderView.findViewById(R.id.chkSelect);
							
							TextView headerLabel = (TextView) shareHeaderView.findViewById(R.id.txtHeader);
							headerLabel.setText(key);
							
							checkBoxSelection.setVisibility(CheckBox.GONE);
							
							LinearLayout childContainer = (LinearLayout) shareHeaderView.findViewById(R.id.lnrChilds);
							
							if(key.equals("VITALS")) //Group the vital values by group name
							{
								// Sorting by vitalName puts readings of the same vital next to
								// each other, which the grouping loop below needs; because childs
								// is the shareData list itself, vitalEntries stays in this order
								// afterwards.
								Collections.sort(childs, new Comparator<Object>(){

									@Override
									public int compare(Object o1,Object o2) {
										
										return ((VitalEntry)o1).vitalName.compareTo(((VitalEntry)o2).vitalName);
									}});
								
								// The current group name starts empty; lnrVitals points at the
								// current group's value strip and receives every reading until the
								// name changes.
								String tempVitalGroupName = "";
								LinearLayout lnrVitals = null;
								
								for (int j=0; j<childs.size(); j++)
								{
									// Example: sorted names Pulse, Pulse, Weight produce two group
									// rows, the first holding two value cells and the second one.
									Object eachRow = childs.get(j);
									
									//When there is a new group create a new child item
									if(!tempVitalGroupName.equals(((VitalEntry)eachRow).vitalName))
									{
										// Each group reuses the expandable_list_child layout with
										// the medication block hidden and the vital block shown; a
										// 1dp light grey divider follows every group, including
										// the last.
										RelativeLayout parentContentLayout = (RelativeLayout) inflater.inflate( R.layout.expandable_list_child, null);
										CheckBox chkBox = (CheckBox) parentContentLayout.findViewById(R.id.chkSelect);
										chkBox.setVisibility(CheckBox.GONE);
										
										//Link the vital and medication contents.
										LinearLayout lnrMedication = (LinearLayout) parentContentLayout.findViewById(R.id.lnrMedicationContent);
										RelativeLayout rltVital = (RelativeLayout) parentContentLayout.findViewById(R.id.rltVital);
										lnrVitals = (LinearLayout) parentContentLayout.findViewById(R.id.lnrVitals);
										
										lnrMedication.setVisibility(LinearLayout.GONE);//To not show medication content
										rltVital.setVisibility(LinearLayout.VISIBLE); //To show vital content
										
										TextView txtGroupName = (TextView) parentContentLayout.findViewById(R.id.txtLabel);
										tempVitalGroupName = ((VitalEntry)eachRow).vitalName;
										txtGroupName.setText(((VitalEntry)eachRow).vitalName);
										
										
										childContainer.addView(parentContentLayout);
										
										View divider = new View(appContext);
										divider.setBackgroundColor(Color.LTGRAY);
										divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
												AppUtils.dpToPx(appContext,1.0f)));
										
										childContainer.addView(divider);
										
									}
									
									VitalEntry vitalEntry = (VitalEntry)eachRow;
									
									// Each reading becomes a cell of weight 1 with a 10dp left
									// margin, so readings in one group share the strip width
									// equally.
									View vitalValue = inflater.inflate(R.layout.vital_value,null);
									
									LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
											0, LayoutParams.MATCH_PARENT,1.0f);
									lparams.leftMargin = AppUtils.dpToPx (appContext, 10.0f);
									vitalValue.setLayoutParams(lparams);
									
									TextView txtVitalName = ((TextView)vitalValue.findViewById(R.id.txtVitalName));
									TextView txtVitalUnit = ((TextView)vitalValue.findViewById(R.id.txtVitalUnit));
									TextView txtVitalValue = ((TextView)vitalValue.findViewById(R.id.txtVitalValue));
									
									
									ImageView vitalImage = (ImageView)vitalValue.findViewById(R.id.imgPulse);
									
									// The group row already shows the name, so each cell shows
									// only its value and, when present, its date.
									txtVitalName.setVisibility(TextView.GONE);
									vitalImage.setVisibility(ImageView.GONE);
									
									//Set date
									Date vitalDate = vitalEntry.updatedDate;
									// A reading without updatedDate keeps whatever unit text the
									// vital_value layout defines; otherwise that field shows the
									// date as dd/MM/yyyy on one line and the 12-hour time below
									// it, at 12sp.
									if(vitalDate != null){
										Calendar.getInstance();
										new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
										SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
										SimpleDateFormat sdfTime =new SimpleDateFormat("hh:mm a");
										
										String dateStr;
										
										dateStr = sdf.format(vitalDate);
										String timeStr = sdfTime.format(vitalDate);								
										
										txtVitalUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
										txtVitalUnit.setText(dateStr + "\n" + timeStr);
									}
									
									txtVitalValue.setText(vitalEntry.vitalValue);
									
									lnrVitals.addView (vitalValue);
								}
								
							} 
							else
							{
								// Every other data set gives one row per item, tagged with the
								// section key; the branch is picked by instanceof, so an item of
								// any other type keeps the layout's default texts.
								for (int j=0; j<childs.size(); j++)
								{
									final Object eachRow = childs.get(j);
									
									RelativeLayout parentContentLayout = (RelativeLayout) inflater.inflate( R.layout.expandable_list_child, null);
									parentContentLayout.setTag(key);
									
									CheckBox chkBox = (CheckBox) parentContentLayout.findViewById(R.id.chkSelect);
									chkBox.setVisibility(CheckBox.GONE);
									
									TextView txtContentName = (TextView) parentContentLayout.findViewById(R.id.txtContentName);
									TextView txtSubContent1 = (TextView) parentContentLayout.findViewById(R.id.txtSubContent1);
									TextView txtSubContent2 = (TextView) parentContentLayout.findViewById(R.id.txtSubContent2);
									TextView txtSubContent3 = (TextView) parentContentLayout.findViewById(R.id.txtSubContent3);
									TextView txtSubContent4 = (TextView) parentContentLayout.findViewById(R.id.txtSubContent4);
									
									TextView txtDate = (TextView) parentContentLayout.findViewById(R.id.txtDate);
									LinearLayout lnrFrequency = (LinearLayout)parentContentLayout.findViewById(R.id.lnrFrequency);
									
									// The frequency strip is emptied here and only medication rows
									// fill it again.
									lnrFrequency.removeAllViews();
									
									//Allergy
									if (eachRow instanceof Allergy)
									{
										Allergy allergyEntry = (Allergy) eachRow;
										
										// Allergy rows show the allergy name, the reaction below
										// it and extra2 in the date slot.
										txtContentName.setText(allergyEntry.allergyName);
										txtSubContent1.setText(allergyEntry.reactionName);
										txtSubContent2.setVisibility(TextView.GONE);
										txtDate.setText(allergyEntry.extra2);
										lnrFrequency.setVisibility(LinearLayout.GONE);
										chkBox.setVisibility(LinearLayout.GONE);
									
									} //Medication
									else if (eachRow instanceof Medication)
									{
										Medication medicationEntry = (Medication) eachRow;
										
										txtContentName.setText(medicationEntry.brandName);
										
										String frequency = medicationEntry.frequencyText;									
										String dosage = medicationEntry.dosage;
										String remark = medicationEntry.remarkText;
										String duration = medicationEntry.durationText;
										
										// Every "Take" is removed, then "Take " is prefixed to the
										// text before the first "(". Example: "Take 1 tablet
										// (500mg)" becomes " 1 tablet (500mg)" and then "Take  1
										// tablet ". A null or blank dosage becomes empty.
										if(dosage!=null && !dosage.trim().equals("")){
											if(dosage.contains("Take"))dosage=dosage.replace("Take", "");
											
											if( !dosage.contains("(") )
												dosage = "Take " + dosage;
											else
												dosage = "Take " + dosage.substring(0,dosage.indexOf("("));
										}
										else
											dosage="";
										
										// Null remark or duration would otherwise print as the
										// word null in the three-line text below.
										if(remark == null) remark = "";
										if(duration == null) duration = "";
										
										txtSubContent1.setText(dosage+"\n"+remark+"\n"+duration);
										txtSubContent2.setVisibility(TextView.GONE);
										
										
										//Frequency
										String[] frequencies = splitParenthesized(frequency);
										
										// Each part becomes a black cell with a black 1dp divider
										// between neighbours and none after the last; for "Daily
										// (1-0-1)" that gives cells 1, 0 and 1. An empty array
										// hides the strip.
										if(frequencies.length > 0)
										{
											lnrFrequency.setVisibility(LinearLayout.VISIBLE);
											
											for (int k=0; k<frequencies.length; k++) 
											{
												TextView txtF = new TextView(appContext);
												txtF.setTextColor(Color.parseColor("#000000"));
												txtF.setLayoutParams(childParams);
												txtF.setText(frequencies[k].trim());
												
												lnrFrequency.addView(txtF);
												
												if (k < frequencies.length - 1) 
												{
													View divider = new View(appContext);
													divider.setBackgroundColor(Color.parseColor("#000000"));
													divider.setLayoutParams(dividerParams);
													lnrFrequency.addView(divider);
												}
											}
										}
										else
											lnrFrequency.setVisibility(LinearLayout.GONE);
										
										chkBox.setVisibility(LinearLayout.GONE);
										
										
									}//Laboratory
									else if(eachRow instanceof LabTest)//Tests
									{
										LabTest labTestDetails = (LabTest)eachRow;
										txtContentName.setText(labTestDetails.description);
										
										// Sub-results are looked up by description followed
										// directly by recommendedDate, with no separator between
										// them.
										String tag = labTestDetails.description + labTestDetails.recommendedDate;
										
										int abnormal=0, normal=0;
										String abStr="", normStr="";
										
										ArrayList<PatientRecord2> subPatientData = shareData.labSubTests.get(tag);
										
										if(subPatientData != null && subPatientData.size() > 0 )
										{
											for (PatientRecord2 patientRecord2 : subPatientData) 
											{
												// isActive true counts as abnormal and false as
												// normal, and each last name is appended with a
												// trailing comma. Example: active A with inactive B
												// and C give "1 Abnormal" over "A," and "2 Normal"
												// over "B,C,".
												if(patientRecord2.isActive)
												{ 
													++abnormal;
													abStr+=patientRecord2.lastName+",";
												}
												else
												{
													++normal;
													normStr+=patientRecord2.lastName+",";
												}
											}
											
											if(abnormal > 0)
											{
												txtSubContent1.setVisibility(TextView.VISIBLE);
												txtSubContent2.setVisibility(TextView.VISIBLE);
												txtSubContent1.setText(abnormal + " Abnormal");
												
												txtSubContent1.setTypeface(txtSubContent1.getTypeface(), Typeface.BOLD);
												txtSubContent2.setText(abStr);
											}
											
											if(normal > 0)
											{
												txtSubContent3.setVisibility(TextView.VISIBLE);
												txtSubContent4.setVisibility(TextView.VISIBLE);
												txtSubContent3.setText(normal + " Normal");
												txtSubContent3.setTypeface(txtSubContent1.getTypeface(), Typeface.BOLD);
												txtSubContent4.setText(normStr);
											}
											
											// The date is shown only when sub-results exist;
											// otherwise the row carries just the description.
											txtDate.setText(labTestDetails.recommendedDate);				
										}
										
										lnrFrequency.setVisibility(LinearLayout.GONE);
										chkBox.setVisibility(LinearLayout.GONE);
										
									}
									else if (eachRow instanceof Alarm) 
									{
										Alarm alarm = (Alarm) eachRow;
										
										txtContentName.setText(alarm.title);
										
										txtSubContent1.setVisibility(TextView.GONE);
										txtSubContent2.setVisibility(TextView.GONE);
										
										// The alarm note is placed in the date slot of the row.
										txtDate.setText(alarm.note);
										
										lnrFrequency.setVisibility(LinearLayout.GONE);
										chkBox.setVisibility(LinearLayout.GONE);
										
									}										
									else if (eachRow instanceof LabResult) 
									{
										LabResult alarm = (LabResult) eachRow;
										
										txtContentName.setText(alarm.vitalName);
										
										txtSubContent1.setVisibility(TextView.GONE);
										txtSubContent2.setVisibility(TextView.GONE);
										
										txtDate.setVisibility(TextView.GONE);
										
										lnrFrequency.setVisibility(LinearLayout.GONE);
										
									}	
									else if (eachRow instanceof SessionInfo) 
									{
										SessionInfo visit = (SessionInfo) eachRow;
										
										// The visit date is reformatted by
										// AppUtils.convertDateFormat from day, month, year and
										// time to day, month and year only, and joined with the
										// sender name from the intent.
										txtContentName.setText("Hospital Visit - " + sharedBy + " - " +AppUtils.convertDateFormat(visit.title, "dd MMM, yyyy hh:mm:ss a", "dd MMM, yyyy"));
										
										txtSubContent1.setVisibility(TextView.GONE);
										txtSubContent2.setVisibility(TextView.GONE);
										
										txtDate.setVisibility(TextView.GONE);
										
										lnrFrequency.setVisibility(LinearLayout.GONE);
										
									}									
									
									childContainer.addView (parentContentLayout);
									
									// Dividers go only between rows, so a section with n items
									// gets n-1 of them.
									if (j < childs.size()-1) {

										View divider = new View(appContext);
										divider.setBackgroundColor(Color.LTGRAY);
										divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
												AppUtils.dpToPx(appContext,1.0f)));
										
										childContainer.addView(divider);
										
									}
								}
								
							}//end of else
								
								
							// The header section is added to the container only after all its
							// child rows are built.
							shareDataContainer.addView(shareHeaderView);
						}

					}});
				
			}};
			
		//To get initial data set to share data
		loadingBar.setVisibility(LinearLayout.VISIBLE);
		// The params carry only shareLogId; shareData and SharedPatientData.TAG go with an
		// IMMEDIATE priority request. If building the params throws, the stack trace is printed,
		// no request is sent and the progress bar stays visible.
		try {
			JSONObject params = new JSONObject();
			params.put("shareLogId", shareLogId);
			ApiRequests.sendAsync(shareData.context, params, 0, "getShareDataForShareLogId", AppConstants.patientAppName,
					SharedPatientData.TAG, true, com.android.volley.Request.Priority.IMMEDIATE, shareData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Set in onCreate and read later by the sync listener when it builds rows.
	  */
	 private LayoutInflater inflater;
	 private LinearLayout shareDataContainer;
	 private LinearLayout.LayoutParams childParams,dividerParams;
	 
	 SharedPatientData shareData;

	/**
	 * Called when a menu action item is clicked
	 * 
	 * @param item
	 *            MenuItem which was clicked
	 * @return result of the superclass handling
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection for up button
		switch (item.getItemId()) {
		// The up button finishes without clearing flagOne, and the item is still passed on to the
		// superclass.
		case android.R.id.home:
		finish();
		break;
		default:
		break;
		}
		return super.onOptionsItemSelected(item);
		}
		
	/**
	 * Called when activity returns to top of activity stack
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	/**
	 * Returns the text between the last "(" and the first ")" split on "-"; "x (a-b)" gives a and
	 * b. Null returns an empty array. No ")", or a ")" before the last "(", makes substring throw
	 * and also yields an empty array. Without "(" the start index becomes 0, so "a-b)" gives a and
	 * b; "()" gives one empty string.
	 */
	static String[] splitParenthesized(String s)
	{
		String[] frequencies = new String[0];
		
		if (s != null)
		{
			try 
			{
				// A StringIndexOutOfBoundsException from substring is caught by the
				// IndexOutOfBoundsException handler, leaving the empty array to be returned.
				frequencies = s.substring(s.lastIndexOf("(") + 1,s.indexOf(")")).split("-");
			} 
			catch (IndexOutOfBoundsException e)
			{
				/* Nothing to do. Occurs when parentheses is missing */
			}
			catch (Exception e)
			{
				/* Ignored */
			}
		}
		
		return frequencies;
	}
}
