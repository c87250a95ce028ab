/*
 * Shows a dialog-styled confirmation that a profile was created, using the shared layout_dialog
 * with a single OK button that finishes the activity. The second and third buttons, the header
 * image and the second divider are hidden, because this message needs only one action.
 */
package com.selsadex.xtremum.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.R;

public class ProfileSuccessActivity extends Activity {
	
	private Context appContext;
	private Context activityContext;
	private static final String TAG = ProfileSuccessActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		setContentView(R.layout.layout_dialog);

 	 	// Touching outside the dialog does not close it, so the OK button or back is needed to
 	 	// leave.
 	 	setFinishOnTouchOutside(false);
        AppUtils.init();
        
        activityContext = this;
 		appContext = getApplicationContext();
 		TextView title = (TextView)findViewById(R.id.txtTitle);
 		TextView message = (TextView)findViewById(R.id.txtMessage);
 		Button action1 = (Button)findViewById(R.id.btnAction1);
 		Button action2 = (Button)findViewById(R.id.btnAction2);
 		Button action3 = (Button)findViewById(R.id.btnAction3);

 		title.setText("Profile created successfully!");
 		message.setText(getString(R.string.representative_will_call_you));
        action1.setText("OK");
        action1.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
        });
        action2.setVisibility(View.GONE);
        findViewById(R.id.imgDialogHeader).setVisibility(View.GONE);
        findViewById(R.id.verticalDivider2).setVisibility(View.GONE);
        action3.setVisibility(View.GONE);
    }
    
}
