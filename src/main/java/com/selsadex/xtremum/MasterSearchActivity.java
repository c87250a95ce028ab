package com.selsadex.xtremum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Interpolator;

import com.google.android.gms.location.LocationRequest;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationCallback;
import com.selsadex.controller.ObjectStore;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.widget.sidemenubar.SearchSettingsFragment;

import java.io.Serializable;

/**
 * Search activity. The primary job of this activity is to :
 * 
 * 1. Function as a container for contentFragment (MasterSearchFragment)
 * 2. Interaction with the side menu (SearchSettingsFragment) and contentFragment 
 * 3. Receive location callbacks and pass the results to both fragments
 * 4. Animate the appearance and disappearance of the side menu
 */

public class MasterSearchActivity extends SlidingFragmentActivity implements LocationCallback,StringCallback {

//----------------------------------------CLASS OBJECTS------------------------------------//
	
	/**
	 * The search type of the APP.
	 */
    public static final class SearchParams implements Serializable {
		/**
		 * Instances are stored through ObjectStore under the key "searchType", which is why this
		 * class is Serializable.
		 */
		String label;
		int mode;
		int	position;
		boolean enabled;
		String area;
		String city;
		String state;
	}
	
	/**
	 * android.support.v4.app.Fragment instance to hold the fragment to be displayed in the content pane
	 */
	public Fragment contentFragment;
	
	/**
	 * The value that determines in which position the main search menu button is located.
	 */
	private int searchItemPosition = 0;
	/**
	 * This object holds the search parameters saved and restored with the instance state.
	 */
	SearchParams searchType;

	/**
	 * Context of the app running
	 */
	private Context appContext;
	
	/**
	 * The side menu.
	 */
	private SlidingMenu slidingMenu;
	
	/**
	 * The LocationRequest object. 
	 * <br><br>
	 * The application desires location updates at an interval of 5 seconds, but can handle location updates as fast as 16 ms. 
	 * This specifies not only the interval that the application desires of the location provider, 
	 * but also a means of blocking location provider from updating location more frequently if it wants to save power.
	 *
	 * The priority of the request is set to PRIORITY_HIGH_ACCURACY, which gives us the most accurate location possible (often using GPS).
	 */
	
	@SuppressWarnings("unused")
	private static final LocationRequest locationRequest = LocationRequest.create()
			.setInterval(5000)
			.setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	/**
	 * Interpolator object that is used to change the animation speed
	 */
    private static Interpolator menuInterpolator  = new Interpolator() {
		@Override
		public final float getInterpolation(float t) {
			// Eases out with a cubic curve, (t-1)^3 + 1. It maps 0 to 0 and 1 to 1, and 0.5 to
			// 0.875, so the menu covers most of its travel early and slows near the end.
			t -= 1.0f;
			return t * t * t + 1.0f;
		}
    };

//----------------------------------------ACTIVITY CREATION------------------------------------// 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity enters from the bottom. This matches the bottom_out exit in onBackPressed.
		overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);

		AppUtils.init();
		
		// The window pans instead of resizing when the soft keyboard appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		appContext = getApplicationContext();
		
		// Set up the side menu
		slidingMenu = getSlidingMenu();
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setBackgroundColor(getResources().getColor(R.color.app_background));
		slidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
		    @Override
		    public void transformCanvas(Canvas canvas, float percentOpen) {
		            float factor = menuInterpolator.getInterpolation(percentOpen);
		            // Shifts the menu down by the part still closed. When percentOpen is 0 it sits
		            // a full canvas height below, when it is 1 it is in place, and at 0.5 it is
		            // 12.5% of the height below. The menu therefore rises from the bottom.
		            canvas.translate(0, canvas.getHeight()*(1-factor));
		    }
		});
		
		// Restore the content fragment saved in the instance state
		if (savedInstanceState != null){
			// Reuses the fragment kept under "mContent". If none was kept, a new
			// MasterSearchFragment is created below.
			contentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		
		if (contentFragment == null) {
			
			contentFragment = new MasterSearchFragment();
		}
		
		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		// The tag "SearchSetting" must match the findFragmentByTag lookups in onLocationResolved
		// and runOnSettingsFragment.
		t.replace(R.id.menu_frame,  new SearchSettingsFragment(), "SearchSetting");
		t.commit();

		// set the Above View
		setContentView(R.layout.content);
		// pass the search item position to the content fragment
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("SEARCH_ITEM_POSITION")) {
			// searchItemPosition stays 0 when the extra is absent. onBackPressed depends on this
			// value.
			searchItemPosition = getIntent().getExtras().getInt("SEARCH_ITEM_POSITION");
			Bundle b = new Bundle();
			b.putInt("SEARCH_ITEM_POSITION", searchItemPosition);
			contentFragment.setArguments(b);
		}
		getSupportFragmentManager()
		.beginTransaction().replace(R.id.content,contentFragment).commit();
		
		// Swiping on the content cannot open the menu. It opens only from code.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// Every time the menu closes, the content fragment restarts its search. The cast assumes
		// contentFragment is a MasterSearchFragment.
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {

                ((MasterSearchFragment) contentFragment).refreshSearch();

            }
        });

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);

	}

