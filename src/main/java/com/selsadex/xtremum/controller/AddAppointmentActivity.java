/*
 * Collects the details of an appointment request and sends it to the server: the family member,
 * the doctor, the date and, for isFromSelsadex doctors, a clinic location and a time slot.
 * onCreate wires the views and reads the doctor from the intent extras. A later doctor search
 * result replaces those values through onActivityResult, and both paths then call
 * updateSlotsVisibility and loadLocations. The time-slot pager builds one TimeSlotFragment per day
 * period from the shared fields userId, locations and the picked date, so refreshTimeSlots must
 * run whenever one of these changes. Saving fills the reused appointment object and posts it; on
 * success it is also stored locally and a thanks screen opens.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.ActionCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.reminders.ReminderAlarmManager;
import com.selsadex.model.ApiClient;
import com.selsadex.model.Appointment;
import com.selsadex.model.AppointmentManager;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.LocationItem;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.custom.views.CustomScrollView;
import com.selsadex.model.custom.views.XtrDateTimePicker;
import com.selsadex.model.custom.views.XtrSlidingTabStrip;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.MasterSearchActivity;
import com.selsadex.xtremum.MasterSearchFragment;
import com.selsadex.xtremum.view.DialogHelper;
import com.selsadex.xtremum.view.ThanksActivity;
import com.selsadex.xtremum.view.TimeSlotFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Will add a new Appointment for the specified Patient.
 */
@SuppressLint("SimpleDateFormat")
public class AddAppointmentActivity extends BaseActivity implements View.OnClickListener, ActionCallback {

	private MetropolisDatabase dbHelper;
	private String logTag = AddAppointmentActivity.class.getSimpleName();
	private LayoutInflater inflater;


	private final String[] dayLabels = new String[] { " ", "S", "M", "T",
			"W", "T", "F", "S" };

	private ApiClient preferences;
	
	/** the top bar */
	private TextView headerTitle;
	public Button extraButton;

	private Spinner personSpinner;
	protected Spinner locationSpinner;
	XtrDateTimePicker datePicker;
	private EditText reasonField;
	private Button saveButton;
	private Typeface typeface;
	/** pager showing the time slot tabs */
	protected ViewPager timeSlotPager;
	private Context context;
	private Appointment appointment;
	private ReminderAlarmManager reminderManager;
	/**
	 * Array used to store the ids of the reminders added in the reminder screen.
	 */
	private long[] addedReminderIds;
	private Calendar calendar;
	/**
	 * Screen height in density-independent units, pixels divided by density; 1920 pixels at
	 * density 3.0 gives 640.
	 */
	private float screenHeight;
	private float screenWidth;
	/**
	 * String used to store the name of the Patient whose Appointment list
	 * we are modifying in this activity.
	 */
	private String selectedPersonName;
	private String selectedPersonId;
	protected RelativeLayout loadingView;
	private Handler handler;
	private boolean doctorChosen;
	private String doctorId;
	private AppointmentManager person;


	private String specializationId;
    private boolean isFromSelsadex;
    XtrSlidingTabStrip tabStrip;
    View selectedTabView;
	private int initialPage = 1;
	private CustomScrollView scrollView;
	private boolean isFirstLoad = true;
	protected ArrayAdapter<String> locationAdapter;
	/**
	 * Rebuilt in place by loadLocations and read by the pager adapter and the location spinner, so
	 * its size decides both the placeholder row and the isLocationAvailable flag sent to each slot
	 * page.
	 */
	public ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
	public String userId;
	protected String doctorPersonId;
	private String selectedLocationId;
	public TimeSlotPagerAdapter pagerAdapter;
	private RelativeLayout locationLayout;
    private View locationLine;
	/**time selected by user */
	public String selectedSlot;
	private boolean isBusy = false;
	private LinearLayout slotsContainer;
	private RelativeLayout availableSlotsLayout;
	private boolean isSlotAllowed = true; 
	private FamilyMemberManager doctorLoader;
	
	
	private Button doctorSearchButton;
	private ArrayList<String> doctorNames;
	private ArrayList<String> itemList;
	private String doctorPhone="";
	private String doctorName="";
	private String firstName="";
	private String specialization="";
	private String selectedDateText="";
	private String reminderSummary="";
	
	private String sourceTag ="";
    private String fromScreen ="";

