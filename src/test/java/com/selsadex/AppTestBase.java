package com.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared base of the apps' Robolectric tests: the web-service stand-in runs for each test, the
 * app's singletons start afresh with each test's new application, and helpers let the main looper
 * and the app's background threads (Volley, AsyncTask, plain threads) run for a bounded time.
 */
public abstract class AppTestBase {

	/** How long a test waits for the app's background work before it gives up. */
	protected static final long TIMEOUT_MS = 30000;

	@Rule
	public final StubServerRule stubServer = new StubServerRule();

	/**
	 * Robolectric makes a new application and data directory for every test but keeps static
	 * fields, so the singletons that hold the previous application (and its database) are dropped.
	 * The device gets the Android id a real one has (push registration sends it).
	 */
	@Before
	public void resetSingletons() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"5a1e5ade0000c0de");
		for (String name : new String[] { "com.selsadex.model.MetropolisDatabase", "com.selsadex.model.ApiClient",
				"com.selsadex.model.LoginManager", "com.selsadex.model.FileCache",
				"com.google.android.gms.gcm.GoogleCloudMessaging",
				"com.selsadex.controller.reminders.ReminderAlarmManager" }) {
			Field field = Class.forName(name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// FileProvider keeps each authority's folders, which are this test's new data directories.
		Field fileProviderRoots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		fileProviderRoots.setAccessible(true);
		((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
	}

	/** Stops the Volley queue of this test's application, so its threads do not outlive the test. */
	@After
	public void stopRequestQueue() {
		CoreSystemContext app = CoreSystemContext.getInstance();
		if (app != null && app.requestQueue != null) {
			app.requestQueue.stop();
		}
	}

	/**
	 * Runs the main looper, moving its clock on with real time, until done holds or TIMEOUT_MS has
	 * passed. Returns whether done holds.
	 */
	protected static boolean runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Whether the view is drawn with a height and starts within the screen. */
	protected static boolean onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return view.getHeight() > 0 && at[1] < view.getResources().getDisplayMetrics().heightPixels;
	}

	/** Waits for the next activity the app starts and returns (and consumes) its intent. */
	protected static Intent nextStartedActivity() {
		runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started within " + TIMEOUT_MS + " ms", intent);
		return intent;
	}

	/**
	 * Broadcasts a GCM message with these extras (name, value, ...) to the app as GCM does, runs
	 * the app's own GCMIntentService that the receiver starts and returns the notification it shows.
	 */
	@SuppressWarnings("unchecked")
	protected static Notification push(String... extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		// Robolectric's broadcasts match actions only; the package manager also matches the category.
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(message, 0).size());
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // the sender, GCM, holds it
		app.sendBroadcast(message);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service was started", started);
		assertEquals(app.getPackageName() + ".GCMIntentService", started.getComponent().getClassName());
		Robolectric.buildService((Class<Service>) Class.forName(started.getComponent().getClassName()), started)
				.create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("no notification", runUntil(() -> shadowOf(notifications).size() == 1));
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	/**
	 * Sends one call through the app's own queue (ApiRequests.sendAsync) and waits for the
	 * listener: the reply text on a success code, "error: " and the code otherwise.
	 */
	protected static String send(String method, String endpoint, int httpMethod, boolean authenticated,
			JSONObject json) {
		final AtomicReference<String> answer = new AtomicReference<String>();
		ApiRequests.sendAsync(RuntimeEnvironment.getApplication(), json, httpMethod, method, endpoint, "test",
				authenticated, Request.Priority.IMMEDIATE, new ApiRequests.ResponseListener() {
					@Override
					public void onSuccess(String reply, String methodName) {
						answer.set(reply);
					}

					@Override
					public void onError(VolleyError error) {
						answer.set("error: " + error.getMessage());
					}
				});
		assertTrue(method + " got no answer", runUntil(() -> answer.get() != null));
		return answer.get();
	}

	/** The registerPatient parameters the sign-up screen sends for an e-mail user name and a mobile number. */
	protected static JSONObject registration(String userName, String phone, String password) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("userName", userName);
		json.put("password", password);
		json.put("contacts", new JSONArray()
				.put(new JSONObject().put("isPrimary", true).put("contact", userName)
						.put("telecomEquipmentTypeMlovCode", "X_400").put("telecomUseCodeMlovCode", "NET"))
				.put(new JSONObject().put("isPrimary", true).put("contact", phone)
						.put("telecomEquipmentTypeMlovCode", "CP").put("telecomUseCodeMlovCode", "PRN")));
		json.put("accountCode", AppConstants.emptyTextA);
		json.put("enterpriseCode", AppConstants.emptyTextB);
		return json;
	}

	/** The number of rows a query gives in the app's local database (after start-up made it). */
	protected static int countRows(String sql, String... args) {
		try (Cursor cursor = MetropolisDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.rawQuery(sql, args)) {
			return cursor.getCount();
		}
	}

	/** Picks tomorrow in a date picker's year, month and day spinners, as a user would. */
	protected static void pickTomorrow(View picker) {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((Spinner) picker.findViewById(R.id.spnrYear)).setSelection(tomorrow.get(Calendar.YEAR) - 1900);
		ShadowLooper.idleMainLooper();
		((Spinner) picker.findViewById(R.id.spnrMonth)).setSelection(tomorrow.get(Calendar.MONTH));
		ShadowLooper.idleMainLooper();
		((Spinner) picker.findViewById(R.id.spnrDay)).setSelection(tomorrow.get(Calendar.DAY_OF_MONTH) - 1);
		ShadowLooper.idleMainLooper();
	}
}