//----------------------------------------LOCATION CALLBACK FUNCTIONS------------------------------------//
	
	/**
	 * This function is called when the address of the current location of the device is found.
	 */
	@Override
	public void onAddressResolved(String address) {
		Logger.log("Tag", "LOCATION, Adrress captured = " + address);
	}
	
	@Override
	public void onLocationResolved(String address, String area, String city, String state, String latitude, String longitude, boolean zoomIn) {

		Logger.log("Tag", "LOCATION, Adrress captured area= " + area);
		Logger.log("Tag", "LOCATION, Adrress captured city= " + city);
		Logger.log("Tag", "LOCATION, Adrress captured state= " + state);
		Logger.log("Tag", "LOCATION, Adrress captured latitude= " + latitude);
		Logger.log("Tag", "LOCATION, Adrress captured longitude= " + longitude);

		SearchSettingsFragment searchSettingsFragment = ((SearchSettingsFragment) getSupportFragmentManager()
				.findFragmentByTag("SearchSetting"));

		String locationHint = "";

		if (area != null) {

			if (locationHint != null)
				locationHint += area;

		}

		if (city != null) {

			if (locationHint.length() > 0)
				locationHint += ", ";

			locationHint += city;

		}

		if (state != null) {
			if (locationHint.length() > 0)
				locationHint += ", ";

			locationHint += state;
		}

		// If area, city and state are all null, the hint falls back to the full address.
		if (locationHint != null && locationHint.trim().length() == 0)
			locationHint = address;

		// Update the location variable
		if (locationHint != null && locationHint.length() > 0 && zoomIn) {

			// Smoothly update the textview if it is visible
			if (searchSettingsFragment.getActivity() != null)
				searchSettingsFragment.getActivity().runOnUiThread(
						new SearchSettingsFragment.LocationInputUpdater(
								searchSettingsFragment, locationHint));
		}

		// The content fragment receives the raw location parts. The preferences below keep the
		// same values under fixed keys.
		if (contentFragment != null) {
			((MasterSearchFragment) contentFragment).longitude
					= longitude;
			((MasterSearchFragment)contentFragment).latitude
					= latitude;

			((MasterSearchFragment)contentFragment).area
					= area;
			((MasterSearchFragment)contentFragment).city
					= city;
			((MasterSearchFragment)contentFragment).state
					= state;
			((MasterSearchFragment)contentFragment).address
					= address;
		}

		// Update the preferences
		AppPreferences prefs = AppPreferences.getInstance(appContext);
		
		prefs.putString("AREA", area);
		prefs.putString("CITY", city);
		prefs.putString("STATE", state);
		prefs.putString("LATITUDE", latitude);
		prefs.putString("LONGITUDE", longitude);
		prefs.putString("ADDRESS", address);
		// Every resolved location clears LAB_CITY_ID, while the other keys take the new values.
		prefs.putString("LAB_CITY_ID", null);
		// Nothing is committed until every key above has been put.
		prefs.commit();

		searchSettingsFragment.updateLocationHint();

	}

//----------------------------------------FRAGMENT UTILITY FUNCTIONS------------------------------------//


	public void setFragmentLocation(String locationId, String locationName) {
		if (contentFragment != null) {
			MasterSearchFragment searchFragment = (MasterSearchFragment) contentFragment;
			searchFragment.specializationId = locationId;
			searchFragment.specializationName = locationName;
		}
	}

	public void setFragmentActive(boolean locationActive) {
		// Unlike the neighbouring setters, this one has no null guard. contentFragment must
		// already be set.
		MasterSearchFragment searchFragment = (MasterSearchFragment) contentFragment;
		searchFragment.locationRequired = locationActive;
	}
	
	public void setFragmentFlag(Boolean verifiedOnly) {
		if (contentFragment != null) {
			MasterSearchFragment searchFragment = (MasterSearchFragment) contentFragment;
			searchFragment.verifiedOnly = verifiedOnly;

		}
	}
	
//----------------------------------------SETTINGS FRAGMENT UTILITY FUNCTIONS------------------------------------//
	
	@Override
	public void onResult(String buttonAction) {
		// Only the open-settings action is handled, and it opens the system location settings. Any
		// other action is ignored.
		if (buttonAction.equals(AppConstants.dialogActionOpenSetting)) {
			startActivityForResult(
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		}
	} 
	
	/**
	 * Slides the side menu (SearchSettingsFragment) open. Swiping cannot open it, so the
	 * settings button of the search fragment calls this.
	 */
	public void openSettings() {
		getSlidingMenu().showMenu(true);
	}

	public void runOnSettingsFragment(String address) {
		final SearchSettingsFragment searchSettingsFragment = ((SearchSettingsFragment) getSupportFragmentManager()
				.findFragmentByTag("SearchSetting"));
		final String locationHint = address;

		searchSettingsFragment.activity.runOnUiThread(
				new SearchSettingsFragment.SearchTypeRefresher(searchSettingsFragment, locationHint)
		);
	}
	
//----------------------------------------ACTIVITY STATE FUNCTIONS------------------------------------//

	@Override
	public void onBackPressed() {

		
		if (contentFragment != null)
		{
			// A positive position closes the activity with a slide-out. A position of 0 hands Back
			// to the content fragment instead.
			if (searchItemPosition > 0) {
				finish();

				// This runs after finish() so that the transition applies to this exit.
				overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
			}else {

				((MasterSearchFragment) contentFragment).handleBack();
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.log("TAG", "SAVED, MasterSearchActivity, onSaveInstanceState");

		// searchType comes back from ObjectStore rather than from the Bundle. It pairs with the
		// write in onSaveInstanceState under the same key.
		searchType = (SearchParams) ObjectStore.read(appContext, "searchType");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.log("TAG", "SAVED, MasterSearchActivity, onSaveInstanceState");

		ObjectStore.write(appContext, "searchType", searchType);

		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", contentFragment);
	}

	

}
