/*
 * Shows the package_details string resource as styled text: Html.fromHtml turns its HTML markup
 * into a Spanned for the single TextView.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.selsadex.metropolis.R;

public class HealthPackageDetailsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_package_details);
		final TextView detail = (TextView) findViewById(R.id.txtDetail);
		String packageDetail = getString(R.string.package_details);
		Spanned spanned = Html.fromHtml(packageDetail);
		detail.setText(spanned);
	}
}
