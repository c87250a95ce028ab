/*
 * Exercises the lab app's home screen and its location screens under Robolectric, each test
 * starting from LabAppSession's openHome. One test taps every hub tile: six open their own screen,
 * and five open LoginActivity instead, each setting AppConstants.counter to its own mode. The
 * others pick Pune in ChangeLocationActivity and read it back from preferences and the location
 * bar, and cancel the location permission request. They also feed a GPS fix through a shadowed
 * Geocoder, and find the Andheri lab by search to open its details and the booking wizard there.
 * tap() and open() chain screens by taking each started intent, checking its class and building
 * that activity.
 */
package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.controller.LabTestORHealthPackageActivity;
import com.selsadex.metropolis.controller.LoginActivity;
import com.selsadex.metropolis.view.AboutUsActivity;
import com.selsadex.metropolis.view.CallActivity;
import com.selsadex.metropolis.view.ChangeLocationActivity;
import com.selsadex.metropolis.view.CommonSearchActivity;
import com.selsadex.metropolis.view.LabDetailsActivity;
import com.selsadex.metropolis.view.LabtestSearchActivity;
import com.selsadex.metropolis.view.NewsAndUpdateWithFacebookFeedsActivity;
import com.selsadex.metropolis.view.PackagesActivity;
import com.selsadex.model.AppConstants;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The lab app's home screen and location jobs: the hub's tiles, changing the city or
 * detecting the current location, finding a lab, its details and booking there.
 */
@RunWith(RobolectricTestRunner.class)
public class LabHomeJobsTest extends LabAppSession {

	/** Taps a view and returns the screen it starts, checking its class. */
	private static Intent tap(Activity screen, int viewId, Class<?> expected) {
		screen.findViewById(viewId).performClick();
		Intent next = nextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Opens the started screen and checks that it stays open. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) throws Exception {
		// The class is resolved from the intent's component, so callers pass no class. The
		// unchecked cast holds only if the caller's T matches that screen.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(cls, intent).setup().get();
		// A screen that finishes itself during setup fails here, with its simple name in the
		// message.
		assertFalse(cls.getSimpleName() + " closed", screen.isFinishing());
		return screen;
	}

