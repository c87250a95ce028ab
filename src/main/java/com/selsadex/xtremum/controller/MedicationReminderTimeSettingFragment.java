/*
 * Shows hour, minute and am/pm spinner rows for the meal-related reminder times of one time-of-day
 * slot, fills them from a Dosage record owned by the host activity, and writes each change back
 * into that record as text such as "09:15 pm". newInstance stores the slot name in the arguments.
 * onCreateView reads it back, builds the option arrays, takes the shared Dosage from the parent's
 * mealSchedules map and calls bindTimeSpinners once for each visible row. bindTimeSpinners fills
 * the spinners through populateSpinner, preselects the stored time through selectSpinnerValue and
 * attaches the listeners that write back. The option arrays, fonts and record must all be set
 * before any row is bound, because preselection, drawing and listeners read them.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsadex.model.AppUtils;
import com.selsadex.model.Dosage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MedicationReminderTimeSettingFragment extends Fragment {

	private TextView beforeMealLabel, emptyStomachLabel, slotLabel, afterMealLabel;
	private Activity activity;
	private Context context;
	private Typeface lightFont,regularFont;
	private long patientId;
	private Dosage.TimeOfDay selectedSlot;
	private String[] hourOptions, minuteOptions, amPmOptions;
	private LinearLayout emptyStomachLayout, beforeMealLayout, afterMealLayout;
	private Dosage reminderSchedule;
	 
	
    /**
     * The argument must be the name of a Dosage.TimeOfDay constant, because onCreateView passes it
     * to valueOf, which throws IllegalArgumentException for any other name.
     */
    public static MedicationReminderTimeSettingFragment newInstance(String selectedSlot) {
    	MedicationReminderTimeSettingFragment f = new MedicationReminderTimeSettingFragment();

        Bundle args = new Bundle();
        args.putString("selectedSlot", selectedSlot);
        f.setArguments(args);

        return f;
    }
    
    /**
     * The slot string picks the Dosage field that holds this row's time: "EmptyStomach" uses dose,
     * "BeforeMeal" uses route and "AfterMeal" uses notes. Any other string leaves the record
     * unchanged.
     */
    private void bindTimeSpinners(final Spinner HourSpinner, final Spinner MinuteSpinner, final Spinner AMPMSpinner, final String slot, String preSetTime) {

    	populateSpinner(HourSpinner, hourOptions);
    	populateSpinner(MinuteSpinner, minuteOptions);
    	populateSpinner(AMPMSpinner, amPmOptions);
    	
    	// A null or blank preset skips preselection, so the spinners stay on their first entries,
    	// "01", "00" and "am".
    	if(preSetTime != null && preSetTime.trim().length()>0){
    		
    		// The English locale keeps the am/pm markers in English. If parsing fails, cal keeps
    		// the current time, so the rows show the time of day when the view was built.
    		SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    		Calendar cal = Calendar.getInstance();
    		try {
				cal.setTime(fmt.parse(preSetTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
    		
    		// Calendar.HOUR runs from 0 to 11, so both noon and midnight give 0, which is mapped
    		// to "12", the last hour option. For example, "12:30 pm" gives HOUR 0, MINUTE 30 and
    		// AM_PM 1, which select "12", "30" and "pm". Other hours are padded to two digits, so
    		// 7 becomes "07".
    		int hour = cal.get(Calendar.HOUR);
    		String strHour = String.valueOf(hour);
    		if(hour == 0)
    			strHour = "12";
    		else if(hour < 10)
    			strHour = "0" + hour;
    		
    		selectSpinnerValue(HourSpinner, strHour);
    		// MINUTE (0–59) and AM_PM (0 or 1) index the option arrays directly, because those
    		// arrays are built in the same order.
    		selectSpinnerValue(MinuteSpinner, minuteOptions[cal.get(Calendar.MINUTE)]);
    		selectSpinnerValue(AMPMSpinner, amPmOptions[cal.get(Calendar.AM_PM)]);
    	
    	}
		
    	// Each listener rebuilds the whole time string from its own new position plus the current
    	// selections of the other two spinners. For example, hour position 8 with "15" and "pm"
    	// selected gives "09:15 pm".
    	HourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
		            
		    	 String selectedItem = hourOptions[position] + ":" + MinuteSpinner.getSelectedItem() + " " + AMPMSpinner.getSelectedItem(); 
		    	 	
		    	 	if(slot.equals("EmptyStomach"))
		    	 		reminderSchedule.dose = selectedItem;
		    	 	else if(slot.equals("BeforeMeal"))
		    	 		reminderSchedule.route = selectedItem;
		    	 	else if(slot.equals("AfterMeal"))
		    	 			reminderSchedule.notes = selectedItem;
		    	 
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});
		
		MinuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
		    	
		    	String selectedItem = HourSpinner.getSelectedItem() + ":" + minuteOptions[position] + " " + AMPMSpinner.getSelectedItem(); 
			    
			    if(slot.equals("EmptyStomach"))
			    	reminderSchedule.dose = selectedItem;
			    else if(slot.equals("BeforeMeal"))
			    	reminderSchedule.route = selectedItem;
			    else if(slot.equals("AfterMeal"))
			    	reminderSchedule.notes = selectedItem;
		        
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});
		
		AMPMSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () 
		{
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
		            
		    	 String selectedItem = HourSpinner.getSelectedItem() + ":" + MinuteSpinner.getSelectedItem() + " " + amPmOptions[position]; 
		    	 if(slot.equals("EmptyStomach"))
		    		 reminderSchedule.dose = selectedItem;
		    	 else if(slot.equals("BeforeMeal"))
		    		 reminderSchedule.route = selectedItem;
		    	 else if(slot.equals("AfterMeal"))
		    		 reminderSchedule.notes = selectedItem;
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});
    }
    
    /**
     * getPosition matches the string by equality against the adapter's items, so the string must
     * use the same zero-padded, lower-case form as the option arrays.
     */
    private static void selectSpinnerValue(Spinner spinner, String myString)
    {
        ArrayAdapter arraySpinner = (ArrayAdapter) spinner.getAdapter();
        if (arraySpinner != null) {
            int position = arraySpinner.getPosition(myString);
            spinner.setSelection(position, true);
        }
    }
    
   /**
    * Every spinner gets its own adapter, built on the activity. getView restyles the closed
    * spinner's item with the light font and the settings colour each time it is drawn. Drop-down
    * rows use their own layout and do not get this restyling.
    */
   private void populateSpinner(Spinner spinner, String[] options){
	   
	   ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.custom_simple_spinner_item_white_text, options) {

   		@Override
   		public View getView(int position, View convertView, ViewGroup parent) {
           
   		
   		View v = super.getView(position, convertView, parent);

   		((TextView) v).setTextAppearance(context, R.style.TextView_Content_Style1);
   		((TextView) v).setTypeface(lightFont);
   		((TextView) v).setTextColor(getResources().getColor(R.color.medication_reminder_setting_text));
   		
   			return v; 
   		}
   		};
   		
   		adapter.setDropDownViewResource(R.layout.simple_custom_drop_down_item_white_bg);
   		
   		spinner.setAdapter(adapter); 
   
   }
    
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {
 		
 			// Inflating with a null parent means the root view does not take layout parameters
 			// from the container.
 			View view = inflater.inflate(R.layout.fragment_medication_reminder_time_setting, null);
	
 			emptyStomachLayout = (LinearLayout)view.findViewById(R.id.lnrEmptyStomach);
 			beforeMealLayout = (LinearLayout)view.findViewById(R.id.lnrBeforeMeal);
 			afterMealLayout = (LinearLayout)view.findViewById(R.id.lnrAfterMeal);
 			
 			emptyStomachLabel = (TextView)view.findViewById(R.id.txtEmptyStomach);
 			beforeMealLabel = (TextView)view.findViewById(R.id.txtBeforeMeal);
			afterMealLabel = (TextView)view.findViewById(R.id.txtAfterMeal);
 			slotLabel = (TextView)view.findViewById(R.id.txtSlotLabel);
 			
 			// Both activity and context must be set here, before any spinner is populated, because
 			// the adapters and getView use them.
 			activity = getActivity();
 			context = activity.getApplicationContext();
 			
 			Bundle extras = getArguments();
 			if(extras != null){
 				// newInstance puts only "selectedSlot" into the arguments, so getLong returns its
 				// default of 0 for this key.
 				selectedSlot = Dosage.TimeOfDay.valueOf(extras.getString("selectedSlot"));
 				patientId = extras.getLong("patientId");
 				
 			}
 		
 			regularFont = Typeface.createFromAsset(context.getAssets(),	"fonts/OpenSans-Regular.ttf");
 			lightFont = Typeface.createFromAsset(context.getAssets(),	"fonts/OpenSans-Light.ttf");
 			
 			// The hour options are "01" to "12", the minute options "00" to "59", and the am/pm
 			// options lower case. bindTimeSpinners and the listeners rely on this order and
 			// formatting.
 			hourOptions = new String[12];
 			minuteOptions = new String[60];
 			amPmOptions = new String[2];
 			
 			for(int i=0; i<hourOptions.length; i++){
 				
 				String val = "" + (i+1);
 				if(i+1 < 10)
 					val = "0" + (i+1);
 				hourOptions[i] = val;
 			}
 			
 			for(int i=0; i<minuteOptions.length; i++){
 				
 				String val = String.valueOf(i);
 				if(i<10)
 					val = "0" + i;
 				minuteOptions[i] = val;
 			}
 			
 			amPmOptions[0] = "am";
 			amPmOptions[1] = "pm";
 			
 			// The host must be MedicationReminderSettingsActivity, or the cast fails. The record
 			// is looked up by the enum name, for example "MORNING". If that key is missing, the
 			// lookup gives null and the first field access on reminderSchedule fails.
 			MedicationReminderSettingsActivity parentActivity = (MedicationReminderSettingsActivity)activity;
 			reminderSchedule = parentActivity.mealSchedules.get(selectedSlot.toString());
 			String emptyStomachString = "", beforeMealString = "", afterMealString = "";
 			
 			// Only MORNING shows and binds the empty-stomach row. NIGHT sets an empty-stomach
 			// label but hides the row, like AFTERNOON and EVENING.
 			switch (selectedSlot) {
			
 			case MORNING:
 					emptyStomachLayout.setVisibility(View.VISIBLE);
 					bindTimeSpinners((Spinner)emptyStomachLayout.findViewById(R.id.spnrHour), (Spinner)emptyStomachLayout.findViewById(R.id.spnrMinute), (Spinner)emptyStomachLayout.findViewById(R.id.spnrAMPM), "EmptyStomach", reminderSchedule.dose);
 					emptyStomachString = "Empty Stomach means";
 					beforeMealString = "Before Breakfast means";
 					afterMealString = "After Breakfast means";
 					break;
 
 			case AFTERNOON:
 					emptyStomachString = "";
 					beforeMealString = "Before lunch means";
 					afterMealString = "After lunch means";
 					emptyStomachLayout.setVisibility(View.GONE);
 					break;
 					
 			case EVENING:
 					emptyStomachString = "";
 					beforeMealString = "Before evening snacks means";
 					afterMealString = "After evening snacks means";
 					emptyStomachLayout.setVisibility(View.GONE);
 					break;
 					
 			case NIGHT:
 					emptyStomachString = "Empty Stomach means";
 					beforeMealString = "Before dinner means";
 					afterMealString = "After dinner means";
 					emptyStomachLayout.setVisibility(View.GONE);
 					break;
 			}
 			
 			emptyStomachLabel.setText(emptyStomachString);
 			beforeMealLabel.setText(beforeMealString);
 			slotLabel.setText(AppUtils.toTitleCase(selectedSlot.toString()));
 			afterMealLabel.setText(afterMealString);
 			
 			// The before-meal and after-meal rows are shown and bound for every slot, so their
 			// listeners always write to route and notes.
 			beforeMealLayout.setVisibility(View.VISIBLE);
 			afterMealLayout.setVisibility(View.VISIBLE);
 			bindTimeSpinners((Spinner)beforeMealLayout.findViewById(R.id.spnrHour), (Spinner)beforeMealLayout.findViewById(R.id.spnrMinute), (Spinner)beforeMealLayout.findViewById(R.id.spnrAMPM), "BeforeMeal", reminderSchedule.route);
 			bindTimeSpinners((Spinner)afterMealLayout.findViewById(R.id.spnrHour), (Spinner)afterMealLayout.findViewById(R.id.spnrMinute), (Spinner)afterMealLayout.findViewById(R.id.spnrAMPM), "AfterMeal", reminderSchedule.notes);
 			
 			slotLabel.setTypeface(regularFont);
 			emptyStomachLabel.setTypeface(lightFont);
 			beforeMealLabel.setTypeface(lightFont);
 			afterMealLabel.setTypeface(lightFont);
 			
 			return view;

    }
}
