/*
 * Drives a search screen that lists the enabled search categories in a menu, runs paged searches
 * for the chosen category and routes the tapped result back to whichever screen opened it.
 * Choosing a category, whether by tap, intent extra, initial menu position or recent search, sets
 * the host activity's searchType, hides the menu, slides the input container to the top and starts
 * performSearch from that animation. Scrolling to the end of the list and pausing while typing
 * also call performSearch. The field stage, the paging fields pageNumber, lastLoadedCount and
 * appendResults, and the searchResults list that resultAdapter displays are shared by all these
 * paths. Each search with a specialization or a location is also stored as a recent search in the
 * local database, capped at three rows.
 */
package com.selsadex.xtremum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationHelper;
import com.selsadex.controller.server.ServerCallback;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.CareTeamMember;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Option;
import com.selsadex.model.RecentSearch;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.entity.Doctor;
import com.selsadex.model.entity.Element2;
import com.selsadex.model.entity.Item;
import com.selsadex.model.entity.Labeled;
import com.selsadex.xtremum.MasterSearchActivity.SearchParams;
import com.selsadex.xtremum.controller.RecentSearchAdapter;
import com.selsadex.xtremum.controller.SearchResultAdapter;
import com.selsadex.xtremum.controller.SwipeFrameLayout;
import com.selsadex.xtremum.view.AddDoctorActivity;
import com.selsadex.xtremum.view.CheckableItemView;
import com.selsadex.xtremum.view.ViewAttacher;
import com.selsadex.xtremum.widget.XtrGenericSearchMenu;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The two ApiRequests.ResponseListener callbacks at the end of the class have empty bodies. Search
 * results arrive instead through the ServerCallback passed to ItemLoader.searchItems in
 * performSearch.
 */
public class MasterSearchFragment extends Fragment implements View.OnClickListener,ApiRequests.ResponseListener {
    static boolean firstLoad =true;
    private static int sessionCounter =0;
    private static int pendingCount =0;

    private RelativeLayout mainLayout;
    RelativeLayout inputContainer;
    private RelativeLayout topSearchedLabel;
    private LinearLayout bottomContainer;
    private LinearLayout searchFilterContainer;
    private FrameLayout searchContainer;
    EditText searchInput;
    private ScrollView bottomContent;
    private ListView searchList;

    CustomizableTextView hintLabel;
    CustomizableTextView searchedItemLabel;
    private LinearLayout noDataLayout;
    private RelativeLayout doctorNotFoundLayout;
    private TextView doctorNotFoundText;
    private TextView  noDataText;
    private Button addDoctorButton;
    private TextView searchFilterText;
    private TextView searchExampleText;

    private ProgressBar loadingBar;

    /**
     * STG_INTIAL means the category menu is showing, STG_ITEM_SELECTED means a category is chosen,
     * and STG_ITEM_SEARCHED means results were requested. The icon button searches only in the
     * selected stage, swipe-down resets only in the selected stage, and result callbacks update
     * the list only in the searched stage.
     */
    SearchStage stage = SearchStage.STG_INTIAL;
    private boolean bottomExpanded;
    private SwipeFrameLayout swipeLayout;
    private ImageButton iconButton;
    private ImageButton closeSearchButton;
    private ImageButton cancelButton;
    private ImageButton loadMoreButton;

    private View rootView;

    Activity activity;
    Context appContext;

    MetropolisDatabase databaseHelper;
    private AppPreferences preferences;
    private Typeface typeface;
    List<SearchParams> searchOptions;
    XtrGenericSearchMenu searchMenu;
    /**
     * This is the same list object that resultAdapter.results is given in onActivityCreated.
     * clear() and addAll() on it change what the list shows once the adapter is notified.
     */
    ArrayList<Element2> searchResults;

    SearchResultAdapter resultAdapter;
    private LayoutInflater layoutInflater;

    private ImageButton settingsButton;
    private int screenHeight;
    private View topDivider;

    /**
     * Toggled by the txtSearchFilter click between the two FilterMode values. Each toggle swaps
     * the input hint, the visibility of the example text and the toggle label.
     */
    private int filterMode =FilterMode.NAME_FILTER;
    private ArrayList<Option> savedItems = new ArrayList<Option>();
    private int pendingIndex=0;
    private LocationHelper locationHelper = new LocationHelper();

    String specializationName;
    String specializationId=null;
    /**
     * "0.0" is the default for both coordinates, in the field and in the preference reads.
     * performSearch compares the strings against "0.0" to decide whether the search has a location
     * worth storing as a recent search.
     */
    public String longitude = "0.0";
    public String latitude = "0.0";
    Boolean verifiedOnly;
    String area, city, state, address;
    String locationLabel = "";

    /**
     * When true, performSearch shows a "Set your location" prompt in the empty-state views and
     * returns before any query. handleBack sets it back to false.
     */
    protected boolean locationRequired = false;

    /**
     * pendingPosition, pendingIndex and the static counters hold their initial values in this
     * class body. The only code that changes them is outside it.
     */
    private int pendingPosition =-1;

    /**
     * Holds the list size at which the last extra page was requested, so one scroll position does
     * not request the same page twice. Every fresh search resets it to 0.
     */
    int lastLoadedCount=0;
    private String defaultLocationText = "Set Location";
    String userId;

    /**
     * The page requested from ItemLoader. It is 1 for a fresh search and goes up by one for each
     * page requested while scrolling.
     */
    protected int pageNumber = 1;
    private RecentSearchAdapter recentAdapter;

    /**
     * While true, typing schedules no search, and onItemsLoaded does not show the results it
     * receives. handleBack sets it before resetSearch clears the input. Only the end of the
     * collapse animation in animateInputContainer(false) sets it back to false.
     */
    boolean suppressNextSearch = false;
    /**
     * Holds the single pending debounce timer, so a new keystroke can cancel the previous one.
     */
    Timer searchTimer = null;

    boolean autoLoadSearch;
    String autoSearchType;
    String fromScreen = "";
    /**
     * True only for page loads started by scrolling, so new rows are added after the existing
     * ones. Every other search path sets it false, and several of them clear searchResults first.
     */
    boolean appendResults = false;

    private boolean careTeamMode=false;

    ArrayList<RecentSearch> recentSearches;
    /**
     * pageSize is the minimum list size before scroll paging starts. emailEntryMode is set to 1
     * when the email dialog opens, and the dialog's OK handler then validates the typed address.
     */
    int pageSize=20,emailEntryMode=0;

