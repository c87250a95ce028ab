/*
 * Shows one category of patient data as a checkable list inside the ShareHealthProfile activity,
 * and records which items the user picks for sharing. The "from" argument chooses the category:
 * medications, problems, allergies, lab tests, vitals or documents. onCreateView binds the views
 * first, then onActivityCreated copies the activity's current data for that category into
 * dataList. If that data is still loading, the fragment registers as a listener, and a load
 * callback refills the list on the UI thread. Ticking rows adds items to the activity's static
 * share lists and id maps and updates this fragment's tab icon. onAttach registers the fragment so
 * the activity's share-all toggle reaches onToggle, and onDetach clears every selection and
 * unregisters.
 */
package com.selsadex.xtremum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.callback.BatchCallback;
import com.selsadex.callback.DataCallback;
import com.selsadex.callback.ItemsCallback;
import com.selsadex.callback.ListCallback;
import com.selsadex.callback.NoticeListCallback;
import com.selsadex.callback.ResultCallback;
import com.selsadex.model.Alarm;
import com.selsadex.model.Allergy;
import com.selsadex.model.AllergyManager;
import com.selsadex.model.DiagnosisModel;
import com.selsadex.model.Document2;
import com.selsadex.model.DocumentManager;
import com.selsadex.model.LabTest;
import com.selsadex.model.Medication;
import com.selsadex.model.MedicationCache;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.PatientRecord2;
import com.selsadex.model.SharedPatientData;
import com.selsadex.model.Vital;
import com.selsadex.model.VitalsModel;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.xtremum.view.ShareHealthProfile;

import java.util.ArrayList;
import java.util.List;

public class DataShareFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,CompoundButton.OnCheckedChangeListener,ItemsCallback,ListCallback,DataCallback,NoticeListCallback,ResultCallback,BatchCallback,ShareHealthProfile.ShareToggleListener{

	/**
	 * Category name from the "from" argument; it picks the data source, is shown as the header and
	 * is the key passed to ShareHealthProfile.countItems.
	 */
	private String sourceTag;
	/**
	 * Tab position from the "index" argument, passed to updateTabIcon so the activity marks the
	 * right tab.
	 */
	private int index;

	private Context appContext;
	private Activity activity;
	
	private ListView listView;
	private ProgressBar progressBar;
	private LinearLayout durationLayout;
	private RelativeLayout recentRangeLayout,twoMonthLayout,threeMonthLayout,sixMonthLayout;
	private ImageButton selectAllButton;
	private CustomizableTextView headerLabel;
	private TextView recentRangeText,twoMonthText,threeMonthText,sixMonthText,noDataAddedText, noDataText;
	private LinearLayout noDataLayout;
	private ImageView noDataImage;
	/**
	 * The duration layout currently highlighted; null until the first range click, which
	 * onActivityCreated triggers through performClick.
	 */
	private RelativeLayout selectedRangeView;
	/**
	 * The row whose lnr_attachmentView is expanded by onItemClick, or null when no row is
	 * expanded.
	 */
	private View selectedRowView=null;
	

	/**
	 * Rows on screen; the list holds model objects of mixed types, and every handler branches on
	 * instanceof. It is created in onActivityCreated, so the adapter and handlers depend on that
	 * having run.
	 */
	private List<Object> dataList;
	/**
	 * Placeholder text for an empty list, set per category in onActivityCreated and shown by
	 * updateEmptyState.
	 */
	private String emptyMessage = "";
	DataRowAdapter adapter;

	/**
	 * The retained instance keeps dataList, the adapter and the arguments across activity
	 * recreation, while the views are rebuilt by onCreateView.
	 */
	public DataShareFragment() {
		setRetainInstance(true);
	}	
	/**
	 * For example, newInstance("Vitals", 4) makes a fragment that lists the activity's vitals and
	 * updates the icon of tab 4; the keys must match the ones read in onActivityCreated.
	 */
	public static DataShareFragment newInstance(String from, int index) {
		DataShareFragment fragment = new DataShareFragment();
        Bundle args = new Bundle();
        args.putString("from", from);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }
	
