package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsadex.AppTestBase;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.controller.SplashScreenForMetropolis;
import com.selsadex.metropolis.view.CitySelectionActivity;
import com.selsadex.metropolis.view.IntroCardActivity;
import com.selsadex.model.AppConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lab app from its launcher: the splash makes the local database from the asset, asks the
 * stand-in for an update and the changed reference tables, stores them, and moves on to the
 * screen that navigateNext() picks.
 */
@RunWith(RobolectricTestRunner.class)
public class LabAppLaunchTest extends AppTestBase {

	private static SplashScreenForMetropolis launch() {
		return Robolectric.buildActivity(SplashScreenForMetropolis.class).setup().get();
	}

	/** Lets the start-up sync finish, which ends by recording each downloaded table in table_info. */
	private static boolean synced() {
		return runUntil(() -> countRows("select * from table_info") > 0);
	}

	@Test
	public void firstStartSyncsReferenceTablesAndOpensIntroCards() throws Exception {
		SplashScreenForMetropolis splash = launch();

		Intent next = nextStartedActivity();
		assertEquals(IntroCardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(runUntil(splash::isFinishing));

		assertTrue("no table was synced", synced());
		JSONObject mlov = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed/master.json")),
				StandardCharsets.UTF_8)).getJSONObject("Mlov");
		JSONArray rows = mlov.getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			assertEquals("mlov " + row, 1, countRows("select * from mlov where mlov_id=? and code=? and value=?",
					row.getString(0), row.getString(1), row.getString(2)));
		}
		assertTrue(countRows("select * from Location where isDeleted=0") > 0);
		assertEquals(1, countRows("select * from account_configuration where code='PHR_ACCOUNT_ID'"));
		assertEquals(1, countRows("select * from table_info where table_name='Mlov'"));

		IntroCardActivity intro = Robolectric.buildActivity(IntroCardActivity.class, next).setup().get();
		assertFalse(intro.isFinishing());
	}

	/** The server's English month names are read the same on a French device. */
	@Test
	@Config(qualifiers = "fr-rFR")
	public void startOnAFrenchDeviceRecordsEachTablesTimestamp() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		try {
			launch();

			assertTrue("no table was synced", synced());
			assertEquals(0, countRows("select * from table_info where last_timestamp is null"));
			assertEquals(1, countRows("select * from table_info where table_name='Mlov' and last_timestamp is not null"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void introShownWithoutCityOpensCitySelection() {
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		prefs.putBoolean("IS_INTRO_CARD_SHOWN", true);
		prefs.commit();
		launch();

		Intent next = nextStartedActivity();
		assertEquals(CitySelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("ScreenCode", 0));
		assertTrue(synced());
	}

	@Test
	public void introShownAndCitySelectedOpensHomeScreen() throws Exception {
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		prefs.putBoolean("IS_INTRO_CARD_SHOWN", true);
		prefs.putBoolean("IS_CITY_SELECTED", true);
		prefs.commit();
		launch();

		assertEquals(HomeScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(synced());
		// This build is past the one-time logout of old versions: it sends none and opens no second
		// home screen (a logout sent on navigating would be answered before this later call).
		send("getForceUpdate", AppConstants.clientAccessPermission, 0, true, new JSONObject().put("versionId", ""));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
