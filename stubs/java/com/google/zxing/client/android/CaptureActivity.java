/*
 * Stand-in for zxing's CaptureActivity (the Barcode Scanner app's screen, not published as a library).
 * The camera is not rebuilt: the text to "scan" is given in the launching Intent's extra SCAN_TEXT,
 * and comes back as the result extra SCAN_RESULT, as the scanner returns it. Without it the scan is
 * cancelled.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	/** Extra of the launching Intent holding the text the code stands for. */
	public static final String EXTRA_SCAN_TEXT = "SCAN_TEXT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra(EXTRA_SCAN_TEXT);
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
					.putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		}
		finish();
	}
}
