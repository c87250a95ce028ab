package com.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.stubserver.Codes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call through the app's own request queue (ApiRequests.sendAsync) reaches the stand-in over
 * HTTPS on 127.0.0.1, and its answer comes back to the listener: the reply on a success code, the
 * code itself as the error otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest extends AppTestBase {

	@Test
	public void replyReachesTheListener() throws Exception {
		JSONObject json = registration("asha@mail.example", "9876543210", "secret1");
		JSONObject session = new JSONObject(send("registerPatient", AppConstants.clientAccessPermission, 1, false, json));
		assertTrue(session.getString("token").length() > 0);
		assertEquals(session.getLong("userId"), session.getLong("personId"));

		assertEquals("error: " + Codes.USER_NAME_EXISTS,
				send("registerPatient", AppConstants.clientAccessPermission, 1, false, json));
	}

	@Test
	public void callWithAnExpiredSessionIsSentAgainWithItsOwnParameters() throws Exception {
		send("registerPatient", AppConstants.clientAccessPermission, 1, false,
				registration("ravi@mail.example", "9876543211", "secret1"));
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		prefs.putString("USER_NAME", "ravi@mail.example");
		prefs.putString("TOKEN", "expired");
		prefs.commit();
		AppPreferences.setPassword("secret1");

		assertEquals("{\"isVarified\":false}", send("getContactVerifiedStatus", AppConstants.patientAppName, 0, true,
				new JSONObject().put("contact", "ravi@mail.example")));
	}
}