	/**
	 * Caches the label and checkbox of a row so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		TextView label;
		ImageButton checkBox;
	}
	
	/**
	 * Reads dataList directly, so any change to that list needs notifyDataSetChanged or a fresh
	 * setAdapter before the screen reflects it.
	 */
	public final class DataRowAdapter extends BaseAdapter {		
		private LayoutInflater inflater;		

		DataRowAdapter() {
			// Uses appContext, so the adapter can only be built after onActivityCreated assigns
			// it.
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		@Override
		public final int getCount() {
			return dataList.size();
		}
		@Override
		public final Object getItem(int position) {
			return dataList.get(position);
		}
		@Override
		public final long getItemId(int position) {
			// Row ids are just positions; no stable id is taken from the models.
			return position;
		}

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	Object item = dataList.get(position);

        	// A new row is inflated only when the list offers no view to recycle; otherwise the
        	// cached holder is reused and all its fields are rebound below.
        	if(convertView == null) {
        		holder = new ViewHolder();
        		convertView = inflater.inflate(R.layout.share_data_row_view, null);
        		holder.label = (TextView)convertView.findViewById(R.id.txtHeader);
        		holder.checkBox = (ImageButton)convertView.findViewById(R.id.chkSelect);
        		convertView.setTag(holder);
        	} else{
        		holder = (ViewHolder)convertView.getTag();
        	}

        	// The position is stored on the checkbox because onClick receives only the view and
        	// reads this tag back to find the item.
        	holder.checkBox.setTag(position);
        	String label="";
        	if(item instanceof Medication){
        		label = ((Medication)item).brandName; 
        		// The dose text is joined directly with the unit name, and a null unit is left
        		// out; for example, dose text 5 with unit mg turns label B into B(5mg).
        		String dosage= ((Medication)item).doseText+""+(((Medication)item).doseUnitName==null?"":((Medication)item).doseUnitName);
        		if(dosage!=null && dosage.length()>0){
        			label = label + "(" + dosage +")";
        		}
        		// The checkbox state comes from the selected flag on the model itself, which
        		// setItemSelected maintains, so recycled rows show the right state.
        		holder.checkBox.setSelected(((Medication)dataList.get(position)).selected);
        	} else if(item instanceof Alarm){
        		// A problem row shows its trimmed title, falling back to the body when the title
        		// is null or blank.
        		label = ((Alarm)item).title; 
        		if(label==null || label.trim().length()<=0){
        			label = ((Alarm)item).body;
        		}else{
        			label = label.trim();
        		}
        		holder.checkBox.setSelected(((Alarm)dataList.get(position)).selected);
        	} else if(item instanceof Allergy){
        		label = ((Allergy)item).allergyName; 
        		holder.checkBox.setSelected(((Allergy)dataList.get(position)).selected);
        	} else if(item instanceof LabTest){
        		label = ((LabTest)item).description; 
        		holder.checkBox.setSelected(((LabTest)dataList.get(position)).selected);
        	} else if(item instanceof Vital){
        		// A vital row shows its code and value separated by one space.
        		label = ((Vital)item).vitalCode + " " + ((Vital)item).value;
        		holder.checkBox.setSelected(((Vital)dataList.get(position)).selected);
        	} else if(item instanceof Document2){
        		label = ((Document2)item).fileTitle; 
        		holder.checkBox.setSelected(((Document2)dataList.get(position)).selected);
        	}
        	
        	// Checkbox clicks go to this fragment's onClick, which takes the final else branch
        	// because the checkbox id matches none of the named ids.
        	holder.checkBox.setOnClickListener(DataShareFragment.this);
        	holder.label.setText(label);
        	
        	return convertView;
        }        
    }	
	
// Marks the item at the position and adds it to or removes it from the activity's shared selection.
private void setItemSelected(int position, boolean select){
	// Any item type not listed below is left untouched by both the flag update and the shared
	// lists, but it still counts toward the tab icon check at the end.
	Object item = dataList.get(position);
	
	// The flag is set on the shared model object, so the same object shows as selected wherever it
	// is listed.
	if(item instanceof Medication){
		((Medication)item).selected = select;
	} else if(item instanceof Alarm){
		((Alarm)item).selected = select;
	} else if(item instanceof Allergy){
		((Allergy)item).selected = select;
	} else if(item instanceof LabTest){
		((LabTest)item).selected = select;
	} else if(item instanceof Vital){
		Logger.log("TAG","SHARE, vital position = " + position);
		((Vital)item).selected = select;
	} else if(item instanceof Document2){
		((Document2)item).selected = select;
	}

	// When selecting, each type is added to the activity's static list only when its id is not yet
	// in the matching id map, so selecting twice never duplicates an entry.
	if(select){
		ShareHealthProfile shp = ((ShareHealthProfile)activity);
		if(item instanceof Medication){
			Medication medication = (Medication)item;
			if(!shp.medicationsById.containsKey(medication.patientMedicationId)){
				ShareHealthProfile.medications.add(medication);
				shp.medicationsById.put(medication.patientMedicationId, medication);
			}
		} else if(item instanceof Alarm){
			Alarm problem = (Alarm)item;
			if(!shp.problemsById.containsKey(problem.patientId)){
				ShareHealthProfile.problems.add(problem);
				shp.problemsById.put(problem.patientId, problem);
			}
		} else if(item instanceof Allergy){
			Allergy allergy = (Allergy)item;
			if(!shp.allergiesById.containsKey(allergy.allergyId)){
				ShareHealthProfile.allergies.add((Allergy)item);
				shp.allergiesById.put(allergy.allergyId, allergy);
			}
		} else if(item instanceof LabTest){
			LabTest labTest = (LabTest)item;
			if(!shp.labTestsById.containsKey(labTest.patientLabtestId)){
				ShareHealthProfile.labTests.add(labTest);
				shp.labTestsById.put(labTest.patientLabtestId, labTest);
			}
		} else if(item instanceof Vital){
			Vital vitalValue = (Vital)item;
			Logger.log("TAG","SHARE, vitalValue id = " + vitalValue.patientVitalId);
			if(!shp.vitalsById.containsKey(vitalValue.patientVitalId)){
				Logger.log("TAG","SHARE, vitalValue contains = " + vitalValue.patientVitalId);
				ShareHealthProfile.vitals.add(vitalValue);
				shp.vitalsById.put(vitalValue.patientVitalId, vitalValue);
			}
		} else if(item instanceof Document2){
			Document2 document = (Document2)item;
			if(!shp.documentsById.containsKey(document.fileId)){
				ShareHealthProfile.documents.add(document);
				shp.documentsById.put(document.fileId, document);
			}
		}
		// Logs the size of every shared list after each selection.
		Logger.log("TAG","SHARE, selectedMedications = " + ShareHealthProfile.medications.size());
		Logger.log("TAG","SHARE, selectedProblems = " + ShareHealthProfile.problems.size());
		Logger.log("TAG","SHARE, selectedAllergies = " + ShareHealthProfile.allergies.size());
		Logger.log("TAG","SHARE, selectedLabtest = " + ShareHealthProfile.labTests.size());
		Logger.log("TAG","SHARE, selectedVitals = " + ShareHealthProfile.vitals.size());
		Logger.log("TAG","SHARE, selectedDocuments = " + ShareHealthProfile.documents.size());
	} else{
		ShareHealthProfile shp = ((ShareHealthProfile)activity);
		if(item instanceof Medication){
			Medication medication = (Medication)item;
			ShareHealthProfile.medications.remove(medication);
			shp.medicationsById.remove(medication.patientMedicationId);
		} else if(item instanceof Alarm){
			Alarm problem = (Alarm)item;
			ShareHealthProfile.problems.remove(problem);
			shp.problemsById.remove(problem.patientId);
		} else if(item instanceof Allergy){
			Allergy allergy = (Allergy)item;
			ShareHealthProfile.allergies.remove((Allergy)item);
			shp.allergiesById.remove(allergy.allergyId);
		} else if(item instanceof LabTest){
			LabTest labTest = (LabTest)item;
			ShareHealthProfile.labTests.remove(labTest);
			shp.labTestsById.remove(labTest.patientLabtestId);
		} else if(item instanceof Vital){
			Vital vitalValue = (Vital)item;
			Logger.log("TAG","SHARE, vitalValue remove = " + vitalValue.patientVitalId);
			ShareHealthProfile.vitals.remove(vitalValue);
			shp.vitalsById.remove(vitalValue.patientVitalId);
		} else if(item instanceof Document2){
			Document2 document = (Document2)item;
			ShareHealthProfile.documents.remove(document);
			shp.documentsById.remove(document.fileId);
		}
	}
	
	// update tab icon
	if(ShareHealthProfile.countItems(sourceTag)>0){
		Logger.log("TAG","SHARE, from = " + sourceTag);
		Logger.log("TAG","SHARE, data list size final = " + dataList.size());
		Logger.log("TAG","SHARE, selected list size final = " + ShareHealthProfile.countItems(sourceTag));
		if(dataList.size() == ShareHealthProfile.countItems(sourceTag)){
			selectAllButton.setSelected(true);
			((ShareHealthProfile)activity).updateTabIcon(index, ShareHealthProfile.TabSelectionState.STATE_SELECTED);
		} else{
			((ShareHealthProfile)activity).updateTabIcon(index, ShareHealthProfile.TabSelectionState.STATE_PARTIAL);
		}
	} else{
		selectAllButton.setSelected(false);
		((ShareHealthProfile)activity).updateTabIcon(index, ShareHealthProfile.TabSelectionState.STATE_UNSELECTED);
	}
}

// Applies the selection to every item; with an empty list only the tab icon is updated.
private void setAllSelected(boolean select){
	// With rows, each one goes through setItemSelected, which also sets the tab icon. With no
	// rows, the select-all button is hidden and the icon is set directly, because setItemSelected
	// never runs.
	Logger.log("TAG","SHARE, dataList size = " + dataList.size());
	if(dataList.size() > 0){
		selectAllButton.setVisibility(View.VISIBLE);
		for(int i=0; i<dataList.size(); i++){
			setItemSelected(i, select);
		}
	} else{
		selectAllButton.setVisibility(View.INVISIBLE);
		if(select){
			((ShareHealthProfile)getActivity()).updateTabIcon(index, ShareHealthProfile.TabSelectionState.STATE_SELECTED);
		} else{
			((ShareHealthProfile)getActivity()).updateTabIcon(index, ShareHealthProfile.TabSelectionState.STATE_UNSELECTED);
		}
	}
	
	// Setting the same adapter again rebinds every visible row, so the checkboxes redraw from the
	// flags just changed.
	selectAllButton.setSelected(select);
	if(adapter != null){
		listView.setAdapter(adapter);
	}
}

@Override
public final void onToggle() {
	// Called by the activity through its shareItems list when the share-all switch changes; every
	// row follows the activity's isShareAll value.
	if(((ShareHealthProfile)activity).isShareAll()){
		setAllSelected(true);
	} else{
		setAllSelected(false);
	}
}
	
/**
 * Shows the list when it has rows, and otherwise hides it and shows the placeholder with the
 * category's emptyMessage; each load path ends here.
 */
private void updateEmptyState() {
	if(dataList.size()>0){
		listView.setVisibility(View.VISIBLE);
		noDataLayout.setVisibility(View.GONE); 
	}else{
		listView.setVisibility(View.GONE); 
		noDataText.setText(emptyMessage);
		noDataLayout.setVisibility(View.VISIBLE); 
	}
	
}
	 
/**
 * Nothing on this screen lists PatientRecord2, so this callback is left empty.
 */
@Override
	public final void onItemsLoaded(ArrayList<PatientRecord2> items) {
	}