	/**
	 * The qualifiers fix a 360x640 dp xhdpi screen, so whether the home pager lies on screen does
	 * not depend on the default device size.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void hubTilesOpenTheirScreensAndGateTheOthersBehindLogin() throws Exception {
		HomeScreen home = openHome().get();
		assertTrue(onScreen(home.findViewById(R.id.viewpagerHome)));
		// open[i] and openTiles[i] are paired by index, so the two arrays must keep the same
		// length and order.
		Class<?>[] open = { CommonSearchActivity.class, ChangeLocationActivity.class, PackagesActivity.class,
				CallActivity.class, NewsAndUpdateWithFacebookFeedsActivity.class, AboutUsActivity.class };
		int[] openTiles = { R.id.edtFindNearestLab, R.id.lnrCurrentLocationContainer, R.id.lnrHealthPackages,
				R.id.lnrCallMeback, R.id.lnrNews, R.id.lnrShare };
		for (int i = 0; i < open.length; i++) {
			// No one has logged in, so these six tiles must open their screens without passing the
			// login gate.
			open(tap(home, openTiles[i], open[i]));
		}
		// gatedTiles[i] pairs with modes[i]. LabAppSession resets AppConstants.counter to 0 before
		// each test, so a value read here can only have been set by the tap.
		int[] gatedTiles = { R.id.lnrRequestLabtest, R.id.lnrMyLabReports, R.id.lnrMyFamily, R.id.lnrFeedback,
				R.id.lnrSearchLabtest };
		int[] modes = { AppConstants.modeSeventeenth, AppConstants.modeFifteenth, AppConstants.modeSecond,
				AppConstants.modeSeventh, AppConstants.modeEighteenth };
		for (int i = 0; i < gatedTiles.length; i++) {
			// The counter is read right after each tap, so each gated tile's own mode is checked,
			// not just the last one set.
			tap(home, gatedTiles[i], LoginActivity.class);
			assertEquals(modes[i], AppConstants.counter);
		}
	}

	/** Taps the row of a list whose text view viewId shows text. */
	private static void tapRow(ListView list, int viewId, String text) {
		// getView builds a fresh row for each position, so rows that are not laid out are searched
		// too; the first matching row wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(viewId)).getText().toString())) {
				// The built row is passed as the clicked view, and position i is what the list's
				// item listener reads.
				list.performItemClick(row, i, 0);
				return;
			}
		}
		// A city or lab that no row shows fails the test, naming the text that was sought.
		throw new AssertionError("no row shows " + text);
	}

	@Test
	public void cityPickedFromLocationBarBecomesTheWorkingCity() throws Exception {
		ActivityController<HomeScreen> home = openHome();
		ChangeLocationActivity change = open(tap(home.get(), R.id.lnrCurrentLocationContainer,
				ChangeLocationActivity.class));
		// Pune is picked by its shown name, so the test does not depend on the list's order.
		tapRow((ListView) change.findViewById(R.id.listViewCity), R.id.txtCityName, "Pune");
		assertTrue(runUntil(change::isFinishing));

		// Pausing and resuming the home screen makes it read the working city again, as when it is
		// returned to from the city list.
		home.pause().resume();
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		// Pune's city id is "2"; feedbackCityPickedSecondIsStoredWithItsOwnCityId expects the same
		// id.
		assertEquals("2", prefs.getString("LAB_CITY_ID"));
		assertEquals("Pune, Maharashtra", ((TextView) home.get().findViewById(R.id.txtCurrentLocation)).getText()
				.toString());
	}

	@Test
	public void locationPermissionDialogDismissedLeavesTheCityListOpen() throws Exception {
		ChangeLocationActivity change = open(tap(openHome().get(), R.id.lnrCurrentLocationContainer,
				ChangeLocationActivity.class));
		// A permission request that the user cancels is answered with empty arrays.
		change.onRequestPermissionsResult(100, new String[0], new int[0]);
		// The empty permission answer must not close the city list, and the tap below shows the
		// list still works.
		assertFalse(change.isFinishing());
		tapRow((ListView) change.findViewById(R.id.listViewCity), R.id.txtCityName, "Pune");
		assertTrue(runUntil(change::isFinishing));
	}

	/** A device's geocoder, which finds one address for any place. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			// currentLocationTileShowsTheDetectedAddress expects this exact line on the home
			// screen.
			address.setAddressLine(0, "Link Road, Andheri West, Mumbai");
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void currentLocationTileShowsTheDetectedAddress() throws Exception {
		HomeScreen home = openHome().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The coordinates matter only as input to the shadowed geocoder, which returns the same
		// address for any place.
		fix.setLatitude(19.136);
		fix.setLongitude(72.834);
		fix.setTime(System.currentTimeMillis());
		// The shadow LocationManager records the fix and reports it before the tile is tapped, so
		// the app can find it as the last known location.
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		home.findViewById(R.id.lnrCurrentLocation).performClick();
		TextView shown = (TextView) home.findViewById(R.id.txtCurrentLocation);
		// The address is awaited because it appears after the click, not during it.
		assertTrue("address not shown", runUntil(() -> "Link Road, Andheri West, Mumbai".equals(shown.getText()
				.toString())));
	}

	@Test
	public void labFoundFromSearchShowsItsDetailsAndIsBookedThere() throws Exception {
		// The user is logged in, so booking from the lab's details goes to the choice screen
		// rather than the login gate.
		logInWithProfile("ravi@mail.example");
		HomeScreen home = openHome().get();
		CommonSearchActivity search = open(tap(home, R.id.edtFindNearestLab, CommonSearchActivity.class));
		ListView kinds = (ListView) search.findViewById(R.id.lstCommonSearch);
		// Row 0 of the search hub is the lab search; LabInfoJobsTest taps row 1 for doctors.
		kinds.performItemClick(kinds.getAdapter().getView(0, null, kinds), 0, 0);
		Intent next = nextStartedActivity();
		assertEquals(LabtestSearchActivity.class.getName(), next.getComponent().getClassName());
		LabtestSearchActivity labs = open(next);
		tapRow((ListView) labs.findViewById(R.id.listViewLabTestSearch), R.id.txtLabTestName,
				"Selsadex Diagnostics - Andheri");

		next = nextStartedActivity();
		assertEquals(LabDetailsActivity.class.getName(), next.getComponent().getClassName());
		LabDetailsActivity details = open(next);
		assertTrue(((TextView) details.findViewById(R.id.txtLabAddress)).getText().toString()
				.startsWith("12 Link Road"));
		assertEquals("02240001111", ((TextView) details.findViewById(R.id.txtPrimaryPhoneNo)).getText().toString());
		// Opening hours are added as child views after setup, so they are awaited.
		assertTrue("no opening hours shown",
				runUntil(() -> ((LinearLayout) details.findViewById(R.id.lnrTimings)).getChildCount() > 0));
		// Viewing the lab's details stamps recent_search on its row in the local Location table.
		assertEquals(1, countRows("select * from Location where location_id=10 and recent_search is not null"));

		LabTestORHealthPackageActivity choice = open(tap(details, R.id.lnrBook, LabTestORHealthPackageActivity.class));
		LabTestActivity wizard = open(tap(choice, R.id.inLabTest, LabTestActivity.class));
		// Reached from a lab's details, the wizard opens with directBooking false and with that
		// lab already set.
		assertFalse(wizard.directBooking);
		assertEquals("10", wizard.locationId);
		assertEquals("Selsadex Diagnostics - Andheri",
				((TextView) wizard.findViewById(R.id.edtSelectLab)).getText().toString());
	}
}
