/*
 * Shows a read-only review of an order built entirely from the launching intent's extras, then
 * submits it. The order is either a health package, chosen when a "testPackageName" extra is
 * present, or a list of lab tests, possibly with prescription attachments. onCreate copies the
 * extras into fields and fills the views, and onClick builds the "orderPackageOrLab" JSON request
 * from the same extras and fields. onSuccess then branches on the hasPrescription flag set in
 * onClick: it either stamps the returned encounter id on each attachment and starts an upload
 * task, or goes straight to the thank-you screen. The attachment list is taken once from the
 * application context's pendingRequests and cleared there.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ApiRequests;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.RequestHealthPackagesActivity;
import com.selsadex.metropolis.controller.OrderUploadTask;
import com.selsadex.model.PatientRecord;
import com.selsadex.model.ContactInfo;
import com.selsadex.model.Attachment;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.view.ThanksActivity;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPreviewActivity extends BaseActivity implements View.OnClickListener, ApiRequests.ResponseListener
{
	/**
	 * Passed as the log tag argument of ApiRequests.sendAsync when the order is submitted.
	 */
	private static final String logTag = RequestHealthPackagesActivity.class.getSimpleName();

	private Context context;
	private Context appContext;

	private TextView packageNameLabelView, packagesCountView, priceView, packagePriceView, packageNameView;
	private TextView checkupDateView, labNameView, labLocationView, resAddressView;

	private TextView pidView;

	private RelativeLayout resAddressLayout, labDetailsLayout;
	private LinearLayout packageNameBottomLayout, selectedTestsLayout;

	private TextView bookedForView;

	private Button confirmButton;

	private MetropolisDatabase database;
	private RelativeLayout packageNameLayout;
	private String priceText;
	private String packageName;
	private String testPackageCode;
	private String userName;
	private String prefferedDate;
	private String dateTime;
	private String labName;
	private String labLocation;
	/**
	 * Replaced in onCreate by the "locationId" extra, which may be null. The value is sent in the
	 * order request and handed to the upload task and the package details screen.
	 */
	private String locationId = "";
	private String requestType;
	private String stateId;
	private String cityId;
	private String zipCodeId;
	private PatientRecord selectedPackage;

	private String area;
	private String stateName;
	private String cityName;
	private String zipCode;

	private Bundle extras = null;

	private String pid;

	// stores user credentials
	private AppPreferences sessionStore;

	private boolean isDirect;
	/**
	 * Set only in onClick and only for a lab test search (the "labtestSearch" extra); package
	 * orders keep the default false, so their requests always carry publishOrders.
	 */
	private boolean hasPrescription;// to check any prescription is present or not

	private RelativeLayout loadingLayout;

	/**
	 * Each entry's name is sent as a test code id, and its address field holds the price string
	 * shown in its row.
	 */
	ArrayList<ContactInfo> labTests;
	/**
	 * Prescription attachments; after a successful order each one receives the encounter id before
	 * upload.
	 */
	ArrayList<Attachment> requestItems;

	LayoutInflater layoutInflater = null;

	/**
	 * offset and padding_in_px are filled in onCreate from 2dp and 10dp respectively, converted to
	 * pixels.
	 */
	int offset = 0;
	int padding = 0;
	int padding_in_px;

	private NumberFormat priceFormat;

	/**
	 * Appends one inflated row per test, with a 1px grey separator between rows but not after the
	 * last one; three tests give three rows and two separators. layoutInflater must already be
	 * set, which onCreate does just before calling this. A non-numeric address makes
	 * Float.parseFloat throw, and onCreate's catch then disables the confirm button.
	 */
	private void addTestRows(ArrayList<ContactInfo> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			final View vi = layoutInflater.inflate(R.layout.labtest_spinner_layout, null);
			TextView txtTestName = (TextView) vi.findViewById(R.id.txtTitle);
			TextView txtPrice = (TextView) vi.findViewById(R.id.txtPrice);
			// A fresh separator is created on each pass, since one View instance can be added to
			// only one parent.
			final View separator = new View(this);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);
			separator.setLayoutParams(lp);
			separator.setBackgroundColor(getResources().getColor(R.color.color_D8D8D8));
			txtTestName.setText(list.get(i).name);
			txtPrice.setText(priceFormat.format(Float.parseFloat(list.get(i).address)));
			selectedTestsLayout.addView(vi);
			if (i < list.size() - 1)
			{
				selectedTestsLayout.addView(separator);
			}
		}
	}

	/**
	 * @param isVisible
	 *            false to hide loading and true to show loading
	 */
	private void setLoadingVisible(boolean isVisible)
	{
		if (isVisible)
		{
			loadingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private void closeWithAnimation()
	{
		finish();
		// Called after finish() so the closing screen slides out to the right instead of using the
		// default transition.
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	public void BackPress(View view)
	{
		closeWithAnimation();
	}

	/**
	 * method to open ThanksActivity
	 */
	public final void openThanksScreen()
	{
		// RESULT_OK tells the caller the order went through before this screen closes and the
		// thank-you screen opens.
		setResult(RESULT_OK);
		finish();
		// open ThanksActivity
		Intent intent = new Intent(appContext, ThanksActivity.class);
		intent.putExtra("successLabel", getString(R.string.confirmation_dialog_label));
		intent.putExtra("successMessage", getString(R.string.confirmation_dialog_message));

		// tells whether the order is a health package or lab tests
		intent.putExtra("showInstructions", true);
		// Uses the same test as onCreate: the presence of "testPackageName" marks a package order.
		if (extras.containsKey("testPackageName"))
		{
			intent.putExtra("orderType", "HEALTH_PACKAGE");
		}
		else
		{
			intent.putExtra("orderType", "LAB_TEST");
		}
		// Lab test instructions win; package notes are attached only when there are no lab tests
		// and the package's extra text is non-empty.
		if (labTests != null && labTests.size() > 0)
		{
			intent.putExtra("labTestInstructionNotes", labTests);
		}
		else if (selectedPackage != null && !TextUtils.isEmpty(selectedPackage.extra))
		{
			intent.putExtra("testPackageInstructionNotes", selectedPackage);
		}
		startActivity(intent);
	}

	// handles error response for web request
	@Override
	public final void onError(VolleyError volleyError)
	{
		setLoadingVisible(false);
		// Re-enables the button that onClick disabled, so the user can submit again.
		confirmButton.setEnabled(true);
		Toast.makeText(context, "Please try again", Toast.LENGTH_LONG).show();
	}

	// handles web response
	@Override
	public final void onSuccess(String response, String tag)
	{
		try
		{
			JSONObject resObj = new JSONObject(response);
			// A response without encounterId is ignored here, and the loading state and button
			// stay as onClick left them.
			if (resObj.has("encounterId"))
			{
				if (hasPrescription)
				{
					setLoadingVisible(true);
					String encounterId = resObj.getString("encounterId");
					// Every attachment receives the same encounter id, parsed to a long and stored
					// in sizeBytes, before the upload task reads the list.
					for (int i = 0; i < requestItems.size(); i++)
					{
						Attachment attch = requestItems.get(i);
						attch.sizeBytes = Long.parseLong(encounterId);
					}
					String tokenValue = sessionStore.getString("TOKEN");
					long patientId = Long.parseLong(extras.getString("patientId"));
					// Uses the session token and the patientId extra; the loading layout is handed
					// over so the task can manage the spinner after this point.
					new OrderUploadTask(this, requestItems, tokenValue, patientId, locationId, loadingLayout).execute();
				}
				else
				{
					setLoadingVisible(false);
					openThanksScreen();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed()
	{
		closeWithAnimation();
	}

	// click listener for views in this activity
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btnConfirmBooking)
		{
			// Disabling the button before the network call prevents a double submit; only onError
			// turns it back on.
			confirmButton.setEnabled(false);
			setLoadingVisible(true);

			// send web request
			JSONObject requestMessage = new JSONObject();
			try
			{
				JSONArray codeIds = new JSONArray();

				if (extras.containsKey("labtestSearch"))
				{
					// A non-empty attachment list marks the order as needing an upload after the
					// encounter is created.
					if (requestItems != null && requestItems.size() > 0)
					{
						hasPrescription = true;
					}
					else
					{
						hasPrescription = false;
					}
					for (int i = 0; i < labTests.size(); i++)
					{
						codeIds.put(labTests.get(i).name);
					}
					// An empty test list leaves "codeIds" out of the request entirely rather than
					// sending an empty array.
					if (codeIds.length() > 0)
					{
						requestMessage.put("codeIds", codeIds);
					}
				}
				requestMessage.put("client", "apa");
				requestMessage.put("version", "1.0");

				if (extras.containsKey("testPackageId"))
				{
					requestMessage.put("testPackageId", extras.getInt("testPackageId"));
				}
				requestMessage.put("patientId", extras.getString("patientId"));
				requestMessage.put("accountCode", AppConstants.emptyTextA);
				// Every '.' is removed from the preferred date string before it is sent, so "a.b"
				// would become "ab".
				requestMessage.put("prefferedDate", extras.getString("prefferedDate").replace(".", ""));

				requestMessage.put("locationId", locationId);
				if (extras.containsKey("price"))
				{
					requestMessage.put("price", extras.getDouble("price"));
				}
				requestMessage.put("requestType", requestType);

				if (requestType.equalsIgnoreCase("HOME_VISIT"))
				{
					// State, city and zip ids are sent only for a real zip id: not empty and not
					// "0". The area is sent for every home visit, which matches onCreate showing
					// only the area when the zip id is "0".
					if (!TextUtils.isEmpty(zipCodeId) && !zipCodeId.trim().equalsIgnoreCase("0"))
					{
						requestMessage.put("stateId", stateId);
						requestMessage.put("cityId", cityId);
						requestMessage.put("zipCodeId", zipCodeId);
					}
					requestMessage.put("area", area);
				}
				// publishOrders is sent only when there are no attachments to upload after the
				// order is created.
				if (!hasPrescription)
				{
					requestMessage.put("publishOrders", true);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// The request is sent even if building the JSON failed partway, since the catch above
			// only prints the stack trace.
			ApiRequests.sendAsync(appContext, requestMessage, 1, "orderPackageOrLab",
					AppConstants.patientAppName, logTag, true, Request.Priority.IMMEDIATE, this);

		}
		else if (v.getId() == R.id.lnrPackageNameBottom && selectedPackage != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("locationId", locationId);
			bundle.putString("cityName", cityName);
			bundle.putString("from", "OrderPreview");
			bundle.putSerializable("package_details", selectedPackage);
			Intent intent = new Intent(appContext, PackageDetailsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		}
	}

	// initialize activity on creation
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_order_preview);
		priceFormat = AppUtils.getPriceFormat();

		context = this;
		appContext = getApplicationContext();

		database = MetropolisDatabase.getInstance(appContext);
		database.getDatabase();

		labTests = new ArrayList<ContactInfo>();
		requestItems = new ArrayList<Attachment>();
		// 10dp converted to pixels for the current screen; at a density of 2.0 this gives 20px.
		padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
				.getDisplayMetrics());
		offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		// stores app preferences
		sessionStore = AppPreferences.getInstance(appContext);
		View header = findViewById(R.id.inHeader);
		TextView tvHeaderTitle = (TextView) header.findViewById(R.id.txtHeaderTitle);
		tvHeaderTitle.setText("Review Order");

		// initialize views
		packageNameLabelView = (TextView) findViewById(R.id.txtPackageNameLabel);
		packagesCountView = (TextView) findViewById(R.id.txtPackages);
		priceView = (TextView) findViewById(R.id.txtPrice);
		packagePriceView = (TextView) findViewById(R.id.txtPackagePrice);
		packageNameView = (TextView) findViewById(R.id.txtPackageName);
		checkupDateView = (TextView) findViewById(R.id.txtCheckupDate);
		labNameView = (TextView) findViewById(R.id.txtLabName);
		labLocationView = (TextView) findViewById(R.id.txtLabLocation);
		resAddressView = (TextView) findViewById(R.id.txtResAddress);
		resAddressLayout = (RelativeLayout) findViewById(R.id.rltResAddress);
		packageNameBottomLayout = (LinearLayout) findViewById(R.id.lnrPackageNameBottom);
		selectedTestsLayout = (LinearLayout) findViewById(R.id.lnrSelectedTestPreview);

		bookedForView = (TextView) findViewById(R.id.txtBookedForName);

		confirmButton = (Button) findViewById(R.id.btnConfirmBooking);
		packageNameLayout = (RelativeLayout) findViewById(R.id.rltPackageName);
		labDetailsLayout = (RelativeLayout) findViewById(R.id.rltLabDetails);
		loadingLayout = (RelativeLayout) findViewById(R.id.rltPbLoading);
		pidView = (TextView) findViewById(R.id.txtSubContent);
		// set click listeners for views
		confirmButton.setOnClickListener(this);
		packageNameBottomLayout.setOnClickListener(this);

		// Any exception while reading extras or filling views is caught here and disables the
		// confirm button, so an incomplete order cannot be submitted.
		try
		{
			extras = getIntent().getExtras();
			if (extras != null)
			{
				isDirect = extras.getBoolean("isDirect");
				// A missing "price" extra makes getDouble return 0.0, so a formatted zero is
				// shown.
				priceText = priceFormat.format(extras.getDouble("price"));

				// health package order
				if (extras.containsKey("testPackageName"))
				{
					packageName = extras.getString("testPackageName");
					int testsCount = 0;
					if (extras.containsKey("testPackageCode"))
					{
						testPackageCode = extras.getString("testPackageCode");

						// Selects top-level, non-deleted service features linked to the package
						// code. The group by yields one row per feature, so the cursor's row count
						// is the number of tests.
						String queryString = "select a.service_id from account_services a join service_feature s on a.service_id=s.service_id where a.code=?"
								+ " and s.parent_service_feature_id=0 and s.isDeleted=0 group by s.service_feature_id";

						SQLiteDatabase database = this.database.getDatabase();
						Cursor cursor = database.rawQuery(queryString, new String[] { String.valueOf(testPackageCode) });

						testsCount = cursor.getCount();
						cursor.close();
					}
					if (testsCount > 0)
					{
						// With five tests the label reads the package name followed by "5 tests"
						// on a second line; with zero rows only the name is shown.
						packageNameView.setText(packageName + "\n" + testsCount + " tests");
					}
					else
					{
						packageNameView.setText(packageName);
					}
					if (extras.containsKey("selectedHealthPackage"))
					{
						selectedPackage = (PatientRecord) extras.getSerializable("selectedHealthPackage");
					}
					packagesCountView.setText("1 Package");
					packageNameLabelView.setText("Package Name");
					packageNameBottomLayout.setVisibility(View.VISIBLE);
					selectedTestsLayout.setVisibility(View.GONE);

				}
				else
				{
					packageNameBottomLayout.setVisibility(View.GONE);
					selectedTestsLayout.setVisibility(View.VISIBLE);
					String testList = extras.getString("labTestList");
					Gson gson = new Gson();
					Type datasetListType = new TypeToken<ArrayList<ContactInfo>>()
					{
					}.getType();
					// Gson returns null for a null "labTestList" extra, and the size() call below
					// then throws into the outer catch.
					labTests = gson.fromJson(testList, datasetListType);
					// Attachments are taken from the application context and cleared there, so the
					// next screen to look at pendingRequests finds nothing.
					if (((CoreSystemContext) appContext).pendingRequests != null)
					{
						requestItems = ((CoreSystemContext) appContext).pendingRequests;
					}
					((CoreSystemContext) appContext).pendingRequests = null;
					packagesCountView.setText(labTests.size() + " Tests");
					// With neither tests nor attachments, the whole tests section is hidden.
					if (labTests.size() == 0 && requestItems.size() == 0)
					{
						packageNameLayout.setVisibility(View.GONE);
					}
					else
					{
						packageNameLabelView.setText("Tests and Details");
						layoutInflater = (LayoutInflater) appContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						selectedTestsLayout.removeAllViews();

						// prescription row shown above the selected tests
						if (requestItems.size() > 0)
						{
							// The prescription row reuses the test row layout with its price
							// hidden and shows the "date" extra in the title.
							View orderView = layoutInflater.inflate(R.layout.labtest_spinner_layout, null);
							TextView txtTestName = (TextView) orderView.findViewById(R.id.txtTitle);
							TextView txtPrice = (TextView) orderView.findViewById(R.id.txtPrice);
							View separator = new View(this);
							TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
									1);
							separator.setLayoutParams(lp);
							separator.setBackgroundColor(getResources().getColor(R.color.color_D8D8D8));
							txtPrice.setVisibility(View.GONE);
							if (extras != null)
							{
								txtTestName.setText(getString(R.string.prescription) + " - "
										+ extras.getString("date"));
							}
							selectedTestsLayout.addView(orderView);
							// A separator follows the prescription row only when test rows come
							// after it.
							if (labTests != null && labTests.size() > 0)
							{
								selectedTestsLayout.addView(separator);
							}
						}
						addTestRows(labTests);
					}
				}

				// hide lab details for direct booking
				if (isDirect)
				{
					labDetailsLayout.setVisibility(View.GONE);
				}
				else
				{
					labDetailsLayout.setVisibility(View.VISIBLE);
				}

				pid = extras.getString("PID");

				userName = extras.getString("userName");
				prefferedDate = extras.getString("prefferedDate");
				dateTime = extras.getString("datetime");
				labName = extras.getString("labName");
				labLocation = extras.getString("labLocation");
				locationId = extras.getString("locationId");
				requestType = extras.getString("requestType");
				// A missing "requestType" extra throws here, which reaches the outer catch and
				// disables confirm.
				if (requestType.equals("HOME_VISIT"))
				{
					resAddressLayout.setVisibility(View.VISIBLE);
					stateId = extras.getString("stateId");
					cityId = extras.getString("cityId");
					zipCodeId = extras.getString("zipCodeId");
					area = extras.getString("area");
					stateName = extras.getString("stateName");
					cityName = extras.getString("cityName");
					zipCode = extras.getString("zipCode");
					// Joins the non-null parts with commas. For area "A", city "C", state null and
					// zip "Z" the result is "A,C,Z"; a null zip leaves a trailing comma.
					String resAddress = "";
					if (area != null)
					{
						resAddress += area + ",";
					}
					if (cityName != null)
					{
						resAddress += cityName + ",";
					}
					if (stateName != null)
					{
						resAddress += stateName + ",";
					}
					if (zipCode != null)
					{
						resAddress += zipCode;
					}

					// A zip id of "0" shows the area alone, the same condition under which onClick
					// leaves out the state, city and zip ids.
					if (!TextUtils.isEmpty(zipCodeId) && zipCodeId.trim().equalsIgnoreCase("0"))
					{
						resAddressView.setText(area);
					}
					else
					{
						resAddressView.setText(resAddress);
					}
				}
				else
				{
					resAddressLayout.setVisibility(View.GONE);
				}
				labNameView.setText(labName);
				labLocationView.setText(labLocation);
				checkupDateView.setText(dateTime);
				bookedForView.setText(userName);
				priceView.setText(priceText);
				packagePriceView.setText(priceText);

				// With no PID extra, the view shows the "not assigned" string without its
				// visibility being changed here.
				if (pid != null)
				{
					pidView.setText(pid);
					pidView.setVisibility(View.VISIBLE);
				}
				else
				{
					pidView.setText(getString(R.string.pid_not_assigned));
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			confirmButton.setEnabled(false);
		}
	}
}
