/*
 * Preferences menu that slides up from the bottom and slides down again when closed with the
 * down-arrow button or back. The reminder setting row opens ReminderSettingsActivity with the
 * patient and person ids. The meal schedule row opens MedicationReminderSettingsActivity with the
 * patient name. If no extras are given, both ids stay 0 and the name stays null, and those values
 * are passed on as they are.
 */
package com.selsadex.xtremum.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.MedicationReminderSettingsActivity;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backButton;
	private TextView mealScheduleText;
	private TextView reminderSettingText;
	private long patientId,personId;
	private String patientName;
	
	/**
	 * Uses bottom_out so the exit mirrors the bottom_in used in onCreate.
	 */
	private void closeActivity() {
		finish();
 		overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
	}
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.imgDownBack) {
     		closeActivity();
        } else if (id == R.id.txtReminderSetting) {
	     	Intent intent = new Intent(this,ReminderSettingsActivity.class);
			intent.putExtra("patientId", patientId);
			intent.putExtra("personId", personId);
			startActivity(intent);
		  	overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        } else if (id == R.id.txtMealSchedule) {
			Intent newIntent = new Intent(this,MedicationReminderSettingsActivity.class);
			newIntent.putExtra("patientName", patientName);
			startActivity(newIntent);
		  	overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
 		// Sets the entry animation for this screen before the layout is inflated.
 		overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
  		setContentView(R.layout.activity_settings);
        AppUtils.init();
        Bundle givenIntentExtras = this.getIntent().getExtras();
        if (givenIntentExtras != null) {
        	patientId=givenIntentExtras.getLong("patientId");
 	 		personId=givenIntentExtras.getLong("personId");
 	 		patientName=givenIntentExtras.getString("patientName");
        }
        View includeHeader = findViewById(R.id.inHeader);
        // Only the header's title is used here. Its left area is disabled and its image is hidden,
        // so the down-arrow button is the on-screen way to leave.
        LinearLayout leftHeader = (LinearLayout) includeHeader.findViewById(R.id.lnrLeftHeader);
        ImageView imgRightHeader = (ImageView) includeHeader.findViewById(R.id.imgLeftHeader);
        TextView txtHeaderTitle = (TextView) includeHeader.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(getString(R.string.menu_preferences));
        leftHeader.setEnabled(false);
        imgRightHeader.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.imgDownBack);
        mealScheduleText = (TextView) findViewById(R.id.txtMealSchedule);
        reminderSettingText = (TextView) findViewById(R.id.txtReminderSetting);
        // This fixed text replaces the string resource set a few lines earlier, so the resource
        // value never shows.
        txtHeaderTitle.setText("Preferences");
        imgRightHeader.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        mealScheduleText.setOnClickListener(this);
        reminderSettingText.setOnClickListener(this);
    }

}