    /**
     * Plain int constants rather than an enum. filterMode starts at NAME_FILTER.
     */
    private static final class FilterMode
    {
        public static final int NAME_FILTER =1;
        public static final int SYMPTOM_FILTER = 2;
        private static final int[] FILTER_VALUES = new int[] {NAME_FILTER, SYMPTOM_FILTER};
    }
    /**
     * See the stage field for how each value gates the click, swipe and result handlers.
     */
    enum SearchStage {STG_INTIAL, STG_ITEM_SELECTED, STG_ITEM_SEARCHED}

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }
    /**
     * Only inflates the layout and reads the optional SEARCH_ITEM_POSITION argument. All views are
     * looked up later in onActivityCreated through rootView, so this must run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_master_search, container, false);
        if(getArguments()!=null && getArguments().containsKey("SEARCH_ITEM_POSITION"))
        {
            initialItemPosition = getArguments().getInt("SEARCH_ITEM_POSITION");
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 125 is the request code used when starting AddDoctorActivity from the btnAddDoctor
        // click. An OK result is passed on unchanged as the host activity's own result, and the
        // screen closes, so the caller receives the added doctor directly.
        if(resultCode == Activity.RESULT_OK && requestCode == 125)
        {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void onClick(View v) {
        // Every button registered with setOnClickListener(this) lands here. The branch is chosen
        // by the clicked view's id.
        int viewId = v.getId();
        if(viewId == R.id.imgSettings)
        {
            if(AppUtils.isKeyboardShown(getActivity()))
            {
                AppUtils.hideKeyboard(searchInput, getActivity());
            }
            ((MasterSearchActivity)getActivity()).openSettings();
        }
        else if(viewId == R.id.lnrBottomContainer)
        {
            // Tapping the collapsed bottom container expands it and shows the cancel button.
            // Tapping it while expanded does nothing, because imgCancel collapses it.
            if(!bottomExpanded)
            {
                cancelButton.setVisibility(View.VISIBLE);
                animateBottomPanel(true);
            }
        }
        else if(viewId == R.id.imgIcon)
        {
            // The icon button starts a fresh first-page search, but only after a category is
            // selected. In the initial and searched stages it is ignored.
            if(stage==SearchStage.STG_ITEM_SELECTED){
                stage= SearchStage.STG_ITEM_SEARCHED;
                appendResults=false;
                performSearch();
            }
        }
        else if(viewId == R.id.imgCloseSearch)
        {
            // Returns to the selected stage with empty results, so the next search starts at page
            // 1. SearchCategory.valueOf throws IllegalArgumentException unless searchType.city is
            // an exact constant name. loadSearchOptions always stores category.toString() there.
            stage = SearchStage.STG_ITEM_SELECTED;
            inputContainer.setVisibility(View.VISIBLE);
            topSearchedLabel.setVisibility(View.GONE);

            if(SearchCategory.valueOf(((MasterSearchActivity)activity).searchType.city) == SearchCategory.DOCTOR)
            {
                searchFilterContainer.setVisibility(View.INVISIBLE);
            }
            loadMoreButton.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            doctorNotFoundLayout.setVisibility(View.INVISIBLE);
            noDataLayout.setVisibility(View.INVISIBLE);
            // notifyDataSetInvalidated tells the list its data is gone, which clears the rows
            // already drawn for the emptied list.
            searchResults.clear();
            resultAdapter.notifyDataSetInvalidated();
            pageNumber=1;
            lastLoadedCount=0;
        }
        else if(viewId == R.id.imgCancel)
        {
            animateBottomPanel(false);
            cancelButton.setVisibility(View.GONE);
        }
        else if(viewId == R.id.txtSearchFilter)
        {
            // Both branches use if-else on filterMode, so one click moves it exactly one step:
            // NAME to SYMPTOM or SYMPTOM to NAME.
            if(filterMode== FilterMode.NAME_FILTER)
            {
                filterMode = FilterMode.SYMPTOM_FILTER;
                searchExampleText.setVisibility(View.VISIBLE);
                searchInput.setHint("By symptoms");
                searchFilterText.setText("Or by doctor's name");
            }
            else if(filterMode== FilterMode.SYMPTOM_FILTER)
            {
                filterMode = FilterMode.NAME_FILTER;
                searchExampleText.setVisibility(View.INVISIBLE);
                searchInput.setHint("By name");
                searchFilterText.setText("Or by symptoms");
            }
        }
        else if(viewId == R.id.imgLoadMore)
        {
            // imgLoadMore works as a back button here. When the screen was opened with a menu
            // position above 0, it closes the activity with the slide-down transition. Otherwise
            // handleBack decides whether to reset or close.
            if(initialItemPosition > 0)
            {
                activity.finish();
                activity.overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
            }
            else
            {
                handleBack();
            }
        }
        else if(viewId == R.id.imgRecentSearch)
        {
            // Opens the recent-search picker as a title-less dialog pinned to the bottom of the
            // window at full width. It is backed by recentAdapter, which loadRecentSearches
            // rebuilds.
            View view = rootView.findViewById(R.id.txtHintSearchLabel);
            view.clearFocus();

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.recent_search_layout);
            dialog.getWindow().setBackgroundDrawableResource(R.color.White);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            wlp.width=WindowManager.LayoutParams.MATCH_PARENT;
            // The dialog height is a fixed 500 pixels, not density-independent units, so its share
            // of the screen changes with the device.
            wlp.height=500;
            window.setAttributes(wlp);
            dialog.show();


            ListView recent_list = (ListView) dialog.findViewById(R.id.recent_list);
            Button btnDismiss = (Button)dialog.findViewById(R.id.btn_close);
            recent_list.setAdapter(recentAdapter);
            recent_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The location is copied when either coordinate is non-null, and area, city
                    // and state come with it. A specialityId of 0 means the recent search had no
                    // specialization, so specializationId is cleared.
                    String recentLatitude = recentSearches.get(position).latitude;
                    String recentLongitude = recentSearches.get(position).longitude;

                    if(recentLatitude != null || recentLongitude != null) {
                        latitude = recentLatitude;
                        longitude = recentLongitude;
                        area = recentSearches.get(position).area;
                        city = recentSearches.get(position).city;
                        state = recentSearches.get(position).state;
                    }
                    if(recentSearches.get(position).specialityId !=0){
                        specializationId = String.valueOf(recentSearches.get(position).specialityId);
                        specializationName = recentSearches.get(position).specialityName;
                        Logger.debug("Specialization",specializationName);
                    }else{
                        specializationId = null;
                    }
                    String type = recentSearches.get(position).searchType;
                    // searchType must be set before the animations, because
                    // animateInputContainer(false) calls performSearch from its start callback,
                    // and performSearch reads searchType along with the location and
                    // specialization restored above.
                    SearchParams option = findSearchOption(type);
                    ((MasterSearchActivity) activity).searchType = option;
                    pageNumber = 1;
                    stage = SearchStage.STG_ITEM_SEARCHED;
                    dialog.dismiss();
                    animateSearchMenu(true);
                    animateInputContainer(false);

                }
            });

            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
        }
        else if(viewId == R.id.btnAddDoctor)
        {
            // The "from" extra passes this screen's own caller tag to AddDoctorActivity. Request
            // code 125 matches the check in onActivityResult.
            Intent addDoctor = new Intent(getActivity(), AddDoctorActivity.class);
            addDoctor.putExtra("from", fromScreen);
            startActivityForResult(addDoctor, 125);
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Order matters. activity and appContext must exist before the database and preferences
        // are opened, and searchOptions must be allocated before loadSearchOptions fills it from
        // the account config.
        activity = getActivity();
        appContext = activity.getApplicationContext();

        searchOptions = new LinkedList<SearchParams>();
        searchResults = new ArrayList<Element2>();
        layoutInflater = getActivity().getLayoutInflater();
        databaseHelper = MetropolisDatabase.getInstance(appContext);
        databaseHelper.getDatabase();
        preferences = AppPreferences.getInstance(appContext);
        // savedItems gets every specialization the database returns when the fragment's activity
        // is created.
        savedItems.addAll(databaseHelper.getSpecializations());

        // Used to size the bottom panel to a third of the screen height further down.
        screenHeight = AppUtils.getScreenSize(appContext).heightPixels;

        userId = preferences.getString("USERID");
        loadSearchOptions();
        searchMenu = (XtrGenericSearchMenu)rootView.findViewById(R.id.threeDListView);
        searchList = (ListView)rootView.findViewById(R.id.lstSearch);
        topDivider = rootView.findViewById(R.id.topDivider);
        searchInput = (EditText)rootView.findViewById(R.id.edtInput);
        inputContainer = (RelativeLayout)rootView.findViewById(R.id.rltInputContainer);
        mainLayout = (RelativeLayout)rootView.findViewById(R.id.rltMain);
        topSearchedLabel = (RelativeLayout)rootView.findViewById(R.id.rltTopSearchedLabel);
        bottomContainer = (LinearLayout)rootView.findViewById(R.id.lnrBottomContainer);
        searchFilterContainer = (LinearLayout)rootView.findViewById(R.id.lnrSearchFilterAndSample);
        hintLabel = (CustomizableTextView)rootView.findViewById(R.id.txtHintSearchLabel);
        searchFilterText = (TextView)rootView.findViewById(R.id.txtSearchFilter);
        searchExampleText = (TextView)rootView.findViewById(R.id.txtSearchExample);
        searchedItemLabel = (CustomizableTextView)rootView.findViewById(R.id.txtSearchedItemLabel);
        typeface = Typeface.createFromAsset(activity.getAssets(),
                "fonts/OpenSans-Light.ttf");
        hintLabel.setTypeface(typeface);
        searchFilterText.setTypeface(typeface);
        searchedItemLabel.setTypeface(typeface);
        searchedItemLabel.setTypeface(typeface);
        swipeLayout = (SwipeFrameLayout)rootView.findViewById(R.id.frmSwipeLayout);
        searchContainer = (FrameLayout)rootView.findViewById(R.id.frmSearchContainer);
        iconButton = (ImageButton)rootView.findViewById(R.id.imgIcon);
        closeSearchButton = (ImageButton)rootView.findViewById(R.id.imgCloseSearch);
        cancelButton = (ImageButton)rootView.findViewById(R.id.imgCancel);
        loadMoreButton = (ImageButton)rootView.findViewById(R.id.imgLoadMore);
        loadingBar = (ProgressBar)rootView.findViewById(R.id.pbLoading);
        noDataLayout = (LinearLayout)rootView.findViewById(R.id.layoutNoData);
        doctorNotFoundLayout = (RelativeLayout)rootView.findViewById(R.id.relDoctorNotFound);
        doctorNotFoundText = (TextView)rootView.findViewById(R.id.txtDoctorNotFound);
        noDataText = (TextView)rootView.findViewById(R.id.txtNoData);
        addDoctorButton = (Button)rootView.findViewById(R.id.btnAddDoctor);
        addDoctorButton.setOnClickListener(this);
        settingsButton = (ImageButton)rootView.findViewById(R.id.imgSettings);
        hintLabel.clearFocus();
        // Debounces typing. Each edit cancels any pending timer and schedules a new one 1000 ms
        // ahead, so typing "abc" quickly schedules three timers and only the last one fires, one
        // second after the final keystroke. Timer runs its task on a background thread, so the
        // work is posted to the UI thread with runOnUiThread.
        searchInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                if(!suppressNextSearch)
                {
                    // restart the delay so the search runs once typing pauses
                    if(searchTimer!=null)
                    {
                        searchTimer.cancel();
                        searchTimer.purge();
                        searchTimer= null;
                    }
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            (activity).runOnUiThread(new Runnable() {
                                public void run() {
                                    // A typed query always starts a new first-page search: the
                                    // list is emptied, paging is reset and appendResults is
                                    // cleared before performSearch.
                                    searchResults.clear();
                                    resultAdapter.notifyDataSetInvalidated();
                                    pageNumber =1;
                                    lastLoadedCount=0;
                                    appendResults=false;

                                    stage= SearchStage.STG_ITEM_SEARCHED;
                                    performSearch();

                                }
                            });
                        }
                    }, 1000);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        SearchAdapter searchMenuAdapter = new SearchAdapter(activity);
        searchMenu.setAdapter(searchMenuAdapter);
        // searchMenu reports which menu row gains or loses the highlight. onDetach puts back the
        // row's normal icon from item.mode. onAttach sets the hint label to item.label and shows
        // the selected icon from item.position.
        searchMenu.setHighlightViewContainer(new ViewAttacher() {

            @Override
            public void onDetach(View theView) {
                if(theView!=null && theView.getParent() != null) {

                    Logger.debug("TAG", "POSITION, posForParentView = " + theView.getParent());
                    Logger.debug("TAG", "POSITION, posForView = " + searchMenu.getId());
                    Logger.debug("TAG", "POSITION, posForParentViewID = " + ((View) (theView.getParent())).getId());
                    // getPositionForView returns AdapterView.INVALID_POSITION, which is -1, for a
                    // view that is not part of the list. The check that follows skips such views.
                    int posForView = searchMenu.getPositionForView(theView);
                    Logger.debug("TAG", "POSITION, h posForView = " + posForView);
                    Logger.debug("TAG", "POSITION,  h theView = " + theView);
                    if (posForView >= 0) {
                        ListAdapter adapter = searchMenu.getAdapter();
                        SearchParams item = (SearchParams) (adapter.getItem(posForView - 1));
                        Logger.debug("TAG", "DRAW, performDehighlightAction = " + theView);
                        CheckableItemView itemView = (CheckableItemView) theView;
                        itemView.setImage(getResources().getDrawable(item.mode));
                    }
                }

            }

            @Override
            public void onAttach(View theView) {

                if(theView!=null && theView.getParent() != null) {

                    Logger.debug("TAG", "POSITION, posForParentView = " + theView.getParent());
                    Logger.debug("TAG", "POSITION, posForView = " + searchMenu.getId());
                    int posForView = searchMenu.getPositionForView(theView);
                    Logger.debug("TAG", "POSITION, posForView = " + posForView);
                    Logger.debug("TAG", "POSITION, theView = " + theView);
                    if (posForView >= 0) {
                        ListAdapter adapter = searchMenu.getAdapter();
                        SearchParams item = (SearchParams) (adapter.getItem(posForView - 1));
                        Logger.debug("TAG", "DRAW, perfoSearchIte> rmHighlightAction = " + theView);
                        hintLabel.setText(item.label);
                        CheckableItemView itemView = (CheckableItemView) theView;
                        itemView.setImage(getResources().getDrawable(item.position));
                    }
                    // When the highlight moves and no page append is running, the results from the
                    // previous category are dropped.
                    if(!appendResults) {
                        searchResults.clear();
                        resultAdapter.notifyDataSetInvalidated();
                    }
                }
            }
        });

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                          {


                                              @Override
                                              public void onItemClick(AdapterView<?>av, View view, int pos, long id) {
                                                  // Where a tapped result goes depends on the selected
                                                  // category (searchType.city) and on fromScreen, the
                                                  // "from" extra. The doctor-picking flows come first,
                                                  // then the visit-history return, the lab auto-search
                                                  // pick and ambulance dialing. Any other case opens
                                                  // the details screen.
                                                  SearchParams option = ((MasterSearchActivity)getActivity()).searchType;
                                                  if(option.city.equals(SearchCategory.DOCTOR.toString()) && !fromScreen.equalsIgnoreCase("VisitHistoryAdapter")) {

                                                      if (fromScreen.equals("AddAppointmentActivity")) {
                                                          Doctor result = (Doctor) searchResults.get(pos);
                                                          try {
                                                              String packageName = appContext.getPackageName();
                                                              // The appointment screen class is looked up by
                                                              // reflection from the package name plus
                                                              // ".controller.AddAppointmentActivity". If that
                                                              // class is not found, the stack trace is printed and
                                                              // the screen stays open. The doctorID extra is the
                                                              // doctor's timestamp as a string, and the email
                                                              // extra comes from getName().
                                                              Class pClass = Class.forName(packageName+".controller.AddAppointmentActivity");
                                                              Intent intent = new Intent(appContext, pClass);
                                                              intent.putExtra("doctorID", String.valueOf(result.timestamp.longValue()));
                                                              intent.putExtra("userId", result.userId);
                                                              intent.putExtra("specializationID", result.specializationId);
                                                              intent.putExtra("specialization", result.specialization);
                                                              intent.putExtra("fName", result.title);
                                                              intent.putExtra("isFromSelsadex", result.isFromSelsadex);
                                                              intent.putExtra("doctorPersonId", result.personId);
                                                              intent.putExtra("cellphone", result.cellphone);
                                                              intent.putExtra("email", result.getName());
                                                              storeSelectedDoctor(result);
                                                              activity.setResult(Activity.RESULT_OK, intent);
                                                              activity.finish();

                                                          } catch (ClassNotFoundException e1) {
                                                              e1.printStackTrace();
                                                          }
                                                      } else if (fromScreen.equals("CareTeam")) {
                                                          Doctor result = (Doctor) searchResults.get(pos);
                                                          // For care-team picks, the doctor's timestamp is
                                                          // used as doctorId. Long.parseLong throws
                                                          // NumberFormatException when personId is not
                                                          // numeric.
                                                          long doctorId = result.timestamp;
                                                          long personId = Long.parseLong(result.personId);
                                                          if(!result.isFromSelsadex)
                                                          {
                                                              // Doctors not from Selsadex use doctorId 0. The
                                                              // duplicate check then relies on person_id, and on
                                                              // doctor_id only when personId is 0.
                                                              doctorId=0;
                                                          }
                                                          SQLiteDatabase db = databaseHelper.getDatabase();
                                                          // USERID from the preferences must be numeric. Its
                                                          // value is concatenated straight into both lookup
                                                          // queries.
                                                          long currentUserId = Long.parseLong(userId);
                                                          boolean isAlreadyAdded;
                                                          if(personId !=0)
                                                          {
                                                              Cursor cursor = db.rawQuery("select * from CareTeam where user_id = " + currentUserId + " and person_id = " + personId + " and is_deleted = 0", null);
                                                              // moveToFirst returns true when at least one row
                                                              // exists, so the doctor counts as already added when
                                                              // any non-deleted CareTeam row for this user
                                                              // matches.
                                                              isAlreadyAdded = cursor.moveToFirst();
                                                              cursor.close();
                                                          } else {
                                                              Cursor cursor = db.rawQuery("select * from CareTeam where user_id = " + currentUserId + " and doctor_id = " + doctorId + " and is_deleted = 0", null);
                                                              isAlreadyAdded = cursor.moveToFirst();
                                                              cursor.close();
                                                          }
                                                          if (isAlreadyAdded) {
                                                              AppUtils.showAlert((Context) activity, getResources().getString(R.string.DoctorAlreadyAddedToCareTeamMsg));
                                                          } else {
                                                              // The doctor is stored in the app context before the
                                                              // result is set. The doctorId extra is added only
                                                              // when isFromSelsadex is set, and the receiver gets
                                                              // doctorPersonId and isFromSelsadex in every case.
                                                              storeSelectedDoctor(result);
                                                              Intent intent = new Intent();

                                                              if (result.isFromSelsadex) {
                                                                  intent.putExtra("doctorId", doctorId);
                                                              }
                                                              intent.putExtra("doctorPersonId", personId);
                                                              intent.putExtra("isFromSelsadex", result.isFromSelsadex);
                                                              activity.setResult(Activity.RESULT_OK, intent);
                                                              activity.finish();
                                                              handleBack();
                                                          }
                                                      } else if (fromScreen.equals("ShareData")) {
                                                          Doctor result = (Doctor) searchResults.get(pos);
                                                          String email = result.getName();
                                                          Intent intent = new Intent();
                                                          // A doctor not from Selsadex with no email must get
                                                          // one through the dialog before the result is
                                                          // returned. getName() supplies the email extra here.
                                                          if (!result.isFromSelsadex && TextUtils.isEmpty(email)) {
                                                              showEmailEntryDialog(result);
                                                          } else {
                                                              // In this branch, getName() supplies the email
                                                              // extra, and personId must be numeric for
                                                              // Long.parseLong.
                                                              intent.putExtra("doctorId", result.timestamp.longValue());
                                                              intent.putExtra("personId", Long.parseLong(result.personId));
                                                              intent.putExtra("email", email);
                                                              intent.putExtra("isFromSelsadex", result.isFromSelsadex);
                                                              activity.setResult(Activity.RESULT_OK, intent);
                                                              activity.finish();
                                                          }
                                                      } else {
                                                          ((CoreSystemContext)appContext).documentHolder = searchResults.get(pos);
                                                          Intent intent = new Intent(appContext, MasterSearchDetailsActivity.class);
                                                          startActivity(intent);
                                                      }

                                                  }else if(fromScreen.equalsIgnoreCase("VisitHistoryAdapter")){
                                                      // A visit-history caller gets a bundle instead. For
                                                      // doctors it holds doctorId and docuserId when
                                                      // isFromSelsadex is set, and doctorPersonId
                                                      // otherwise. For any other category it holds
                                                      // clinicId and clinicName.
                                                      Bundle bundle = new Bundle();
                                                      if(option.city.equals(SearchCategory.DOCTOR.toString())){
                                                          Doctor result = (Doctor) searchResults.get(pos);

                                                          if(result.isFromSelsadex){
                                                              bundle.putLong("doctorId", result.timestamp);
                                                              bundle.putString("docuserId",result.userId);
                                                          }else{
                                                              bundle.putString("doctorPersonId",result.personId);
                                                          }
                                                          bundle.putString("specializationID", result.specializationId);
                                                          bundle.putString("specialization", result.specialization);
                                                          bundle.putString("Name", result.title);
                                                      }else{
                                                          bundle.putLong("clinicId", searchResults.get(pos).timestamp);
                                                          bundle.putString("clinicName", searchResults.get(pos).title);

                                                      }
                                                      Intent intent = new Intent();
                                                      intent.putExtras(bundle);
                                                      activity.setResult(Activity.RESULT_OK, intent);
                                                      activity.finish();



                                                  }else if(autoSearchType!=null && autoSearchType.equalsIgnoreCase(SearchCategory.LABORATORY.toString())) {
                                                      // In a lab auto-search, the activity's own incoming
                                                      // intent is reused as the result, with the lab's
                                                      // title, timestamp id and text added as labName,
                                                      // labId and labEmail. A lab with empty text shows a
                                                      // toast and the screen stays open. The result code
                                                      // passed is AppConstants.defaultPageSize.
                                                      Intent selectedIntent = activity.getIntent();
                                                      if(option.city.equalsIgnoreCase(SearchCategory.LABORATORY.toString())) {
                                                          Labeled result = (Labeled) searchResults.get(pos);
                                                          if(result.text!=null && !"".equals(result.text)){
                                                              autoLoadSearch=false;
                                                              selectedIntent.putExtra("labName",result.title);
                                                              selectedIntent.putExtra("labId",result.timestamp.longValue());
                                                              selectedIntent.putExtra("labEmail",result.text);
                                                              activity.setResult(AppConstants.defaultPageSize, selectedIntent);
                                                              activity.finish();
                                                          }else{
                                                              Toast.makeText(appContext, "Contact infomation for this lab is not exists", Toast.LENGTH_LONG).show();
                                                          }
                                                      }


                                                  } else if(option.city.equalsIgnoreCase(SearchCategory.AMBULANCE.toString())) {
                                                      // For ambulances, item.label holds the phone number.
                                                      // A blank or missing number makes the tap do
                                                      // nothing.
                                                      Item item = (Item) searchResults.get(pos);
                                                      String phone = item.label;
                                                      if(phone!=null && phone.trim().length()>0) {
                                                          AppUtils.dialNumber(activity, item.label);
                                                      }
                                                  }
                                                  else{
                                                      ((CoreSystemContext)appContext).documentHolder = searchResults.get(pos);
                                                      Intent intent = new Intent(appContext , MasterSearchDetailsActivity.class);
                                                      startActivity(intent);
                                                  }

                                              }

                                          }
        );
        searchList.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Requests the next page when the last row is on screen, the list holds at least
                // pageSize rows, and this size was not already handled. Example with pageSize 20:
                // the first page gives 20 rows, so reaching row 20 sets lastLoadedCount to 20 and
                // requests page 2 with appendResults true. If page 2 adds 15 rows, the total of 35
                // differs from 20, so reaching the end again requests page 3.
                int lastItemInScreen = firstVisibleItem + visibleItemCount;
                Logger.debug("Last Item", String.valueOf(lastItemInScreen));
                Logger.debug("Total Item", String.valueOf(totalItemCount));
                Logger.debug("Search Flag", "" + lastLoadedCount);
                if(lastItemInScreen >= totalItemCount && lastLoadedCount!=totalItemCount
                        && totalItemCount >=pageSize) {
                    lastLoadedCount = totalItemCount;
                    Logger.debug("Total Item count2", String.valueOf(totalItemCount));
                    pageNumber+=1;
                    stage = SearchStage.STG_ITEM_SEARCHED;
                    Logger.debug("Total page and stage",pageNumber+" "+String.valueOf(stage));
                    appendResults = true;
                    performSearch();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        searchMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap selects a category only when the tapped position equals searchMenu's last
                // highlighted position. Any other tap does nothing here.
                if(searchMenu.getLastHighlightedItemPosition() == position) {
                    selectSearchOption(position);
                }
            }
        });



        swipeLayout.setOnSwipeListener
                (new SwipeFrameLayout.OnSwipeListener() {

                    @Override
                    public void onSwipeUp() {
                        Logger.debug("TAG", "Swipe Up");
                    }

                    @Override
                    public void onSwipeRight() {
                        Logger.debug("TAG","Swipe Right");
                    }
                    @Override
                    public void onSwipeLeft() {
                        Logger.debug("TAG", "Swipe Left");
                    }

                    @Override
                    public void onSwipeDown() {
                        Logger.debug("TAG", "Swipe Down");
                        // Swiping down goes back to the category menu only after a category is
                        // selected and before a search is under way. The other swipe directions
                        // are only logged.
                        if (stage == SearchStage.STG_ITEM_SELECTED){
                            resetSearch();
                        }
                    }});


        bottomContainer.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        closeSearchButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        searchFilterText.setOnClickListener(this);
        loadMoreButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        searchInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cursor is made visible on tap once the screen has left the initial stage.
                // animateInputContainer(true) hides it again.
                if(stage!= SearchStage.STG_INTIAL)
                {
                    searchInput.setCursorVisible(true);
                }
            }
        });


        // The bottom content is inflated without a parent and sized to a third of the screen
        // height, for example 640 pixels on a 1920-pixel-high screen.
        bottomContent = (ScrollView)layoutInflater.inflate(R.layout.activity_master_search_bottom_content, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = screenHeight/3;
        bottomContent.setLayoutParams(params);
        bottomContainer.addView(bottomContent);
        resultAdapter = new SearchResultAdapter(getActivity());
        // The adapter shares searchResults itself, as noted on that field.
        resultAdapter.results = searchResults;
        searchList.setAdapter(resultAdapter);
        // Builds recentSearches and recentAdapter, which the recent-search dialog and its click
        // handler use.
        loadRecentSearches();

        // The saved location fills area, city, state and address, which are used in hints,
        // empty-state messages, recent searches and the query. Missing coordinates fall back to
        // "0.0".
        AppPreferences preference=AppPreferences.getInstance(appContext);
        area=preference.getString("AREA");
        city=preference.getString("CITY");
        state=preference.getString("STATE");
        address=preference.getString("ADDRESS");
        latitude=preference.getString("LATITUDE", "0.0");
        longitude=preference.getString("LONGITUDE", "0.0");



        // The extras are read only when the launching intent has any. AUTO_LOAD_SEARCH selects a
        // category at once, and "from" tags the caller that the result-click routing checks.
        Bundle data = activity.getIntent().getExtras();
        if(data!=null){
        if(data.containsKey("AUTO_LOAD_SEARCH"))
        {
            autoLoadSearch = data.getBoolean("AUTO_LOAD_SEARCH");
        }

        if(data.containsKey("AUTO_LOAD_SEARCH"))
        {
            autoSearchType =data.getString("AUTO_SEARCH_TYPE");
        }
        if(data.containsKey("from"))
        {
            fromScreen =data.getString("from");
        }
        // careTeamMode makes handleBack close the screen after a completed search instead of
        // returning to the menu.
        if(fromScreen.equals("CareTeam"))
        {
            careTeamMode=true;
        }
        if(autoLoadSearch)
        {
            // findSearchOption falls back to the last enabled option, or null when none are
            // enabled, if the requested type is not found.
            final SearchParams option = findSearchOption(autoSearchType);
            ((MasterSearchActivity)activity).searchType = option;
            pageNumber =1;
            stage = SearchStage.STG_ITEM_SELECTED;
            // wait for the first layout so the input container has its final position
            inputContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    Logger.debug("TAG","Anim, global view top = "+inputContainer.getTop());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        inputContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }else{
                        inputContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    ((MasterSearchActivity)activity).runOnSettingsFragment(option.city);
                    animateSearchMenu(true);
                    animateInputContainer(false);
                }
            });

        }
        }

        // A menu position passed as an argument is selected 500 ms later through the handler. Menu
        // positions start at 1, as selectSearchOption expects.
        if(initialItemPosition > 0)
        {
            Runnable runnable =  new Runnable()
            {

                @Override
                public void run() {
                    selectSearchOption(initialItemPosition);
                }
            };
            handler.postDelayed(runnable, 500);
        }
    }
    /**
     * new Handler() binds to the looper of the thread that creates the fragment, and postDelayed
     * runs the selection there.
     */
    private Handler handler = new Handler();

    private int initialItemPosition = 0;
    @Override
    public void onPause()
    {
        super.onPause();
    }

    // Menu positions start at 1, the option list at 0.
    private void selectSearchOption(int position)
    {
        // searchType must be set before runOnSettingsFragment and the animations, because
        // animateInputContainer reads it and its collapse start runs performSearch. When
        // locationLabel is non-empty, the label shows option.area followed by "in " and the label.
        SearchParams option = searchOptions.get(position - 1);
        ((MasterSearchActivity)activity).searchType = option;
        if(locationLabel!=null && locationLabel.length()>0){
            searchedItemLabel.setText(option.area+"in "+locationLabel);
        }else{
            searchedItemLabel.setText(option.area);
        }
        stage = SearchStage.STG_ITEM_SELECTED;
        ((MasterSearchActivity)activity).runOnSettingsFragment(option.city);
        animateSearchMenu(true);
        animateInputContainer(false);
    }

    private void showEmailEntryDialog(final Doctor result)
    {
        // Reuses the generic add_dialog layout, hides its third button and divider, and shows the
        // text field for an email address.
        final AlertDialog myDialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.add_dialog, null);
        final FrameLayout frlInput = (FrameLayout) dialogView.findViewById(R.id.frlInput);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        final EditText edtInput = (EditText) dialogView.findViewById(R.id.edtInput);
        Button btnAction1 = (Button) dialogView.findViewById(R.id.btnAction1);
        Button btnAction2 = (Button) dialogView.findViewById(R.id.btnAction2);
        Button btnAction3 = (Button) dialogView.findViewById(R.id.btnAction3);
        View divider2 = dialogView.findViewById(R.id.verticalDivider2);
        btnAction3.setVisibility(View.GONE);
        divider2.setVisibility(View.GONE);
        txtMessage.setText("Doctor has not registered any email address with us. Please enter an email address for the doctor");
        frlInput.setVisibility(View.VISIBLE);
        // With emailEntryMode set to 1, the OK handler validates the typed address and sends it as
        // the email extra.
        emailEntryMode = 1;
        btnAction1.setText("Ok");
        btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = edtInput.getText().toString().trim();
                // With emailEntryMode at 1, the outer condition is always met. An invalid address
                // shows a toast and keeps the dialog open. A valid one closes the dialog and
                // returns personId, isFromSelsadex and email as the result.
                if (result.getItems() != null || emailEntryMode != 0) {
                    if (emailEntryMode == 1 && !AppUtils.isValidEmail(email)) {
                        Toast.makeText(appContext, "Please enter valid email address", Toast.LENGTH_LONG).show();
                    } else {
                        myDialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("personId", Long.parseLong(result.personId));
                        intent.putExtra("isFromSelsadex", result.isFromSelsadex);
                        String emailName = "";
                        // emailName takes the type of the first item whose notes equal "PRN". It
                        // is sent only when emailEntryMode is 0.
                        if (result.getItems() != null) {
                            for (int i = 0; i < result.getItems().size(); i++) {
                                if (result.getItems().get(i).notes.equals("PRN")) {
                                    emailName = result.getItems().get(i).type;
                                    break;
                                }
                            }
                        }
                        // The email extra is read again from edtInput here, separately from the
                        // trimmed copy used for validation.
                        intent.putExtra("email", emailEntryMode == 1 ? edtInput.getText().toString() : emailName);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            }
        });
        btnAction2.setText("Cancel");
        btnAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setView(dialogView);
        myDialog.show();
    }

    /**
     * Builds "No <area> available" plus the first location part that is not null, trying city,
     * then state, then address, and puts it in both empty-state text views. Nothing changes when
     * no category is selected.
     */
    private void showNoResultsMessage()
    {
        SearchParams selectedOption = ((MasterSearchActivity)activity).searchType;
        if(selectedOption!=null) {
            String text = "No " + selectedOption.area + " available";
            if (city != null)
                text += " in " + city;
            else if (state != null)
                text += " in " + state;
            else if (address != null)
                text += " in " + address;
            doctorNotFoundText.setText(text);
            noDataText.setText(text);
        }
    }

    /**
     * Slides the bottom panel by its own height while fading it over 500 ms. The expanded flag is
     * recorded before the animation starts.
     */
    private void animateBottomPanel(final boolean expanded)
    {
        bottomExpanded = expanded;
        float fromY;
        float toY;
        float alphaFrom;
        float alphaTo;

        if(expanded)
        {
            fromY = 1;
            toY = 0;
            alphaFrom = 0;
            alphaTo = 1;
        }
        else
        {
            fromY = 0;
            toY = 1;
            alphaFrom = 1;
            alphaTo = 0;
        }

        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(alphaFrom, alphaTo);
        animation.setDuration(500);
        set.addAnimation(animation);

        // RELATIVE_TO_SELF with value 1 means one full height of the animated view. Expanding
        // moves it from one height below to its laid-out place, and collapsing does the reverse.
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f ,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromY,Animation. RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        set.addAnimation(animation);

        set.setAnimationListener(new Animation.AnimationListener()
        {
            // Holds the direction this animation was started for, so the end callback sets the
            // visibility to match it.
            boolean sourceState = expanded;

            @Override
            public void onAnimationEnd(Animation arg0) {
                if(sourceState)
                {
                    bottomContent.setVisibility(View.VISIBLE);
                }
                else
                {
                    bottomContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // Expanding shows the content first so the slide-in is visible, and animates
        // bottomContent. Collapsing animates the whole bottomContainer and hides bottomContent
        // only at the end.
        if(expanded)
        {
            bottomContent.setVisibility(View.VISIBLE);
            bottomContent.startAnimation(set);

        }
        else
        {
            bottomContainer.startAnimation(set);
        }
    }

    /**
     * Moves the input container with translationY over 300 ms. expanded false moves it up by its
     * own top offset to the parent's top edge; a container laid out at top 180 gets -180. expanded
     * true moves it back to 0. ObjectAnimator with a single value animates from the current value
     * to that target.
     */
    final void animateInputContainer(final boolean expanded)
    {
        Logger.debug("TAG","Anim, top = "+searchInput.getPaddingTop());
        Logger.debug("TAG","Anim, view top = "+inputContainer.getTop());
        int setInPos = -inputContainer.getTop();

        final SearchParams selectedOption = ((MasterSearchActivity)activity).searchType;
        int setValue = expanded ? 0 : setInPos;
        ObjectAnimator unAnim = ObjectAnimator.ofFloat(inputContainer, "translationY", new float[] {setValue});
        unAnim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                // When moving down to the menu, the hint and the empty-state views are cleared at
                // the start.
                if(expanded)
                {
                    searchInput.setHint("");
                    doctorNotFoundLayout.setVisibility(View.INVISIBLE);
                    noDataLayout.setVisibility(View.INVISIBLE);
                    searchInput.setCursorVisible(false);
                }
                else
                {
                    // Moving up starts a fresh first-page search right at the start of the
                    // animation: stage becomes searched, paging and results are reset, and the
                    // hint is set before performSearch. selectedOption must not be null here.
                    String text = selectedOption.label;
                    searchInput.setHint(text);
                    searchInput.clearFocus();
                    searchFilterContainer.setVisibility(View.GONE);
                    stage= SearchStage.STG_ITEM_SEARCHED;
                    pageNumber =1;
                    lastLoadedCount=0;
                    appendResults = false;
                    searchResults.clear();
                    resultAdapter.notifyDataSetInvalidated();
                    updateHint();
                    performSearch();
                }
                // Runs for both directions, so the input never keeps focus while it moves.
                searchInput.clearFocus();
            }

            @Override
            @SuppressLint("NewApi")
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                if(expanded)
                {
                    searchInput.setHint("");
                    searchInput.setBackgroundResource(R.drawable.edit_text_bg);
                    hintLabel.setVisibility(View.VISIBLE);
                    searchFilterContainer.setVisibility(View.GONE);
                }
                else
                {
                    // The end of the collapse clears suppressNextSearch, so typing schedules
                    // searches again. It also re-attaches resultAdapter, hides the hint label and
                    // sets the input's hint to the category label.
                    suppressNextSearch = false;
                    searchList.setAdapter(resultAdapter);
                    hintLabel.setVisibility(View.GONE);
                    String text = selectedOption.label;
                    searchInput.setHint(text);
                    searchInput.setBackgroundColor(getResources().getColor(R.color.pc_white));
                }
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        });
        unAnim.setDuration(300).start();

    }
    /**
     * Uses the same city, then state, then address fallback as showNoResultsMessage: "Labs" with
     * city set becomes "Labs in" plus the city. Without a selected category the hint is left as it
     * is.
     */
    private void updateHint()
    {
        SearchParams selectedOption = ((MasterSearchActivity)activity).searchType;
        if(selectedOption!=null)
        {
        String label = (selectedOption.label);
            if(city!=null)
                label += " in " + city;
                    else if(state!=null)
                    label += " in "+state;
                    else if(address!=null)
                    label += " in "+address;
        searchInput.setHint(label);
    }
    }
    /**
     * Fades the category menu to alpha 0 when hiding it and to 1 when showing it, over 500 ms. The
     * visibility is switched at the start of the animation. At the end, the icon, settings button
     * and divider are shown when the menu is hidden and hidden when it is shown.
     */
    final void animateSearchMenu(final boolean hideMenu)
    {
        int fromValue = hideMenu ? 0 : 1;
        ObjectAnimator unAnim = ObjectAnimator.ofFloat(searchMenu, "alpha", new float[] {fromValue});
        final SearchParams selectedOption = ((MasterSearchActivity)activity).searchType;
        unAnim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                if(hideMenu)
                {
                    searchMenu.setVisibility(View.INVISIBLE);
                }
                else
                {
                    searchMenu.setVisibility(View.VISIBLE);
                }
            }

            @Override
            @SuppressLint("NewApi")
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                if(!hideMenu)
                {
                    iconButton.setVisibility(View.GONE);
                    settingsButton.setVisibility(View.GONE);
                    topDivider.setVisibility(View.GONE);
                    searchMenu.setVisibility(View.VISIBLE);
                }
                else
                {
                    iconButton.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    settingsButton.setVisibility(View.VISIBLE);
                    topDivider.setVisibility(View.VISIBLE);
                    parentParams.gravity = Gravity.CENTER;
                    searchMenu.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        });
        unAnim.setDuration(500).start();

    }


    /**
     * Expects the host activity's searchType to be set, with city holding a SearchCategory name.
     * It checks the location requirement, records a recent search when one applies, then asks
     * ItemLoader for the current page and updates the list or the empty state in the callbacks.
     */
    final void performSearch(){
        final SearchParams selectedOption = ((MasterSearchActivity)activity).searchType;
        if(locationRequired)
        {
            SearchParams verticalOption = ((MasterSearchActivity)activity).searchType;
            if(verticalOption!=null)
            {
                String label;

                label = "Set your location to find nearby "+verticalOption.area;
                doctorNotFoundText.setText(label);
                noDataText.setText(label);
                searchInput.setHint("Search "+verticalOption.area);
            }
            // Doctor searches use their own "not found" layout. All other categories share
            // noDataLayout.
            if(SearchCategory.valueOf(selectedOption.city) == SearchCategory.DOCTOR)
            {
                doctorNotFoundLayout.setVisibility(View.VISIBLE);
            }else
            {
                noDataLayout.setVisibility(View.VISIBLE);
            }
            searchList.setVisibility(View.GONE);
            return;
        } else {
            loadingBar.setVisibility(View.VISIBLE);
            doctorNotFoundLayout.setVisibility(View.INVISIBLE);
            noDataLayout.setVisibility(View.INVISIBLE);
            searchList.setVisibility(View.VISIBLE);
        }

        // A recent search is recorded only when it has a specialization or a location other than
        // "0.0". The fields filled in below depend on which of the two are present.
        if(specializationId!=null || !longitude.equalsIgnoreCase("0.0") || !latitude.equalsIgnoreCase("0.0")) {
            RecentSearch recentSearch = new RecentSearch();
            if (specializationId != null) {
                recentSearch.specialityId = Integer.parseInt(specializationId);
                recentSearch.specialityName = specializationName;
            }
            if (!longitude.equalsIgnoreCase("0.0") || !latitude.equalsIgnoreCase("0.0")){
                recentSearch.area = area;
                recentSearch.city = city;
                recentSearch.state = state;
                recentSearch.longitude = longitude;
                recentSearch.latitude = latitude;
                Logger.debug("LOgitudet and Latitude", longitude + " :" + latitude);
            }
            recentSearch.searchType = selectedOption.city;
            SQLiteDatabase db = databaseHelper.getDatabase();
            String query = "";
            String[] queryArgs = null;

            // The duplicate check matches on the specialization id, plus the coordinates when both
            // are set. Without a specialization it matches on the coordinates and the search type.
            // The coordinates and the type are bound as parameters, and the id is concatenated
            // into the query.
            if (recentSearch.specialityId > 0) {
                if(recentSearch.longitude != null && recentSearch.latitude != null) {
                    query = "select count(*) from RecentSearch where specialityId=" + recentSearch.specialityId + " and longitude=? and latitude=?";
                    queryArgs = new String[] {recentSearch.longitude, recentSearch.latitude};
                }else{
                    query = "select count(*) from RecentSearch where specialityId=" + recentSearch.specialityId;
                }
            } else {
                    if (recentSearch.longitude != null && recentSearch.latitude != null){
                    query = "select count(*) from RecentSearch where longitude=? and latitude=? and searchType=?";
                    queryArgs = new String[] {recentSearch.longitude, recentSearch.latitude, String.valueOf(recentSearch.searchType)};
                }
            }
            Logger.debug("DBHANDLER", query);
            Cursor cursor = db.rawQuery(query, queryArgs);
            cursor.moveToFirst();
            // A count above 0 means this search is already stored, so nothing is inserted.
            int isUniqueSearch = cursor.getInt(0);
            cursor.close();
            // keep at most three recent searches, dropping the oldest one
            if (isUniqueSearch <= 0) {
                query = "select count(*) from RecentSearch";
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                int RecentSearchCount = cursor.getInt(0);
                if (RecentSearchCount >= 3) {
                    query = "select min(created_at) from RecentSearch";
                    cursor.close();
                    cursor = db.rawQuery(query, null);
                    cursor.moveToFirst();
                    String minimumTimeStamp = cursor.getString(0);
                    Logger.debug("Minimum time stamp", minimumTimeStamp);
                    // Every row whose created_at equals the minimum is removed, so rows with the
                    // same oldest timestamp go together.
                    int deletedRecentSearch = db.delete("RecentSearch", "created_at=?", new String[] {String.valueOf(minimumTimeStamp)});
                    Logger.debug("Deleted Recent Search", String.valueOf(deletedRecentSearch));
                }
                cursor.close();
                ContentValues values = new ContentValues();
                // specialityId and specialityName are stored only when non-zero. The location
                // columns are always written, possibly as null.
                if (recentSearch.specialityId != 0) {
                    values.put("specialityId", recentSearch.specialityId);
                    values.put("specialityName", recentSearch.specialityName);
                }
                values.put("state", recentSearch.state);
                values.put("city", recentSearch.city);
                values.put("area", recentSearch.area);
                values.put("longitude", recentSearch.longitude);
                values.put("latitude", recentSearch.latitude);
                values.put("searchType", recentSearch.searchType);
                long rowId = db.insert("RecentSearch", null, values);
                Logger.debug("DBHelper ", "Recent Search" + rowId + " COUNT=" + RecentSearchCount +   recentSearch.area);
            }
        }
        boolean appointmentFlag= false;
        // The appointment flag is passed to ItemLoader only when the caller tag is
        // "AddAppointmentActivity".
        if(fromScreen.equals("AddAppointmentActivity")){
            appointmentFlag = true;
        }
        // The query text is the current input. Along with the coordinates, specialization id,
        // category name, page number, city, state and verifiedOnly, it is passed unchanged to
        // ItemLoader.searchItems.
        ItemLoader.searchItems(appContext, searchInput.getText().toString(),
                longitude, latitude, specializationId, selectedOption.city, pageNumber,appointmentFlag,city,state,verifiedOnly, new ServerCallback() {
            @Override
            public void onItemsLoaded(ArrayList<Element2> items) {
                loadingBar.setVisibility(View.GONE);
                // New rows are always added after the existing ones. Fresh searches rely on
                // callers clearing searchResults first, and scroll paging relies on them not doing
                // so.
                searchResults.addAll(items);
                Logger.debug("TAG", "Size of Search List" + searchResults.size());
                // Results are shown only when the list is non-empty, the stage is searched and
                // suppressNextSearch is false. An empty list in the searched stage shows the
                // category's empty state and message instead.
                if (searchResults.size() > 0 && stage == SearchStage.STG_ITEM_SEARCHED && !suppressNextSearch) {
                    Logger.debug("In Post ", "Success" + selectedOption.city);
                    doctorNotFoundLayout.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    resultAdapter.results = searchResults;
                    resultAdapter.notifyDataSetChanged();
                } else if (stage == SearchStage.STG_ITEM_SEARCHED) {
                    if(SearchCategory.valueOf(selectedOption.city) == SearchCategory.DOCTOR)
                    {
                        doctorNotFoundLayout.setVisibility(View.VISIBLE);
                    }else
                    {
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    searchList.setVisibility(View.GONE);
                    showNoResultsMessage();
                }
            }

            @Override
            public void onStarted() {
                loadingBar.setVisibility(View.GONE);
                if (SearchCategory.valueOf(selectedOption.city) == SearchCategory.DOCTOR) {
                    doctorNotFoundLayout.setVisibility(View.VISIBLE);
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                showNoResultsMessage();
            }

            @Override
            public void onItemLoaded(Element2 item) {
                Logger.debug("In Post2 ", "Success" + selectedOption.city);
            }

            @Override
            public void onStatusChanged(AppUtils.ConfigType state) {
                Logger.debug("TAG","NETWORK, state = "+state.toString());
                // With no network, the spinner and both empty-state layouts are hidden and a toast
                // is shown.
                if(state == AppUtils.ConfigType.NO_NETWORK){
                    loadingBar.setVisibility(View.GONE);
                    doctorNotFoundLayout.setVisibility(View.INVISIBLE);
                    noDataLayout.setVisibility(View.INVISIBLE);
                    Toast.makeText(appContext, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinished() {

            }


        });
	}

	/**
	 * Builds one SearchParams per SearchCategory with its label, normal icon (mode), selected icon
	 * (position), plural name (area) and category name (city). The account config value is stored
	 * in state, and only options whose value is "YES" are added.
	 */
	private void loadSearchOptions()
	{
		// Options follow the enum declaration order, not the order of the switch cases, so the
		// menu order matches SearchCategory's constant order.
		for(int i=0;i<SearchCategory.values().length;i++)
		{

			SearchCategory category = SearchCategory.values()[i];
			SearchParams option = new SearchParams();
			String settingKey="";
			switch(category)
			{
				case LABORATORY:
                    option.label = "Labs";
                    option.enabled = true;
                    option.mode = R.drawable.ic_labs;
                    option.position = R.drawable.ic_labs_selected;
                    option.area = "Labs";
                    settingKey= "SHOW_LAB_SEARCH";
                    break;
                case DOCTOR:
                    option.label = "Doctors";
                    option.enabled = false;
                    option.mode = R.drawable.ic_doctor;
                    option.position = R.drawable.ic_doctor_selected;
                    option.area = "Doctors";
                    settingKey= "SHOW_DOCTOR_SEARCH";
                    break;
				case HOSPITAL:
					option.label = "Hospitals";
					option.enabled = false;
					option.mode = R.drawable.ic_hospital;
					option.position = R.drawable.ic_hospital_selected;
					option.area = "Hospitals";
					settingKey = "SHOW_HOSPITAL_SEARCH";
					break;
				case BLOODBANK:
					option.label = "BLOOD BANK";
					option.enabled = false;
					option.mode = R.drawable.ic_blood_bank;
					option.position = R.drawable.ic_blood_bank_selected;
					option.area = "Blood banks";
					settingKey = "SHOW_BLOOD_BANK_SEARCH";
					break;
				case AMBULANCE:
					option.label = "Ambulance";
					option.enabled = false;
					option.mode = R.drawable.ic_ambulance;
					option.position = R.drawable.ic_ambulance_selected;
					option.area = "Ambulance";
					settingKey = "SHOW_AMBULANCE_SEARCH";
					break;
				case PHARMACY:
					option.label = "Pharmacies";
					option.enabled = false;
					option.mode = R.drawable.ic_pharmacy;
					option.position = R.drawable.ic_pharmacy_selected;
					option.area = "Pharmacies";
					settingKey = "SHOW_PHARMACY_SEARCH";
					break;
				default:
					break;
			}
			// Each category's config key is looked up with AppConstants.emptyTextA as the default.
			// Only the exact string "YES" enables the option.
			option.state=databaseHelper.getAccountConfigValue(settingKey
					,AppConstants.emptyTextA);
			option.city = category.toString();
			if(option.state.equals("YES")){
				searchOptions.add(option);
			}
			else{
				Logger.debug("Search Type",option.city+option.state);
			}

		}
	}

	/**
	 * Returns the first option whose category name equals type, ignoring case. With no match the
	 * loop ends holding the last option, and with no options it returns null. Callers use the
	 * result as searchType.
	 */
	public final SearchParams findSearchOption(String type)
	{

		SearchParams result = null;
		for(int i=0;i<searchOptions.size();i++)
		{
			result = searchOptions.get(i);
			if(result.city.equalsIgnoreCase(type))
			{
				break;
			}
		}
		return result;
	}

	/**
	 * Starts over from page 1 with an empty list, hidden until results arrive. The hint and the
	 * keyboard are reset first.
	 */
	public final void refreshSearch()
	{
		updateHint();
		AppUtils.hideKeyboard(searchInput, getActivity());
		searchList.setVisibility(View.INVISIBLE);
		searchList.setSelection(0);
		lastLoadedCount = 0;
		searchResults.clear();
		pageNumber = 1;
		lastLoadedCount = 0;
		performSearch();
	}

	/**
	 * Supplies the category menu from searchOptions. Each row is a CheckableItemView that shows
	 * the option's normal icon.
	 */
	public class SearchAdapter extends BaseAdapter
	{
		private Context context;

		public final String className = SearchAdapter.class.getName();
		public SearchAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount() {
			return searchOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return searchOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View tmpView, ViewGroup parent) {
			CheckableItemView view;
			// Recycled views are reused, so the icon and id are set again for each position.
			if(tmpView!=null)
				view = (CheckableItemView)tmpView;
			else
			{
				view = new CheckableItemView(context);
			}
			Logger.debug(className, "VIEW, getView get called for position = "+position);
			SearchParams option = (SearchParams)getItem(position);
			view.setImage(context.getResources().getDrawable(option.mode));
			// The row's view id is set to its adapter position.
			view.setId(position);
			CheckableItemView.reset();
			return view;
		}
	}

	/**
	 * Decides what back means. With an auto-loaded search it sets the modeNone result and closes.
	 * After a search it returns to the menu, but in care-team mode it closes. In all other cases
	 * it closes with the slide-down transition.
	 */
	public final void handleBack()
	{
        locationRequired=false;
		if(searchList.getVisibility()==View.VISIBLE)
			searchList.setVisibility(View.GONE);
		if(autoLoadSearch)
		{
			autoLoadSearch = false;
			activity.setResult(AppConstants.modeNone);
		}
		else if(stage== SearchStage.STG_ITEM_SEARCHED)
		{
			// Set before resetSearch clears the input, so clearing the text schedules no search.
			suppressNextSearch = true;
			if(careTeamMode)
			{
				careTeamMode=false;
				activity.setResult(AppConstants.modeNone);
				activity.finish();
				activity.overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
			}
			// Reloads the recent searches so the dialog includes the search that was just stored.
			recentSearches.clear();
			loadRecentSearches();
			resetSearch();
			return;
		}

		activity.finish();
		activity.overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
	}
	/**
	 * Clearing the text goes through the TextWatcher, so it schedules a delayed search unless
	 * suppressNextSearch is set, as handleBack does beforehand. The input then moves back down and
	 * the menu fades in.
	 */
	final void  resetSearch()
	{
		searchInput.setText("");
		stage = SearchStage.STG_INTIAL;
		animateInputContainer(true);
		animateSearchMenu(false);
	}
	/**
	 * Puts the chosen doctor in the app context for the next screen. doctorId and userId are set
	 * only for doctors from Selsadex. personId and specializationId must be numeric, or
	 * Long.parseLong throws.
	 */
	public final void storeSelectedDoctor(Doctor doctor) {
		// Builds a CareTeamMember from the doctor's fields: title as first name, an empty last
		// name, and the locked flag as hasPhoto.
		CareTeamMember member = new CareTeamMember();

		member.firstName = doctor.title;
		member.lastName = "";
		if(doctor.isFromSelsadex) {
            member.doctorId = doctor.timestamp.longValue();
            member.userId = Long.parseLong(doctor.userId);
        }
		member.personId = Long.parseLong(doctor.personId);
		member.doctorSpecializationId = Long.parseLong(doctor.specializationId);
		member.specialization = doctor.specialization;
		member.isFromSelsadex = doctor.isFromSelsadex;
		member.hasPhoto = doctor.locked;
		member.cellphone = doctor.cellphone;
		((CoreSystemContext)appContext).careTeamHolder = member;

	}

	/**
	 * Each call builds a new list and a new RecentSearchAdapter. The dialog reads recentAdapter
	 * when it opens, and its click handler indexes the same recentSearches list.
	 */
	private void loadRecentSearches() {
		recentSearches = new ArrayList<RecentSearch>();
		ArrayList<RecentSearch> searches;
		searches = databaseHelper.getRecentSearches();
		Logger.debug("Recent Search", String.valueOf(searches));
		recentSearches.addAll(searches);
		recentAdapter = new RecentSearchAdapter(activity, recentSearches);
	}

	@Override
	public final void onSuccess(String response,String tag) {
	}

	@Override
	public final void onError(com.android.volley.VolleyError error) {
	}

	/**
	 * Constant names are stored as strings in SearchParams.city and RecentSearch.searchType and
	 * turned back into constants with valueOf, so renaming a constant breaks stored recent
	 * searches and config lookups.
	 */
	public enum SearchCategory
	{

		BLOODBANK,
		DOCTOR,
		HOSPITAL,
		LABORATORY,
		PHARMACY,
		AMBULANCE
	}
}