     @Override
     public void onCreate(Bundle savedInstanceState) {
			// setContentView has to come before any findViewById below, or every lookup returns
			// null.
			super.onCreate(savedInstanceState);
			Logger.log("TAG","APPOINTMENT, onCreate, child");
			AppUtils.init();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			setContentView(R.layout.addschedule);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Application context; it is cast to CoreSystemContext further down, so the app's
			// application class has to be that type.
			context = getApplicationContext();

			inflater = (LayoutInflater) getLayoutInflater();

			preferences = ApiClient.getInstance(getApplicationContext());
			reminderManager = ReminderAlarmManager.getInstance(context);

			calendar = Calendar.getInstance();
			
			dbHelper = MetropolisDatabase.getInstance(context);
			// Opens the database at start-up; the returned handle is not kept, and loadLocations
			// asks for it again.
			dbHelper.getDatabase();
			doctorNames = new ArrayList<String>();
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			float density = getResources().getDisplayMetrics().density;
			screenHeight = outMetrics.heightPixels / density;
			screenWidth = outMetrics.widthPixels / density;
			
			handler = new Handler();
			itemList = new ArrayList<String>();
			typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
			// The adapter's getItem reads datePicker, locations and userId when a page is built,
			// so these fields have to be set before the pager creates pages.
			this.pagerAdapter= new TimeSlotPagerAdapter(getSupportFragmentManager());

		


			// A single Appointment is reused for every save attempt; onClick overwrites its fields
			// each time.
			appointment = new Appointment();

			
			
			loadingView = (RelativeLayout) findViewById(R.id.pbLoading);
			headerTitle = (TextView) findViewById(R.id.txtHeaderTitle);
			headerTitle.setTextAppearance(context,R.style.TextView_Title_Header);
			headerTitle.setText(getString(R.string.request_for_an_appointment));
			tabStrip = (XtrSlidingTabStrip) findViewById(R.id.indicatorTab);
			timeSlotPager = (ViewPager) findViewById(R.id.viewPagerTimeSlots);
			timeSlotPager.setClipToPadding(true);
			timeSlotPager.setAdapter(this.pagerAdapter);
			
			tabStrip.setViewPager(timeSlotPager);
			tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					Logger.log("TAG", "onClick, onPageSelected tab= " + position);
					((LinearLayout) tabStrip.getChildAt(0)).getChildAt(position).findViewById(R.id.imgTabSlot).setSelected(true);
					if (selectedTabView != null) {
						selectedTabView.findViewById(R.id.imgTabSlot).setSelected(false);
					}
					selectedTabView = ((LinearLayout) tabStrip.getChildAt(0)).getChildAt(position);

				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			
			scrollView = (CustomScrollView) findViewById(R.id.scrollView);
			
			scrollView.requestFocus();
			scrollView.scrollTo(0, 0);
			datePicker = (XtrDateTimePicker) findViewById(R.id.dpAppointmentDate);
			locationLayout   = (RelativeLayout) findViewById(R.id.rltLocation);
			locationLine = findViewById(R.id.lineLocation);
			availableSlotsLayout = (RelativeLayout) findViewById(R.id.rltAvailableSlots);
			slotsContainer = (LinearLayout) findViewById(R.id.lnrSlots);
			personSpinner = (Spinner) findViewById(R.id.spinnerPerson);
			personSpinner.setBackgroundResource(R.drawable.dropdown_bg);
			
			locationSpinner = (Spinner) findViewById(R.id.spinnerLocation);
			
			reasonField = (EditText) findViewById(R.id.reason);
			saveButton = (Button) findViewById(R.id.save);
			saveButton.setTypeface(typeface);
			doctorSearchButton = (Button) findViewById(R.id.btnDocSearch);
			
			// Starts the picker at the current moment, so the first slot pages are for today.
			datePicker.setDateFromString(AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a"), "dd MMM, yyyy hh:mm:ss a");
			doctorSearchButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
                // Opens doctor search with request code 108; onActivityResult matches on that code
                // to read the chosen doctor.
                Intent searchIntent = new Intent(
                      AddAppointmentActivity.this,
                      MasterSearchActivity.class);
                searchIntent.putExtra("from", "AddAppointmentActivity");
                searchIntent.putExtra("AUTO_LOAD_SEARCH", true);
                String forward = MasterSearchFragment.SearchCategory.DOCTOR.toString();
  			  	searchIntent.putExtra("AUTO_SEARCH_TYPE", forward);
                startActivityForResult(searchIntent, 108);


					
				}
			});

			datePicker.setDateSetListener(new XtrDateTimePicker.DateSetListener() {

				@Override
				public void onDateSet(int year, int month, int day) {
					// only today or a later date may be chosen
					String formatedCurrentDate = AppUtils.formatNow("yyyy-MM-dd");
					// Both dates go through the same day-only pattern, so the time of day is
					// dropped and today compares equal to the current date and passes the check.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date currentDate =  dateFormat.parse(formatedCurrentDate);
						Date selectedDate =  dateFormat.parse(year+"-"+month+"-"+day);
						if(selectedDate.compareTo(currentDate) >= 0 ) {
							refreshTimeSlots();
						}else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.DateValidationMsg), Toast.LENGTH_LONG).show();
							// An earlier date is refused by resetting the picker to now; the slot
							// pages are not rebuilt on this path.
							datePicker.setDateFromString(AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a"), "dd MMM, yyyy hh:mm:ss a");
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}


			});
			
			saveButton.setOnClickListener(this);

			// Runs before the extras are read, so these first pages are built with userId still
			// null and no locations.
			refreshTimeSlots();
			
			Bundle extra = getIntent().getExtras();

			if (extra != null) {

				if(extra.containsKey("from"))
				{
					sourceTag = extra.getString("from");
				}
				// The id is used by the person spinner's preselection and by the Long.parseLong
				// calls in onClick, so it has to be all digits.
				if (extra != null && extra.containsKey("personId"))
                {
                    selectedPersonId = (extra.getString("personId"));
                    person = ((CoreSystemContext) context).getAppointments(Long.parseLong(selectedPersonId));
                    selectedPersonId = (extra.getString("personId")).trim();
                }

				if(getIntent().getExtras()!= null && extra.getString("doctorId") != null)
				{
					doctorId = extra.getString("doctorId");
				}
				doctorChosen = false;
				// Overwrites the guarded assignment above without a check, so doctorId becomes
				// null when the extra is absent.
				doctorId = extra.getString("doctorId");
				userId = extra.getString("userId");
				specializationId =extra.getString("specializationID");
				specialization = extra.getString("specialization");	
				
                if(extra.containsKey("isFromSelsadex"))
                {
                	isFromSelsadex = extra.getBoolean("isFromSelsadex");
                }
                if(extra.containsKey("doctorPersonId"))
                {
                	doctorPersonId = extra.getString("doctorPersonId");
                }
                if(extra.containsKey("cellphone"))
                {
                	doctorPhone =  extra.getString("cellphone");
                }
               
                
                // Only these two sources fill doctorName: MasterSearchDetails gives fName plus
                // specialization, and DoctorProfile gives fName, lName and specialization. Any
                // other source leaves doctorName and the button text empty.
                if(sourceTag !=null && sourceTag.equals("MasterSearchDetails"))
				{
					doctorName =  extra.getString("fName")+" "+specialization;
					firstName =  extra.getString("fName");
				}else if(sourceTag !=null && sourceTag.equals("DoctorProfile"))
				{
					doctorName =  extra.getString("fName")+" "+extra.getString("lName")+" "+specialization;
					firstName =  extra.getString("fName")+" "+extra.getString("lName");
				}
                
                doctorSearchButton.setText(doctorName);
                
                // Shows or hides the slot and location rows before the locations for the doctor's
                // userId are loaded.
                updateSlotsVisibility();
                loadLocations();
			}
			
			// New requests start with reminders turned off and hidden.
			appointment.isReminderEnabled = false;
			appointment.canDisplayReminder = false;
			 doctorLoader = ((CoreSystemContext) context)
					.getFamilyList(getApplicationContext());
				// While the family list is still loading, the overlay is shown and this activity
				// waits for onAction; otherwise the person spinner is filled at once. Giving the
				// overlay a click listener makes it take the taps, and onClick ignores them
				// because only the save id is handled.
				if (doctorLoader.status == FamilyMemberManager.ListMode.STATE_TWO) {
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setOnClickListener(this);
					
					doctorLoader.addListener(this);
				}else {
					populateDoctorSpinner();
				}
	}
 	/**
 	 * Public with a single View parameter so a layout onClick attribute can bind to it; it behaves
 	 * like the back key.
 	 */
 	public void BackPress(View view) {
 		finishWithTransition();

 	}
 	@Override
 	public void onBackPressed() {
 		finishWithTransition();
 	}
 	private void finishWithTransition()
 	{
 		finish();
 		// Called after finish so the closing screen slides out to the right instead of using the
 		// default animation.
 		overridePendingTransition(R.anim.empty_anim,R.anim.slide_out_right);
 	}
 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		// Unregisters from the family loader so it does not call onAction on a destroyed activity.
 		if (doctorLoader != null) {
 			doctorLoader.removeListener(this);
 		}
 	}
 	@Override
 	protected void onResume() {
			// Each resume scrolls the form back to the top.
			scrollView.fullScroll(View.FOCUS_UP);
			super.onResume();
			
			if (((CoreSystemContext) context).getRequestsEnabled())
		 	{

				// A one-time notice: the flag is cleared right after the dialog is shown, so later
				// resumes skip it.
				new DialogHelper().showMessageDialog(this,
						getString(R.string.profile_created),
						getString(R.string.representative_will_call_you));
				((CoreSystemContext) context).setRequestsEnabled(false);
		 	}
		}

	@Override
	public void onClick(View view)
	{
		// Taps on the loading overlay arrive here too and do nothing, because only the save button
		// id is handled.
		if(view.getId() == R.id.save)
		{
			// Disabled to block double submits; every early return and the error callback turn it
			// back on, and success closes the screen.
			saveButton.setEnabled(false);
			appointment.doctorName = "Dr "+doctorName;
			appointment.doctorNumber = doctorPhone;
			String appoinmentDateTime  = null;
			// Date part from the picker; the slot or current time is appended after a space, and
			// the result is later converted from the pattern "yyyy-MM-dd hh:mm:ss a", so the time
			// part is handled as "hh:mm:ss a", for example "09:30:00 AM".
			String formatedDate = formatDate("yyyy-MM-dd");
			if(selectedSlot != null) {
				String time  = selectedSlot;
				// The chosen slot is used once and then cleared, so a second tap on save without
				// picking a slot again takes the no-slot branch: a Selsadex doctor is refused
				// there, and any other doctor gets the current time of day.
				selectedSlot = null;
				appoinmentDateTime = formatedDate +" "+time;
			}
			else {
				if(isFromSelsadex) {
					Toast.makeText(context, "Please select timeslot", Toast.LENGTH_LONG).show();
					saveButton.setEnabled(true);
					return;
				}
				String time = AppUtils.formatNow("hh:mm:ss a");
				appoinmentDateTime = formatedDate +" "+time;
			}
			// A doctor is required; a null or blank doctorId only shows a toast and re-enables
			// save.
			if(doctorId != null && doctorId.trim().length() > 0)
			{
				appointment.personId = Long.parseLong(selectedPersonId);
				if(appoinmentDateTime != null )
				{
					appointment.appointmentDate = appoinmentDateTime;
				}

				// Only isFromSelsadex requests set location and doctor ids; for other doctors
				// those fields of the reused appointment are not written here and keep their
				// previous values.
				if(isFromSelsadex)
				{
					if( selectedLocationId != null && selectedLocationId.trim().length()>0)
					{
						appointment.locationId = Long.parseLong(selectedLocationId);
						appointment.locationLabel = dbHelper.getLocationName(Long.parseLong(selectedLocationId));
					}
					appointment.doctorId = Long.parseLong(doctorId);
				}
				appointment.chiefComplaint = reasonField.getText().toString();
				appointment.fromSelsadex = isFromSelsadex;
				appointment.doctorPersonId = doctorPersonId;
				loadingView.setVisibility(View.VISIBLE);
				loadingView.setOnClickListener(this);

				// requestPerson provides the context for the network call; the response listener
				// itself reads the person and appointment fields.
				AppointmentManager requestPerson = person;
				Appointment requestAppointment = appointment;
				
				ApiRequests.ResponseListener listener = new ApiRequests.ResponseListener() {

					@Override
					public void onSuccess(String appointmentId, String createdDate) {
						
						if(loadingView != null)
						{
							loadingView.setOnClickListener(null);
							loadingView.setVisibility(View.GONE);
						}
						
						// The server's id is stored on the appointment before it is added to the
						// person's list and saved to the local database with the add action.
						long id = Long.parseLong(appointmentId)	;
						appointment.appointmentId = id;
						person.addAppointment(appointment);
						 ArrayList<Appointment> list = new ArrayList<Appointment>();
				          list.add(appointment);
				          dbHelper.saveAppointments(list, appointment.personId, AppConstants.addAction);
						 Intent thanksIntent = new Intent(context,ThanksActivity.class);
						 
						 	thanksIntent.putExtra("successLabel", getString(R.string.confirmation_dialog_book_appointment_label));
							// The thanks message differs for isFromSelsadex requests and other
							// doctors; the doctor ids are passed on only when they are non-blank.
							if(appointment.fromSelsadex){
								thanksIntent.putExtra( "successMessage",
								getString(R.string.AppointmentRequestMessage));
							}else
							{
								thanksIntent.putExtra("successMessage",
										getString(R.string.AppointmentRequestMessageNonSelsadex));
							}
							
							
						 
						 	if(doctorId != null && doctorId.trim().length() > 0)
							{
						 		thanksIntent.putExtra( "doctorId", Long.parseLong(doctorId));
							}
						 	if( doctorPersonId != null && doctorPersonId.trim().length() > 0)
							{
						 		
						 		thanksIntent.putExtra( "doctorPersonId", Long.parseLong(doctorPersonId));
							}
						 	thanksIntent.putExtra( "isFromSelsadex", isFromSelsadex);
						 	thanksIntent.putExtra("doctorName", doctorName);
						 	thanksIntent.putExtra("IS_SHOW_ADD_TO_CARE_TEAM", true);
							startActivity(thanksIntent);
						 
						 // RESULT_OK tells the caller that an appointment was added, then this
						 // screen closes behind the thanks screen.
						 setResult(Activity.RESULT_OK);
						 finish();
					}

					@Override
					public void onError(VolleyError error) {
						// Network failure only re-enables save and removes the overlay; nothing is
						// shown to the user and the form keeps its values.
						saveButton.setEnabled(true);
						loadingView.setOnClickListener(null);
						loadingView.setVisibility(View.GONE);

					}
				};

				JSONObject requestBody = new JSONObject();
				try {
					requestBody.put("client", "apa");
					requestBody.put("version", "1.0");
					requestBody.put("doctorId", requestAppointment.doctorId);
					requestBody.put("canShowTime", true);
					requestBody.put("locationId", requestAppointment.locationId);
					requestBody.put("chiefComplaint", requestAppointment.chiefComplaint);
					requestBody.put("personId", requestAppointment.personId);
					requestBody.put("doctorPersonId", requestAppointment.doctorPersonId);
					// accountCode is sent only when AppConstants.emptyTextA is non-blank, while
					// enterpriseCode is always sent.
					if (AppConstants.emptyTextA != null && AppConstants.emptyTextA.trim().length() > 0)
					{
						requestBody.put("accountCode", AppConstants.emptyTextA);
					}
					requestBody.put("enterpriseCode", AppConstants.emptyTextB);
					// Converts the local date string from "yyyy-MM-dd hh:mm:ss a" into
					// AppConstants.dateTimeFormat for the server.
					requestBody.put("appointmentDate",
							AppUtils.convertDateFormat(requestAppointment.appointmentDate, "yyyy-MM-dd hh:mm:ss a", AppConstants.dateTimeFormat));
				} catch (JSONException e) {
					// A JSONException is only printed, and the request below is still sent with
					// whatever fields were added before it.
					e.printStackTrace();
				}
				ApiRequests.sendAsync(requestPerson.context, requestBody, 1, "addAppoimentsFromPerson",
						AppConstants.patientAppName, AppointmentManager.TAG, true, Request.Priority.IMMEDIATE, listener);
			}
			else
			{
				saveButton.setEnabled(true);
				Toast.makeText(context, "Please select doctor", Toast.LENGTH_LONG).show();
			}

		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("TAG","Activity Result, requestCode = " + requestCode + " resultCode  = " + resultCode);
		// Cancelled results are ignored, so the earlier doctor and reminder choices stay.
		if (resultCode == Activity.RESULT_OK) 
		{
			if(requestCode == AppConstants.hundredValue)
			{
				// Ids of reminders created on the reminder screen, returned under
				// "addedReminders".
				addedReminderIds = data.getLongArrayExtra("addedReminders");
			}

			else if(requestCode ==  108)
			{
				// Every doctor field is replaced from the search result. Missing extras become
				// null, and isFromSelsadex falls back to false, which hides the slot and location
				// rows.
				doctorChosen = false;
				doctorId = data.getStringExtra("doctorID");
				userId = data.getStringExtra("userId");
				specializationId = data.getStringExtra("specializationID");
		    	isFromSelsadex =  data.getBooleanExtra("isFromSelsadex", false);
			    doctorPersonId = data.getStringExtra("doctorPersonId");
                specialization = data.getStringExtra("specialization");
                Logger.log("TAG","fName ="+data.getStringExtra("fName"));
                doctorName =  data.getStringExtra("fName");
                doctorPhone =  data.getStringExtra("cellphone");
                firstName = data.getStringExtra("fName");

                // Unlike the extras path, the button text here is always fName followed by
                // specialization.
                doctorSearchButton.setText(doctorName+" "+specialization);
                updateSlotsVisibility();
                loadLocations();
			}
		}     
	}
	/**
    *  Method to show time slot and location enable or disabled based on the selected doctor type
    */
	private void updateSlotsVisibility() 
   {
    	// The slot pager, the location row and its divider line are shown only for isFromSelsadex
    	// doctors.
    	if(isFromSelsadex)
    	{
    		availableSlotsLayout.setVisibility(View.VISIBLE);
    		locationLayout.setVisibility(View.VISIBLE);	
    		locationLine.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		availableSlotsLayout.setVisibility(View.GONE);
    		locationLayout.setVisibility(View.GONE);	
    		locationLine.setVisibility(View.GONE);
    	}
    	
    }
    /**
     * Fills the location spinner from locations. An empty list gives one disabled "Clinic
     * location" placeholder on a white background; otherwise each row shows a locationName in list
     * order, so a spinner position is also an index into locations.
     */
    public final void setupLocationSpinner() 
	{
	
		ArrayList<String> strList = new ArrayList<String>();
		if(locations != null)
		{
			if(locations.size()==0)
			{
				setLocationEnabled(false);
				locationSpinner.setBackgroundColor(getResources().getColor(R.color.White));
				strList.add("Clinic location");

			}
			else
			{
				setLocationEnabled(true);
				locationSpinner.setBackgroundResource(R.drawable.dropdown_bg);
				for(int i = 0;i < locations.size();i++)
				{
					strList.add(locations.get(i).locationName);
				}
			}
		}
		locationAdapter = new ArrayAdapter<String>(this, R.layout.custom_simple_spinner_item, 
				strList){
			// placeholder item is shown in the hint color
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The placeholder exists only while locations is empty, so only then is row 0
				// drawn in the hint color.
				if(locations.size()==0 && (position == 0))
				{
					((TextView) v).setTextColor(getResources().getColor(R.color.default_hint_color));
				}
				return v;
			}
		};

		locationAdapter.setDropDownViewResource(R.layout.simple_custom_drop_down_item_white_bg);

		locationSpinner.setAdapter(locationAdapter);

		AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				// The placeholder has no LocationItem behind it, so while the list is empty
				// selectedLocationId is cleared and the slot pages are rebuilt without a location.
				if(locations.size() > 0)
				{
					selectedLocationId = locations.get(position).locationId;

					// Reassigning the adapter makes the pager drop its pages and build new ones,
					// so slots are fetched again for the chosen location.
					timeSlotPager.setAdapter(pagerAdapter);
					pagerAdapter.notifyDataSetChanged();
					refreshTimeSlots();
				}
				else
				{
					selectedLocationId = null;
					refreshTimeSlots();
				}
			}

			

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			
				if(locations.size() > 0)
				{
					// With nothing selected, the first location is assumed.
					selectedLocationId = locations.get(0).locationId;
				}
			}
		};

		locationSpinner.setOnItemSelectedListener(itemListener);

	}
    
    /**
     * Replaces locations with the doctor's clinics: user_location rows for userId that are not
     * deleted give location ids, and each id is looked up in Location for its name and address.
     * Ids with no Location row are skipped, and a null userId leaves the list empty. The spinner
     * is rebuilt at the end in every case.
     */
    public void loadLocations()
	{
		Logger.log("TAG","In CH, initLocation");
		locations.clear();

		// Same list object as locations, so the addAll below fills the shared field.
		ArrayList<LocationItem> arrayList = locations;
		String uid = userId;
		    ArrayList<LocationItem> userLocationItems = new ArrayList<LocationItem>();
		   if(uid != null)
		    {
		    // Both queries bind their values as ? arguments, and each inner cursor is closed
		    // before the next location id is read.
		    SQLiteDatabase db = dbHelper.getDatabase();
		    Cursor locationCur = db.rawQuery("select location_id from user_location where is_deleted!=1 AND  user_id = ?", new String[] { uid });
		    	if (locationCur.moveToFirst()) {
		    		do
		    		{
		    			Cursor locCur = db.rawQuery("Select location_name,street,area,country,state,city,zipcode,location_id from Location where location_id = ?", new String[] { String.valueOf(locationCur.getString(0)) });
		    			if (locCur.moveToFirst()) {
		    				LocationItem userLocationItem = new LocationItem();
		    				userLocationItem.locationName = locCur.getString(0);
		    				userLocationItem.street = locCur.getString(1);
		    				userLocationItem.area = locCur.getString(2);
		    				userLocationItem.country = locCur.getString(3);
		    				userLocationItem.state = locCur.getString(4);
		    				userLocationItem.city = locCur.getString(5);
		    				userLocationItem.zipcode = locCur.getString(6);
		    				userLocationItem.locationId = locCur.getString(7);
		    				userLocationItems.add(userLocationItem); 
		    			}
		    			locCur.close();
		    		}
		    		while (locationCur.moveToNext());
		    	}
		    	locationCur.close();
		    }

		arrayList.addAll(userLocationItems);
		
		  // The pages are rebuilt only when locations were found, so isLocationAvailable turns
		  // true on the fragments.
		  if(locations.size() > 0)
		  {
		   
		    timeSlotPager.setAdapter(pagerAdapter);
	        pagerAdapter.notifyDataSetChanged();
	       
		  }
		  setupLocationSpinner();

	}

	/**
	 * Reloads the time slot pages and selects the first tab.
	 */
	public final void refreshTimeSlots()
	{
		timeSlotPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		tabStrip.setViewPager(timeSlotPager);
		tabStrip.notifyDataSetChanged();
		timeSlotPager.setCurrentItem(0);
		// Marks the whole first tab view as selected, while onPageSelected toggles the inner
		// imgTabSlot view.
		selectedTabView = ((LinearLayout) tabStrip.getChildAt(0)).getChildAt(0);
		selectedTabView.setSelected(true);
	}
    
    /**
     * Clickable, focusable and enabled are switched together so a disabled spinner cannot be
     * opened by touch or focus.
     */
    private void setLocationEnabled(boolean enable) {
  		locationSpinner.setClickable(enable);
  		locationSpinner.setFocusable(enable);
  		locationSpinner.setEnabled(enable);
  	}

  	/**
  	 * Order matches the page positions: 0 is MORN, 1 is AFT and 2 is EVE; getItem passes the name
  	 * to each fragment.
  	 */
  	protected enum DayPeriod {
  		MORN, AFT, EVE
  	};
    
    /**
     * Three pages, one per DayPeriod; each page is a TimeSlotFragment built from the activity's
     * current fields, and its tab shows an icon that switches on selection.
     */
    public final class TimeSlotPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter implements XtrSlidingTabStrip.TabViewProvider
    {
    	/**
    	 * Parallel arrays indexed by page position: the plain icon at index i and the selected
    	 * icon at index i belong to page i.
    	 */
    	private final Integer[] morningIcons = new Integer[]{R.drawable.ic_morning_appointmnet,R.drawable.ic_day_appointment,R.drawable.ic_night_appointmnet};
    	private final Integer[] selectedIcons = new Integer[]{R.drawable.ic_morning_appointmnet_selected,R.drawable.ic_afternoon_selected_appointmnet,R.drawable.ic_night_selected_appointmnet};

		public TimeSlotPagerAdapter(FragmentManager fm) {
    		super(fm);
    	}

    	
    	@Override
    	public int getCount() 
    	{
    		// Page count comes from the icon array, so it has to stay equal to the number of
    		// DayPeriod values that getItem indexes.
    		return morningIcons.length;
    	}

    	@Override
    	public Fragment getItem(int position) 
    	{
    		// Evaluated when the page is created, so pages built before loadLocations runs report
    		// no location.
    		boolean isLocAvail = (locations.size() > 0);
    		Logger.log("Time Slot", DayPeriod.values()[position].toString()+"Position:"+position);
    		TimeSlotFragment tab = new TimeSlotFragment();
    		Bundle bundle = new Bundle();
    		bundle.putString("doctorUserId", userId);
    		// The date goes to the fragment as text in "dd MMM, yyyy" form.
    		bundle.putString("selectedDate", datePicker.formatDate("dd MMM, yyyy"));
    		bundle.putString("dayPeriod", DayPeriod.values()[position].toString());
    		bundle.putString("TAG",String.valueOf(position));
    		bundle.putBoolean("isLocationAvailable", isLocAvail);
    		tab.setArguments(bundle);
    		return tab;
    	}
    	
    	@Override
    	public CharSequence getPageTitle(int position)
    	{
    		// Titles are "Pge" plus the index, for example "Pge0".
    		return "Pge"+position;
    	}
    	
    	@Override
        public float getPageWidth(int position) 
    	{
    		return super.getPageWidth(position);
        }
    	
    	@Override
    	public int getItemPosition(Object object) 
    	{
    		return super.getItemPosition(object);
        }

		@Override
		public View getTabView(int position) {
			// Inflated with no parent, so the tab strip adds the view itself.
			View tab = inflater.inflate( R.layout.tab_time_slot,null);
			ImageView tabIcon = (ImageView) tab.findViewById(R.id.imgTabSlot);


			// Setup our state lists for our tab icons
			StateListDrawable icon = new StateListDrawable();
			icon.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(selectedIcons[position]));
			icon.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(selectedIcons[position]));
			icon.addState(new int[]{}, getResources().getDrawable(morningIcons[position]));
			tabIcon.setImageDrawable(icon);

			return tab;
		}


    }


	/**
	 * format date to required date format
	 * @param dateFormate the pattern to format the picked date with
	 * @return the picked date in the given pattern
	 */
	public final String formatDate(String dateFormate)
	{	 	
		// Date part only comes from the picker; the pattern decides the output, as onClick and
		// getItem use different ones.
		return datePicker.formatDate(dateFormate);

	}


	@Override
	public final void onAction() {
		// Hides the overlay and fills the person spinner on the UI thread, because both steps
		// touch views.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadingView.setOnClickListener(null);
				loadingView.setVisibility(View.GONE);
				populateDoctorSpinner();
			}
		});

	}
	/**
	 * Fills the person spinner with the family members and preselects the requested person.
	 */
	protected final void populateDoctorSpinner() {
		int selected = 0;
		final ArrayList<PatientRegistration> members = new ArrayList<PatientRegistration>();
		

		members.addAll(doctorLoader.members);
		
			if (members.size() > 0) 
			{
				for (int i = 0; i < members.size(); i++) 
				{
					doctorNames.add(members.get(i).givenName + " "
							+ members.get(i).familyName);
				}
				
				ArrayAdapter<String> a = new ArrayAdapter<String>(this,
						R.layout.custom_simple_spinner_item, doctorNames);
				a.setDropDownViewResource(R.layout.simple_custom_drop_down_item_white_bg);
				personSpinner.setAdapter(a);
				personSpinner.setBackgroundResource(R.drawable.dropdown_bg);
				if(members.size() > 0)
				{
					if (selectedPersonId != null
							&& selectedPersonId.equals("") == false) 
					{
						for (int i = 0; i < members.size(); ++i) 
						{
							PatientRegistration item = members.get(i);
							// patientId is turned into a string with + "", because
							// selectedPersonId is kept as text.
							if (selectedPersonId.equals(item.patientId + "")) 
							{
								selected = i;
								break;
							}
						}
					}
					personSpinner.setSelection(selected);
				}

				AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() 
				{
					
					@Override
					public void onItemSelected(final AdapterView<?> parent,
							final View view, final int position, final long id) 
					{
							// Each selection also swaps person, the appointment manager that
							// onClick and its response listener use.
							selectedPersonId = members.get(position).patientId
									+ "";
							selectedPersonName = members.get(position).givenName;
							person = ((CoreSystemContext) context)
									.getAppointments(Long
											.parseLong(selectedPersonId));
					}

					
					@Override
					public void onNothingSelected(final AdapterView<?> parent) 
					{
						// Falls back to the first member's id and name; person is left as it was.
						selectedPersonId = members.get(0).patientId + "";
						selectedPersonName = members.get(0).givenName;
					}
				};
				personSpinner.setOnItemSelectedListener(itemListener);
		
			}
	}

}
