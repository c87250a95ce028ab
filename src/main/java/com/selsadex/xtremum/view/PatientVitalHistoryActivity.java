/*
 * Shows the recorded history for one vital group of one patient, in a single container that
 * switches between a list fragment and a trends fragment. onCreate reads the patient, group and
 * action extras, loads the group's measurement types from the database and gets the patient's
 * VitalsModel from the application context. It then either opens the entry screen for a result
 * (action "AddVital") or draws the history at once. updateHistoryView is called from onCreate,
 * onBatchLoaded and onActivityResult, and shows either the empty-state text or the fragment,
 * depending on whether vitalManager.byGroup has entries for groupId. The activity registers as a
 * batch listener in onResume only in the REFRESHED state, and removes itself in onPause.
 */
package com.selsadex.xtremum.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.BatchCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Vital;
import com.selsadex.model.VitalMeasurement;
import com.selsadex.model.VitalsModel;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.view.HWBEntryActivity;
import com.selsadex.xtremum.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PatientVitalHistoryActivity extends BaseActivity implements View.OnClickListener, BatchCallback {
	
	private TextView noHistoryText;
	private CustomizableTextView monthYearText;
	private VitalsModel vitalManager;
	protected String groupName;
	private ImageButton backButton;
	private FrameLayout fragmentContainer;
	
	private RelativeLayout headerLayout = null;
	private TextView headerTitleText = null;
	private String action;
	public static HashMap<String, String> secondaryStringCache = new HashMap<String, String>();
	public static HashMap<String, String> stringCache = new HashMap<String, String>();
	/**
	 * Replaces whatever is in fragmentContent; passing 0 for both animations gives no animation.
	 * commitAllowingStateLoss lets the swap go through even when it runs after the activity state
	 * has been saved, such as from onActivityResult or a posted runnable. The cost is that the
	 * swap may be lost if the activity is later restored.
	 */
	private void replaceFragment(Fragment valueFragment, int animIn, int animOut) {
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	fragmentTransaction.setCustomAnimations(animIn, animOut);
    	fragmentTransaction.replace(R.id.fragmentContent, valueFragment);
    	fragmentTransaction.commitAllowingStateLoss();
	}

	private MetropolisDatabase database;
	/**
	 * False on start, so the first tap on the handle button shows trends.
	 */
	private boolean showingTrends;
	protected int groupId;
	/**
	 * Measurement types of this group by integer key, loaded once in onCreate after groupId is
	 * read from the extras.
	 */
	protected HashMap<Integer, VitalMeasurement> vitalTypes;
	/**
	 * Created empty in onCreate; getValueHistory hands out this same instance rather than a copy.
	 */
	protected HashMap<String, HashMap<Date, Double>> vitalValuesByType;
	private Context appContext;
	private LayoutInflater layoutInflater;
	private ProgressBar loadingProgressBar;
	private ImageButton rightIconButton;
	private long patientId;

	private ImageButton vitalHandleButton;

	private AppPreferences controller;
	// request code used when opening the vital entry screen
	final int ADD_VITAL = 9;
	private void exitScreen() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}
	
	/**
	 * A group with no map and a group with an empty map both count as "no history". A new
	 * SingleVitalFragment is built on every call, so returning here after an entry is added
	 * rebuilds the list from the current model data.
	 */
	private void updateHistoryView() {
		if (vitalManager.byGroup.get(groupId) != null && vitalManager.byGroup.get(groupId).size() > 0) {
			noHistoryText.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.VISIBLE);
			vitalHandleButton.setVisibility(View.VISIBLE);
			replaceFragment(new SingleVitalFragment(), 0, 0);
		} else {
			vitalHandleButton.setVisibility(View.GONE);
			noHistoryText.setVisibility(View.VISIBLE);
			fragmentContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Copies the dates in the map's own iteration order. If the group has no entry, get returns
	 * null and keySet throws a NullPointerException, so call this only once updateHistoryView has
	 * found history.
	 */
	public final ArrayList<Date> getDates() {
		ArrayList<Date> results = new ArrayList<Date>(vitalManager.byGroup.get(groupId).keySet());
		return results;
	}
	
	public final void setRightIconButtonVisible(boolean visible) {
		if (visible) {
			rightIconButton.setVisibility(View.VISIBLE);
		}
		else {
			rightIconButton.setVisibility(View.GONE);
		}
	}
	
	public final HashMap<String, HashMap<Date, Double>> getValueHistory() {
		return this.vitalValuesByType;
	}
	
	public final HashMap<Integer, VitalMeasurement> getVitalTypes() {
		return vitalTypes;
	}
	
	/**
	 * Returns null when the group has no entries yet.
	 */
	public final LinkedHashMap<Date, LinkedHashMap<Integer, Vital>> getVitalsByDate() {
		return vitalManager.byGroup.get(groupId);
	}
	
	/**
	 * Switches to the UI thread before touching views. An empty batch leaves the screen as it is.
	 */
	public final void onBatchLoaded(final ArrayList<Vital> vitals) {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				if (vitals.size() > 0) {
					updateHistoryView();
				}
			}
		});
	}
	
	/**
	 * For a result of OK: if the entry screen reports entryAdded, the view is redrawn; otherwise
	 * the screen closes only if the group is still empty, so the user is not left on an empty
	 * history. For any other result, the screen acts only when it was opened with "AddVital" and
	 * no fragment has been shown yet: it finishes if the group is empty and draws the history
	 * otherwise.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	 	Logger.log("TAG", "RESULT, onActivityResult, requestCode = "+requestCode+" resultCode = "+resultCode);
		if ( resultCode == Activity.RESULT_OK ) {
			if (requestCode == ADD_VITAL) {
				runOnUiThread(new Runnable() {
					public final void run() {

						boolean vitalAdded = data.getBooleanExtra("entryAdded", false);
						if (vitalAdded) {
							updateHistoryView();
						}
						else {
							if (!vitalAdded && (vitalManager.byGroup.get(groupId) == null || vitalManager.byGroup.get(groupId).size() == 0)) {
								finish();
							}
						}
						
					}
				});
			}
		}
		else if (requestCode == ADD_VITAL && action != null && action.equals("AddVital")
				&& getSupportFragmentManager().findFragmentById(R.id.fragmentContent) == null) {
			if (vitalManager.byGroup.get(groupId) == null || vitalManager.byGroup.get(groupId).size() == 0) {
				finish();
			}
			else {
				updateHistoryView();
			}
		}
	}
			
	public void onBackPressed() {
		
		exitScreen();
	}
    
    /**
     * The order matters. groupId must come from the extras before vitalTypes is loaded, and
     * vitalManager must be set before updateHistoryView runs. Without extras, the ids stay 0 and
     * groupName stays null.
     */
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        AppUtils.init();
 		overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
 		setContentView(R.layout.vital_history_screen);
        FlurryAgent.logEvent("On Vitals graph screen");
 		appContext = getApplicationContext();
 		layoutInflater = getLayoutInflater();
 	 	vitalValuesByType = new HashMap<String, HashMap<Date, Double>>(); 
        controller = AppPreferences.getInstance(appContext);
 		database = MetropolisDatabase.getInstance(appContext);
 		database.getDatabase();
 	
        Intent selectedIntent = getIntent();
        if (selectedIntent.getExtras() != null) {
	        Bundle extras = selectedIntent.getExtras();
	        patientId = extras.getLong("patientId");
	        groupId = extras.getInt("groupId");
	        groupName = extras.getString("groupName");
		    action = extras.getString("action");
        }
        setTitle(groupName);
        vitalTypes = database.getVitalGroupItemMap(groupId);

        noHistoryText = (TextView) findViewById(R.id.txtNoHistory);
        loadingProgressBar = (ProgressBar)findViewById(R.id.pbVitalsLoading);
        fragmentContainer = (FrameLayout)findViewById(R.id.fragmentContent);
        backButton = (ImageButton)findViewById(R.id.imgBack);
        rightIconButton = (ImageButton)findViewById(R.id.imgRightIcon);
        vitalHandleButton = (ImageButton)findViewById(R.id.imgVitalHandle);
        monthYearText = (CustomizableTextView)findViewById(R.id.txtMonthAndYear);
        backButton.setImageResource(R.drawable.arrow);
        rightIconButton.setImageResource(R.drawable.ic_add_green);
        monthYearText.setText(groupName);
        backButton.setOnClickListener(this);
        vitalHandleButton.setOnClickListener(this);

         rightIconButton.setOnClickListener(this); 
         
        // The application object must be a CoreSystemContext, or this cast throws
        // ClassCastException.
        vitalManager = ((CoreSystemContext) appContext).getPatientVitals(appContext, patientId);
        
        
        // In the "AddVital" case, the entry screen opens first and the history is drawn later,
        // from onActivityResult.
        if (action !=null && action.equals("AddVital")) {
        	
        	Intent Intent = new Intent(this,HWBEntryActivity.class);
        	Intent.putExtra("patientId", patientId);
        	Intent.putExtra("groupId", groupId);
        	Intent.putExtra("groupName", groupName);

        	startActivityForResult(Intent,
		 			ADD_VITAL);
            
        }
        else {
        	updateHistoryView();
        }

     }
    
     
    
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         // Inflate the menu; this adds items to the action bar if it is present.
         getMenuInflater().inflate(R.menu.family_list_menu, menu);
         return true;
     }

     protected void onPause() {
    	 super.onPause();
    	 vitalManager.listeners.remove(this);
     }

     protected void onResume() {
    	 super.onResume();
    	 // The listener is added only in this sync state. onPause removes it in every case, so the
    	 // model never keeps a paused activity as a listener.
    	 if (vitalManager.groupId == VitalsModel.VitalsSyncState.REFRESHED) {
    		 vitalManager.addListener(this);

     	 }
     }
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         // Handle item selection
         if (item.getItemId() == R.id.menu_add_member) {
          	Intent Intent = new Intent(this,HWBEntryActivity.class);
          	Intent.putExtra("groupId", groupId);
        	Intent.putExtra("patientId", patientId);
        	Intent.putExtra("groupName", groupName);

          	startActivityForResult(Intent,
		 			ADD_VITAL);
         }
         else if (item.getItemId() == android.R.id.home) {
         	finish();
         }
         return super.onOptionsItemSelected(item);
     }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imgBack) {
			exitScreen();
		}
		else if (id == R.id.imgRightIcon) {
        	Intent Intent = new Intent(this,HWBEntryActivity.class);
        	Intent.putExtra("patientId", patientId);
        	Intent.putExtra("groupId", groupId);
        	Intent.putExtra("groupName", groupName);
        	startActivityForResult(Intent, ADD_VITAL);
		}
		else if (id == R.id.imgVitalHandle) {
			// Flips between the list and the trends. The button icon always shows the view a tap
			// will switch to, and the animation direction is reversed for each way.
			if (showingTrends) {
				showingTrends = false;
				vitalHandleButton.setImageResource(R.drawable.ic_trends_green);
				replaceFragment(new SingleVitalFragment(), R.anim.top_in, R.anim.bottom_out);
			}
			else {
				showingTrends = true;
				vitalHandleButton.setImageResource(R.drawable.ic_list_green);
				replaceFragment(new VitalTrendsFragment(), R.anim.bottom_in, R.anim.top_out);
			}
		}
	}
}
