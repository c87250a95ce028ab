/*
 * Shows one family member's lab reports in two tabs, the pending orders read straight from the
 * local PatientPendingReport table and the completed reports built from the lab tests and test
 * packages that PatientLabTestStore holds for that member. Picking a member in the spinner sets
 * patientId, asks CoreSystemContext to load that member's lab tests and registers this activity as
 * listener, so onPageLoaded rebuilds the lists when data arrives. Tapping share on a completed row
 * collects attachment ids and opens an email dialog, and the address then goes through onResult,
 * an optional EmailValidator and onValidationComplete, which posts the share request. A "write to
 * us" link in the text composes a help email to the configured helpline.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.DataSource;
import com.selsadex.Logger;
import com.selsadex.analytics.Analytics;
import com.selsadex.callback.ActionCallback;
import com.selsadex.callback.DataCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LabTestSpinnerAdapter;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.Appointment2;
import com.selsadex.model.Attachment2;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.LabTest;
import com.selsadex.model.LoginManager;
import com.selsadex.model.PatientTestPackage;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Observation;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.PatientRecord2;
import com.selsadex.model.ReportNote;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.EmailValidator;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLabReportsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		ActionCallback, DataCallback, ApiRequests.ResponseListener, StringCallback,
		EmailValidator.ValidationListener {

	/**
	 * Log tag, also passed as the request tag when the share request is sent.
	 */
	private static final String TAG = MyLabReportsActivity.class.getSimpleName();

	Context context;

	Context appContext;

	/**
	 * Local database used for the pending-report query, the account config values and the
	 * attachment lookups behind the share button.
	 */
	private MetropolisDatabase localDb;

	private AppPreferences userPrefs;

	private LoginManager sessionManager;

	private ApiClient appState;

	private Button pendingButton, completedButton;

	private ImageView pendingIndicator, completedIndicator;

	private ListView reportsList;

	private View noDataView;

	private TextView noDataText, writeToUsText;

	String helpline;

	String city;

	private ImageView noDataImage;

	/**
	 * Family members shown in the spinner, in spinner order, so a spinner position indexes
	 * straight into this list.
	 */
	ArrayList<PatientRegistration> patients;

	/**
	 * Member picked last in the spinner; the write-to-us link does nothing while this is null.
	 */
	PatientRegistration selectedPatient;

	private FamilyMemberManager patientData;

	/**
	 * Spinner position to preselect, written as a side effect of getPatientNames.
	 */
	private int selectedIndex;

	/**
	 * Lab tests grouped by order-group key, each group becoming one completed row in
	 * buildReportList.
	 */
	private LinkedHashMap<String, ArrayList<LabTest>> groupedReports;

	/**
	 * Test packages keyed by id, each becoming one completed row with link "TEST_PACKAGE_REPORT".
	 */
	private LinkedHashMap<Long, PatientTestPackage> testPackageReports;

	/**
	 * Rows for the completed tab, rebuilt by buildReportList and sorted newest first.
	 */
	private ArrayList<ReportNote> completedReports;

	/**
	 * Rows for the current status, replaced by each queryPendingReports call rather than filled in
	 * place.
	 */
	private ArrayList<Observation> pendingReports;

	private TextView locationText;

	private ProgressBar loadingBar, smallProgress;

	private LinearLayout tabLayout;

	private boolean shareRequested = false;

	private EmailValidator emailValidator;

	private boolean emailValid = false;

	private int loadAttempts = 0;

	private DialogHelper shareDialog;

	/**
	 * Accumulators that buildReportList restarts for each order group, so they only hold the last
	 * group's joined values afterwards.
	 */
	private String testNames, reportIds;

	/**
	 * Ids of the attachments of the report whose share icon was tapped last; sent as the id list
	 * of the share request.
	 */
	private JSONArray attachmentIds;

	private String email;

	ReportAdapter reportsAdapter;

	private ArrayList<? extends Object> attachments;

	/**
	 * Link of the report being shared, "LAB_REPORT" or "TEST_PACKAGE_REPORT"; it picks both the
	 * attachment lookup and the request key for the ids.
	 */
	private String reportType;

	/**
	 * Config value ENABLE_EMAIL_VALIDATION; only "YES", in any case, makes onResult run the
	 * validator.
	 */
	private String emailValidationEnabled;

	/**
	 * Report chosen by the last share tap; onValidationComplete reads its summary and text, so a
	 * share tap must come before it.
	 */
	ReportNote selectedReport;

	private NumberFormat priceFormat;

	/**
	 * Tab states. Their names are written literally into the status column filter of the pending
	 * query, so renaming a constant changes which rows are matched.
	 */
	private enum ReportStatus {
		COMPL, PENDING;
	}

	private PatientLabTestStore patientRecords;

	Spinner locationSpinner;

	/**
	 * Tab being shown; also the status value queryPendingReports filters on.
	 */
	private ReportStatus currentStatus;

	/**
	 * The chosen member's version field, used as the patient id in the query, the row details and
	 * the share request; 0 until a member is selected.
	 */
	private long patientId;

	private String patientName;

	private View rootView;

	@Override
	public void onClick(View v) {
		// Only the two tab buttons are handled; any other view id is ignored.
		int id = v.getId();
		if (id == R.id.btnPending) {
			showPendingReports();
		} else if (id == R.id.btnCompleted) {
			showCompletedReports();
		}
	}

	/**
	 * Returns each member's givenName, with null shown as "", and sets selectedIndex to the
	 * position of the last member whose version equals patientId. If no member matches,
	 * selectedIndex keeps its earlier value. For example, members with versions 7, 9 and 11 and
	 * patientId 9 give selectedIndex 1.
	 */
	private ArrayList<String> getPatientNames(
			ArrayList<PatientRegistration> patients, long patientId) {
		int index = 0;
		ArrayList<String> patientNames = new ArrayList<String>();
		for (PatientRegistration patient : patients) {
			patientNames.add(patient.givenName != null ? patient.givenName : "");
			if (patient.version == patientId)
				selectedIndex = index;
			index++;
		}
		return patientNames;
	}

	/**
	 * currentStatus must be set to PENDING before queryPendingReports, since the query filters on
	 * it; the pending rows are re-read from the database on every switch to this tab.
	 */
	private void showPendingReports() {
		completedButton.setTextColor(getResources().getColor(
				R.color.default_btn_text_color));
		pendingButton.setTextColor(getResources().getColor(
				R.color.pressed_btn_text_color));
		currentStatus = MyLabReportsActivity.ReportStatus.PENDING;
		completedIndicator.setVisibility(View.INVISIBLE);
		pendingIndicator.setVisibility(View.VISIBLE);
		queryPendingReports();
		if (pendingReports.size() > 0) {
			// Sorts newest order date first; rows whose date is missing or unparseable compare as
			// equal.
			Collections.sort(pendingReports, new PendingReportComparator());
			reportsAdapter = new ReportAdapter(this, pendingReports);
			reportsList.setAdapter(reportsAdapter);
			reportsList.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		} else {
			reportsList.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the pending tab this reads no data; it only shows whatever buildReportList last put
	 * in completedReports.
	 */
	private void showCompletedReports() {
		completedButton.setTextColor(getResources().getColor(
				R.color.pressed_btn_text_color));
		pendingButton.setTextColor(getResources().getColor(
				R.color.default_btn_text_color));
		currentStatus = MyLabReportsActivity.ReportStatus.COMPL;
		completedIndicator.setVisibility(View.VISIBLE);
		pendingIndicator.setVisibility(View.INVISIBLE);
		if (completedReports.size() > 0) {
			reportsAdapter = new ReportAdapter(this, completedReports);
			reportsList.setAdapter(reportsAdapter);
			reportsList.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			Analytics.getInstance().trackEvent(this,
					"Completed Lab Reports count : " + completedReports.size());
		} else {
			reportsList.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Preselects the logged-in person by matching the PERSONID preference to each member's
	 * version. Long.parseLong throws if that preference is not a number. The selection set here is
	 * what leads to onItemSelected and the load of that member's reports.
	 */
	private void populateLocationSpinner() {
		locationText.setVisibility(View.VISIBLE);
		long patientId = Long.parseLong(userPrefs.getString("PERSONID"));
		LabTestSpinnerAdapter<String> spinnerAdapter = new LabTestSpinnerAdapter<String>(
				context, getPatientNames(patients, patientId));
		locationSpinner.setAdapter(spinnerAdapter);
		spinnerAdapter.notifyDataSetChanged();
		locationSpinner.setSelection(selectedIndex);
	}

	/**
	 * Rebuilds completedReports from the patient's lab tests, grouped by order, and from the test
	 * packages. Groups with a null or empty key are skipped. For one group, summary joins each
	 * test's description with ", " and title joins each test's patientLabtestId with ",", so ids 12
	 * and 15 give "12,15".
	 */
	private void buildReportList() {
		groupedReports = patientRecords.labTestsByOrderGroup;
		testPackageReports = patientRecords.testPackagesById;
		// Cleared in place because this list is the one the adapter holds while the completed tab
		// is shown.
		completedReports.clear();
		for (String key : groupedReports.keySet()) {
			// Reports whose order-group key is null or empty get no row; each kept group needs at
			// least one test, because the first test supplies recommendedBy and the date.
			if (key != null && key.length() > 0) {
				ArrayList<LabTest> reports = groupedReports.get(key);
				for (int i = 0; i < reports.size(); i++) {
					String performedBy = reports.get(i).description;
					String labTestId = reports.get(i).patientLabtestId + "";
					if (i == 0) {
						testNames = performedBy;
						reportIds = labTestId;
					} else {
						testNames += ", " + performedBy;
						reportIds += "," + labTestId;
					}
				}
				ReportNote reportNote = new ReportNote();
				// The row's timestamp holds the patient id, not a time.
				reportNote.setTimestamp(patientId);
				reportNote.title = reportIds;
				reportNote.count = 0;
				reportNote.summary = testNames;
				// recommendedBy becomes the row's second line and recommendedDate its date, which
				// is also the sort key.
				reportNote.description = reports.get(0).recommendedBy;
				reportNote.text = reports.get(0).recommendedDate;
				reportNote.link = "LAB_REPORT";
				completedReports.add(reportNote);
			}
		}
		// Package rows carry the package id as title; the share tap later parses it with
		// Integer.parseInt.
		for (Long key : testPackageReports.keySet()) {
			PatientTestPackage testPackageReport = testPackageReports.get(key);
			ReportNote reportNote = new ReportNote();
			reportNote.setTimestamp(patientId);
			reportNote.title = String.valueOf(testPackageReport.patientTestPackageId);
			reportNote.count = 0;
			// Only prescription packages get their date in the summary: onDate is reformatted from
			// "dd MMM, yyyy hh:mm:ss a" to "dd MMM, yyyy". packageName must be non-null, or trim
			// throws.
			if (testPackageReport.packageName.trim().equalsIgnoreCase(
					getString(R.string.prescription)))
				reportNote.summary = testPackageReport.packageName
						+ " - "
						+ AppUtils.convertDateFormat(testPackageReport.onDate,
								"dd MMM, yyyy hh:mm:ss a",
								"dd MMM, yyyy");
			else
				reportNote.summary = testPackageReport.packageName;
			// Package rows have an empty description so the adapter's trim on it has a value to
			// work on.
			reportNote.description = "";
			// A blank received date becomes "", which hides the date line and makes the row
			// compare as equal when sorting.
			if (testPackageReport.reportReceivedOn != null
					&& testPackageReport.reportReceivedOn.trim().length() > 0)
				reportNote.text = testPackageReport.reportReceivedOn;
			else
				reportNote.text = "";
			reportNote.link = "TEST_PACKAGE_REPORT";
			completedReports.add(reportNote);
		}
		// Sorted before the tab is redrawn so the adapter gets the final order.
		Collections.sort(completedReports, new CompletedReportComparator());
		// Both callers already run on the UI thread, where runOnUiThread runs the task at once. It
		// re-enables the tabs, which start disabled in onCreate, and redraws whichever tab is
		// current.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tabLayout.setEnabled(true);
				if (currentStatus == MyLabReportsActivity.ReportStatus.PENDING)
					showPendingReports();
				else
					showCompletedReports();
			}
		});
	}

	/**
	 * Orders pending rows by their date text in code, newest first.
	 */
	private final class PendingReportComparator implements Comparator<Observation> {

		@Override
		public int compare(Observation pendingReport1, Observation pendingReport2) {
			int result = 0;
			if (pendingReport1.code != null
					&& pendingReport1.code.trim().length() > 0) {
				if (pendingReport2.code != null
						&& pendingReport2.code.trim().length() > 0) {
					String date1 = pendingReport1.code;
					String date2 = pendingReport2.code;
					// The second row's date is parsed into the first variable on purpose:
					// comparing them reversed gives descending order. For example, row 1 on "01
					// Jan, 2020" and row 2 on "05 Jan, 2020" compare as positive, so row 2 comes
					// first.
					Date recommendedDate1 = AppUtils.parseDate(date2,
							"dd MMM, yyyy hh:mm:ss a");
					Date recommendedDate2 = AppUtils.parseDate(date1,
							"dd MMM, yyyy hh:mm:ss a");
					// If either date fails to parse, the result stays 0 and the two rows keep no
					// defined order.
					if (recommendedDate1 != null && recommendedDate2 != null)
						result = recommendedDate1.compareTo(recommendedDate2);
				}
			}
			return result;
		}

	}

	/**
	 * Orders completed rows by their text date, newest first, with the same reversed parse as the
	 * pending comparator.
	 */
	private final class CompletedReportComparator implements Comparator<ReportNote> {

		@Override
		public int compare(ReportNote completedReport1, ReportNote completedReport2) {
			int result = 0;
			if (completedReport1.text != null
					&& completedReport1.text.trim().length() > 0) {
				if (completedReport2.text != null
						&& completedReport2.text.trim().length() > 0) {
					String date1 = completedReport1.text;
					String date2 = completedReport2.text;
					Date completedDate1 = AppUtils.parseDate(date2,
							"dd MMM, yyyy hh:mm:ss a");
					Date completedDate2 = AppUtils.parseDate(date1,
							"dd MMM, yyyy hh:mm:ss a");
					if (completedDate1 != null && completedDate2 != null)
						result = completedDate1.compareTo(completedDate2);
				}
			}
			return result;
		}

	}

	/**
	 * Renders both row types: ReportNote rows are completed reports with a share icon, and
	 * Observation rows are pending orders with a price.
	 */
	private final class ReportAdapter extends BaseAdapter {

		Context context;

		private ArrayList<? extends Object> items;

		/**
		 * A single holder field, overwritten on each getView call and used only within that call.
		 */
		private ReportViewHolder holder;

		private final class ReportViewHolder {

			TextView titleText, nameText, dateText, chargeText;

			ImageView shareButton;

		}

		private ReportAdapter(Context context,
				ArrayList<? extends Object> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Gives the position of the first item equal to this one, which for distinct objects
			// is the position itself.
			return items.indexOf(getItem(position));
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			String date = "";
			// Inflates only when the list has no recycled row; recycled rows bring their holder
			// back through the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.layout_list_item_my_lab_reports, null);
				holder = new ReportViewHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.txtReportName);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.txt_Name);
				holder.dateText = (TextView) convertView
						.findViewById(R.id.txtDate);
				holder.chargeText = (TextView) convertView
						.findViewById(R.id.txtCharges);
				holder.shareButton = (ImageView) convertView
						.findViewById(R.id.imgShare);
				holder.titleText.setSingleLine(false);
				convertView.setTag(holder);
			} else {
				holder = (ReportViewHolder) convertView.getTag();
			}
			Object item = items.get(position);
			if (item instanceof ReportNote) {
				// summary must be non-null, since it is trimmed directly.
				String title = ((ReportNote) item).summary.trim();
				if (((ReportNote) item).text != null
						&& ((ReportNote) item).text.trim().length() > 0) {
					// Dates arrive as "dd MMM, yyyy hh:mm:ss a" and are shown as "dd MMM, yyyy"; a
					// blank date hides the date line.
					date = AppUtils.convertDateFormat(((ReportNote) item).text.trim(),
							"dd MMM, yyyy hh:mm:ss a",
							"dd MMM, yyyy");
					holder.dateText.setVisibility(View.VISIBLE);
				} else {
					holder.dateText.setVisibility(View.GONE);
				}
				holder.titleText.setText(title);
				holder.nameText.setText(((ReportNote) item).description.trim());
				holder.dateText.setText("Report received on "
						+ date);
				holder.chargeText.setVisibility(View.GONE);
				holder.shareButton.setVisibility(View.VISIBLE);
				convertView.setEnabled(true);
			} else {
				// Pending rows take their title from test_name and their date from
				// recommended_date, as mapped in queryPendingReports.
				String title = ((Observation) item).category.trim();
				if (((Observation) item).code != null
						&& ((Observation) item).code.trim().length() > 0) {
					date = AppUtils.convertDateFormat(((Observation) item).code.trim(),
							"dd MMM, yyyy hh:mm:ss a",
							"dd MMM, yyyy");
					holder.dateText.setVisibility(View.VISIBLE);
				} else {
					holder.dateText.setVisibility(View.GONE);
				}
				holder.chargeText.setVisibility(View.VISIBLE);
				holder.shareButton.setVisibility(View.GONE);
				// A prescription order shows its date in the title and no price; any other order
				// shows the price from priceFormat.
				if (title.equalsIgnoreCase(getString(R.string.prescription))) {
					holder.titleText.setText(title + " - " + date);
					holder.chargeText.setVisibility(View.GONE);
				} else {
					holder.titleText.setText(title);
					holder.chargeText.setVisibility(View.VISIBLE);
					holder.chargeText.setText(priceFormat
							.format(((Observation) item).value));
				}
				holder.nameText.setText("");
				holder.dateText.setText("Order placed on " + date);
				// Pending rows are disabled, so the row click below, which casts the item to
				// ReportNote, is not performed for them.
				convertView.setEnabled(false);
			}
			// The share icon is visible only on ReportNote rows, which is why the click can cast
			// the item to ReportNote.
			holder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedReport = (ReportNote) items.get(position);
					attachments = new ArrayList<Object>();
					attachmentIds = new JSONArray();
					reportType = selectedReport.link;
					// Lab reports look up attachments by the comma-joined test ids held in the
					// title. Package reports look them up by the package id and the id that
					// getMlovIdByTypeAndCode returns for AlertObjectType and ptPackageKey, and
					// both ids must parse as int.
					if (reportType.equals("LAB_REPORT")) {
						attachments = localDb
								.getLabtestReport(selectedReport.title);
						for (int i = 0; i < attachments.size(); i++) {
							Object report = attachments.get(i);
							attachmentIds.put(((Attachment2) report).id);
						}
					} else {
						attachments = localDb
								.getPackageReports(
										Integer.parseInt(selectedReport.title),
										Integer.parseInt(localDb.getMlovIdByTypeAndCode(
												"AlertObjectType",
												AppConstants.ptPackageKey)));
						for (int i = 0; i < attachments.size(); i++) {
							Object report = attachments.get(i);
							attachmentIds.put(((Appointment2) report).id);
						}
					}
					// A blank title means there is nothing to share; otherwise an email dialog is
					// opened, and onResult later reads its icon, progress bar and view.
					if (selectedReport.title.trim().length() > 0) {
						shareDialog = new DialogHelper();
						shareDialog.showEmailInputDialog(MyLabReportsActivity.this.context);
					} else {
						Toast.makeText(appContext,
								"No report available for sharing",
								Toast.LENGTH_LONG).show();
					}
				}
			});
			// Opens the details screen with the report's date, its ids (comma-joined test ids or a
			// package id), its name and its link as the report type.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyLabReportsActivity.this,
							MyLabReportsDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("patientId", patientId);
					bundle.putString("patientName", patientName);
					bundle.putString("patientReportDate",
							((ReportNote) item).text);
					bundle.putString(
							"patientLabtestIdsORtestPackageId",
							((ReportNote) item).title);
					bundle.putString("patientReportName",
							((ReportNote) item).summary);
					bundle.putString("reportType",
							((ReportNote) item).link);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.empty_anim);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly so the slide-out animation below applies to this exit.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.layout_my_lab_reports);
		rootLayout = findViewById(R.id.rootView);
		context = this;
		appContext = this.getApplicationContext();
		priceFormat = AppUtils.getPriceFormat();
		userPrefs = AppPreferences.getInstance(appContext);
		sessionManager = LoginManager.getInstance(appContext);
		appState = ApiClient.getInstance(appContext);
		localDb = MetropolisDatabase.getInstance(appContext);
		// Opened before the config lookups that follow.
		localDb.getDatabase();
		emailValidationEnabled = localDb.getAccountConfigValue("ENABLE_EMAIL_VALIDATION",AppConstants.emptyTextA);
		groupedReports = new LinkedHashMap<String, ArrayList<LabTest>>();
		testPackageReports = new LinkedHashMap<Long, PatientTestPackage>();
		completedReports = new ArrayList<ReportNote>();
		pendingReports = new ArrayList<Observation>();
		helpline=localDb.getAccountConfigValueByCode("METROPOLIS_PATIENT_APP_HELPLINE");
		// The patient spinner sits inside the included location view; its selections arrive in
		// onItemSelected.
		rootView = findViewById(R.id.inLocation);
		locationSpinner = (Spinner) rootView.findViewById(R.id.spnrState);
		locationSpinner.setOnItemSelectedListener(this);
		View header = findViewById(R.id.inHeader);
		TextView headerTitle = (TextView) header
				.findViewById(R.id.txtHeaderTitle);
		locationText = (TextView) header.findViewById(R.id.txtlocation);
		smallProgress = (ProgressBar) header.findViewById(R.id.pbLoadingSmall);
		headerTitle.setText("My Lab Reports");
		// Tapping the header text opens the spinner when there are members, or shows a toast when
		// there are none.
		locationText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (patients.size() > 0)
					locationSpinner.performClick();
				else
					Toast.makeText(
							context,
							getResources().getString(
									R.string.LocationNotAvailable),
							Toast.LENGTH_LONG).show();
			}
		});
		tabLayout = (LinearLayout) findViewById(R.id.lnrTabView);
		// Tabs stay disabled until buildReportList re-enables them after the first list is built.
		tabLayout.setEnabled(false);
		pendingButton = (Button) findViewById(R.id.btnPending);
		completedButton = (Button) findViewById(R.id.btnCompleted);
		pendingIndicator = (ImageView) findViewById(R.id.imgTabSelect1);
		completedIndicator = (ImageView) findViewById(R.id.imgTabSelect2);
		reportsList = (ListView) findViewById(R.id.listViewMyLabReports);
		noDataView = findViewById(R.id.labreportNoData);
		noDataImage = (ImageView) noDataView.findViewById(R.id.imgNoData);
		noDataText = (TextView) noDataView.findViewById(R.id.txtNoData);
		noDataText.setText(getString(R.string.lab_reports_not_available));
		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
		writeToUsText=(TextView) findViewById(R.id.txtWriteToUs);
		pendingButton.setOnClickListener(this);
		completedButton.setOnClickListener(this);
		reportsList.setOnItemClickListener(this);
		Bundle extras = getIntent().getExtras();
		// A launch with the extra from equal to "Notification" opens on the completed tab; every
		// other launch opens on pending.
		if (extras != null && extras.getString("from") != null
				&& extras.getString("from").equalsIgnoreCase("Notification")) {
			currentStatus = MyLabReportsActivity.ReportStatus.COMPL;
		} else {
			currentStatus = MyLabReportsActivity.ReportStatus.PENDING;
		}
		patientData = ((CoreSystemContext) appContext)
				.getFamilyList(appContext);
		patients = patientData.members;
		// In STATE_TWO the member list is still loading, so the small progress shows and onAction
		// is called back when it is ready.
		if (patientData.status == FamilyMemberManager.ListMode.STATE_TWO) {
			smallProgress.setVisibility(View.VISIBLE);
			patientData.addListener(this);
		}
		// Fills the spinner now only if members are already known; otherwise onAction does it.
		if (patients.size() > 0) {
			populateLocationSpinner();
		}
		city = userPrefs.getString("CITY");
		//write to us
		writeToUsText.setClickable(true);
		writeToUsText.setMovementMethod(LinkMovementMethod.getInstance());
		String mystring=getString(R.string.WriteToUsMsg);
        String link=getString(R.string.WriteToUsLink);
		Spanned styledString=android.text.Html.fromHtml("<u>"+link+"</u>");
        SpannableString span=new SpannableString(mystring+" "+styledString);
        // The span covers the link text after the message and one space. For example, a message of
        // length 10 and a link of length 5 colour and link characters 11 to 15.
        span.setSpan(new ForegroundColorSpan(Color.BLUE), mystring.length()+1,mystring.length()+link.length()+1, 0);
        span.setSpan(new ClickableSpan() {
			public void onClick(View widget) {
				boolean isNetworkAvaliable = NetworkHelper.isNetworkConnected(appContext);

				// Does nothing without a network connection or a selected member.
				if (isNetworkAvaliable && selectedPatient != null) {

					final String subject = new StringBuilder()
							.append(getString(R.string.write_to_us_email_subject)).append(" - " + city)
							.append(" "+getString(R.string.Location)).toString();

					StringBuilder htmlBuilder = new StringBuilder();
					htmlBuilder
							.append( getString(R.string.write_to_us_email_body_part1)+ "<br>"+getString(R.string.write_to_us_email_body_part2) + "<br><br>"+getString(R.string.write_to_us_email_body_part3))
							.append("<br><br>" + getString(R.string.name)+" " + selectedPatient.givenName + " "
									+ selectedPatient.familyName);
					// The member's birthDate fills the contact number line, and a blank value
					// prints the not-available text.
					if (!TextUtils.isEmpty(selectedPatient.birthDate)) {
						htmlBuilder.append("<br>" +getString(R.string.contact_number)+" "+selectedPatient.birthDate);
					}else {
						htmlBuilder.append("<br>"+getString(R.string.contact_number)+" "+getString(R.string.not_available));
					}
					if (!TextUtils.isEmpty(selectedPatient.mrn)) {
						htmlBuilder.append("<br>" +getString(R.string.MRN_number)+" "+selectedPatient.mrn);
					}else {
						htmlBuilder.append("<br>"+getString(R.string.MRN_number)+" "+getString(R.string.not_available));
					}
					htmlBuilder		.append("<br>"+getString(R.string.location_)+" "+ city);
					
					final String body =htmlBuilder.toString();

					// The HTML body is turned into plain text, so each br becomes a line break,
					// and the mail is addressed to the helpline config value.
					AppUtils.sendEmail(MyLabReportsActivity.this, subject,
							Html.fromHtml(body).toString(),helpline);

				}
			
			}
		},mystring.length()+1, mystring.length()+link.length()+1, 0);
		writeToUsText.append(span);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the patient spinner is handled; both views are hidden until the new member's data
		// is shown.
		if (parent.getId() == R.id.spnrState) {
			noDataView.setVisibility(View.GONE);
			reportsList.setVisibility(View.GONE);
			patientId = patients.get(position).version;
			patientName = parent.getItemAtPosition(position).toString();
			locationText.setText(parent.getItemAtPosition(position).toString());
			selectedPatient = patients.get(position);
			loadAttempts = 0;
			// Loads the lab tests for the new member; onPageLoaded on this listener rebuilds the
			// lists when the load reports back.
			patientRecords = ((CoreSystemContext) appContext)
						.loadLabTests(appContext, patientId);
			patientRecords.addListener(this);
				// The check uses the current tab's status, so on the completed tab it counts rows
				// with status 'COMPL'. If rows are found the list is built at once, and otherwise
				// the loading bar stays up until onPageLoaded.
				if (queryPendingReports() != null && queryPendingReports().size() > 0) {
					buildReportList();
				}
				else {
					loadingBar.setVisibility(View.VISIBLE);
				}
			}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Reads the rows for the selected patient and the current status. For patient 42 on the
	 * pending tab the query is select * from PatientPendingReport where patient_id=42 and
	 * status='PENDING'.
	 */
	private ArrayList<Observation> queryPendingReports() {
		pendingReports.clear();
		long patientId = this.patientId;
		String status = currentStatus.toString();
		ArrayList<Observation> records = new ArrayList<Observation>();
		String query = "select * from PatientPendingReport where patient_id="
				+ patientId + " and status='" + status + "'";
		Cursor cursor = localDb.getDatabase().rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				// Columns map to Observation fields: order_group_number to name, lab_name to unit,
				// recommended_date to code, test_name to category, status to referenceRange, price
				// to value, and last_timestamp to description.
				Observation record = new Observation();
				record.id = cursor.getInt(cursor.getColumnIndex("patient_id"));
				record.name = cursor.getString(cursor
						.getColumnIndex("order_group_number"));
				record.unit = cursor.getString(cursor
						.getColumnIndex("lab_name"));
				record.code = cursor.getString(cursor
						.getColumnIndex("recommended_date"));
				record.category = cursor.getString(cursor
						.getColumnIndex("test_name"));
				record.referenceRange = cursor.getString(cursor
						.getColumnIndex("status"));
				record.value = cursor.getDouble(cursor.getColumnIndex("price"));
				record.description = cursor.getString(cursor
						.getColumnIndex("last_timestamp"));
				records.add(record);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Replaces the field with the new list, so an adapter built on the old list keeps the old
		// rows until it is rebuilt.
		pendingReports = records;
		return pendingReports;
	}

	@Override
	public void onItemsLoaded(ArrayList<PatientRecord2> testPackageReports) {

	}

	@Override
	public void onPageLoaded(ArrayList<LabTest> labTestReports,
			final int status) {
		Logger.log("TAG", "TESTPACKAGE, updateLabtest");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// NO_DATA shows the reports-not-available text and any other status shows the
				// no-internet text; the message only appears when the current tab turns out empty.
				if (status == DataSource.NO_DATA) {
					noDataText.setText(getString(R.string.lab_reports_not_available));
				}
				else
					noDataText.setText(getString(R.string.no_internet));
				if (loadingBar != null)
					loadingBar.setVisibility(View.GONE);
				// Rebuilt for every status, so a failed load still redraws the tabs from whatever
				// the store holds.
				buildReportList();

			}
		});
	}

	@Override
	public void onAction() {
		// Called back when the family list finishes loading; the member list is re-read because
		// the earlier one may have been empty.
		patientData = ((CoreSystemContext) appContext)
				.getFamilyList(appContext);
		patients = patientData.members;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (smallProgress != null)
					smallProgress.setVisibility(View.GONE);
				if (patients.size() > 0) {
					populateLocationSpinner();
				} else {
					// With no members, the pending tab is drawn empty under the no-internet
					// message, using patientId as it stands (0 unless set before).
					noDataText.setText(getString(R.string.no_internet));
					showPendingReports();
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from both sources it registered with, so no callback reaches it
		// after it is destroyed.
		if (patientData != null) {
			patientData.removeListener(this);
		}
		if (patientRecords != null) {
			patientRecords.removeListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared after the dialog, so the message shows once per time the flag is
		// set.
		if(((CoreSystemContext) appContext).getRequestsEnabled())
		{
			new DialogHelper().showMessageDialog(this, getString(R.string.profile_created),getString(R.string.representative_will_call_you));
			((CoreSystemContext) appContext).setRequestsEnabled(false);
		}
	}

	/**
	 * A blank address is ignored. When ENABLE_EMAIL_VALIDATION is "YES" in any case, the validator
	 * runs first. Otherwise the share is sent at once through onValidationComplete.
	 */
	@Override
	public void onResult(String email) {
		// The trimmed address is kept for the share request built in onValidationComplete.
		this.email = email.trim();
		if (this.email.length() > 0) {
			emailValidator = new EmailValidator(this, localDb,
					shareDialog.validEmailIcon, shareDialog.progressBar, this);
			if (emailValidationEnabled != null&& emailValidationEnabled.equalsIgnoreCase("YES")) {
				emailValidator.validate(email);
				shareDialog.dialogView.invalidate();
				shareDialog.validEmailIcon.setVisibility(View.GONE);
			} else {
				onValidationComplete(true);
			}
		}
	}

	@Override
	public void onEmailValidated(boolean validated) {
		// Records the validator's verdict and tells the user with a toast.
		emailValid = validated;
		String message = emailValid ? "Valid Email Id"
				: "Invalid Email Id";
		AppUtils.showToast(context, message);
	}

	@Override
	public void onValidationComplete(boolean shareReady) {
		// Nothing is sent when shareReady is false.
		shareRequested = shareReady;
		if (shareRequested) {
			shareDialog.dialog.dismiss();
			String emailAddress = email;
			loadingBar.setVisibility(View.VISIBLE);
			JSONObject params = new JSONObject();
			try {
				params.put("client", "apa");
				params.put("version", "1.0");
				params.put("accountCode", AppConstants.emptyTextA);
				params.put("email", emailAddress);
				params.put("patientId", patientId);
				params.put("testNames", selectedReport.summary);
				// Lab reports send their ids as patientLabtestReportIds and packages as
				// objectAttachmentIds.
				if (reportType.equals("LAB_REPORT"))
					params.put("patientLabtestReportIds",
							attachmentIds);
				else
					params.put("objectAttachmentIds",
							attachmentIds);
				params.put("reportDate", selectedReport.text);
			} catch (JSONException e) {
				// A JSONException is only printed, and the request is still sent with whatever was
				// put so far.
				e.printStackTrace();
			}
			// Posted at immediate priority with this activity as listener, so the outcome arrives
			// in onSuccess or onError.
			ApiRequests.sendAsync(appContext, params, 1,
					"shareDocumentsWithDetails", AppConstants.patientAppName,
					TAG, true, Request.Priority.IMMEDIATE, this);
		}
	}

	@Override
	public void onSuccess(String response, String requestKey) {
		// The response body is not read; any success shows the shared toast.
		loadingBar.setVisibility(View.GONE);
		Toast.makeText(appContext, getResources().getString(R.string.PatientReportsSharedSuccess), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onError(VolleyError error) {
		loadingBar.setVisibility(View.GONE);
		// Error message "1418" is shown as no attachment to share. Any other error only hides the
		// progress. getMessage may be null.
		if ("1418".equalsIgnoreCase(error.getMessage())) {
			AppUtils.showToast(appContext, "No Attachment found to Share");
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler, and closes with the same exit animation as
	 * onBackPressed.
	 */
	public void BackPress(View view){
	finish();
	overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
}

}
