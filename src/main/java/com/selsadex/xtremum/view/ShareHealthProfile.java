/*
 * Lets the user choose which parts of a patient's health record to share, with one
 * DataShareFragment per tab for problems, medications, allergies, lab tests, vitals and documents,
 * built by the inner pager adapter. onCreate resets the static lists that countItems reads and the
 * id-keyed maps. It then reads the patient id, person id and name from the launching intent and
 * loads the six patient data sets from the application context. updateTabIcon shows each tab's
 * selection state and keeps the share-all button in step. That button flips shareAll and notifies
 * every registered ShareToggleListener, and the share button passes the ids and chosen span on to
 * ShareDataPreview.
 */
package com.selsadex.xtremum.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.model.Allergy;
import com.selsadex.model.AllergyManager;
import com.selsadex.model.Alarm;
import com.selsadex.model.AppUtils;
import com.selsadex.model.DiagnosisModel;
import com.selsadex.model.Document2;
import com.selsadex.model.DocumentManager;
import com.selsadex.model.LabTest;
import com.selsadex.model.Medication;
import com.selsadex.model.MedicationCache;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.SharedPatientData;
import com.selsadex.model.Vital;
import com.selsadex.model.VitalsModel;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.XtrSlidingTabStrip;
import com.selsadex.xtremum.DataShareFragment;
import com.selsadex.xtremum.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareHealthProfile extends BaseActivity implements View.OnClickListener {
	/**
	 * Static lists shared across the screen: countItems reads their sizes by tab title, and
	 * onCreate replaces them with empty lists each time the activity is created, so they are null
	 * until the first onCreate.
	 */
	public static ArrayList<Medication> medications;
	public static ArrayList<Alarm> problems;
	public static ArrayList<Allergy> allergies;
	public static ArrayList<LabTest> labTests;
	public static ArrayList<Vital> vitals;
	public static ArrayList<Document2> documents;



	/**
	 * The three icon states a tab can be in, passed as tabStatus to updateTabIcon: blue for
	 * unselected, half-green for partial and green for selected.
	 */
	public static final class TabSelectionState {
		public static final int STATE_UNSELECTED = 1, STATE_PARTIAL = 2, STATE_SELECTED = 3;
		protected TabSelectionState() {
		}
	}

	/**
	 * Registered in shareItems; onClick calls onToggle on each listener after shareAll has been
	 * updated, so a listener reading isShareAll sees the new value.
	 */
	public interface ShareToggleListener {
		void onToggle();
	}

	private long patientId, personId;
	private Context appContext;
	private Button shareButton;
	private CustomizableTextView healthProfileText;
	private XtrSlidingTabStrip tabStrip;
	private ImageButton shareAllButton, backButton;
	private TabPagerAdapter pagerAdapter;
	private String patientName;
	private LayoutInflater inflater;
	ViewPager pager;
	/**
	 * Flag per tab index, true only while that tab is fully selected; updateTabIcon keeps it in
	 * step and uses it to decide the share-all button's state.
	 */
	private SparseBooleanArray tabSelection;
	protected boolean shareAll;
	/**
	 * Sent to ShareDataPreview as the toString text under the key selectedSpan.
	 */
	public SharedPatientData.DataDuration selectedSpan = SharedPatientData.DataDuration.TWO_DATA;
	public ArrayList<ShareToggleListener> shareItems;

	/**
	 * This order fixes the tab indexes everywhere: the three icon arrays, tabSelection and the
	 * titles matched in countItems all follow it, so adding or reordering a tab means changing all
	 * of them together.
	 */
	private final String[] tabTitles = {"Problems", "Medications", "Allergies", "Labtests", "Vitals", "Documents"};
	private final Integer[] tabIconsBlue = {R.drawable.tab_share_problem_blue, R.drawable.tab_share_medication_blue,
			R.drawable.tab_share_allergy_blue, R.drawable.tab_share_labtest_blue, R.drawable.tab_share_vital_blue,
			R.drawable.tab_share_doc_blue};

	private final Integer[] tabIconsGreen = {R.drawable.tab_share_problem_green, R.drawable.tab_share_medication_green,

			R.drawable.tab_share_allergy_green, R.drawable.tab_share_labtest_green, R.drawable.tab_share_vital_green,

			R.drawable.tab_share_doc_green};

	private final Integer[] tabIconsHalfGreen =

			{R.drawable.tab_share_problem_half_green, R.drawable.tab_share_medication_half_green,

					R.drawable.tab_share_allergy_half_green, R.drawable.tab_share_labtest_half_green,

					R.drawable.tab_share_vitals_half_green, R.drawable.tab_share_doc_half_green};


	/**
	 * Maps a tab title to the size of its static list, e.g. "Vitals" returns vitals.size().
	 * Matching is exact and case-sensitive, so it needs the same strings as tabTitles; any other
	 * title returns 0.
	 */
	public static int countItems(String title) {
		Integer countValue = 0;
		if (title.equals("Problems")) {
			countValue = problems.size();
		} else if (title.equals("Medications")) {
			countValue = medications.size();
		} else if (title.equals("Allergies")) {
			countValue = allergies.size();
		} else if (title.equals("Labtests")) {
			countValue = labTests.size();
		} else if (title.equals("Vitals")) {
			countValue = vitals.size();
		} else if (title.equals("Documents")) {
			countValue = documents.size();
		}
		return countValue;
	}

	/**
	 * Ends the activity with the slide-down exit that mirrors the slide-in set in onCreate.
	 */
	private void closeScreen() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
	}


	/**
	 * Takes the icon for the tab at position from the array that matches tabStatus, records
	 * whether that tab is fully selected, then selects the share-all button only if every tab is.
	 * For example, with tabs 0 to 4 already selected, a call with position 5 and STATE_SELECTED
	 * makes all six true and selects the button; a later STATE_PARTIAL on any tab clears it. An
	 * unknown tabStatus leaves iconId at 0.
	 */
	public final void updateTabIcon(int position, int tabStatus) {
		Integer iconId = 0;
		switch (tabStatus) {
			case TabSelectionState.STATE_UNSELECTED:
				iconId = tabIconsBlue[position];
				break;
			case TabSelectionState.STATE_SELECTED:
				iconId = tabIconsGreen[position];
				break;
			case TabSelectionState.STATE_PARTIAL:
				iconId = tabIconsHalfGreen[position];
				break;
			default:
				break;
		}

		// The strip's first child is the row that holds one view per tab, each inflated by
		// getTabView, so position indexes into it directly.
		ImageView tabImageView = (ImageView) ((LinearLayout) tabStrip.getChildAt(0)).getChildAt(position).findViewById(R.id.imgTabIcon);
		tabImageView.setImageResource(iconId);

		if (tabStatus == TabSelectionState.STATE_SELECTED) {
			tabSelection.put(position, true);
		} else {
			tabSelection.put(position, false);
		}

		// Check whether all the tabs are selected
		boolean allSelected = true;
		for(int i = 0; i < tabTitles.length; i++) {
			if(!tabSelection.get(i)) {
				allSelected = false;
				break;
			}
		}
		if(allSelected) {
			shareAllButton.setSelected(true);
		} else {
			shareAllButton.setSelected(false);
		}
	}


	public final boolean isShareAll() {
		return shareAll;
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnShare) {
			// The receiving screen gets patientId under patientId, but personId under the key
			// patientPersonId.
			Intent nextScreen = new Intent(this.appContext, ShareDataPreview.class);
			nextScreen.putExtra("patientId", patientId);
			nextScreen.putExtra("patientPersonId", personId);
			nextScreen.putExtra("selectedSpan", selectedSpan.toString());
			startActivity(nextScreen);
		} else if (id == R.id.imgShareAll) {
			// The new state is the inverse of the button's current selected state, so repeated
			// presses alternate shareAll between true and false before every listener is told.
			shareAll = !shareAllButton.isSelected();
			shareAllButton.setSelected(this.shareAll);
			for (int i = 0; i < shareItems.size(); i++) {
				shareItems.get(i).onToggle();
			}
		} else if (id == R.id.imgDownBack) {
			closeScreen();
			overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
		}
	}

	public HashMap<Long, Medication> medicationsById;
	public HashMap<Long, Alarm> problemsById;
	public HashMap<Long, Allergy> allergiesById;
	public HashMap<Long, LabTest> labTestsById;
	public HashMap<Long, Vital> vitalsById;
	public HashMap<Long, Document2> documentsById;

	public MedicationCache patientProfile;
	public AllergyManager patientDetails;
	public DiagnosisModel patientHistory;
	public PatientLabTestStore patientSummary;
	public VitalsModel patientContacts;
	public DocumentManager patientRecords;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
		setContentView(R.layout.activity_share_health_profile);

		inflater = getLayoutInflater();
		appContext = getApplicationContext();

		// Fresh lists and maps replace any left by an earlier instance, because the list fields
		// are static.
		medications = new ArrayList<Medication>();
		allergies = new ArrayList<Allergy>();
		problems = new ArrayList<Alarm>();
		labTests = new ArrayList<LabTest>();
		vitals = new ArrayList<Vital>();
		documents = new ArrayList<Document2>();
		tabSelection = new SparseBooleanArray();

		// Every tab starts unselected, so the all-selected check in updateTabIcon has a value for
		// each index.
		for(int i = 0; i < tabTitles.length; i++) {
			tabSelection.put(i, false);
		}
		shareItems = new ArrayList<ShareToggleListener>();

		medicationsById = new HashMap<Long, Medication>();
		allergiesById = new HashMap<Long, Allergy>();
		problemsById = new HashMap<Long, Alarm>();
		labTestsById = new HashMap<Long, LabTest>();
		vitalsById = new HashMap<Long, Vital>();
		documentsById = new HashMap<Long, Document2>();


		// Without extras the ids keep their default of 0 and patientName stays null.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			patientId = b.getLong("patientId");
			personId = b.getLong("personId");
			patientName = b.getString("patientName");
		}
		pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());
		healthProfileText = (CustomizableTextView) findViewById(R.id.txtHealthProfile);
		shareButton = (Button) findViewById(R.id.btnShare);

		shareAllButton = (ImageButton) findViewById(R.id.imgShareAll);
		backButton = (ImageButton) findViewById(R.id.imgDownBack);

		Integer checkbox_tab_visible = R.drawable.tab_share_all_blue;
		Integer checkbox_selected = R.drawable.tab_share_all_green;
		// The share-all icon is green while pressed or selected and blue otherwise. The empty
		// state set goes last because a StateListDrawable uses the first state that matches.
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(checkbox_selected));
		stateList.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(checkbox_selected));
		stateList.addState(new int[] {}, getResources().getDrawable(checkbox_tab_visible));
		shareAllButton.setImageDrawable(stateList);


		tabStrip = (XtrSlidingTabStrip) findViewById(R.id.tabs);
		tabStrip.setShouldExpand(true);
		tabStrip.setAllCaps(false);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setClipToPadding(false);
		// A limit of five with six tabs keeps every tab's fragment alive at once.
		pager.setOffscreenPageLimit(5);
		pager.setPageMargin(5);
		edgePadding = AppUtils.getPagerPadding(appContext);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// getChildCount counts the pager's attached child views, not adapter pages. When
				// the selected position is that count minus one (e.g. 5 with six views attached),
				// the padding moves to the right edge; otherwise it sits on the left.
				Integer content = pager.getChildCount();
				if(position == (content-1)) {
					pager.setPadding(0, 0, edgePadding, 0);
				} else {
					pager.setPadding(edgePadding, 0, 0, 0);
				}
			}
		});

		if (getPackageName().equals("com.selsadex.xtremum")) {
			healthProfileText.setTextColor(getResources().getColor(R.color.White));
		}
		healthProfileText.setText("Share " + patientName + "'s Profile");

		shareButton.setOnClickListener(this);
		shareAllButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		pager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(pager);


		patientProfile = ((CoreSystemContext) appContext).getPatientMedications(appContext, patientId);
		patientDetails = ((CoreSystemContext) appContext).getPatientAllergies(appContext, patientId);
		patientHistory = ((CoreSystemContext) appContext).getPatientProblems(appContext, patientId);
		patientSummary = ((CoreSystemContext) appContext).loadLabTests(appContext, patientId);
		patientContacts = ((CoreSystemContext) appContext).getPatientVitals(appContext, patientId);
		patientRecords = ((CoreSystemContext) appContext).getPatientDocuments(appContext, patientId);


	}

	/**
	 * Horizontal padding from AppUtils, set in onCreate and applied to one side of the pager as
	 * pages are selected.
	 */
	int edgePadding;
	/**
	 * Supplies one fragment per tab title, built with its title and index, plus the custom view
	 * the strip draws for each tab.
	 */
	public final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements XtrSlidingTabStrip.TabViewProvider {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return DataShareFragment.newInstance(tabTitles[position], position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public View getTabView(int position) {
			View rowView = inflater.inflate(R.layout.tab_search_details, null);

			// The icon is green while pressed or selected and blue otherwise; updateTabIcon later
			// replaces this drawable with a single resource.
			StateListDrawable stateList = new StateListDrawable();
			stateList.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(tabIconsGreen[position]));
			stateList.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(tabIconsGreen[position]));
			stateList.addState(new int[]{}, getResources().getDrawable(tabIconsBlue[position]));

			ImageView tabImageView = (ImageView) rowView.findViewById(R.id.imgTabIcon);
			tabImageView.setImageDrawable(stateList);
			TextView textView = (TextView) rowView.findViewById(R.id.txtTabTitle);
			textView.setText(tabTitles[position]);
			if (getPackageName().equals("com.selsadex.xtremum")) {
				textView.setTextColor(getResources().getColor(R.color.White));
			} else {
				textView.setTextColor(getResources().getColor(R.color.icon_label_text));
			}
			return rowView;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page takes 96% of the pager width, so the next page shows at the edge alongside
			// the margin and padding.
			return 0.96f;
		}
	}
}
