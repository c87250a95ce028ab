package com.selsadex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

/**
 * Common base of the record screens' fragments.
 */
public class BaseFragment extends Fragment {

	/**
	 * Makes the header's back button act like the device back key for the hosting activity.
	 */
	protected void setupBackButton(ImageButton backButton) {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
	}
}