	/**
	 * Load callbacks may arrive off the UI thread, so the work is posted to it, and it is skipped
	 * once the fragment has no activity. The items argument only decides whether to refresh; rows
	 * are copied from the activity's model, and an empty result leaves dataList as it was.
	 */
	@Override
	public final void onItemsLoaded2(final ArrayList<Allergy> items) {
		if(getActivity() != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public final void run() {
					progressBar.setVisibility(View.GONE);
					if(items.size()>0){
						dataList.clear();
						dataList.addAll(((ShareHealthProfile)activity).patientDetails.activeAllergies);
						adapter.notifyDataSetChanged();
					}
					updateEmptyState();
				}
			});
		}
	}
 
	@Override
	public final void onListLoaded(final ArrayList<Document2> items) {
		if(getActivity() != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public final void run() {
					progressBar.setVisibility(View.GONE);
					if(items.size()>0){
						dataList.clear();
						dataList.addAll(((ShareHealthProfile)activity).patientRecords.documents);
						adapter.notifyDataSetChanged();
					}
					updateEmptyState();
				}
			});
		}
	}
	
	@Override
	public final void onPageLoaded(final ArrayList<LabTest> items, int page) {
		if(getActivity() != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public final void run() {
					progressBar.setVisibility(View.GONE);
					if(items.size() > 0){
						dataList.clear();
						dataList.addAll(((ShareHealthProfile)activity).patientSummary.labTests);
						adapter.notifyDataSetChanged();
					}
					updateEmptyState();
				}
			});
		}
	}

	@Override
	public final void onNoticesLoaded(final ArrayList<Medication> items) {
		if(getActivity() != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public final void run() {
					progressBar.setVisibility(View.GONE);
					if(items.size()>0){
						dataList.clear();
						dataList.addAll(((ShareHealthProfile)activity).patientProfile.activeMedications);
						adapter.notifyDataSetChanged();
					}
					updateEmptyState();
				}
			});
		}
	}

	@Override
	public final void onResultsLoaded(final ArrayList<Alarm> items) {
		if(getActivity() != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public final void run() {
					progressBar.setVisibility(View.GONE);
					if(items.size()>0){
						dataList.clear();
						dataList.addAll(((ShareHealthProfile)activity).patientHistory.activeDiagnoses);
						adapter.notifyDataSetChanged();
					}
					updateEmptyState();
				}
			});
		}
	}
	
	@Override
	public final void onBatchLoaded(final ArrayList<Vital> items) {
		if(getActivity() != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public final void run() {
					progressBar.setVisibility(View.GONE);
					if(items.size()>0){
						dataList.clear();
						dataList.addAll(((ShareHealthProfile)activity).patientContacts.allVitals);
						adapter.notifyDataSetChanged();
					}
					updateEmptyState();
				}
			});
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Arguments are read here rather than in the constructor; a missing "from" makes the
	    // equals checks below throw.
	    sourceTag = getArguments().getString("from"); 
	    index = getArguments().getInt("index");
	    activity = getActivity();
	    appContext = activity.getApplicationContext();
	    	    
	    // The list and adapter are built after appContext is set, because the adapter constructor
	    // needs appContext to get its inflater.
	    dataList = new ArrayList<Object>();
	    adapter = new DataRowAdapter();
	    
	    // Click listeners
		selectAllButton.setOnClickListener(this);
		recentRangeLayout.setOnClickListener(this);
		twoMonthLayout.setOnClickListener(this);
		threeMonthLayout.setOnClickListener(this);
		sixMonthLayout.setOnClickListener(this);
	
		// Simulated click that highlights the recent range and stores R_DATA as the activity's
		// selectedSpan before anything is shown.
		recentRangeLayout.performClick();

	    headerLabel.setText(sourceTag);
	    listView.setAdapter(adapter);
	    
	    // Each category branch works the same way: set the placeholder text and image, set the
	    // duration bar visibility, and copy the current model contents. If the model's state
	    // differs from the value tested, it shows the rows now. Otherwise it shows the spinner and
	    // registers this fragment, so a load callback fills the list later.
	    if(sourceTag.equals("Medications")){
	    	emptyMessage=getResources().getString(R.string.no_medication_added);

	    	noDataImage.setBackgroundResource(R.drawable.ic_medication_na);
	    	
	    	// Only the vitals category shows the duration bar. Documents hide it with INVISIBLE,
	    	// which keeps its space, and the others use GONE.
	    	durationLayout.setVisibility(View.GONE);
	    	dataList.addAll(((ShareHealthProfile)activity).patientProfile.activeMedications);
		    if(((ShareHealthProfile)activity).patientProfile.loadState != MedicationCache.LoadState.FAILED){
		    	adapter.notifyDataSetChanged();
		    }else{
		    	progressBar.setVisibility(View.VISIBLE);
		    	((ShareHealthProfile)activity).patientProfile.addListener(this);
		    }
	    }else if(sourceTag.equals("Problems")){
	    	emptyMessage=getResources().getString(R.string.no_problem_added);

	    	noDataImage.setBackgroundResource(R.drawable.ic_problem_na);
		    
	    	durationLayout.setVisibility(View.GONE);
	    	dataList.addAll(((ShareHealthProfile)activity).patientHistory.activeDiagnoses);
	    	if(((ShareHealthProfile)activity).patientHistory.syncState != DiagnosisModel.DiagnosisSyncState.REFRESHED){
	    		adapter.notifyDataSetChanged();
	    	}else{
	    		progressBar.setVisibility(View.VISIBLE);
	    		((ShareHealthProfile)activity).patientHistory.addListener(this);
	    	}
	    }else if(sourceTag.equals("Allergies")){
	    	emptyMessage=getResources().getString(R.string.no_allergy_added);

	    	noDataImage.setBackgroundResource(R.drawable.ic_allergy_na);			    

			durationLayout.setVisibility(View.GONE);
		    dataList.addAll(((ShareHealthProfile)activity).patientDetails.activeAllergies);
		    if(((ShareHealthProfile)activity).patientDetails.loadState != AllergyManager.AllergyLoadState.REFRESHED){
		    	adapter.notifyDataSetChanged();
		    }else{
		    	progressBar.setVisibility(View.VISIBLE);
		    	((ShareHealthProfile)activity).patientDetails.addListener(this);
		    }
	    }else if(sourceTag.equals("Labtests")){
	    	emptyMessage=getResources().getString(R.string.no_lab_added);

	    	noDataImage.setBackgroundResource(R.drawable.ic_lab_na);			    

			durationLayout.setVisibility(View.GONE);
		    dataList.addAll(((ShareHealthProfile)activity).patientSummary.labTests);
		    if(((ShareHealthProfile)activity).patientSummary.loadStatus != PatientLabTestStore.LoadStatus.LOADING){
		    	adapter.notifyDataSetChanged();
		    }else{
		    	progressBar.setVisibility(View.VISIBLE);
		    	((ShareHealthProfile)activity).patientSummary.addListener(this);
		    }
		    // Only the lab test list responds to row taps, which expand the row's attachment view
		    // through onItemClick.
		    listView.setOnItemClickListener(this);
	    }else if(sourceTag.equals("Vitals")){
	    	emptyMessage=getResources().getString(R.string.no_vital_added);

	    	noDataImage.setBackgroundResource(R.drawable.ic_vital_na);			    

			durationLayout.setVisibility(View.VISIBLE);
		    dataList.addAll(((ShareHealthProfile)activity).patientContacts.allVitals);
		    if(((ShareHealthProfile)activity).patientContacts.groupId != VitalsModel.VitalsSyncState.REFRESHED){
		    	adapter.notifyDataSetChanged();
		    }else{
		    	progressBar.setVisibility(View.VISIBLE);
		    	((ShareHealthProfile)activity).patientContacts.addListener(this);
		    }
	    }else if(sourceTag.equals("Documents")){
	    	emptyMessage=getResources().getString(R.string.no_document_added);
	    	
	    	noDataImage.setBackgroundResource(R.drawable.ic_document_na);			    

	    	durationLayout.setVisibility(View.INVISIBLE);
		    dataList.addAll(((ShareHealthProfile)activity).patientRecords.documents);
		    if(((ShareHealthProfile)activity).patientRecords.loadState != DocumentManager.DocumentLoadState.REFRESHED){
		    	adapter.notifyDataSetChanged();
		    }else{
		    	progressBar.setVisibility(View.VISIBLE);
		    	((ShareHealthProfile)activity).patientRecords.addListener(this);
		    }
	    }
	    
	    // Runs even when a load is pending, so an empty category shows its placeholder alongside
	    // the spinner until a callback brings rows.
	    updateEmptyState();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ShareHealthProfile, or this cast throws. The listener list is created
		// lazily, and each attach adds this fragment once, which onDetach undoes.
		ShareHealthProfile shp = (ShareHealthProfile)activity;
		if(shp.shareItems == null){
			shp.shareItems = new ArrayList<ShareHealthProfile.ShareToggleListener>();
		}
		shp.shareItems.add(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view: the four duration layouts, the select-all button, and
		// otherwise a row checkbox identified by its position tag.
		int id = view.getId();
		if(id == R.id.rltRecent){  // R(Recent) Range
        	// Clears the previous highlight and turns the other three labels black before
        	// highlighting the clicked range.
        	if(selectedRangeView!=null){
        		selectedRangeView.setBackgroundColor(0);
        		twoMonthText.setTextColor(Color.parseColor("#000000"));
        		threeMonthText.setTextColor(Color.parseColor("#000000"));
            	sixMonthText.setTextColor(Color.parseColor("#000000"));
        	}
			// Highlights the recent range and stores its span in the activity, where it is read
			// back by code outside this file.
			recentRangeText.setTextColor(getResources().getColor(R.color.color_FFFFFF));
			recentRangeLayout.setBackgroundResource(R.drawable.pressed_box_bg);
			selectedRangeView=recentRangeLayout;
			((ShareHealthProfile)activity).selectedSpan=SharedPatientData.DataDuration.R_DATA;
		}
		else if(id == R.id.rlt2Month){  // 2 Month Range
        	if(selectedRangeView!=null){
        		selectedRangeView.setBackgroundColor(0);
        		recentRangeText.setTextColor(Color.parseColor("#000000"));
        		threeMonthText.setTextColor(Color.parseColor("#000000"));
            	sixMonthText.setTextColor(Color.parseColor("#000000"));
        	}
			twoMonthText.setTextColor(getResources().getColor(R.color.color_FFFFFF));
			twoMonthLayout.setBackgroundResource(R.drawable.pressed_box_bg);
			selectedRangeView=twoMonthLayout;
			((ShareHealthProfile)activity).selectedSpan=SharedPatientData.DataDuration.TWO_DATA;
		}
		else if(id == R.id.rlt3Month){  // 4 Month Range
        	if(selectedRangeView!=null){
        		selectedRangeView.setBackgroundColor(0);
        		recentRangeText.setTextColor(Color.parseColor("#000000"));
        		twoMonthText.setTextColor(Color.parseColor("#000000"));
            	sixMonthText.setTextColor(Color.parseColor("#000000"));
        	}
			threeMonthText.setTextColor(getResources().getColor(R.color.color_FFFFFF));
			threeMonthLayout.setBackgroundResource(R.drawable.pressed_box_bg);
			selectedRangeView=threeMonthLayout;
			((ShareHealthProfile)activity).selectedSpan=SharedPatientData.DataDuration.FOUR_DATA;
		}
		else if(id == R.id.rlt6Month){  // 6 Month Range
        	if(selectedRangeView!=null){
        		selectedRangeView.setBackgroundColor(0);
        		recentRangeText.setTextColor(Color.parseColor("#000000"));
        		twoMonthText.setTextColor(Color.parseColor("#000000"));
            	threeMonthText.setTextColor(Color.parseColor("#000000"));
        	}
			sixMonthText.setTextColor(getResources().getColor(R.color.color_FFFFFF));
			sixMonthLayout.setBackgroundResource(R.drawable.pressed_box_bg);
			selectedRangeView=sixMonthLayout;
			((ShareHealthProfile)activity).selectedSpan=SharedPatientData.DataDuration.SIX_DATA;
		}
		else if(id == R.id.chkRight){  // Select All
			// Select-all flips its own state and applies it to every row. setItemSelected may set
			// the button again after the last row, according to the selected count.
			boolean select = !selectAllButton.isSelected();
			selectAllButton.setSelected(select);
			
			for(int i=0; i<dataList.size(); i++){
				setItemSelected(i, select);
			}
			adapter.notifyDataSetChanged();
		} else{
			// The view here is a row checkbox, and the tag set in getView gives its position; a
			// view without an Integer tag would fail this cast.
			int position = (Integer)view.getTag();
			boolean select = !view.isSelected();
			view.setSelected(select);
			
			if(select){
				setItemSelected(position, true);
			} else{
				setItemSelected(position, false);
				// Deselecting any row clears select-all, so the button never stays checked while a
				// row is unchecked.
				if(selectAllButton.isSelected()){
					selectAllButton.setSelected(false);
				}
			}				
			adapter.notifyDataSetChanged();
		}
		
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds every view field. This runs before onActivityCreated, which attaches listeners to
		// these fields and fills them.
		View formView = inflater.inflate(R.layout.share_data, container, false);

	    headerLabel = (CustomizableTextView)formView.findViewById(R.id.txtHeaderLabel);
	    selectAllButton = (ImageButton)formView.findViewById(R.id.chkRight);
	    selectAllButton.setVisibility(View.VISIBLE);
	    listView = (ListView)formView.findViewById(R.id.lstData);
		progressBar = (ProgressBar)formView.findViewById(R.id.pbLoading);
		
		durationLayout = (LinearLayout)formView.findViewById(R.id.lnrDuration);
		recentRangeLayout = (RelativeLayout)formView.findViewById(R.id.rltRecent);
		twoMonthLayout = (RelativeLayout)formView.findViewById(R.id.rlt2Month);
		threeMonthLayout = (RelativeLayout)formView.findViewById(R.id.rlt3Month);
		sixMonthLayout = (RelativeLayout)formView.findViewById(R.id.rlt6Month);
		
		recentRangeText = (TextView)formView.findViewById(R.id.txtRecent);
		twoMonthText = (TextView)formView.findViewById(R.id.txt2Mo);
		threeMonthText = (TextView)formView.findViewById(R.id.txt3Month);
		sixMonthText = (TextView)formView.findViewById(R.id.txt6Month);

		noDataAddedText = (TextView)formView.findViewById(R.id.txtNoDataAdded);
		noDataLayout = (LinearLayout) formView.findViewById(R.id.shareNoData);
		noDataImage= (ImageView)formView.findViewById(R.id.imgNoData);
		noDataText= (TextView)formView.findViewById(R.id.txtNoData);
		return formView;

	}

	/**
	 * The instance is retained and onActivityCreated registers again with each new view, so the
	 * registration ends with the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ShareHealthProfile shp = (ShareHealthProfile)activity;
		if(shp != null){
			shp.patientProfile.removeListener(this);
			shp.patientHistory.removeListener(this);
			shp.patientDetails.removeListener(this);
			shp.patientSummary.removeListener(this);
			// The vitals model is unregistered by removing this fragment from its listeners list
			// directly, while the other sources use removeListener.
			shp.patientContacts.listeners.remove(this);
			shp.patientRecords.removeListener(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Deselects every row, so this category's items leave the activity's shared lists and id
		// maps, and its tab icon returns to unselected. The fragment then stops receiving
		// share-all toggles.
		for(int i=0; i<dataList.size(); i++){
			setItemSelected(i, false);
		}
		
		ShareHealthProfile shp = (ShareHealthProfile)activity;
		if(shp.shareItems != null){
			shp.shareItems.remove(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Keeps at most one row expanded: tapping the expanded row collapses it, and tapping
		// another row collapses the previous one and expands the new one.
		if(selectedRowView == view){
			selectedRowView.findViewById(R.id.lnr_attachmentView).setVisibility(View.GONE);
			selectedRowView=null;
		} else{
			if(selectedRowView != null){
				selectedRowView.findViewById(R.id.lnr_attachmentView).setVisibility(View.GONE);
			}
			view.findViewById(R.id.lnr_attachmentView).setVisibility(View.VISIBLE);
			selectedRowView=view;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}	
}
