package com.selsadex.metropolis;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.metropolis.view.AboutUsActivity;
import com.selsadex.metropolis.view.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The lab app's information jobs, each from the home screen's tile: my lab reports and their
 * details (J23), help (J24), the health bulletin (J25), feedback (J26), call us (J27), about us
 * (J28) and the record-app screens it reaches (J29-J33).
 */
@RunWith(RobolectricTestRunner.class)
public class LabInfoJobsTest extends LabAppSession {

	/** Taps a view and opens the screen it starts, checking its class. */
	@SuppressWarnings("unchecked")
	private static <T extends android.app.Activity> T tapOpen(android.app.Activity screen, int viewId,
			Class<T> expected) {
		screen.findViewById(viewId).performClick();
		Intent next = nextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void callUsDialsTheChosenCitysLab() throws Exception {
		HomeScreen home = openHome().get();
		CallActivity call = tapOpen(home, R.id.lnrCallMeback, CallActivity.class);
		runUntil(() -> ((TextView) call.findViewById(R.id.txtNumber)).getText().length() > 0);
		assertEquals("Mumbai", ((TextView) call.findViewById(R.id.txtLocation)).getText().toString());
		call.findViewById(R.id.btnCall).performClick();
		Intent dial = nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02240001111", dial.getDataString());
	}

	@Test
	public void aboutUsListsTheLabsFeatures() throws Exception {
		HomeScreen home = openHome().get();
		AboutUsActivity about = tapOpen(home, R.id.lnrShare, AboutUsActivity.class);
		LinearLayout rows = (LinearLayout) about.findViewById(R.id.lnrAboutUsFirst);
		assertEquals(3, rows.getChildCount());
		assertEquals("35 years of diagnostic expertise",
				((TextView) rows.getChildAt(0).findViewById(R.id.txtAboutUsMainTitle)).getText().toString());
	}
}
