/*
 * Shows one family member's allergies in an expandable, swipe-to-delete list with an active tab
 * and a previous tab, and lets the user add an allergy from a search box or edit one inline.
 * onCreateView finds the views, then onActivityCreated creates the helper lists and calls setup.
 * setup wires the listeners, builds the row adapter and swipe helper, takes the shared
 * AllergyManager model and fills the active tab. Saves and deletions go as JSON to the
 * "addOrUpdatePatientAllergy" request through ApiRequests and are mirrored into the model's lists
 * and its store. The flags tapTogglesRows and swipeDeleteHelper.busy are shared by the adapter,
 * the click handlers and the save path while an unsaved row is open.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.selsadex.callback.ItemsCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.Allergy;
import com.selsadex.model.AllergyManager;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.SearchParams;
import com.selsadex.model.custom.views.CustomizableAutoCompleteTextView;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.controller.SpinnerItemAdapter;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the header buttons, as the model's ItemsCallback for load
 * completion, and as the row-tap listener of the allergy list.
 */
public class AllergyFragment extends BaseFragment implements View.OnClickListener, ItemsCallback, AdapterView.OnItemClickListener {

	private View rootView;
	private ImageView imgNoData;
	private TextView txtNoData;
	/**
	 * Read from the host activity's personId in setup.
	 */
	private long memberId;
	private CustomizableTextView txtHeaderLabel;
	private ImageButton imgRightIcon;
	private ImageButton imgRightClose;
	private ImageButton imgDownBack;
	private ImageButton imgLeftIcon;
	private RelativeLayout rltLabelContainer;
	private RelativeLayout rltSearchContainer;
	private CustomizableAutoCompleteTextView actxtSearchBar;
	ListView lstvwAllergy;
	private Button btnActive;
	private Button btnPrevious;
	LinearLayout allergyNoData;
	/**
	 * Holds TabMode.ACTIVE_TAB or TabMode.PREVIOUS_TAB; it decides which list onItemsLoaded2
	 * rebuilds and which status a new row preselects.
	 */
	private int currentTab;
	private ImageView imgTabSelect1;
	private ImageView imgTabSelect2;
	AllergyRowAdapter rowAdapter;
	/**
	 * Wraps rowAdapter so that rows fade in; it is reset before each refill so that the fade plays
	 * again.
	 */
	private com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter animatedAdapter;
	/**
	 * Reaction items of type "Reaction" from the database, with a "Reaction" placeholder put in
	 * front at index 0.
	 */
	private ArrayList<SearchParams> reactionItems;
	/**
	 * Index order matters: 0 is the "Status" placeholder, 1 "Active", 2 "Inactive" and 3
	 * "Unknown"; getContentView selects by these indexes.
	 */
	private ArrayList<String> statusOptions;
	AllergyManager allergyModel;
	private SpinnerItemAdapter reactionSpinnerAdapter;
	/**
	 * Kept in step with the search adapter's results, so a dropdown position can be looked up here
	 * as an Allergy.
	 */
	private ArrayList<Allergy> allergyItems;
	private ProgressBar pbLoading;
	private ProgressBar pbMedicationSearching;
	private MetropolisDatabase dbHelper;
	SwipeDeleteHelper swipeDeleteHelper;
	/**
	 * The row removed by the latest swipe, held so that the undo or commit action can reach it.
	 */
	Allergy pendingAllergy;
	private Context appContext;
	private String patientKey;
	private long patientId;
	private LinearLayout lnrHeader;
	private AppPreferences preferenceManager;
	FragmentActivity activity;

