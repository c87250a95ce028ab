/*
 * Collects the contact details and, for a home pickup, the address of a lab-test order, then opens
 * OrderPreviewActivity. The host must be a LabTestActivity: the fragment reads the user, lab, date
 * and test lists from it and writes the selected state, city and zipcode ids into its orderStatus,
 * tabCount and requestCode fields. onCreateView finds the views first, and onActivityCreated then
 * fills and wires them, so that order is required. Picking a zipcode sends an address lookup whose
 * result comes back through onSuccess or onError. A successful preview result finishes the host.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.LabTestActivity;
import com.selsadex.metropolis.PageState;
import com.selsadex.metropolis.R;
import com.selsadex.model.Attachment;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.CodeSearchAdapter;
import com.selsadex.model.ContactInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrderFragment extends Fragment implements View.OnClickListener, ApiRequests.ResponseListener
{
	protected EditText emailField;
	protected EditText phoneField;
	protected EditText addressField;
	protected AutoCompleteTextView cityField;
	protected AutoCompleteTextView stateField;

	protected Context 			  context;
	protected Button			  previewButton;
	private CheckBox			  labOrHomeCheckBox;
	protected RelativeLayout	  addressLayout;
	protected TextView			  switchToHomeText;
	protected AutoCompleteTextView	  pincodeField;

	protected ScrollView	  scrollView;
	private View rootView;
	protected String email="";
	protected String phone="";
	/**
	 * true means home pickup, which shows the address block and sends HOME_VISIT; false means a
	 * lab visit, which hides it and sends LAB_VISIT.
	 */
	protected boolean homePickup = true;
	private Activity activity;
	private String address;
	protected AppPreferences apiController;
	/**
	 * Used as the request tag for the zipcode lookup and as the log tag for its response.
	 */
	private String className = PlaceOrderFragment.class.getName();

	public static PlaceOrderFragment newInstance() 
	{     
		PlaceOrderFragment fragment = new PlaceOrderFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * Plays the given animation on the view. When the animation ends while homePickup is false,
	 * the address block is hidden, so the slide_up runs fully before the view disappears.
	 */
	private void animateView(final Context context, View view, int animId)
	{
		final Animation myAnimation = AnimationUtils.loadAnimation(context, animId);
		if(myAnimation != null) {
			myAnimation.reset();
			if(view != null) {
				view.clearAnimation();
				view.startAnimation(myAnimation);
			}

			myAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(!homePickup) {
						addressLayout.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	// Rejects input containing surrogate pairs or other symbols (emoji)
	public static InputFilter emojiFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Returning "" drops the whole inserted chunk if any one character is a surrogate or
			// an other-symbol, so pasting "Hi" followed by an emoji inserts nothing. Returning
			// null accepts the input unchanged.
			for (int index = start; index < end; index++) {
				int type = Character.getType(source.charAt(index));

				if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
					return "";
				}
			}

			return null;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		context = activity.getApplicationContext();
		apiController = AppPreferences.getInstance(context);
		// The initial email and phone come from the host's loadingView when it exists; otherwise
		// they stay empty.
		if(((LabTestActivity)activity).loadingView != null) {
			email = ((LabTestActivity)activity).loadingView.gender;
			phone = ((LabTestActivity)activity).loadingView.birthDate;
		}
		Logger.log("TAG", "PlaceOrder, emailId = "+email);
		Logger.log("TAG", "PlaceOrder, cellPhone = "+phone);
		Logger.log("TAG", "PlaceOrder, edtEmailAddress = "+emailField);
		Logger.log("TAG", "PlaceOrder, edtPhoneNumber = "+phoneField);
		emailField.setText(email);
		phoneField.setText(phone);

		previewButton.setOnClickListener(this);
		switchToHomeText.setOnClickListener(this);
		
		// The host's sessionCount decides the starting mode: PageState.SECOND starts as a home
		// pickup, and any other value starts as a lab visit.
		if(((LabTestActivity)activity).sessionCount == PageState.SECOND) {
			addressLayout.setVisibility(View.VISIBLE); 
			homePickup = true;
		} else {
			addressLayout.setVisibility(View.GONE);
			homePickup = false;
		}

		setupAutoComplete(stateField, AppConstants.searchStateKey);
		setupAutoComplete(cityField, AppConstants.searchCityKey);
		setupAutoComplete(pincodeField, AppConstants.searchZipcodeKey);

		//enable disable address field
		labOrHomeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// This flips homePickup on every check change and ignores isChecked. The state
				// therefore depends on how many toggles have happened, not on the checkbox's shown
				// state.
				if(!homePickup) {
					homePickup=true;
					((LabTestActivity)activity).setHeaderTitle(getResources().getString(R.string.book_home_pickup));

					addressLayout.setVisibility(View.VISIBLE);
					animateView(context, addressLayout, R.anim.slide_down);

				} else {
					homePickup=false;
					((LabTestActivity)activity).setHeaderTitle(getResources().getString(R.string.book_labTest));

					// The address block is hidden only when slide_up ends, through animateView's
					// listener.
					animateView(context, addressLayout, R.anim.slide_up);
				}
			}
		});

		addressField.setFilters(new InputFilter[]{emojiFilter });
		cityField.setFilters(new InputFilter[]{emojiFilter });
		stateField.setFilters(new InputFilter[]{emojiFilter });
		pincodeField.setFilters(new InputFilter[]{emojiFilter });
	}

	/**
	 * Points a search adapter at the server address and the given search key, and tells it which
	 * JSON keys hold the id and the name. A key other than the three handled leaves idKey and
	 * nameKey unset.
	 */
	private void setupAutoComplete(final AutoCompleteTextView field, final String type) 
	{
		CodeSearchAdapter autoCompleteAdapter = new CodeSearchAdapter(activity);
		autoCompleteAdapter.baseUrl = getResources().getString(R.string.ipaddress);
		autoCompleteAdapter.apiKeyParam = type;

		if(type.equals(AppConstants.searchCityKey)){
			autoCompleteAdapter.idKey = "cityId";
			autoCompleteAdapter.nameKey = "cityName";
		} else if(type.equals(AppConstants.searchStateKey)){
			autoCompleteAdapter.idKey = "stateId";
			autoCompleteAdapter.nameKey = "stateName";
		} else if(type.equals(AppConstants.searchZipcodeKey)){
			autoCompleteAdapter.idKey = "zipcodeId";
			autoCompleteAdapter.nameKey = "zipcode";
		}

		field.setAdapter(autoCompleteAdapter);
		field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field.showDropDown();
			}
		});
		field.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				// Returning false lets the field handle touches normally.
				return false;
			}
		});
		field.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The chosen id is read by position from AppConstants.itemList, so that list must
				// hold the same items, in the same order, as the dropdown. Each search key writes
				// a different host field.
				if(type.equals(AppConstants.searchCityKey)){
					((LabTestActivity)activity).tabCount = AppConstants.itemList.get(position).status;
				} else if(type.equals(AppConstants.searchStateKey)){
					((LabTestActivity)activity).orderStatus = AppConstants.itemList.get(position).status;
				} else if(type.equals(AppConstants.searchZipcodeKey)){
					((LabTestActivity)activity).requestCode = AppConstants.itemList.get(position).status;
					
					//disable city and state field
					cityField.setEnabled(false);
					stateField.setEnabled(false);
					
					// The zipcode lookup runs with this fragment as listener. While it is pending,
					// city and state stay disabled, and only onError or clearing the zipcode
					// enables them again. A failure to build the request is ignored silently.
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("zipcodeId", ((LabTestActivity)activity).requestCode);
						ApiRequests.sendAsync(activity.getApplicationContext(), jsonObject, 0,
								"getMasterAddressByZipcode", 
								"DefaultAccess", className, true, Request.Priority.IMMEDIATE, PlaceOrderFragment.this);
					} catch (Exception e) {}
				}
			}
		});
		field.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Emptying a field, or leaving only spaces in it, resets its stored id to 0.
				// Emptying the zipcode also unlocks city and state and clears them, which resets
				// their ids through their own watchers.
				if(field.getText() == null || field.getText().toString().trim().length() <= 0) {
					if(type.equals(AppConstants.searchCityKey)){
						((LabTestActivity)activity).tabCount = 0;
					} else if(type.equals(AppConstants.searchStateKey)){
						((LabTestActivity)activity).orderStatus = 0;
					} else if(type.equals(AppConstants.searchZipcodeKey)){
						((LabTestActivity)activity).requestCode = 0;
						
						//enable city and state field
						cityField.setEnabled(true);
						stateField.setEnabled(true);
						cityField.setText("");
						stateField.setText("");
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		field.setOnKeyListener(new View.OnKeyListener() 
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Any key event on the field resets its id, even if the text then still matches an
				// earlier choice, so the user has to pick from the dropdown again. Returning false
				// lets the key reach the field.
				if(type.equals(AppConstants.searchCityKey)){
					((LabTestActivity)activity).tabCount = 0;
				} else if(type.equals(AppConstants.searchStateKey)){
					((LabTestActivity)activity).orderStatus = 0;
				} else if(type.equals(AppConstants.searchZipcodeKey)){
					((LabTestActivity)activity).requestCode = 0;
					
					//enable city and state field
					cityField.setEnabled(true);
					stateField.setEnabled(true);
					cityField.setText("");
					stateField.setText("");
				}
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater aFragmentInflater,ViewGroup aContainer,Bundle saveInstanceState)
	{
		Logger.log("TAG", "PlaceOrder, onCreateView");
		rootView = aFragmentInflater.inflate(R.layout.place_order_fragment, aContainer, false);

		scrollView = (ScrollView) rootView.findViewById(R.id.scrollMiddleView);
		scrollView.setBackgroundColor(getResources().getColor(R.color.White));

		emailField = (EditText)rootView.findViewById(R.id.edtEmailAddress);
		phoneField = (EditText)rootView.findViewById(R.id.edtPhoneNumber);
		addressField = (EditText)rootView.findViewById(R.id.edtAddress);
		cityField = (AutoCompleteTextView)rootView.findViewById(R.id.autoCity);
		stateField = (AutoCompleteTextView)rootView.findViewById(R.id.autoState);
		labOrHomeCheckBox = (CheckBox)rootView.findViewById(R.id.cbLabORHomeOrder);
		previewButton = (Button)rootView.findViewById(R.id.btnPreview);
		pincodeField = (AutoCompleteTextView)rootView.findViewById(R.id.autoPincode);
		switchToHomeText = (TextView)rootView.findViewById(R.id.txtSwitchOrderToHome);
		switchToHomeText.setPaintFlags(switchToHomeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		addressLayout = (RelativeLayout)rootView.findViewById(R.id.rltAddress);

		return rootView;
	}	

	@Override
	public void onClick(View view) 
	{
		// Only the preview button acts here. The switch-to-home text has this listener too, but it
		// does nothing.
		if(view != switchToHomeText && view == previewButton)
		{
			//get all details and pass into order preview
			address = addressField.getText().toString();
			// The preview opens with the address as typed when the state and city ids are set and
			// the address is not blank, or at once for a lab visit. The pincode is not checked on
			// this path.
			if((((LabTestActivity)activity).orderStatus != 0 && ((LabTestActivity)activity).tabCount != 0 && address != null && address.trim().length() > 0) || !homePickup)
			{
				openPreview();
			} else {
				if((TextUtils.isEmpty(pincodeField.getText().toString()) || TextUtils.isEmpty(stateField.getText().toString())
						|| TextUtils.isEmpty(cityField.getText().toString()) || TextUtils.isEmpty(address)) && 
						homePickup) 
				{
					// address is incomplete
					Toast.makeText(activity, getResources().getString(R.string.PleaseFillInYourAddressMsg), Toast.LENGTH_LONG).show();
				} else {
					// append city, state and pincode to the address
					address = address + ","+cityField.getText().toString()+","+stateField.getText().toString()+","+pincodeField.getText().toString();
					// This is reached only when an id is still 0 but all four fields have text.
					// For example, "12 Main St" with Pune, MH and 411001 becomes "12 Main
					// St,Pune,MH,411001".
					openPreview();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void openPreview()
	{
		ArrayList<Attachment> selectedTestList = LabTestActivity.packageList;
		ArrayList<ContactInfo> labTestList = LabTestActivity.labTestList;
		String selectedDate = ((LabTestActivity)activity).selectedDate;
		String selectedTime = ((LabTestActivity)activity).selectedTime;
		String lab_name = ((LabTestActivity)activity).labName;
		String lab_address = ((LabTestActivity)activity).labLocation;
		String userName = ((LabTestActivity)activity).labCity;
		String pid = "";
		if(((LabTestActivity)activity).loadingView != null) {
			pid = ((LabTestActivity)activity).loadingView.mrn;
		}
		
		// Sums each lab test's address field parsed as a number. For example, "250" and "400.5"
		// give 650.5. A value that is not a number throws a NumberFormatException.
		double totalCharges = 0;
		for (int i = 0; i < labTestList.size(); i++) {
			totalCharges += Double.parseDouble(labTestList.get(i).address);
		}
		
		((CoreSystemContext)context).pendingRequests = selectedTestList;
		// The selected tests are handed over through the application object, while the lab test
		// list travels as JSON in the extras.
		Gson gson = new Gson();
		String list = gson.toJson(labTestList);

		Intent confirmLabTest = new Intent(activity, OrderPreviewActivity.class);
		Bundle bundle = new Bundle();
		
		bundle.putBoolean("isDirect", ((LabTestActivity)activity).directBooking);
		bundle.putString("labTestList", list);
		bundle.putString("patientId", ((LabTestActivity)activity).patientId);
		bundle.putString("locationId", ((LabTestActivity)activity).locationId);
		
		String prefferedDateTime = selectedDate + " " + selectedTime;
		// The date and time are expected as "dd MMM, yyyy" and "hh:mm a" and are converted
		// together to AppConstants.dateTimeFormat.
		prefferedDateTime = AppUtils.convertDateFormat(prefferedDateTime, "dd MMM, yyyy hh:mm a",
				AppConstants.dateTimeFormat);
		
		bundle.putBoolean("labtestSearch", true);
		bundle.putString("prefferedDate", prefferedDateTime);
		bundle.putString("from", "LabTestActivity");
		bundle.putDouble("price", totalCharges);
		
		if(!homePickup)
		{
			bundle.putString("requestType","LAB_VISIT");
		}
		else {
			bundle.putString("requestType","HOME_VISIT");
			// The ids go in as strings, so an unchosen id is sent as "0".
			bundle.putString("stateId", ((LabTestActivity)activity).orderStatus +"");
			bundle.putString("cityId", ((LabTestActivity)activity).tabCount +"" );
			bundle.putString("zipCodeId", ((LabTestActivity)activity).requestCode +"");
			bundle.putString("stateName", stateField.getText().toString() +"");
			bundle.putString("cityName", cityField.getText().toString() +"");
			bundle.putString("zipCode", pincodeField.getText().toString() +"");
			bundle.putString("area", address +"");
		}

		bundle.putString("labName", lab_name);
		bundle.putString("labLocation", lab_address);
		bundle.putString("datetime", "On " + selectedDate + "  -  " + selectedTime);
		bundle.putString("date", selectedDate);
		bundle.putString("userName", userName);
		// The text currently in the fields is sent and kept as the stored email and phone.
		email = emailField.getText().toString();
		phone = phoneField.getText().toString();
		bundle.putString("emailphone", email +"\n" + phone);
		bundle.putString("PID", pid);
		confirmLabTest.putExtras(bundle);
		// Request code 123 must match the check in onActivityResult.
		startActivityForResult(confirmLabTest, 123);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restores the fields on every resume from the values kept at pause.
		emailField.setText(email);
		phoneField.setText(phone);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved here and written back in onResume, so edits survive leaving and returning to the
		// screen.
		email = emailField.getText().toString();
		phone = phoneField.getText().toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled preview, or any other request code, leaves the host running.
		if(resultCode == Activity.RESULT_OK && requestCode == 123)
		{
			//finish the host activity once the order preview succeeds
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

	@Override
	public void onError(VolleyError error) {
		// Unlocks the city and state fields locked by the zipcode selection, so the user can enter
		// them by hand.
		cityField.setEnabled(true);
		stateField.setEnabled(true);
	}

	@Override
	public void onSuccess(String response, String requestTag) 
	{
		Logger.log(className, response);
		
		try {
			JSONObject jsonObject = new JSONObject(response);
			String city = "";
			String state = "";
			
			// Each key is optional; a missing id leaves the host's earlier value in place.
			if(jsonObject.has("cityId")) {
				((LabTestActivity)activity).tabCount = jsonObject.getInt("cityId"); 
			}
			
			if(jsonObject.has("stateId")) {
				((LabTestActivity)activity).orderStatus = jsonObject.getInt("stateId"); 
			}
			
			city = jsonObject.has("cityName") ? jsonObject.getString("cityName") : "";
			state = jsonObject.has("stateName") ? jsonObject.getString("stateName") : "";
			
			// Setting the text fires the fields' TextWatchers. An empty name therefore resets the
			// matching id to 0, even right after it was read from the response.
			cityField.setText(city);
			stateField.setText(state);
			
		} catch (JSONException e) {
			// A malformed response or a non-numeric id ends parsing here, and the fields keep
			// their earlier text.
			e.printStackTrace();
		}
	}
}
