/*
 * A fragment that lists one patient's problems (diagnoses) in an Active tab and a Previous tab,
 * and lets the user add, edit and delete them. Both tabs read from a shared DiagnosisModel taken
 * from the application context. Its activeDiagnoses or inactiveDiagnoses list is copied into an
 * expandable ProblemAdapter, which is wrapped in a fade-in adapter. A search pick becomes an
 * unsaved row with a null patientId, and saving it sends addOrUpdatePatientDiagnosis, then files
 * the reply into the repository lists and local database and redraws the tab. Swipes delete at
 * once with undo, and commit later hits the database and server. onCreateView must bind every view
 * before onActivityCreated runs setUp, which relies on them all.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseFragment;
import com.selsadex.CoreSystemContext;
import com.selsadex.callback.ResultCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.Alarm;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.DiagnosisModel;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.SearchParams;
import com.selsadex.model.custom.views.CustomizableAutoCompleteTextView;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.controller.SpinnerItemAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ResultCallback {

	/**
	 * Host activity. setUp and onClick cast it to MyFamilyMemberMasterActivity, so the fragment
	 * only works inside that activity.
	 */
	FragmentActivity activity;
	
	private View rootView;
	private LinearLayout headerLayout;
	private CustomizableTextView headerLabel;
	ListView problemsList;
	private Button activeButton;
	private Button previousButton;
	private ImageButton searchIconButton;
	private ImageButton closeSearchButton;
	private CustomizableAutoCompleteTextView searchBar;
	private ImageButton backButton;
	private ImageButton leftIconButton;
	private RelativeLayout labelContainer;
	private RelativeLayout searchContainer;
	private ProgressBar loadingBar;
	private ProgressBar searchProgress;
	private ImageView activeTabIndicator;
	private ImageView previousTabIndicator;
	/**
	 * Application context. setUp casts it to CoreSystemContext to get the patient's
	 * DiagnosisModel.
	 */
	private Context context;
	private long memberId;
	private String memberName;
	private long patientId;
	/**
	 * Mirror of the search adapter's latest result list. The search click handler indexes it with
	 * the clicked suggestion's position, so its order must match the adapter's.
	 */
	private ArrayList<Alarm> searchResults;
	private AppPreferences session;
	private SpinnerItemAdapter statusAdapter;
	private MetropolisDatabase dbHelper;
	/**
	 * Status choices read from the mlov rows of type "Status", with a placeholder entry "Status"
	 * put at index 0. Save refuses position 0, and new rows preselect index 1 on the Active tab or
	 * index 2 on the Previous tab.
	 */
	private ArrayList<SearchParams> statusItems;
	ProblemAdapter problemAdapter;
	LinearLayout noDataLayout;
	private ImageView noDataImage;
	private TextView noDataText;
	/**
	 * Which tab is showing. onResultsLoaded and the save callback read it to decide which list to
	 * redraw.
	 */
	private enum ListMode { ACTIVE, PREVIOUS }
	/**
	 * Item removed by the latest swipe. The undo and commit callbacks read this field when they
	 * run, not a value captured at swipe time, so they act on whichever item was swiped last.
	 */
	Alarm pendingProblem;
	/**
	 * Swipe-to-delete helper on problemsList. Its busy flag is set true when a search pick is
	 * inserted, and set false on every tab redraw, undo and successful save.
	 */
	SwipeDeleteHelper swipeController;
	private ListMode listMode;
	/**
	 * Shared problem store for this patient. Its allDiagnoses, activeDiagnoses, inactiveDiagnoses
	 * and diagnosesById (keyed by each Alarm's patientId, which holds the server's
	 * patientDiagnosisId) are edited directly by the swipe and save handlers.
	 */
	DiagnosisModel repository;
	/**
	 * Fade-in wrapper around problemAdapter. It is reset before every tab refill so the new rows
	 * animate again.
	 */
	private com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter animatedAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so every view field is already bound when setUp wires listeners
		// to them.
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		context = activity.getApplicationContext();
		// Created before setUp because the search adapter's listener writes into it.
		searchResults = new ArrayList<Alarm>();
		setUp();
	}
	
	@Override
	public void onPause() {
		// Commits any pending swipe deletion, so the local delete and the server request go out
		// before the fragment leaves the screen.
		super.onPause();
		if (swipeController != null) 
			swipeController.commitPending();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// setUp registers this fragment only when the repository is REFRESHED, but removal here is
		// attempted in every case.
		if (repository != null) {
			repository.removeListener(this);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates and binds views. All listeners and data are attached later in setUp.
		rootView = inflater.inflate(R.layout.patient_problem, container,false);
		noDataLayout=(LinearLayout)rootView.findViewById(R.id.problemNoData);
		noDataImage=(ImageView)rootView.findViewById(R.id.imgNoData);
		noDataImage.setBackgroundResource(R.drawable.ic_problem_na);
		noDataText=(TextView)rootView.findViewById(R.id.txtNoData);
		noDataText.setText(getString(R.string.no_problem_added));
		problemsList = (ListView) rootView.findViewById(R.id.lstvwProblem);
		activeButton = (Button) rootView.findViewById(R.id.btnActive);
		previousButton = (Button) rootView.findViewById(R.id.btnPrevious);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		headerLabel = (CustomizableTextView) rootView.findViewById(R.id.txtHeaderLabel);
		searchIconButton = (ImageButton) rootView.findViewById(R.id.imgRightIcon);
		searchIconButton.setVisibility(View.VISIBLE);
		closeSearchButton = (ImageButton) rootView.findViewById(R.id.imgRightClose);
		backButton =  (ImageButton) rootView.findViewById(R.id.imgDownBack);
		leftIconButton = (ImageButton) rootView.findViewById(R.id.imgLeftIcon);
		headerLayout = (LinearLayout) rootView.findViewById(R.id.lnrHeader);
		labelContainer = (RelativeLayout) rootView.findViewById(R.id.rltLabelContainer);
		searchContainer = (RelativeLayout) rootView.findViewById(R.id.rltSearchContainer);
		searchBar = (CustomizableAutoCompleteTextView) rootView.findViewById(R.id.actxtSearchBar);
		searchBar.setHint("Search problem");
		activeTabIndicator = (ImageView) rootView.findViewById(R.id.imgTabSelect1);
		previousTabIndicator = (ImageView) rootView.findViewById(R.id.imgTabSelect2);
		searchProgress = (ProgressBar) rootView.findViewById(R.id.pbMedicationSearching);
		return rootView;
	}

	/**
	 * Builds the data sources and wires every listener. It needs the host activity, the repository
	 * and all views from onCreateView, and it ends by drawing the Active tab or showing the
	 * loading bar.
	 */
	private void setUp() {
		dbHelper = MetropolisDatabase.getInstance(context);
		dbHelper.getDatabase();
		session =  AppPreferences.getInstance(context);
		// The stored session token is handed to SearchListAdapter for its problem search requests.
		String token = session.getString("TOKEN");
		final SearchListAdapter searchAdapter = new SearchListAdapter(activity, token, R.layout.labtest_autocomplete_list_item, "searchProblemList", searchProgress);
		statusItems = dbHelper.getMlovItemsByType("Status");
		// The placeholder at index 0 shifts every real status down by one in the spinner.
		statusItems.add(0, new SearchParams("Status"));
		statusAdapter = new SpinnerItemAdapter(activity, statusItems);
		searchAdapter.resultListener = new SearchListAdapter.ResultsListener() {
			@Override
			public void onResultsChanged(ArrayList<? extends Object> results) {
				// The results are replaced, not appended, so that index position in the click handler
				// below picks the matching item.
				searchResults.clear();
				@SuppressWarnings("unchecked")
				ArrayList<Alarm> castedResults = (ArrayList<Alarm>) results;
				searchResults.addAll(castedResults); 
			}
		};
		searchBar.setAdapter(searchAdapter);
		searchBar.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Hides the soft keyboard before the list changes under it.
				InputMethodManager inputManager = (InputMethodManager) activity.
						getSystemService(activity.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
				// The "No result found" row is skipped, and the search text is cleared either way.
				if(!searchAdapter.getDisplayText(position).equals("No result found")) {
					Alarm chosenDiagnosis = searchResults.get(position);					
					// A null patientId marks the pick as unsaved. getContentView then opens it
					// expanded in edit mode, and save sends it as an add. The note is set to now
					// in the "dd MMM, yyyy hh:mm:ss a" form that the title and date fields parse.
					chosenDiagnosis.patientId = null;
					chosenDiagnosis.note = AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a");
					// When the list was empty, the no-data panel is showing, so the list is
					// brought back before the first row goes in.
					if (problemAdapter.getCount()==0) {
						problemsList.setVisibility(View.VISIBLE);
						noDataLayout.setVisibility(View.GONE);}

					// The new row goes to index 0, and the list is then bound straight to
					// problemAdapter instead of the fading wrapper.
					problemAdapter.add(0,chosenDiagnosis);
					// Runs the same fade-out path as tapping the close button, collapsing the
					// search bar.
					closeSearchButton.performClick();
					searchBar.clearFocus();
					problemsList.setAdapter(problemAdapter);
					swipeController.busy = true;
				}
				searchBar.setText("");				
			}
		});
		
		headerLabel.setText("Problems");
		searchIconButton.setOnClickListener(this);
		closeSearchButton.setOnClickListener(this);
		// When opened from the profile, a back arrow leads back. Otherwise the whole header is
		// tappable, and both routes call goBack in onClick.
		if(((MyFamilyMemberMasterActivity) activity).profileReturn) {
			backButton.setVisibility(View.VISIBLE);
			leftIconButton.setVisibility(View.GONE);
			headerLayout.setBackgroundResource(0);
		} else {
			backButton.setVisibility(View.GONE);
			leftIconButton.setVisibility(View.VISIBLE);
			headerLayout.setOnClickListener(this);
		}
		backButton.setOnClickListener(this);
		activeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showActiveProblems();
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener(){
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Same steps as showActiveProblems, but filling the list from inactiveDiagnoses
				// and marking the Previous tab.
				activeButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
				previousButton.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));
				problemAdapter.clear();
				swipeController.busy = false;
				listMode = ListMode.PREVIOUS;
				activeTabIndicator.setVisibility(View.INVISIBLE);
				previousTabIndicator.setVisibility(View.VISIBLE);
				ArrayList<Alarm> inactiveDiagnoses = repository.inactiveDiagnoses;
				// The no-data panel only appears once the loading bar is GONE, so an empty list
				// during the first load keeps showing the spinner instead.
				if(inactiveDiagnoses==null || inactiveDiagnoses.size()<=0) {
					if(loadingBar!=null && loadingBar.getVisibility()==View.GONE) {
						problemsList.setVisibility(View.INVISIBLE);
						noDataLayout.setVisibility(View.VISIBLE);}
				} else {
					problemsList.setVisibility(View.VISIBLE);
					noDataLayout.setVisibility(View.GONE);
				}
				problemAdapter.tapTogglesRows = true;
				animatedAdapter.reset();
				problemAdapter.addAll(inactiveDiagnoses);
				problemAdapter.notifyDataSetChanged();
				if(loadingBar!=null) {loadingBar.setVisibility(View.GONE);}
			}
		});
		// Patient identity is read from the host activity. patientId selects which repository is
		// fetched below.
		memberName = ((MyFamilyMemberMasterActivity) getActivity()).patientName;
		patientId = ((MyFamilyMemberMasterActivity) getActivity()).patientId;
		memberId = ((MyFamilyMemberMasterActivity) getActivity()).personId;
		problemAdapter = new ProblemAdapter(context);
		problemAdapter.tapTogglesRows = true;
		// Allows one expanded row at a time, so expanding another row collapses the open one and
		// fires onItemCollapsed.
		problemAdapter.setLimit(1);
		problemAdapter.setExpandCollapseListener(new com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener() {
			@Override
			public void onItemExpanded(int position) {
				View view = problemAdapter.getContentView(position);
				view.setBackgroundColor(getResources().getColor(R.color.pc_white));
				problemAdapter.getItem(position);
			}
			@Override
			public void onItemCollapsed(int position) {
				// Collapsing an unsaved row (patientId null or 0) deletes it from the list, so
				// cancelling or opening another row discards the draft. A saved row goes back to
				// its grey, read-only layout.
				Alarm diagnosis = (Alarm) problemAdapter.getItem(position);
				if (diagnosis.patientId==null || diagnosis.patientId==0) {
					problemAdapter.remove(position);}
				else {
					View view = problemAdapter.getContentView(position);
					if(view!=null) {
						view.setBackgroundColor(getResources().getColor(R.color.pc_white_f8f8f8));
						view.findViewById(R.id.rltAddLayout).setVisibility(View.GONE);
						view.findViewById(R.id.lnrShowLayout).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// The same repository backs the search suggestions, so the search adapter can consult the
		// patient's existing problems.
		repository = ((CoreSystemContext)context).getPatientProblems(context, patientId);
		searchAdapter.suggestionSource = repository;
		// This fragment is only registered for onResultsLoaded when the repository reports
		// REFRESHED. onResultsLoaded then flips the state to LOADED.
		if(repository.syncState==DiagnosisModel.DiagnosisSyncState.REFRESHED) {
			repository.addListener(ProblemsFragment.this);}
		swipeController = new SwipeDeleteHelper(problemsList, 
				new SwipeDeleteHelper.SwipeCallback(){
			@Override
			public SwipeDeleteHelper.UndoAction onSwipe(final int position) {
				// The swipe removes the item from the adapter and from every repository collection
				// at once. Deletion is only persisted later in commit.
				pendingProblem = (Alarm) problemAdapter.getItem(position);
				problemAdapter.remove(position);
				if (problemAdapter.getCount()==0) {
					noDataLayout.setVisibility(View.VISIBLE);
					problemsList.setVisibility(View.GONE); }

				final DiagnosisModel repository = ProblemsFragment.this.repository;
				Alarm diagnosis = pendingProblem;
				repository.allDiagnoses.remove(diagnosis);
				repository.diagnosesById.remove(diagnosis.patientId);
				// An item counts as active only when its status text is "Active" and it is not
				// snoozed. This is the same test the save handler uses to file items.
				if(diagnosis.time.equals("Active") && !diagnosis.isSnoozed) {
					repository.activeDiagnoses.remove(diagnosis);
				} else {
					repository.inactiveDiagnoses.remove(diagnosis);
				}					
				// Marks the host activity's result as RESULT_OK after the change.
				activity.setResult(Activity.RESULT_OK);
				problemsList.setAdapter(problemAdapter);
				return new SwipeDeleteHelper.UndoAction() {
					@Override
					public void undo() {
						// Undo puts the item back at its old row index and hands it to the
						// repository again through storeDiagnosis.
						problemAdapter.add(position, pendingProblem);
						repository.storeDiagnosis(pendingProblem);
						if(problemAdapter.getCount()>0) {
							noDataLayout.setVisibility(View.GONE);
							problemsList.setVisibility(View.VISIBLE);
						}
						swipeController.busy = false;
						problemsList.setAdapter(problemAdapter);
					}
					@Override
					public void commit() {
						// Commit first deletes the problem from the local database, then sends
						// deletePatientDiagnosis with the repository as the response listener.
						DiagnosisModel repository = ProblemsFragment.this.repository;
						Alarm diagnosis = pendingProblem;
						ArrayList<Alarm> deletedDiagnoses = new ArrayList<Alarm>();
						deletedDiagnoses.add(diagnosis);
						repository.database.deleteProblems(deletedDiagnoses, repository.patientId);
						JSONObject requestObj = new JSONObject();
						try {
							// A JSONException is only logged, and the request is sent even if a
							// field is missing.
							requestObj.put("patientDiagnosisId", diagnosis.patientId);
							requestObj.put("codeId", diagnosis.encounterId);
						} catch (JSONException jsonException) {
							jsonException.printStackTrace();
						}
						ApiRequests.sendAsync(repository.context, requestObj, 1, "deletePatientDiagnosis", AppConstants.diagnosisWritePermission, DiagnosisModel.className, true, Request.Priority.NORMAL, repository);
					}
				};
			}
		}, SwipeDeleteHelper.SwipeMode.UNDO, "Deleted");
		problemsList.setOnItemClickListener(this);
		animatedAdapter = new com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter(problemAdapter);
		// A zero initial delay makes the first rows fade in immediately.
		animatedAdapter.setInitialDelayMillis(0L);
		animatedAdapter.setAbsListView(problemsList);
		problemsList.setAdapter(animatedAdapter);
		// Starts on the Active tab. With no active items yet, only the loading bar is shown, and
		// onResultsLoaded fills the list later.
		listMode = ListMode.ACTIVE;
		if (repository.activeDiagnoses.size()>0) {
			showActiveProblems();
		} else {			
			loadingBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Plays a 300 ms alpha animation from sAlpha to eAlpha on the view. The listener is optional,
	 * and a null listener is skipped.
	 */
	public static void fadeView(View view, float sAlpha, float eAlpha, final Animation.AnimationListener lsn) {
		AlphaAnimation animation = new AlphaAnimation(sAlpha, eAlpha);
		animation.setDuration(300);
		if(lsn!=null) animation.setAnimationListener(lsn);
		view.startAnimation(animation);
	}
	
	/**
	 * Refills the list from repository.activeDiagnoses. The tab colours, indicators, mode and
	 * empty state are set before the rows are added, and the loading bar is hidden last.
	 */
	private void showActiveProblems() {
		activeButton.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));
		previousButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
		problemAdapter.clear();
		swipeController.busy = false;
		listMode = ListMode.ACTIVE;
		activeTabIndicator.setVisibility(View.VISIBLE);
		previousTabIndicator.setVisibility(View.INVISIBLE);
		ArrayList<Alarm> activeDiagnoses = repository.activeDiagnoses;
		// The empty check runs before the loading bar is hidden. Callers that want the no-data
		// panel must hide the bar first, as onResultsLoaded does.
		if(activeDiagnoses==null || activeDiagnoses.size()<=0) {
			if(loadingBar!=null && loadingBar.getVisibility()==View.GONE) {
				problemsList.setVisibility(View.INVISIBLE);
				noDataLayout.setVisibility(View.VISIBLE);}
		} else {
			problemsList.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
		}
		problemAdapter.tapTogglesRows = true;
		animatedAdapter.reset();
		problemAdapter.addAll(activeDiagnoses);
		problemAdapter.notifyDataSetChanged();
		if(loadingBar!=null) {loadingBar.setVisibility(View.GONE);}
	}
	
	@Override
	public void onResultsLoaded(ArrayList<Alarm> results) {
		repository.syncState = DiagnosisModel.DiagnosisSyncState.LOADED;
		if(loadingBar!=null && getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hiding the bar first lets the empty-state check in the redraw show the
					// no-data panel when the list turns out empty.
					loadingBar.setVisibility(View.GONE);
					if (listMode == ListMode.ACTIVE) {
						showActiveProblems();
					} else {
						activeButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
						previousButton.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));
						problemAdapter.clear();
						swipeController.busy = false;
						listMode = ListMode.PREVIOUS;
						activeTabIndicator.setVisibility(View.INVISIBLE);
						previousTabIndicator.setVisibility(View.VISIBLE);
						ArrayList<Alarm> inactiveDiagnoses = repository.inactiveDiagnoses;
						if(inactiveDiagnoses==null || inactiveDiagnoses.size()<=0) {
							if(loadingBar!=null && loadingBar.getVisibility()==View.GONE) {
								problemsList.setVisibility(View.INVISIBLE);
								noDataLayout.setVisibility(View.VISIBLE);}
						} else {
							problemsList.setVisibility(View.VISIBLE);
							noDataLayout.setVisibility(View.GONE);
						}
						problemAdapter.tapTogglesRows = true;
						animatedAdapter.reset();
						problemAdapter.addAll(inactiveDiagnoses);
						problemAdapter.notifyDataSetChanged();
						if(loadingBar!=null) {loadingBar.setVisibility(View.GONE);}
					}
				}
			});
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row taps expand or collapse only while no unsaved row is open. getContentView turns the
		// flag off for a draft row.
		if (problemAdapter.tapTogglesRows) {problemAdapter.toggle(position);}		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.imgRightIcon) {				
			// Search opens by fading the label out over 300 ms. The search field fades in from the
			// label animation's start, is cleared, and gets the keyboard, and the label is hidden
			// at the end.
			fadeView(labelContainer, 1f, 0f, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					fadeView(searchContainer, 0f, 1f, null);
					searchContainer.setVisibility(View.VISIBLE);
					searchBar.setText("");
					AppUtils.showKeyboard(searchBar, activity);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					labelContainer.setVisibility(View.INVISIBLE);					
				}});							
		} else if(id==R.id.imgRightClose) {
			// The reverse: the search field fades out while the label fades back in and the
			// keyboard is hidden.
			fadeView(searchContainer, 1f, 0f, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					fadeView(labelContainer, 0f, 1f, null);
					labelContainer.setVisibility(View.VISIBLE);
					AppUtils.hideKeyboard(searchBar, activity);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					searchContainer.setVisibility(View.INVISIBLE);					
				}});
		} else if(id==R.id.imgDownBack || id==R.id.lnrHeader) {
			((MyFamilyMemberMasterActivity)activity).goBack();
		}		
	}

	/**
	 * Expandable row adapter over Alarm items. Fields used: body or title is the name, note is the
	 * diagnosis date text, time is the status name, priority is the status mlov id, encounterId is
	 * the code id, and patientId is the saved diagnosis id.
	 */
	final class ProblemAdapter extends com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter<Alarm> {
		private final Context context;
		/** Whether a tap on a row toggles it; off while an unsaved row is open. */
		boolean tapTogglesRows;
		private LayoutInflater inflater;
		private LinearLayout.LayoutParams titleParams;
		private LinearLayout.LayoutParams dividerParams;
		
		private ProblemAdapter(Context context) {
			super(context, R.layout.patient_medication_row, R.id.rltRowtitle, R.id.rltRowcontent, new ArrayList<Alarm>());

			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Title width comes from weight 1 with a zero base width, with 5 dp margins on both
			// sides.
			this.titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
			int margin = AppUtils.dpToPx(context, 5.0F);
			this.titleParams.rightMargin = margin;
			this.titleParams.leftMargin = margin;
			this.dividerParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(context, 1.0F), LinearLayout.LayoutParams.MATCH_PARENT);
		}

		@Override
		public final View getTitleView(int positionInList, View rowView, ViewGroup parent) {
			if (rowView == null) {
				rowView = this.inflater.inflate(R.layout.patient_problem_row_title, null);
			}
			Alarm diagnosis = (Alarm)getItem(positionInList);
			TextView txtProblemName = (TextView) rowView.findViewById(R.id.txtProblemName);
			TextView txtSince = (TextView) rowView.findViewById(R.id.txtSince);
			// The trimmed body is shown as the name. A null or blank body falls back to title.
			String diagnosisName = diagnosis.body;
			if(diagnosisName==null || diagnosisName.trim().length()<=0) {
				diagnosisName = diagnosis.title;
			} else diagnosisName = diagnosisName.trim();
			// "Since" is only shown for saved rows. For example, a note in "dd MMM, yyyy hh:mm:ss
			// a" form is reduced to its four-digit year and shown as "Since " plus that year.
			if(diagnosis.patientId!=null && diagnosis.patientId!=0) {
				txtSince.setVisibility(View.VISIBLE);} else {
				txtSince.setVisibility(View.GONE);}
			txtProblemName.setText(diagnosisName);
			txtSince.setText("Since " + AppUtils.convertDateFormat(diagnosis.note, "dd MMM, yyyy hh:mm:ss a", "yyyy"));
			// Unsaved rows get a plain white title. Save turns it grey once it starts.
			if(diagnosis.patientId==null || diagnosis.patientId==0) {
				rowView.setBackgroundColor(ProblemsFragment.this.getResources().getColor(R.color.White));
			}
			return rowView;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public final View getContentView(final int positionInList, View rowView, ViewGroup parent) {
			if (rowView == null) {
				rowView = this.inflater.inflate(R.layout.patient_problem_row_content, null);
			}
			final Alarm diagnosis = (Alarm) getItem(positionInList);
			final Spinner spnrStatus = (Spinner) rowView.findViewById(R.id.spnrStatus);
			final EditText edtDiagnosedDate = (EditText) rowView.findViewById(R.id.edtDiagnosedDate);
			final TextView txtEdit = (TextView) rowView.findViewById(R.id.txtEdit);
			final ImageView imgSave = (ImageView) rowView.findViewById(R.id.imgSave);
			ImageView imgCancel = (ImageView) rowView.findViewById(R.id.imgCancel);
			spnrStatus.setAdapter(statusAdapter);
			// A null patientId disables tap toggling and keeps the row expanded with the add
			// layout. It also preselects the status matching the current tab.
			if (diagnosis.patientId==null) {
				problemAdapter.tapTogglesRows = false;
				if(problemAdapter.isExpanded(positionInList)==false) {
					problemAdapter.toggle(positionInList);
				}
				rowView.findViewById(R.id.rltAddLayout).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.lnrShowLayout).setVisibility(View.INVISIBLE);
				if (listMode == ListMode.ACTIVE) {
					spnrStatus.setSelection(1);
				} else {spnrStatus.setSelection(2);}
			} else {
				String status = diagnosis.time;
				// A saved row preselects its stored status name. statusAdapter.indexOfName maps
				// the name to the spinner position.
				int position = statusAdapter.indexOfName(status);
				spnrStatus.setSelection(position);
			}
			// The date is shown as "d-M-yyyy". The picker handler below splits that text on "-" to
			// get day, month and year back.
			edtDiagnosedDate.setText(AppUtils.convertDateFormat(diagnosis.note, "dd MMM, yyyy hh:mm:ss a", "d-M-yyyy"));
			final View row = rowView;
			edtDiagnosedDate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String action;
					// Decides the picker's starting date. A new problem starts at today.
					if(diagnosis.patientId==null) {
						action = AppConstants.addAction;
					} else action = AppConstants.updateAction;
					Calendar mcurrentDate = Calendar.getInstance();
					int eYear = mcurrentDate.get(Calendar.YEAR);
					int eMonth = mcurrentDate.get(Calendar.MONTH);
					int eDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
					if(action.equals("Add")) {
						eYear = mcurrentDate.get(Calendar.YEAR);
						eMonth = mcurrentDate.get(Calendar.MONTH);
						eDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);						
					} else if(action.equals("Update")){
						String str;
						if((edtDiagnosedDate.getText().toString().equals(null)) || (edtDiagnosedDate.getText().toString().equals(""))) {
							// get the current date
							eYear = mcurrentDate.get(Calendar.YEAR);
							eMonth = mcurrentDate.get(Calendar.MONTH);
							eDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
						} else {
							// Parses the "d-M-yyyy" text. For example, "7-3-" followed by a year
							// gives day 7 and month index 2, because Calendar months count from 0.
							str = edtDiagnosedDate.getText().toString(); 
							StringTokenizer tokens = new StringTokenizer(str,"-");
							eDay = Integer.parseInt(tokens.nextToken());
							eMonth = Integer.parseInt(tokens.nextToken())-1;
							eYear = Integer.parseInt(tokens.nextToken());
						}
					}
					
					DatePickerDialog mTimePicker;
					mTimePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					     @Override
					     public void onDateSet(DatePicker datepicker, int selectedyear,
					       int selectedmonth, int selectedday) {
					    	 // The picker's month is 0-based, hence the +1 to match the "d-M-yyyy"
					    	 // text format.
					    	 String eDate = String.valueOf(selectedday) + "-" + String.valueOf(selectedmonth+1) + "-" + String.valueOf(selectedyear);
					    	 Date today = new Date(System.currentTimeMillis());
					    	 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d-M-yyyy");
					    	 Date dateObj;
					    	 try {
					  				dateObj 			 = simpleDateFormat.parse(eDate);
									DateFormat inputFormatter = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
									String formattedDate = inputFormatter.format(dateObj);
									// The parsed date is midnight of the chosen day, so today
									// passes and any later day is refused with a toast. The
									// accepted date is stored in note as "dd MMM, yyyy hh:mm:ss a"
									// with a 12:00:00 AM time.
									int compareStatus = today.compareTo(dateObj);
					  				if(compareStatus>=0) {
					  					edtDiagnosedDate.setText(eDate);
					  					diagnosis.note = formattedDate;
					  				} else {
					  					Toast.makeText(ProblemsFragment.this.context,
					  							"You can not select future date", Toast.LENGTH_LONG)
					  							.show();
					  				}
					  			} catch (ParseException exception) {
					  				exception.printStackTrace();
					  			}									
					    	}
					   }, eYear, eMonth, eDay);
					mTimePicker.show();					
				}
			});
			txtEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// Edit swaps the read-only layout for the add layout and hides "Since" on
						// the matching title view.
						row.findViewById(R.id.lnrShowLayout).setVisibility(View.GONE);
						row.findViewById(R.id.rltAddLayout).setVisibility(View.VISIBLE);
						row.postInvalidate();
						problemAdapter.notifyDataSetChanged();
						View view = problemAdapter.getTitleView(positionInList);
						view.findViewById(R.id.txtSince).setVisibility(View.GONE);
				}
			});
			imgSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position 0 is the "Status" placeholder, so saving needs a real status first.
					if(spnrStatus.getSelectedItemPosition()==0) {
						AppUtils.showToast((Context) activity, ProblemsFragment.this.getResources().getString(R.string.SelectTheStatusMsg));
					} else {
						// The save button is swapped for a progress bar until the request answers.
						// onSuccess and onError both restore it.
						imgSave.setVisibility(View.GONE);
						if (diagnosis.patientId==null || diagnosis.patientId==0) {
							View view = problemAdapter.getTitleView(positionInList);
							view.setBackgroundColor(ProblemsFragment.this.getResources().getColor(R.color.pc_white_f8f8f8));							
						}
						ProgressBar pbSaving = (ProgressBar) row.findViewById(R.id.pbSaving);
						pbSaving.setVisibility(View.VISIBLE);
						SearchParams selectedItem = (SearchParams)spnrStatus.getSelectedItem();
						// The chosen status name goes into time. Its mlov id is looked up by name
						// within the Status type and stored in priority, or 0 when no row matches.
						diagnosis.time = selectedItem.query;
						// look up the mlov id of the chosen status
						int statusTypeId = Integer.parseInt(dbHelper.getMlovTypeId("Status"));
						Cursor cursor = dbHelper.getDatabase().rawQuery("select mlov_id from mlov where value=? and mlov_type_id=" + statusTypeId, new String[]{diagnosis.time});
						diagnosis.priority = cursor.moveToFirst() ? cursor.getInt(0) : 0;
						cursor.close();
						final String action;
						// Action is an add only when patientId is still null. Any set id, even 0,
						// is sent as an update.
						if(diagnosis.patientId!=null) {
							action = AppConstants.updateAction;
						} else {
							action = AppConstants.addAction;
						}
						final DiagnosisModel repository = ProblemsFragment.this.repository;
						final Alarm problemCopy = diagnosis;
						ApiRequests.ResponseListener sl = new ApiRequests.ResponseListener() {
							@Override
							public void onSuccess(String response, String additionalInfo) {
								try {
									imgSave.setVisibility(View.VISIBLE);
									swipeController.busy = false;
									ProgressBar pbSaving = (ProgressBar) row.findViewById(R.id.pbSaving);
									pbSaving.setVisibility(View.GONE);
									JSONObject responseJSOn = new JSONObject(response);
									if(action.equals(AppConstants.addAction)) {
										long newdiagnosisId = responseJSOn.getLong("patientDiagnosisId");
										diagnosis.patientId = newdiagnosisId;
									}
									DiagnosisModel repository = ProblemsFragment.this.repository;
									Alarm diagnosis = problemCopy;
									// For an update, the old copy under the same id is removed
									// from every collection before the new one is inserted at the
									// front. This keeps each id in the lists once.
									if(action.equals(AppConstants.updateAction) && repository.diagnosesById.containsKey(diagnosis.patientId)) {
										Alarm oldDiagnosis = repository.diagnosesById.get(diagnosis.patientId);
										repository.allDiagnoses.remove(oldDiagnosis);
										repository.activeDiagnoses.remove(oldDiagnosis);
										repository.inactiveDiagnoses.remove(oldDiagnosis);
										repository.diagnosesById.remove(oldDiagnosis.patientId);
									}
									repository.allDiagnoses.add(0, diagnosis);
									repository.diagnosesById.put(diagnosis.patientId, diagnosis);
									// The item is filed into the active list or the inactive list
									// with the same "Active"-and-not-snoozed rule used by the
									// swipe handler. It is then written to the local database with
									// the same action.
									if(diagnosis.time.equals("Active") && !diagnosis.isSnoozed) {
										repository.activeDiagnoses.add(0, diagnosis);
									} else {
										repository.inactiveDiagnoses.add(0, diagnosis);
									}
									// saveProblems takes a list, so the single diagnosis is
									// wrapped in a one-element list.
									ArrayList<Alarm> diagnosesCopy = new ArrayList<Alarm>();
									diagnosesCopy.add(diagnosis);
									repository.database.saveProblems(diagnosesCopy, repository.patientId, action);
									row.findViewById(R.id.lnrShowLayout).setVisibility(View.INVISIBLE);
									row.findViewById(R.id.rltAddLayout).setVisibility(View.VISIBLE);									
									// The draft row is removed because the tab redraw below
									// reloads it from the repository lists. Tap toggling is turned
									// back on.
									if(action.equals(AppConstants.addAction)) {
										problemAdapter.remove(diagnosis);
										problemAdapter.tapTogglesRows = true;
									}
									// The tab that matches the saved status is redrawn whichever
									// tab was open, and row 0 (the saved item) is expanded.
									if (listMode == ListMode.ACTIVE) {
										if(diagnosis.time.equalsIgnoreCase("Active")) {
											showActiveProblems();
											problemAdapter.toggle(0);											
										} else {
											activeButton.setTextColor(ProblemsFragment.this.getResources().getColor(R.color.default_btn_text_color));
											previousButton.setTextColor(ProblemsFragment.this.getResources().getColor(R.color.pressed_btn_text_color));
											problemAdapter.clear();
											swipeController.busy = false;
											listMode = ListMode.PREVIOUS;
											activeTabIndicator.setVisibility(View.INVISIBLE);
											previousTabIndicator.setVisibility(View.VISIBLE);
											ArrayList<Alarm> inactiveDiagnoses = ProblemsFragment.this.repository.inactiveDiagnoses;
											if(inactiveDiagnoses==null || inactiveDiagnoses.size()<=0) {
												if(loadingBar!=null && loadingBar.getVisibility()==View.GONE) {
													problemsList.setVisibility(View.INVISIBLE);
													noDataLayout.setVisibility(View.VISIBLE);}
											} else {
												problemsList.setVisibility(View.VISIBLE);
												noDataLayout.setVisibility(View.GONE);
											}
											problemAdapter.tapTogglesRows = true;
											animatedAdapter.reset();
											problemAdapter.addAll(inactiveDiagnoses);
											problemAdapter.notifyDataSetChanged();
											if(loadingBar!=null) {loadingBar.setVisibility(View.GONE);}
											problemAdapter.toggle(0);
										}										
									}	else {
										if(diagnosis.time.equalsIgnoreCase("Active")) {
											showActiveProblems();
											problemAdapter.toggle(0);
										} else {
											activeButton.setTextColor(ProblemsFragment.this.getResources().getColor(R.color.default_btn_text_color));
											previousButton.setTextColor(ProblemsFragment.this.getResources().getColor(R.color.pressed_btn_text_color));
											problemAdapter.clear();
											swipeController.busy = false;
											listMode = ListMode.PREVIOUS;
											activeTabIndicator.setVisibility(View.INVISIBLE);
											previousTabIndicator.setVisibility(View.VISIBLE);
											ArrayList<Alarm> inactiveDiagnoses = ProblemsFragment.this.repository.inactiveDiagnoses;
											if(inactiveDiagnoses==null || inactiveDiagnoses.size()<=0) {
												if(loadingBar!=null && loadingBar.getVisibility()==View.GONE) {
													problemsList.setVisibility(View.INVISIBLE);
													noDataLayout.setVisibility(View.VISIBLE);}
											} else {
												problemsList.setVisibility(View.VISIBLE);
												noDataLayout.setVisibility(View.GONE);
											}
											problemAdapter.tapTogglesRows = true;
											animatedAdapter.reset();
											problemAdapter.addAll(inactiveDiagnoses);
											problemAdapter.notifyDataSetChanged();
											if(loadingBar!=null) {loadingBar.setVisibility(View.GONE);}
											problemAdapter.toggle(0);
										}
									}
									String message;
									if(action.equals(AppConstants.updateAction)) {
										message = "Problem updated successfully";
									} else {
										message = "Problem added successfully";
									}
									Toast.makeText(ProblemsFragment.this.context, message, Toast.LENGTH_LONG).show();
								} catch (JSONException jsonException) {
									jsonException.printStackTrace();
								}								
							}
							// On failure the row stays in edit mode with the save button back, so
							// the user can retry.
							@Override public void onError(VolleyError error) {
								imgSave.setVisibility(View.VISIBLE);
								((ProgressBar) row.findViewById(R.id.pbSaving)).setVisibility(View.GONE);
								Toast.makeText(ProblemsFragment.this.context, "Problem could not be saved", Toast.LENGTH_LONG).show();
							}
						};
						
				        JSONObject requestObj = new JSONObject();
				        try {
					        // The request carries the patient, the status mlov id, the code id and
					        // the date text with any periods removed. An update also adds the
					        // diagnosis id and isUpdated, and an add sets isAdded.
					        requestObj.put("isReportedByPatient", true);
							requestObj.put("patientId", repository.patientId);
							requestObj.put("statusId", problemCopy.priority);
							requestObj.put("codeId", problemCopy.encounterId);
							requestObj.put("diagnosedOn", problemCopy.note.replace(".", ""));
							if(action.equals(AppConstants.updateAction)) {
								requestObj.put("patientDiagnosisId", problemCopy.patientId);
								requestObj.put("isUpdated", true);
							} else if(action.equals(AppConstants.addAction)) {
								requestObj.put("isAdded", true);
							}
				        } catch (JSONException jsonException) {
				        	jsonException.printStackTrace();
				        }
				       
				        String APINAME = "addOrUpdatePatientDiagnosis";
				        // Saves go out at IMMEDIATE priority, while deletes use NORMAL. The reply
				        // is handled by sl above.
				        ApiRequests.sendAsync(repository.context, requestObj, 1, APINAME, AppConstants.diagnosisWritePermission, DiagnosisModel.className, true, Request.Priority.IMMEDIATE, sl);
					}					
				}
			});
			
			imgCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling an unsaved row goes through toggle(position). A saved row just
					// switches back to its read-only layout.
					if (diagnosis.patientId==null) {
						// Collapsing the draft fires onItemCollapsed, which removes the unsaved
						// row from the adapter.
						problemAdapter.toggle(positionInList);
						problemAdapter.tapTogglesRows = true;
					} else {
						row.findViewById(R.id.lnrShowLayout).setVisibility(View.VISIBLE);
						row.findViewById(R.id.rltAddLayout).setVisibility(View.GONE);
						// Forces a re-measure so the expanded row shrinks to the read-only layout.
						row.requestLayout();
						problemAdapter.notifyDataSetChanged();	
					}
				}
			});
			return rowView;
		}
	}
}