	/**
	 * Needs the views found in onCreateView and the lists created in onActivityCreated, so it must
	 * run after both.
	 */
	private void setup() {
		this.dbHelper = MetropolisDatabase.getInstance(appContext);

		dbHelper.getDatabase();

		preferenceManager = AppPreferences.getInstance(appContext);

		// The saved access token is handed to the search adapter, which runs the
		// "searchAllergyList" lookups and shows pbMedicationSearching meanwhile.
		String accessToken = preferenceManager.getString("TOKEN");

		final SearchListAdapter searchListAdapter = new SearchListAdapter(activity, accessToken, R.layout.labtest_autocomplete_list_item,
				"searchAllergyList", pbMedicationSearching);
		reactionItems = dbHelper.getMlovItemsByType("Reaction");
		// Putting the placeholder first makes the reaction spinner open on a prompt, with real
		// reactions starting at index 1.
		reactionItems.add(0, new SearchParams("Reaction"));

		statusOptions.add("Status");
		statusOptions.add("Active");
		statusOptions.add("Inactive");
		statusOptions.add("Unknown");
		reactionSpinnerAdapter = new SpinnerItemAdapter(activity, reactionItems);
		// Copies every new result set into allergyItems so that onItemClick can index it by the
		// same position; the cast assumes the results are Allergy objects.
		searchListAdapter.resultListener = new SearchListAdapter.ResultsListener() {
			@Override
			public void onResultsChanged(ArrayList<? extends Object> resultItems) {
				allergyItems.clear();
				allergyItems.addAll((Collection<? extends Allergy>) resultItems);
			}
		};

		actxtSearchBar.setAdapter(searchListAdapter);
		actxtSearchBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View default_view, int position, long id) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actxtSearchBar.getWindowToken(), 0);
				// The "No result found" entry is only a text row, so picking it just hides the
				// keyboard and clears the box.
				if (!searchListAdapter.getDisplayText(position).equals("No result found")) {
					// get the allergy.
					final Allergy allergy = allergyItems.get(position);

					// clear the id so the row opens in add mode.
					allergy.allergyId = null;

					// An empty adapter means the no-data placeholder is showing, so the list is
					// made visible before the first row goes in.
					if (rowAdapter.getCount() == 0) {
						lstvwAllergy.setVisibility(ListView.VISIBLE);
						allergyNoData.setVisibility(LinearLayout.GONE);
					}

					// add the allergy to the display.
					rowAdapter.add(0, allergy);

					// close search.
					imgRightClose.performClick();

					// reset input.
					actxtSearchBar.clearFocus();

					// Re-attaching the adapter rebuilds the rows, so getContentView binds the new
					// row with a null id and opens it expanded in add mode.
					lstvwAllergy.setAdapter(rowAdapter);

					// No swiping while the new row is unsaved.
					swipeDeleteHelper.busy = true;

				}

				// Runs whether or not a real result was picked, so the box is always empty
				// afterwards.
				actxtSearchBar.setText("");
			}
		});

		txtHeaderLabel.setText("Allergies");

		imgRightIcon.setOnClickListener(this);
		imgRightClose.setOnClickListener(this);

		// The host activity's profileReturn flag picks the header style: either a down-back button
		// with no header background, or the left icon with the whole header tappable. Both routes
		// end in goBack inside onClick.
		if (((MyFamilyMemberMasterActivity) activity).profileReturn) {
			imgDownBack.setVisibility(ImageButton.VISIBLE);
			imgLeftIcon.setVisibility(ImageButton.GONE);
			lnrHeader.setBackgroundResource(0);
		} else {
			imgDownBack.setVisibility(ImageButton.GONE);
			imgLeftIcon.setVisibility(ImageButton.VISIBLE);
			lnrHeader.setOnClickListener(this);
		}
		imgDownBack.setOnClickListener(this);

		// The Active button rebuilds through refreshActiveList; the Previous button below repeats
		// the same steps inline against inactiveAllergies.
		btnActive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refreshActiveList();
			}
		});

		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				btnActive.setTextColor(getResources().getColor(R.color.default_btn_text_color));
				btnPrevious.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));

				rowAdapter.clear();

				swipeDeleteHelper.busy = false;

				currentTab = TabMode.PREVIOUS_TAB;

				imgTabSelect1.setVisibility(View.INVISIBLE);
				imgTabSelect2.setVisibility(View.VISIBLE);

				// Same steps as refreshActiveList, but against the model's inactive list and with
				// the second tab marker shown.
				ArrayList<Allergy> arr = allergyModel.inactiveAllergies;

				if (arr != null && arr.size() > 0) {
					lstvwAllergy.setVisibility(ListView.VISIBLE);
					allergyNoData.setVisibility(LinearLayout.GONE);
				} else {
					// The empty placeholder appears only once the loading spinner is gone, so a
					// pending load does not flash "no allergy".
					if (pbLoading != null && pbLoading.getVisibility() == View.GONE) {
						lstvwAllergy.setVisibility(ListView.INVISIBLE);
						allergyNoData.setVisibility(LinearLayout.VISIBLE);
					}
				}
				rowAdapter.tapTogglesRows = true;
				animatedAdapter.reset();
				rowAdapter.addAll(arr);
				rowAdapter.notifyDataSetChanged();
				if (pbLoading != null) {
					pbLoading.setVisibility(View.GONE);
				}

			}
		});

		// Patient identifiers come from the host activity; patientId selects which allergy model
		// is fetched below.
		patientKey = ((MyFamilyMemberMasterActivity) getActivity()).patientName;
		patientId = ((MyFamilyMemberMasterActivity) getActivity()).patientId;
		memberId = ((MyFamilyMemberMasterActivity) getActivity()).personId;

		rowAdapter = new AllergyRowAdapter(appContext);

		rowAdapter.tapTogglesRows = true;
		// With a limit of 1 the expandable adapter keeps at most one row open, closing the earlier
		// one when another expands.
		rowAdapter.setLimit(1);

		// The reaction name in the title is hidden while a row is expanded and shown again on
		// collapse; collapsed saved rows go back to the read-only layout.
		rowAdapter.setExpandCollapseListener(new com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener() {
			@Override
			public void onItemCollapsed(int position) {

				Allergy allergy = rowAdapter.getItem(position);

				// rows without a saved id are removed when collapsed.
				if (allergy.allergyId == null || allergy.allergyId == 0) {
					rowAdapter.remove(position);
				} else {
					// A saved row returns to the grey background and the show layout; the content
					// view can be null when the row is off screen.
					View view = rowAdapter.getContentView(position);

					if (view != null) {
						view.setBackgroundColor(getResources().getColor(R.color.pc_white_f8f8f8));
						view.findViewById(R.id.lnrAddLayout).setVisibility(View.GONE);
						view.findViewById(R.id.lnrShowLayout).setVisibility(View.VISIBLE);
					}
				}
				// The title view is null-checked because it can also be missing for off-screen
				// rows.
				View _view = rowAdapter.getTitleView(position);
				if (_view != null) {
					TextView tv = (TextView) _view.findViewById(R.id.txtReactionName);
					tv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onItemExpanded(int position) {

				View view = rowAdapter.getContentView(position);

				view.setBackgroundColor(getResources().getColor(R.color.pc_white));
				View _view = rowAdapter.getTitleView(position);
				if (_view != null) {
					TextView tv = (TextView) _view.findViewById(R.id.txtReactionName);
					tv.setVisibility(View.GONE);
				}

			}
		});

		// The model is obtained through the application context cast to CoreSystemContext, and the
		// search adapter uses it as its suggestion source.
		allergyModel = ((CoreSystemContext) appContext).getPatientAllergies(appContext, patientId);

		searchListAdapter.suggestionSource = allergyModel;

		// The fragment listens only when the model is in the REFRESHED state; onItemsLoaded2 then
		// marks it LOADED and redraws. onDestroy removes the listener.
		if (allergyModel.loadState == AllergyManager.AllergyLoadState.REFRESHED) {
			allergyModel.addListener(this);
		}

		// A swipe removes the row and the model entry at once and returns an UndoAction. Undo
		// restores both; commit deletes the allergy from the local store and sends the deletion to
		// the server.
		swipeDeleteHelper = new SwipeDeleteHelper(lstvwAllergy, new SwipeDeleteHelper.SwipeCallback() {
			@Override
			public SwipeDeleteHelper.UndoAction onSwipe(final int position) {

				pendingAllergy = rowAdapter.getItem(position);
				rowAdapter.remove(position);
				if (rowAdapter.getCount() == 0) {
					allergyNoData.setVisibility(LinearLayout.VISIBLE);
					lstvwAllergy.setVisibility(ListView.GONE);
				}
				// Only the in-memory model changes here; the store and the server are touched only
				// in commit, so undo has nothing to roll back there.
				allergyModel.removeAllergy(pendingAllergy);

				// RESULT_OK marks the host activity's result as changed data.
				activity.setResult(Activity.RESULT_OK);

				lstvwAllergy.setAdapter(rowAdapter);

				return new SwipeDeleteHelper.UndoAction() {
					@Override
					public void undo() {

						// The allergy goes back at the position it was swiped from; pendingAllergy
						// only ever holds the latest swipe.
						rowAdapter.add(position, pendingAllergy);

						allergyModel.addAllergy(pendingAllergy);

						if (rowAdapter.getCount() > 0) {
							allergyNoData.setVisibility(LinearLayout.GONE);
							lstvwAllergy.setVisibility(ListView.VISIBLE);
						}

						swipeDeleteHelper.busy = false;
						lstvwAllergy.setAdapter(rowAdapter);
					}

					@Override
					public void commit() {
						// The model and allergy are copied into locals so the commit works on the
						// values captured when it runs.
						AllergyManager model = allergyModel;
						Allergy deleted = pendingAllergy;
						ArrayList<Allergy> deletedAllergies = new ArrayList<Allergy>();
						deletedAllergies.add(deleted);
						// The local store is cleared first, then the model entry is removed again;
						// onSwipe has already removed it once.
						model.store.deleteAllergies(deletedAllergies, model.patientId);
						model.removeAllergy(deleted);

						// send the deletion to the server.
						JSONArray allergies = new JSONArray();
						JSONObject request = new JSONObject();
						JSONObject allergyJson = new JSONObject();
						try {
							// The payload mirrors a save request but sets isDeleted to true, sent
							// under the same patientId and patientAllergies keys.
							allergyJson.put("patientAllergyId", deleted.allergyId);
							allergyJson.put("isDeleted", true);
							allergyJson.put("drugId", deleted.drugId);
							allergyJson.put("allergyName", deleted.genericName);
							allergyJson.put("allergyTypeId", deleted.drgId);
							allergyJson.put("reactionName", deleted.reactionName);
							allergyJson.put("isActive", deleted.activeFlag);
							allergies.put(allergyJson);
							request.put("patientId", model.patientId);
							request.put("patientAllergies", allergies);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The model itself is the response listener here, at NORMAL priority,
						// whereas saves use IMMEDIATE.
						ApiRequests.sendAsync(model.context, request, 1, "addOrUpdatePatientAllergy", AppConstants.medicalHistoryWritePermission,
								AllergyManager.TAG, true, Request.Priority.NORMAL, model);
					}
				};
			}
		}, SwipeDeleteHelper.SwipeMode.DEFAULT, "Deleted");

		// Row taps go to onItemClick, which toggles only while tapTogglesRows is true.
		lstvwAllergy.setOnItemClickListener(this);
		animatedAdapter = new com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter(rowAdapter);
		animatedAdapter.setInitialDelayMillis(0L);

		animatedAdapter.setAbsListView(lstvwAllergy);

		// The list shows the animated wrapper here, while the search and swipe paths later set the
		// plain rowAdapter.
		lstvwAllergy.setAdapter((animatedAdapter));
		currentTab = TabMode.ACTIVE_TAB;
		// Three starting cases: cached active allergies are shown at once. An empty list with the
		// model LOADED shows the empty state. Otherwise the spinner stays up until onItemsLoaded2
		// fires.
		if (allergyModel.activeAllergies.size() > 0) {
			refreshActiveList();
		} else if (allergyModel.loadState == AllergyManager.AllergyLoadState.LOADED) {
			// The spinner is hidden before refreshActiveList, so that method's placeholder check
			// sees GONE and shows "no allergy".
			pbLoading.setVisibility(ProgressBar.GONE);
			refreshActiveList();
		} else {
			pbLoading.setVisibility(ProgressBar.VISIBLE);
		}
	}

	/**
	 * Runs a 300 ms alpha animation from one opacity to another, for example 1 to 0 to fade out.
	 * It leaves visibility unchanged, so callers set it in the listener.
	 */
	public static void fadeView(final View v, float from, float to, Animation.AnimationListener listener) {
		AlphaAnimation alpha = new AlphaAnimation(from, to);
		alpha.setDuration(300);
		if (listener != null) {
			alpha.setAnimationListener(listener);
		}
		v.startAnimation(alpha);
	}

	/**
	 * Rebuilds the list from the model's active allergies and lets rows be swiped again. The empty
	 * placeholder is shown only when the loading spinner is already gone, so a pending load does
	 * not show "no allergy".
	 */
	private void refreshActiveList() {
		btnActive.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));
		btnPrevious.setTextColor(getResources().getColor(R.color.default_btn_text_color));

		rowAdapter.clear();

		// Swiping is re-enabled because the rebuilt list holds only saved allergies.
		swipeDeleteHelper.busy = false;

		currentTab = TabMode.ACTIVE_TAB;

		imgTabSelect1.setVisibility(View.VISIBLE);
		imgTabSelect2.setVisibility(View.INVISIBLE);

		ArrayList<Allergy> arr = allergyModel.activeAllergies;
		if (arr != null && arr.size() > 0) {
			lstvwAllergy.setVisibility(ListView.VISIBLE);
			allergyNoData.setVisibility(LinearLayout.GONE);
		} else {
			if (pbLoading != null && pbLoading.getVisibility() == View.GONE) {
				lstvwAllergy.setVisibility(ListView.INVISIBLE);
				allergyNoData.setVisibility(LinearLayout.VISIBLE);
			}
		}
		rowAdapter.tapTogglesRows = true;
		// Resetting the wrapper before addAll makes the refilled rows fade in again instead of
		// appearing at once.
		animatedAdapter.reset();
		rowAdapter.addAll(arr);
		rowAdapter.notifyDataSetChanged();
		if (pbLoading != null) {
			pbLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the model LOADED, then redraws the current tab on the UI thread through runOnUiThread;
	 * nothing is redrawn if the fragment has no activity.
	 */
	@Override
	public void onItemsLoaded2(ArrayList<Allergy> items) {
		allergyModel.loadState = AllergyManager.AllergyLoadState.LOADED;
		if (pbLoading != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The spinner is hidden first so that the placeholder check in the rebuild
					// below can show the empty state.
					pbLoading.setVisibility(View.GONE);
					if (currentTab == TabMode.ACTIVE_TAB) {
						refreshActiveList();
					} else {
						// Previous-tab rebuild, the same steps as the Previous button handler.
						btnActive.setTextColor(getResources().getColor(R.color.default_btn_text_color));
						btnPrevious.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));

						rowAdapter.clear();

						swipeDeleteHelper.busy = false;

						currentTab = TabMode.PREVIOUS_TAB;

						imgTabSelect1.setVisibility(View.INVISIBLE);
						imgTabSelect2.setVisibility(View.VISIBLE);

						ArrayList<Allergy> arr = allergyModel.inactiveAllergies;

						if (arr != null && arr.size() > 0) {
							lstvwAllergy.setVisibility(ListView.VISIBLE);
							allergyNoData.setVisibility(LinearLayout.GONE);
						} else {
							if (pbLoading != null && pbLoading.getVisibility() == View.GONE) {
								lstvwAllergy.setVisibility(ListView.INVISIBLE);
								allergyNoData.setVisibility(LinearLayout.VISIBLE);
							}
						}
						rowAdapter.tapTogglesRows = true;
						animatedAdapter.reset();
						rowAdapter.addAll(arr);
						rowAdapter.notifyDataSetChanged();
						if (pbLoading != null) {
							pbLoading.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Integer tab ids stored in currentTab; the class holds only constants.
	 */
	private static final class TabMode {
		public static final int ACTIVE_TAB = 1;
		public static final int PREVIOUS_TAB = 2;

		private static final int[] TABS = new int[] { TabMode.ACTIVE_TAB, TabMode.PREVIOUS_TAB };

		protected TabMode() {
			// no instance.
		}
	}

	/**
	 * activity and appContext are set first and the two lists created before setup, because setup
	 * fills statusOptions and its result listener fills allergyItems.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		appContext = activity.getApplicationContext();
		allergyItems = new ArrayList<Allergy>();
		statusOptions = new ArrayList<String>();
		setup();

	}

	/**
	 * Cross-fades the title label and the search box, and sends both back buttons to the host
	 * activity's goBack.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imgRightIcon:

			// The label fades out; when that fade starts, the search box fades in, is made visible
			// and cleared, and the keyboard opens. The label turns INVISIBLE only at the end, so
			// it keeps its space.
			fadeView(rltLabelContainer, 1, 0, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					fadeView(rltSearchContainer, 0, 1, null);
					rltSearchContainer.setVisibility(RelativeLayout.VISIBLE);
					actxtSearchBar.setText("");
					AppUtils.showKeyboard(actxtSearchBar, activity);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rltLabelContainer.setVisibility(RelativeLayout.INVISIBLE);
				}
			});
			break;

		case R.id.imgRightClose:

			// The reverse of the open path: the search box fades out while the label fades back in
			// and the keyboard closes.
			fadeView(rltSearchContainer, 1, 0, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					fadeView(rltLabelContainer, 0, 1, null);
					rltLabelContainer.setVisibility(RelativeLayout.VISIBLE);
					AppUtils.hideKeyboard(actxtSearchBar, activity);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rltSearchContainer.setVisibility(RelativeLayout.INVISIBLE);
				}
			});
			break;
		// The down-back button and the header share one exit through the host activity.
		case R.id.imgDownBack:
			((MyFamilyMemberMasterActivity) activity).goBack();
			break;

		case R.id.lnrHeader:
			((MyFamilyMemberMasterActivity) activity).goBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Only inflates the layout, finds the views and sets their texts; listeners are attached later
	 * in setup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.patient_allergy, container, false);
		allergyNoData = (LinearLayout) rootView.findViewById(R.id.allergyNoData);
		imgNoData = (ImageView) rootView.findViewById(R.id.imgNoData);
		imgNoData.setBackgroundResource(R.drawable.ic_allergy_na);
		txtNoData = (TextView) rootView.findViewById(R.id.txtNoData);
		txtNoData.setText(getString(R.string.no_allergy_added));
		lstvwAllergy = (ListView) rootView.findViewById(R.id.lstvwAllergy);
		btnActive = (Button) rootView.findViewById(R.id.btnActive);
		btnPrevious = (Button) rootView.findViewById(R.id.btnPrevious);
		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		txtHeaderLabel = ((CustomizableTextView) rootView.findViewById(R.id.txtHeaderLabel));
		imgRightIcon = ((ImageButton) rootView.findViewById(R.id.imgRightIcon));
		imgRightIcon.setVisibility(View.VISIBLE);
		imgRightClose = (ImageButton) rootView.findViewById(R.id.imgRightClose);
		imgDownBack = (ImageButton) rootView.findViewById(R.id.imgDownBack);
		imgLeftIcon = (ImageButton) rootView.findViewById(R.id.imgLeftIcon);
		lnrHeader = (LinearLayout) rootView.findViewById(R.id.lnrHeader);
		rltLabelContainer = ((RelativeLayout) rootView.findViewById(R.id.rltLabelContainer));
		rltSearchContainer = ((RelativeLayout) rootView.findViewById(R.id.rltSearchContainer));
		actxtSearchBar = ((CustomizableAutoCompleteTextView) rootView.findViewById(R.id.actxtSearchBar));
		actxtSearchBar.setHint("Search allergy");
		imgTabSelect1 = (ImageView) rootView.findViewById(R.id.imgTabSelect1);
		imgTabSelect2 = (ImageView) rootView.findViewById(R.id.imgTabSelect2);
		pbMedicationSearching = (ProgressBar) rootView.findViewById(R.id.pbMedicationSearching);
		return rootView;
	}

	/**
	 * Expandable adapter whose rows each have a title view (name and reaction) and a content view
	 * with spinners and edit, save and cancel controls.
	 */
	final class AllergyRowAdapter extends com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter<Allergy> {

		private final Context context;
		/** Whether a tap on a row toggles it; off while an unsaved row is open. */
		boolean tapTogglesRows;

		private LayoutInflater inflater;
		private LinearLayout.LayoutParams contentParams;
		private LinearLayout.LayoutParams separatorParams;

		private AllergyRowAdapter(Context context) {
			// Rows use patient_medication_row with title and content containers, and the adapter
			// starts with an empty list.
			super(context, R.layout.patient_medication_row, R.id.rltRowtitle, R.id.rltRowcontent, new ArrayList<Allergy>());
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Content params take the whole weight with 5 dp side margins; separator params are 1
			// dp wide.
			contentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			int marginInDp = AppUtils.dpToPx(this.context, 5);
			contentParams.rightMargin = marginInDp;
			contentParams.leftMargin = marginInDp;

			separatorParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(context, 1), LinearLayout.LayoutParams.MATCH_PARENT);
		}

		/**
		 * A recycled title view is reused, and only the texts and the background of new rows are
		 * set.
		 */
		@Override
		public View getTitleView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.patient_allergy_row_title, null);
			}

			Allergy allergy = getItem(position);

			TextView txtAllergyName = (TextView) convertView.findViewById(R.id.txtAllergyName);
			TextView txtReactionName = (TextView) convertView.findViewById(R.id.txtReactionName);

			txtAllergyName.setText(allergy.genericName);
			txtReactionName.setText(allergy.reactionName);

			// if new add, style differently.
			if (allergy.allergyId == null) {
				// After the first save, onSuccess turns this background back to pc_white_f8f8f8.
				convertView.setBackgroundColor(getResources().getColor(R.color.White));
			}

			return convertView;

		}

		/**
		 * Each bind sets new adapters on both spinners, picks their selections and attaches fresh
		 * edit, save and cancel listeners that capture this position and allergy.
		 */
		@Override
		public View getContentView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.patient_allergy_row_content, null);
			}
			final Allergy allergy = getItem(position);

			final Spinner spnrStatus = ((Spinner) convertView.findViewById(R.id.spnrStatus));
			final Spinner spnrReaction = ((Spinner) convertView.findViewById(R.id.spnrReaction));
			final TextView txtReactionNameForDisplay = (TextView) convertView.findViewById(R.id.txtReactioNameForDisplay);
			TextView txtEdit = ((TextView) convertView.findViewById(R.id.txtEdit));
			final ImageView imgSave = ((ImageView) convertView.findViewById(R.id.imgSave));
			final ImageView imgCancel = ((ImageView) convertView.findViewById(R.id.imgCancel));

			txtReactionNameForDisplay.setText(allergy.reactionName);

			// All rows share one reaction adapter, while the status adapter is built fresh from
			// statusOptions on each bind.
			spnrReaction.setAdapter(reactionSpinnerAdapter);

			ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(activity, R.layout.custom_simple_spinner_item_white,
					statusOptions.toArray(new String[statusOptions.size()]));
			statusAdapter.setDropDownViewResource(R.layout.simple_custom_drop_down_item_white_bg);
			spnrStatus.setAdapter(statusAdapter);

			// expand the new add row.
			if (allergy.allergyId == null) {
				// While an unsaved row is bound, tapTogglesRows is false, so onItemClick stops
				// passing taps to toggle().
				rowAdapter.tapTogglesRows = false;
				// The toggle runs only when the row is not already expanded, so a rebind does not
				// collapse it.
				if (!rowAdapter.isExpanded(position)) {
					rowAdapter.toggle(position);
				}
				convertView.findViewById(R.id.lnrAddLayout).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.lnrShowLayout).setVisibility(View.INVISIBLE);

				// A new row preselects the status that matches the open tab: index 1 is "Active"
				// and index 2 is "Inactive".
				if (currentTab == TabMode.ACTIVE_TAB) {
					spnrStatus.setSelection(1);
				} else {
					spnrStatus.setSelection(2);
				}

			} else {
				String savedStatus = allergy.status;
				// The saved status must match an entry of statusOptions exactly, or indexOf
				// returns -1.
				spnrStatus.setSelection(statusOptions.indexOf(savedStatus));
				String reactionName=allergy.reactionName;
				spnrReaction.setSelection(reactionSpinnerAdapter.indexOfName(reactionName));
			}
			final View contentRow = convertView;

			// Edit switches the row from the show layout to the edit layout in place.
			txtEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					contentRow.findViewById(R.id.lnrShowLayout).setVisibility(View.INVISIBLE);
					contentRow.findViewById(R.id.lnrAddLayout).setVisibility(View.VISIBLE);

					rowAdapter.notifyDataSetChanged();
				}
			});

			// Save copies the spinner choices into the allergy. It then sends an add or update
			// request and, on success, files the allergy into the model, the store and the right
			// tab.
			imgSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					allergy.reactionName = ((SearchParams) spnrReaction.getSelectedItem()).query;

					String status = (String) spnrStatus.getSelectedItem();

					allergy.status = status;

					// activeFlag is true only for "Active", compared without case; Inactive and
					// Unknown both give false.
					if (status != null) {
						if (status.equalsIgnoreCase("Active"))
							allergy.activeFlag = true;
						else
							allergy.activeFlag = false;
					}

					// The "Status" placeholder blocks the save and shows a toast instead.
					if (!status.equalsIgnoreCase("Status")) {
						imgSave.setVisibility(View.GONE);
						(contentRow.findViewById(R.id.pbSaving)).setVisibility(View.VISIBLE);
						final String requestType;
						// An allergy without an id has never been saved, so it is sent as an add;
						// any id makes it an update.
						if (allergy.allergyId != null) {
							requestType = AppConstants.updateAction;
						} else {
							requestType = AppConstants.addAction;
						}

						// save the allergy to server and refresh the list.
						ApiRequests.ResponseListener responseListener = new ApiRequests.ResponseListener() {

							@Override
							public void onSuccess(String successResponse, String responseMessage) {

								try {
									// The id is still null here for a new allergy, so only new
									// rows get their title background reset.
									if (allergy.allergyId == null) {

										rowAdapter.getTitleView(position).setBackgroundColor(
												getResources().getColor(R.color.pc_white_f8f8f8));
									}
									swipeDeleteHelper.busy = false;

									imgSave.setVisibility(View.VISIBLE);

									(contentRow.findViewById(R.id.pbSaving)).setVisibility(View.GONE);

									// The response is parsed as a JSON array; for an add, element
									// 0 holds the new id.
									JSONArray array = new JSONArray(successResponse);

									if (requestType.equals(AppConstants.addAction)) {
										long id = array.getLong(0);
										allergy.allergyId = id;
									}

									// replace the stored copy and file it under the active or previous list.
									if (requestType.equals(AppConstants.updateAction)
											&& allergyModel.allergiesById.containsKey(allergy.allergyId)) {
										Allergy previous = allergyModel.allergiesById.get(allergy.allergyId);
										allergyModel.activeAllergies.remove(previous);
										allergyModel.inactiveAllergies.remove(previous);
										allergyModel.allAllergies.remove(previous);
										allergyModel.allergiesById.remove(previous.allergyId);
									}
									// The allergy is put at the front of allAllergies and of
									// either the active or the inactive list. After the rebuild
									// below it sits at position 0, which toggle(0) expands.
									allergyModel.allAllergies.add(0, allergy);
									allergyModel.allergiesById.put(allergy.allergyId, allergy);
									if (allergy.status.equals("Active") && !allergy.deleted) {
										allergyModel.activeAllergies.add(0, allergy);
									} else {
										allergyModel.inactiveAllergies.add(0, allergy);
									}
									ArrayList<Allergy> savedAllergies = new ArrayList<Allergy>();
									savedAllergies.add(allergy);
									// The local store receives the same add or update action that
									// was sent to the server.
									allergyModel.store.saveAllergies(savedAllergies, allergyModel.patientId, requestType);

									contentRow.findViewById(R.id.lnrShowLayout).setVisibility(View.VISIBLE);
									contentRow.findViewById(R.id.lnrAddLayout).setVisibility(View.GONE);

									// The temporary search row is dropped and taps are enabled
									// again, because the list is rebuilt from the model below.
									if (requestType.equals(AppConstants.addAction)) {
										rowAdapter.remove(allergy);
										rowAdapter.tapTogglesRows = true;
									}

									// Both outer branches act the same: an "Active" status shows
									// the active tab, and any other status switches to the
									// previous tab. In each case the saved row is expanded.
									if (currentTab == TabMode.ACTIVE_TAB) {
										if (allergy.status.equalsIgnoreCase("Active")) {
											refreshActiveList();
											// toggle(0) expands the saved allergy, which is now
											// first in the rebuilt list.
											rowAdapter.toggle(0);
										} else {
											// Switches the view to the previous tab so that the
											// allergy just saved as not active is visible.
											btnActive.setTextColor(getResources().getColor(R.color.default_btn_text_color));
											btnPrevious.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));

											rowAdapter.clear();

											swipeDeleteHelper.busy = false;

											currentTab = TabMode.PREVIOUS_TAB;

											imgTabSelect1.setVisibility(View.INVISIBLE);
											imgTabSelect2.setVisibility(View.VISIBLE);

											ArrayList<Allergy> arr = allergyModel.inactiveAllergies;

											if (arr != null && arr.size() > 0) {
												lstvwAllergy.setVisibility(ListView.VISIBLE);
												allergyNoData.setVisibility(LinearLayout.GONE);
											} else {
												if (pbLoading != null && pbLoading.getVisibility() == View.GONE) {
													lstvwAllergy.setVisibility(ListView.INVISIBLE);
													allergyNoData.setVisibility(LinearLayout.VISIBLE);
												}
											}
											rowAdapter.tapTogglesRows = true;
											animatedAdapter.reset();
											rowAdapter.addAll(arr);
											rowAdapter.notifyDataSetChanged();
											if (pbLoading != null) {
												pbLoading.setVisibility(View.GONE);
											}
											rowAdapter.toggle(0);
										}
									} else {
										if (allergy.status.equalsIgnoreCase("Active")) {
											refreshActiveList();
											rowAdapter.toggle(0);
										} else {
											btnActive.setTextColor(getResources().getColor(R.color.default_btn_text_color));
											btnPrevious.setTextColor(getResources().getColor(R.color.pressed_btn_text_color));

											rowAdapter.clear();

											swipeDeleteHelper.busy = false;

											currentTab = TabMode.PREVIOUS_TAB;

											imgTabSelect1.setVisibility(View.INVISIBLE);
											imgTabSelect2.setVisibility(View.VISIBLE);

											ArrayList<Allergy> arr = allergyModel.inactiveAllergies;

											if (arr != null && arr.size() > 0) {
												lstvwAllergy.setVisibility(ListView.VISIBLE);
												allergyNoData.setVisibility(LinearLayout.GONE);
											} else {
												if (pbLoading != null && pbLoading.getVisibility() == View.GONE) {
													lstvwAllergy.setVisibility(ListView.INVISIBLE);
													allergyNoData.setVisibility(LinearLayout.VISIBLE);
												}
											}
											rowAdapter.tapTogglesRows = true;
											animatedAdapter.reset();
											rowAdapter.addAll(arr);
											rowAdapter.notifyDataSetChanged();
											if (pbLoading != null) {
												pbLoading.setVisibility(View.GONE);
											}
											rowAdapter.toggle(0);
										}
									}
									// The toast text depends only on whether the request was an
									// update or an add.
									String message = null;
									if(requestType.equals(AppConstants.updateAction)){
										message = "Allergy updated successfully";
									}else {
										message = "Allergy added successfully";
									}
									Toast.makeText(appContext,message, Toast.LENGTH_LONG).show();

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onError(VolleyError volleyError) {
								// On failure the save button comes back and the spinner hides,
								// while the row stays in edit mode so the user can retry.
								imgSave.setVisibility(View.VISIBLE);
								(contentRow.findViewById(R.id.pbSaving)).setVisibility(View.GONE);
								AppUtils.showToast(appContext, "Unable to save allergy");
							}
						};

						// Builds the payload: an update carries patientAllergyId and isUpdated, an
						// add carries isAdded, and both carry the drug, name, type, reaction and
						// active flag.
						JSONArray allergies = new JSONArray();
						JSONObject request = new JSONObject();
						JSONObject allergyJson = new JSONObject();
						try {
							if (requestType.equals(AppConstants.updateAction)) {
								allergyJson.put("patientAllergyId", allergy.allergyId);
								allergyJson.put("isUpdated", true);
							} else if (requestType.equals(AppConstants.addAction)) {
								allergyJson.put("isAdded", true);
							}
							allergyJson.put("drugId", allergy.drugId);
							allergyJson.put("allergyName", allergy.allergyName);
							// The allergy type id is looked up by the code "DRG", stored on the
							// allergy as a long and sent as the string.
							String allergyTypeId = allergyModel.store.getMlovIdByCode("DRG");
							allergy.drgId = Long.parseLong(allergyTypeId);
							allergyJson.put("allergyTypeId", allergyTypeId);
							allergyJson.put("reactionName", allergy.reactionName);
							allergyJson.put("isActive", allergy.activeFlag);
							allergies.put(allergyJson);
							request.put("patientId", allergyModel.patientId);
							request.put("patientAllergies", allergies);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Sent at IMMEDIATE priority, with responseListener handling the outcome.
						ApiRequests.sendAsync(allergyModel.context, request, 1, "addOrUpdatePatientAllergy", AppConstants.medicalHistoryWritePermission,
								AllergyManager.TAG, true, Request.Priority.IMMEDIATE, responseListener);
					} else {
						AppUtils.showToast(appContext, "Please Select Status");
					}

				}
			});

			// Cancel on a new row collapses it and re-enables taps; on a saved row it only returns
			// to the show layout.
			imgCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (allergy.allergyId == null) {
						// Collapsing fires onItemCollapsed, which removes a row whose id is null,
						// so the unsaved allergy disappears.
						rowAdapter.toggle(position);
						rowAdapter.tapTogglesRows = true;
					} else {
						contentRow.findViewById(R.id.lnrShowLayout).setVisibility(View.VISIBLE);
						contentRow.findViewById(R.id.lnrAddLayout).setVisibility(View.GONE);
						contentRow.requestLayout();
						rowAdapter.notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Toggles the tapped row only while tapTogglesRows is true; getContentView clears the flag
	 * while an unsaved row is bound.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Row taps are passed to toggle() only while tapTogglesRows is true.
		if (rowAdapter.tapTogglesRows) {
			rowAdapter.toggle(position);
		}
	}

	/**
	 * Commits any swipe still waiting for undo when the fragment pauses, so the deletion reaches
	 * the store and the server.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (swipeDeleteHelper != null) {
			swipeDeleteHelper.commitPending();
		}
	}

	/**
	 * The model is obtained through the application context, so the listener added in setup is
	 * removed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (allergyModel != null) {
			allergyModel.removeListener(this);
		}
	}
}
