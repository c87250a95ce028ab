/*
 * Shows one patient lab test and lets the user edit it, in one of two modes chosen by the
 * "reportType" extra. For "LAB_REPORT", stored results and reports are read from the local
 * database, the subtests for the test are requested from the server, and editable rows are built;
 * subtests can be added through a search box and photos or files can be attached. Done marks the
 * test complete, saves the comment, sends new or edited values, uploads pending attachments and
 * then closes with RESULT_OK. For "TEST_PACKAGE_REPORT", a read-only list of package report files
 * is shown, each opened from the local cache or downloaded. Rows, listeners and the save step
 * share subtestsByKey, changedSubtestIds and pendingAttachments.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.DataCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequests.ResponseListener;
import com.selsadex.controller.SearchListAdapter;
import com.selsadex.controller.SearchListAdapter.ResultsListener;
import com.selsadex.controller.reminders.ReminderAlarmManager;
import com.selsadex.controller.reminders.Reminder;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.Attachment2;
import com.selsadex.model.Appointment2;
import com.selsadex.model.FileCache;
import com.selsadex.model.LabTest;
import com.selsadex.model.LabResultListener;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.PatientLabTestStore.LoadStatus;
import com.selsadex.model.PatientRecord2;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.view.PopupDialogRight;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientLabtestAddActivity extends BaseActivity implements OnClickListener,
DataCallback {

	private Context context;
	private ImageButton backButton,addAttachmentsButton;
	private TextView labtestNameView,addSubtestView;
	private Button doneButton;
	private EditText commentEdit;
	private AppPreferences session;
	/**
	 * Local file store keyed by "name.extension". It is used to detect name clashes, to open
	 * reports, and to save and delete attachment copies.
	 */
	FileCache fileStorage; 
	private ApiClient apiClient;
	private MetropolisDatabase database;
	private ServerErrorMapper appUtils;
	private Handler handler;
	private LayoutInflater layoutInflater;
	/**
	 * Must be present in the intent extras, because onCreate and onResume call equals on it
	 * without a null check.
	 */
	String reportType;
	/**
	 * labtestReportId is set by DeleteReportTask on its background thread and read again in its
	 * onPostExecute to delete the matching local row.
	 */
	private long patientId, personId, patientLabtestId, labtestReportId;
	private String action, codeId, codeDescription,patientName;
	private LinearLayout subtestContainer,subtestDetailsContainer,attachmentsContainer;
	/**
	 * Filled by saveSubtests with the records being sent, grouped through putSubtest by
	 * record.firstName. handleAddSubtestResponse then looks each server result up by its "testId"
	 * to attach the returned ids.
	 */
	private LinkedHashMap<String, ArrayList<PatientRecord2>> subtestsByTestId;
	private PatientLabTestStore labtestManager;
	/**
	 * Latest search results from the subtest adapter. The position from an item click indexes into
	 * this list, so the two must stay in step.
	 */
	private ArrayList<PatientRecord2> subtests;
	private Typeface typeface;
	private View noDataView,attachmentView;
	private TextView noDataText, attachmentsLabel, commentLabel,nonEditableView;
	private LabTest labtest;
	/**
	 * attachments holds reports already stored for this lab test. pendingAttachments holds newly
	 * added files, whose id stays 0 until an upload succeeds.
	 */
	private ArrayList<Attachment2> attachments, pendingAttachments;
	/**
	 * Every subtest that is shown or chosen, keyed by record.firstName. A key that is present
	 * means the subtest is already added, which is how duplicate picks are rejected.
	 */
	private LinkedHashMap<String, ArrayList<PatientRecord2>> subtestsByKey;
	/**
	 * Result ids of existing rows whose value text was edited. saveSubtests resends these ids
	 * together with every record whose id is 0.
	 */
	private HashSet<Long> changedSubtestIds;
	private ProgressBar progressBar;
	/**
	 * Written by the picker worker threads just before addAttachment is posted, so it always holds
	 * the extension of the most recent pick.
	 */
	private String fileExtension;
	private ImageView noDataImage;
	private RelativeLayout attachmentsLayout;
	private String searchText = "";
	private int pageIndex = 1 ;
	/**
	 * The attachment whose server delete is in progress. DeleteReportTask.onPostExecute reads it
	 * to clean up the local copies.
	 */
	private Attachment2 selectedAttachment;
	
	//Reminder
	private TextView reminderLabel, reminderCountView;
	private ReminderAlarmManager reminderAlarmManager;
	ArrayList<Appointment2> testPackageAlerts;

	/**
	 * Everything is set up here, including labtest and reportType, which onResume depends on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
		AppUtils.init();
		setContentView(R.layout.update_labtest_screen);

		this.context = getApplicationContext();
		session = AppPreferences.getInstance(this.context);
		fileStorage = FileCache.getInstance(this.context);
		apiClient = ApiClient.getInstance(this.context);
		appUtils = ServerErrorMapper.getInstance();
		handler = new Handler();
		database = MetropolisDatabase.getInstance(this.context);
		database.getDatabase();
		layoutInflater = getLayoutInflater();
		reminderAlarmManager = ReminderAlarmManager.getInstance(this.context);

		subtestsByKey = new LinkedHashMap<String, ArrayList<PatientRecord2>>();
		subtests = new ArrayList<PatientRecord2>();
		subtestsByTestId = new LinkedHashMap<String, ArrayList<PatientRecord2>>();
		attachments = new ArrayList<Attachment2>();
		pendingAttachments = new ArrayList<Attachment2>();
		testPackageAlerts = new ArrayList<Appointment2>();
		changedSubtestIds = new HashSet<Long>();
		// Loaded once and applied to the Done button only.
		typeface = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf");

		// If the extras are missing, the ids stay 0 and the strings stay null, and the reportType
		// check below then throws.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			action = bundle.getString("action");
			codeId = bundle.getString("codeId");
			patientId = bundle.getLong("patientId");
			patientName = bundle.getString("patientName");
			personId = bundle.getLong("personId");
			codeDescription = bundle.getString("codeDescription");
			patientLabtestId = bundle.getLong("patientLabtestId");
			reportType= bundle.getString("reportType");
		}

		labtestNameView = (TextView) findViewById(R.id.txtLabTestName);
		nonEditableView = (TextView) findViewById(R.id.txtNonEditable);
		progressBar = (ProgressBar) findViewById(R.id.pbLoading);
		attachmentsLayout = (RelativeLayout) findViewById(R.id.relAttachmentsLayout);
		subtestContainer = (LinearLayout) findViewById(R.id.lnrSubtestContainer);
		subtestDetailsContainer = (LinearLayout) findViewById(R.id.lnrSubtestDetailsContainer);
		attachmentsContainer = (LinearLayout) findViewById(R.id.lnrAttachmentsContainer);
		backButton = (ImageButton) findViewById(R.id.imgbtnBack);
		addAttachmentsButton = (ImageButton) findViewById(R.id.imgbtnAddAttachments);
		addSubtestView = (TextView) findViewById(R.id.txtAddNewSubtest);
		commentLabel = (TextView) findViewById(R.id.txtMyCommentLabel);
		doneButton = (Button) findViewById(R.id.btnDone);
		doneButton.setTypeface(typeface);
		commentEdit = (EditText) findViewById(R.id.edtMyComment);
		attachmentsLabel = (TextView) findViewById(R.id.txtAttachmentsLabel);
		noDataView = findViewById(R.id.labreportNoData);
		noDataImage = (ImageView) noDataView.findViewById(R.id.imgNoData);
		noDataText = (TextView) noDataView.findViewById(R.id.txtNoData);
		noDataText.setText(getString(R.string.attachments_not_available));

		addAttachmentsButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		addSubtestView.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		labtestNameView.setText(codeDescription);

		if(reportType.equals("LAB_REPORT"))
		{
			// The store is per patient. This screen registers as a listener only while the store
			// is still loading; onDestroy removes it again.
			labtestManager = ((CoreSystemContext) context).loadLabTests(context, patientId);
			if(labtestManager.loadStatus == LoadStatus.LOADING){
				labtestManager.addListener(this);
			}
			// Reminder rows whose data_access_id is 0 are purged before the test is read.
			database.deleteRows("Reminder", "data_access_id = 0");
			// Later lines dereference labtest (for example labtest.notes), so this id must already
			// be in the store.
			labtest = labtestManager.labTestsById.get(patientLabtestId);

			// The label is shown only when stored reports exist for this lab test.
			attachments = database.getLabtestReports(patientLabtestId);
			if(attachments != null && attachments.size() > 0){
				attachmentsLabel.setVisibility(View.VISIBLE);
			}else{
				attachmentsLabel.setVisibility(View.GONE);
			}

			// Stored results are grouped by record.firstName. Several records with the same key
			// end up in one list.
			ArrayList<PatientRecord2> values = database.getLabtestResults(patientLabtestId);
			for(int i=0; i<values.size(); i++){
				PatientRecord2 subtest = values.get(i);
				putSubtest(subtestsByKey, subtest);
			}

			for(int i=0; i<attachments.size(); i++){
				addAttachmentRow(attachments.get(i));
			}
			if(action.equals(AppConstants.updateAction)){
				doneButton.setText("Update");
			}
			commentEdit.setText(labtest.notes);
			// The visible progress bar is the signal onItemsLoaded checks, so the server subtest
			// list is rendered only once.
			progressBar.setVisibility(View.VISIBLE);

			// request the subtests available for this lab test
			ArrayList<PatientRecord2> loadedSubtests = new ArrayList<PatientRecord2>();
			JSONObject params = new JSONObject();
			try {
				params.put("mainLabtestId", codeId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Request id 0 with read permission and IMMEDIATE priority. The reply is handled by
			// the LabResultListener, which is given the store and loadedSubtests.
			ApiRequests.sendAsync(labtestManager.context, params, 0, "getSubtestForLabTest", AppConstants.planReadPermission,
					PatientLabTestStore.TAG, true, com.android.volley.Request.Priority.IMMEDIATE,
					new LabResultListener(labtestManager, loadedSubtests));

		} else if(reportType.equals("TEST_PACKAGE_REPORT")) {

			// Package reports are read-only, so every editing control and the Done button are
			// hidden.
			nonEditableView.setVisibility(View.VISIBLE);
			attachmentsLayout.setVisibility(View.GONE);
			subtestContainer.setVisibility(View.GONE);
			commentLabel.setVisibility(View.GONE);
			commentEdit.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			// The alert object type id comes back as a string and is parsed to int.
			// patientLabtestId is narrowed to int for the package query.
			String ptPackageKey = database.getMlovIdByTypeAndCode("AlertObjectType",AppConstants.ptPackageKey);
			testPackageAlerts = database.getPackageReports((int) patientLabtestId, Integer.parseInt(ptPackageKey));
			
			if(testPackageAlerts.size() > 0) {
				for(int i = 0; i < testPackageAlerts.size(); i++) {
					final Appointment2 appointment = testPackageAlerts.get(i);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					int dpValue = 5;
					// Converts 5 dp to pixels for the top margin. For example, at a display
					// density of 2.0 the margin is 10 px.
					int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
					params.topMargin = margin;
					
					View view = layoutInflater.inflate(R.layout.row_labtest_attachment, null);
					TextView name = (TextView) view.findViewById(R.id.txtReportName);
					ImageButton deleteButton = (ImageButton) view.findViewById(R.id.imgRemove);
					deleteButton.setVisibility(View.INVISIBLE);
					// The file name is built as title + "." + subtitle, and the same name is used
					// for the cache lookup below.
					name.setText(appointment.title+"."+appointment.subtitle);
					view.setLayoutParams(params);
					
					name.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v) {
							String reportName = appointment.title+"."+appointment.subtitle;
							// The file is opened from the cache if present; otherwise it is
							// downloaded using appointment.summary as the report id.
							// DownloadReportTask reads only the first two parameters.
							boolean canOpenFile = fileStorage.openFile(PatientLabtestAddActivity.this, reportName);
							if(!canOpenFile){
								new DownloadReportTask().execute(""+appointment.summary, reportName, reportType);
							}
						}
						
					});
					attachmentsContainer.addView(view);
				}
			} else {
				// The no-data view appears only when the package has no reports.
				noDataView.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Appends the record to the list stored under record.firstName, creating that list on first
	 * use. For example, two records whose firstName is "A" end up as one key holding two items.
	 * The method is static and works on any map, so it serves both subtestsByKey and
	 * subtestsByTestId.
	 */
	private static void putSubtest(LinkedHashMap<String, ArrayList<PatientRecord2>> patientSubtestsByKey, PatientRecord2 record){

		ArrayList<PatientRecord2> subtests;
		String key = record.firstName;
		if(patientSubtestsByKey.containsKey(key)){
			subtests = patientSubtestsByKey.get(key);
		}else{
			subtests = new ArrayList<PatientRecord2>();
		}
		subtests.add(record);

		patientSubtestsByKey.put(key, subtests);
	}

	/**
	 * Page updates from the lab test store are not used by this screen.
	 */
	@Override
	public void onPageLoaded(ArrayList<LabTest> portions, int totalPortions) {


	}

	/**
	 * Work is moved to the UI thread because rows are built here. Nothing happens unless the
	 * progress bar is still visible, and it is hidden at once, so a second delivery adds no
	 * duplicate rows. Only keys not already present are added, so stored results take precedence
	 * over server entries with the same key.
	 */
	@Override
	public void onItemsLoaded(final ArrayList<PatientRecord2> subtests) {

		runOnUiThread(new Runnable(){
			public void run() {
				if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
					progressBar.setVisibility(View.GONE);
					for(int i=0; i<subtests.size(); i++){
						PatientRecord2 subtest = subtests.get(i);
						if(!subtestsByKey.containsKey(subtest.firstName)){
							putSubtest(subtestsByKey, subtest);
						}
					}
					renderSubtestRows();
				}
			}
		});
	}

	/**
	 * Flattens subtestsByKey, sorts the records case-insensitively by lastName, adds one row per
	 * record, then adds one blank searchable row at the end. Because addSubtestRow puts rows that
	 * have a value at index 0, the sorted list [A with value, B with value, C empty] is displayed
	 * as B, A, C. Filled rows appear above empty ones, in reverse sort order.
	 */
	private void renderSubtestRows(){

		ArrayList<PatientRecord2> allSubtests = new ArrayList<PatientRecord2>();
		allSubtests.clear();
		Set<String> keys = subtestsByKey.keySet();
		for(String key : keys){
			ArrayList<PatientRecord2> values = subtestsByKey.get(key);
			for(int i=0; i<values.size(); i++){
				PatientRecord2 subtest = values.get(i);
				allSubtests.add(subtest);
			}
		}
		Collections.sort(allSubtests, new Comparator() {
			@Override
			public int compare(Object bf1, Object bf2) {

				PatientRecord2 b1 = (PatientRecord2) bf1;
				PatientRecord2 b2 = (PatientRecord2) bf2;
				return b1.lastName.compareToIgnoreCase(b2.lastName);

			}
		});

		for(int i=0; i<allSubtests.size(); i++){
			addSubtestRow(allSubtests.get(i),false, false);
		}

		addSubtestRow(new PatientRecord2(), true, true);
	}

	/**
	 * isNewRow gives an editable name field, with the value field and checkbox disabled until a
	 * search result is picked. Existing rows show the name disabled and the value editable.
	 * initialAttach attaches the search adapter and the name listeners; existing rows pass false
	 * for both flags.
	 */
	private void addSubtestRow(final PatientRecord2 patientSubtest, final boolean isNewRow, final boolean initialAttach){

		runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				int dpValue = 10;
				// Converts 10 dp to pixels for the bottom margin between rows.
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
				params.bottomMargin = margin;
				View view = layoutInflater.inflate(R.layout.add_labtest_row, null);
				final AutoCompleteTextView nameEdit = (AutoCompleteTextView) view.findViewById(R.id.edtSubtestName);
				EditText valueEdit = (EditText) view.findViewById(R.id.edtValue);
				CheckBox abnormalCheck = (CheckBox) view.findViewById(R.id.chkAbnormal);
				valueEdit.setEnabled(false);
				abnormalCheck.setEnabled(false);
				nameEdit.setEnabled(false);

				if(!isNewRow){
					nameEdit.setText(patientSubtest.lastName);
					valueEdit.setEnabled(true);
					abnormalCheck.setEnabled(true);
				}else{
					nameEdit.setEnabled(true);

					nameEdit.setCompoundDrawablesWithIntrinsicBounds( null, null, getResources().getDrawable(R.drawable.ic_next_pressed), null);
				}

				// The values are set before the text listener is attached below, so filling in a
				// stored value does not mark the row as changed.
				valueEdit.setText(patientSubtest.phone);
				abnormalCheck.setChecked(patientSubtest.isActive);

				if(initialAttach){

					String token = session.getString("TOKEN");
					// The adapter searches with the session token under "searchSubTest". Its
					// result listener copies each result set into subtests so that click positions
					// line up with the list.
					SearchListAdapter adapter = new SearchListAdapter(PatientLabtestAddActivity.this, token, "searchSubTest");
					adapter.resultListener= new ResultsListener() {
						@Override
						public void onResultsChanged(ArrayList<? extends Object> results) {
							subtests.clear();
							subtests.addAll((Collection<? extends PatientRecord2>) results);
						}
					};

					nameEdit.setAdapter(adapter);
					nameEdit.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

							// The chosen result's firstName, lastName and email are copied into
							// this row's record. If that key is already in subtestsByKey, a toast
							// is shown, the name is cleared and subtestReplaced is set; otherwise
							// the record is registered under its own key.
							if(isNewRow){
								valueEdit.setEnabled(true);
								abnormalCheck.setEnabled(true);
							}
							int actualPosition = position;
							PatientRecord2 subtest = subtests.get(actualPosition);
							patientSubtest.firstName = subtest.firstName;
							patientSubtest.lastName = subtest.lastName;
							patientSubtest.email = subtest.email;
							if(subtestsByKey.containsKey(patientSubtest.firstName)){
								subtestReplaced = true;
								showToast("Labtest result already added");
								nameEdit.setText("");;
							}else{
								subtestReplaced = false;
								ArrayList<PatientRecord2> subtests = new ArrayList<PatientRecord2>();
								subtests.add(patientSubtest);
								subtestsByKey.put(patientSubtest.firstName, subtests);
							}
						}
					});
					nameEdit.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable editable) {

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {

							Logger.debug("TAG", "VALUE, beforeTextChanged = "+patientSubtest);
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {

							Logger.debug("TAG", "VALUE, onTextChanged = "+patientSubtest);
							// When a new row's name is cleared, its value field and checkbox are
							// disabled again and its key is removed. The key is kept when the last
							// pick was a duplicate: after "X" is rejected, setText("") lands here
							// with subtestReplaced set, so the existing "X" entry survives.
							if(isNewRow && s.toString().trim().length() == 0){
								valueEdit.setEnabled(false);
								abnormalCheck.setEnabled(false);

								if(!subtestReplaced){
									subtestsByKey.remove(patientSubtest.firstName);
								}
							}

						}
					});
				}

				valueEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {

						// Each keystroke stores the text in patientSubtest.phone. For existing
						// rows, the result id is also recorded in changedSubtestIds.
						Logger.debug("TAG", "VALUE,edtValue, patientSubtest = "+patientSubtest);
						patientSubtest.phone = s.toString();
						if(!isNewRow){
							changedSubtestIds.add(patientSubtest.patientLabtestResultId);
						}

					}
				});

				abnormalCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Toggling the checkbox does not add the id to changedSubtestIds. For an
						// existing row, the flag is therefore sent only if its value was also
						// edited.
						patientSubtest.isActive = isChecked;

					}
				});

				view.setLayoutParams(params);
				// New rows go last. Existing rows with a value are inserted at the top, and empty
				// ones are appended.
				if(isNewRow){
					subtestDetailsContainer.addView(view, subtestDetailsContainer.getChildCount());
				}else{
					if(patientSubtest.phone != null && !patientSubtest.phone.equals("")){
						subtestDetailsContainer.addView(view, 0);
					}else{
						subtestDetailsContainer.addView(view);	
					}

				}
			}
		});
	}

	/**
	 * A single flag shared by every row, holding the outcome of the most recent pick.
	 */
	boolean subtestReplaced;

	/**
	 * Runs on the UI thread, posted by the picker threads. The file name is rejected if
	 * "description.fileExtension" already exists in the cache. Otherwise the attachment is kept
	 * with mimeType holding the base name, path holding the extension, timestamp holding the lab
	 * test id, and description holding the current comment text. The id stays 0 until upload. It
	 * is also saved to the cache so it can be opened before upload.
	 */
	private void addAttachment(final String description, final byte[] bytes){
		if(progressBar != null){
			progressBar.setVisibility(View.GONE);
		}

		if(fileStorage.fileExists(description+"."+fileExtension)){
			Toast.makeText(context, getResources().getString(R.string.document_name_exists_message),
					Toast.LENGTH_LONG).show();
		}else{
			final Attachment2 attachment2 = new Attachment2();
			attachment2.timestamp = patientLabtestId;
			attachment2.mimeType = description;
			attachment2.size  = bytes.length;
			attachment2.content = bytes;
			attachment2.description = commentEdit.getText().toString();
			attachment2.fileName = description;
			attachment2.path = fileExtension;
			attachment2.checksum = null;
			pendingAttachments.add(attachment2);
			addAttachmentRow(attachment2);
			fileStorage.saveFile(description+"."+fileExtension, bytes);
		}

		// Visibility here depends on pendingAttachments alone.
		if(pendingAttachments != null && pendingAttachments.size() > 0){
			attachmentsLabel.setVisibility(View.VISIBLE);
		}else{
			attachmentsLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * The row label is mimeType + "." + path, which is also the cache key.
	 */
	private void addAttachmentRow(Attachment2 attachment){

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int dpValue = 5;
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
		params.topMargin = margin;

		View row = layoutInflater.inflate(R.layout.row_labtest_attachment, null);
		TextView name = (TextView) row.findViewById(R.id.txtReportName);
		ImageButton deleteButton = (ImageButton) row.findViewById(R.id.imgRemove);
		deleteButton.setVisibility(View.VISIBLE);
		name.setText(attachment.mimeType+"."+attachment.path);
		row.setLayoutParams(params);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectedAttachment = new Attachment2();
				selectedAttachment = attachment;
				// A non-zero id means the report exists on the server. The row and attachment are
				// stored in fields so that DeleteReportTask can clean them up after the reply.
				// Attachments with id 0 are only removed locally.
				if(attachment.id != 0){
					attachmentView = row;
					new DeleteReportTask().execute(attachment.id);
				}else{
					attachmentsContainer.removeView(row);
					pendingAttachments.remove(attachment);
					fileStorage.deleteFile(attachment.mimeType+"."+attachment.path);
				}
			}
		});

		name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String reportName = attachment.mimeType+"."+attachment.path;
				boolean canOpenFile = fileStorage.openFile(PatientLabtestAddActivity.this, reportName);
				// If the file is not in the cache, it is downloaded by attachment id, saved, and
				// then opened.
				if(!canOpenFile){
					new DownloadReportTask().execute(""+attachment.id, reportName);
				}
			}
		});

		attachmentsContainer.addView(row);
	}

	/**
	 * Used by Back and the back button, which both finish with the slide-out animation. The Home
	 * menu item calls finish without it.
	 */
	private void closeScreen(){
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showToast(String message){

		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {	
		// Clicks are dispatched by view id.
		if(v.getId() == backButton.getId()){
			closeScreen();
		}
		else if(v.getId() == addSubtestView.getId()){
			addSubtestRow(new PatientRecord2(), true, true);
		}
		else if(v.getId() == addAttachmentsButton.getId()){
			// The popup is anchored at the button's screen position. Position 0 opens the camera;
			// any other position opens the file picker. onActivityResult handles request codes 101
			// and 104.
			int[] location = new int[2];
			addAttachmentsButton.getLocationOnScreen(location);
			Point point = new Point();
			point.x = location[0];
			point.y = location[1];
			String[] titles = new String[]{"Photo", "File browser"};
			int[] icons = new int[]{R.drawable.popupwindow_ic_photo, R.drawable.popupwindow_ic_file};
			final PopupDialogRight right = new PopupDialogRight();
			OnItemClickListener onItemClickListener = new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> av, View v, int position,
						long id) {
					right.popupWindow.dismiss();
					if(position == 0){
						AppUtils.openCamera(PatientLabtestAddActivity.this);
					}else{
						AppUtils.openFilePicker(PatientLabtestAddActivity.this);
					}
				}
			};
			right.showListPopup(PatientLabtestAddActivity.this,point,titles, icons, onItemClickListener);
		} 
		else if(v.getId()==doneButton.getId()){
			// Marks the test complete locally, then sends request id 1 with no listener, so that
			// reply is not checked.
			if(labtest.status != LabTest.ResultStatus.COMPL){
				labtest.labStatusId = database.getMlovIdByTypeAndCode("LabStatus", LabTest.ResultStatus.COMPL.toString());
				labtest.status = LabTest.ResultStatus.COMPL;
				JSONObject params = new JSONObject();
				try {
					params.put("patientLabtestId", labtest.patientLabtestId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ApiRequests.sendAsync(labtestManager.context, params, 1, "markPatientLabtestComplete",
						AppConstants.planWritePermission, PatientLabTestStore.TAG, true, com.android.volley.Request.Priority.NORMAL, null);
			}

			String newComment = commentEdit.getText().toString();
			String comment = labtest.notes;
			// The comment is kept in labtest.notes. finishWithResult only requests the finish,
			// so the subtest save and uploads below still start in this same call.
			if(newComment != null && !newComment.equals(comment)){
				labtest.notes = newComment;
				labtestManager.saveLabTest(labtest, new ResponseListener() {

					@Override
					public void onSuccess(String jsonResponse, String url) {

					}

					@Override
					public void onError(com.android.volley.VolleyError error) {

					}
				});
				finishWithResult();
			}
			// Runs whether or not the comment changed.
			saveSubtests();
			if(pendingAttachments.size() > 0){
				// On HONEYCOMB and later, the upload runs on the thread pool rather than the
				// serial AsyncTask executor.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					new UploadAttachmentsTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
				}else{
					new UploadAttachmentsTask(context).execute(new String[]{});
				}
			}
		}
	}

	/**
	 * Uploads the pending attachments one after another. Each one that gets a success reply
	 * receives its server id and is stored locally. The screen closes only when all of them did.
	 * Only the last response is returned.
	 */
	public final class UploadAttachmentsTask extends
	AsyncTask<String, byte[], String> {

		/**
		 * The token is read once in the constructor and reused for every upload.
		 */
		private ApiClient apiClient;
		private String token;
		private WeakReference<Context> contextRef;

		public UploadAttachmentsTask(Context context){
			contextRef = new WeakReference<Context>(context);
			apiClient = ApiClient.getInstance(contextRef.get());
			token = session.getString("TOKEN");
		}

		@Override
		protected String doInBackground(String... params) {
			String data = "";
			for(int i=0; i<pendingAttachments.size(); i++){
				Attachment2 attatchment = pendingAttachments.get(i);
				// Runs on a background thread over pendingAttachments. data is overwritten on each
				// pass, so after the loop it holds only the last reply.
				data = apiClient.uploadLabtestReport(context, attatchment.mimeType, attatchment.fileName, patientId, patientLabtestId, 
						codeId, codeDescription, attatchment.description, attatchment.path, token, attatchment.content);

				try {
					Logger.debug("TAG", "UPLOAD, data = "+data);
					JSONObject obj = new JSONObject(data);
					String msgToClient = obj.getString("msgToClient");
					Logger.info("TAG", "msgToClient = "+msgToClient);
					if(msgToClient.equals(getResources().getString(R.string.success))){
						// "reply" is itself a JSON string, parsed a second time to read
						// patientLabtestReportId.
						JSONObject reply = new JSONObject(obj.getString("reply"));
						long id = Long.parseLong(reply.optString("patientLabtestReportId"));
						attatchment.id = id;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only attachments that received an id are saved locally. If any failed, the uploaded
			// ones are removed from pending, so a later Done retries just the failures, and the
			// screen stays open.
			ArrayList<Attachment2> uploaded = new ArrayList<Attachment2>();
			for(Attachment2 attachment : pendingAttachments){
				if(attachment.id != 0){
					uploaded.add(attachment);
				}
			}
			database.saveLabtestReports(uploaded);
			if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
				progressBar.setVisibility(View.GONE);
			}
			if(uploaded.size() < pendingAttachments.size()){
				pendingAttachments.removeAll(uploaded);
				showToast("Some attachments could not be uploaded");
				return;
			}
			showToast("Lab test updated successfully");
			finishWithResult();
		}
	}

	public final class DeleteReportTask extends
	AsyncTask<Long, byte[], String> {

		private String errorMessage;

		/**
		 * Succeeds when msgToClient matches either success string. Otherwise, the server message
		 * is mapped to user text. If the reply cannot be parsed, the result stays empty, and
		 * onPostExecute shows the default failure text.
		 */
		@Override
		protected String doInBackground(Long... params) {
			String resultMessage = "";
			if(NetworkHelper.isNetworkConnected(context)){
				String token = session.getString("TOKEN");
				labtestReportId = params[0];
				String data = apiClient.deleteLabtestReport(context, labtestReportId, token);
				try {
					JSONObject obj = new JSONObject(data);
					String msgToClient = obj.getString("msgToClient");
					Logger.info("TAG", "msgToClient = "+msgToClient);
					if(msgToClient.equals(context.getResources().getString(R.string.successwithresponse)) || 
							msgToClient.equals(context.getResources().getString(R.string.success))){
						resultMessage = "Success";
					}else{
						resultMessage = "Error";
						errorMessage = ServerErrorMapper.getErrorMessage(msgToClient);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}else{
				resultMessage = "No Network";
				errorMessage = "No network available";
			}

			return resultMessage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success, the report is removed from the list, the row is removed, the local
			// PatientLabtestReport row is deleted and the cached file is deleted. Any other result
			// only shows a toast.
			if(result == "Success"){
				attachments.remove(selectedAttachment);
				attachmentsContainer.removeView(attachmentView);
				database.deleteRows("PatientLabtestReport", "patient_labtest_report_id = "+labtestReportId+" and patient_labtest_id="+patientLabtestId);
				fileStorage.deleteFile(selectedAttachment.mimeType+"."+selectedAttachment.path);
				Toast.makeText(PatientLabtestAddActivity.this, "Report Deleted Successfully", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(PatientLabtestAddActivity.this, errorMessage != null ? errorMessage : "Report could not be deleted", Toast.LENGTH_LONG).show();
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("TAG", "Activity Result, requestCode = "+requestCode+" resultCode  = "+resultCode);
		if(resultCode == RESULT_OK){

			// The bar is hidden again inside addAttachment once the file is handled.
			progressBar.setVisibility(View.VISIBLE);
			// photo taken with the camera
			if(requestCode == 101){

				// Decoding and naming run off the UI thread; addAttachment is posted back through
				// handler because it changes views.
				new Thread(new Runnable() {

					@Override
					public void run() {

						fileExtension = "png";
						Bitmap bitmap = AppUtils.loadBitmap(AppUtils.currentPhotoPath);
						final byte[] bytes = AppUtils.bitmapToBytes(bitmap);
						String timeStamp = AppUtils.formatNow("ddMMyyyy_hhmmss");
						String attachmentName = "report_" + timeStamp;
						final String description;
						// Only one suffix is tried. If "report_T.png" exists, the name becomes
						// "report_T_1"; if that also exists, addAttachment rejects it with a
						// toast.
						if(fileStorage.fileExists(attachmentName+".png")){
							description = attachmentName + "_1";
						}else{
							description = attachmentName;
						}
						handler.post(new Runnable(){

							@Override
							public void run() {
								addAttachment(description, bytes);
							}
						});

					}
				}).start();

			// file picked from the file browser
			} else if(requestCode == 104){

				new Thread(new Runnable() {

					@Override
					public void run() {
						byte[] bytes;
						String description = "";
						Uri uri = data.getData();
						String uriString = uri.toString();
						// For URIs with this prefix, the text from the first "http" onward is
						// URL-decoded, downloaded as a bitmap, re-encoded as PNG and named like a
						// camera photo.
						if (uriString.startsWith("content://com.google.android.apps.photos.content")) {
							int startIndex = uriString.indexOf("http");

							String actualUrl = "";
							try {
								actualUrl = URLDecoder.decode(uriString.substring(startIndex), "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							fileExtension = "png";
							Logger.debug("TAG", "URL, actualUrl = "+actualUrl);
							Bitmap bitmap = AppUtils.downloadBitmap(actualUrl);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							bytes = stream.toByteArray();
							String timeStamp = AppUtils.formatNow("ddMMyyyy_hhmmss");
							String attachmentName = "report_" + timeStamp;
							if(fileStorage.fileExists(attachmentName+".png")){
								description = attachmentName + "_1";
							}else{
								description = attachmentName;
							}

						} else {
							String path;
							// Content URIs are resolved to a path first. The extension and base
							// name come from that path, while the bytes are read from the URI
							// itself. Picked files keep their own name with no suffix, so a clash
							// is rejected by addAttachment.
							if(uri.toString().contains("content")){
								path = FileCache.resolvePath(context, data.getData());
							}else{
								path = data.getData().getPath();
							}
							fileExtension= FileCache.getExtension(path);
							bytes = fileStorage.readBytes(data.getData());
							String baseName = FileCache.getBaseName(path);
							description = baseName;
						}
						final String uniqueName = description;
						final byte[] filebytes = bytes;
						handler.post(new Runnable(){

							@Override
							public void run() {
								addAttachment(uniqueName, filebytes);
							}
						});
					}
				}).start();
			}
		}
	}

	/**
	 * Adds the lab test to the store, saves it to the database, publishes it on
	 * CoreSystemContext.labTestContainer, sets RESULT_OK and finishes. Within one Done flow it can
	 * be reached after the comment save, the subtest reply and the upload task.
	 */
	private void finishWithResult(){

		ArrayList<LabTest> value = new ArrayList<LabTest>();
		value.add(labtest);
		labtestManager.addLabTest(labtest);
		database.saveLabtests(value, patientId);
		((CoreSystemContext)context).labTestContainer = labtest;
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Each returned result is matched by its "testId" to the records that saveSubtests grouped
	 * under that key. Those records receive the lab test id and the returned result id, then are
	 * saved locally. The screen finishes here only when no attachments are pending; otherwise
	 * UploadAttachmentsTask finishes it. A parse error leaves the screen open with nothing saved.
	 */
	private void handleAddSubtestResponse(String data){
		try {
			Logger.debug("TAG", "handleAddSubtestResponse, data = "+data);
			JSONObject obj = new JSONObject(data);
			JSONArray array = obj.getJSONArray("labtestResults");
			ArrayList<PatientRecord2> subtests = new ArrayList<PatientRecord2>();
			for(int i=0; i<array.length(); i++){
				JSONObject info = array.getJSONObject(i);
				String testId = info.optString("testId");
				ArrayList<PatientRecord2> testSubtests = subtestsByTestId.get(testId);
				for(int j=0;j<testSubtests.size(); j++){
					PatientRecord2 subtest = testSubtests.get(j);
					subtest.patientLabtestId = labtest.patientLabtestId;
					subtest.patientLabtestResultId = info.optLong("patientLabtestResultId");;
					subtests.add(subtest);
				}
			}
			database.saveLabtestResults(subtests);
			showToast("Lab test updated successfully");
			if(pendingAttachments.size() == 0){
				if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}
				finishWithResult();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * A record is sent if it is new (id 0) or was edited, and only if its value text is non-empty.
	 * For example, a stored result with id 7 that is untouched is skipped, the same result edited
	 * to "5.2" is sent, and a new row with no value is skipped. The request is made even when the
	 * list is empty.
	 */
	private void saveSubtests(){

		ArrayList<PatientRecord2> subtestRecords = new ArrayList<PatientRecord2>();
		Set<String> keys = subtestsByKey.keySet();
		for(String key : keys){
			ArrayList<PatientRecord2> values = subtestsByKey.get(key);
			for(int i=0; i<values.size(); i++){
				PatientRecord2 subtest = values.get(i);
				if(subtest.patientLabtestResultId == 0 || changedSubtestIds.contains(subtest.patientLabtestResultId)){
					String testValue = subtest.phone;
					if(testValue != null && !testValue.equals("")){
						subtestRecords.add(subtest);
						putSubtest(subtestsByTestId, subtest);
					}
				}
			}
		}

		labtestManager.saveLabResults(patientLabtestId, subtestRecords, new ResponseListener() {

			@Override
			public void onSuccess(String jsonResponse, String url) {
				handleAddSubtestResponse(jsonResponse);
			}

			@Override
			public void onError(com.android.volley.VolleyError error) {
				showToast("Lab test results could not be saved");
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the camera photo path across activity recreation, so the request 101 result can
		// still load the photo.
		outState.putString("mCurrentPhotoPath", AppUtils.currentPhotoPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppUtils.currentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (labtestManager != null) {
			labtestManager.removeListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Counts the non-snoozed LABTEST_REMINDER reminders for this person whose data_access_id
		// is this lab test's id, then passes that count to the label update.
		if(reportType.equals("LAB_REPORT")) {

			long dataId = labtest.patientLabtestId;
			SQLiteDatabase dbInstance = database.getDatabase();
			String query = "SELECT reminder_id from Reminder where person_id = " +personId+
					" and reminder_type = '"+Reminder.ReminderCategory.LABTEST_REMINDER.toString() +
					"' and data_access_id = " +dataId;
			query += " and is_snooze = 0";
			Cursor cursor = dbInstance.rawQuery(query, null);
			int reminderCount = cursor.getCount();
			cursor.close();
			AppUtils.updateReminderLabel(reminderCount, reminderLabel, reminderCountView);

		}
	}
	
	
	public final class DownloadReportTask extends
	AsyncTask<String, byte[], byte[]> {

		private ApiClient apiClient;
		private ProgressDialog progressDialog;
		private String reportName;
		

		/**
		 * The report id is posted as JSON to the report URL, with the session token. A non-empty
		 * reply is saved to the cache under reportName before it is returned.
		 */
		@Override
		protected byte[] doInBackground(String... params) {
			
			String reportId = params[0];
			reportName = params[1];
			
			byte[] bytes;
			JSONObject params1=new JSONObject();
			try {
				params1.put("patientLabtestReportId", reportId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String token = session.getString("TOKEN");
			String url = "XtrWS/PatientInfoRead?token="+token+"&getLabtestReport=";
			bytes = apiClient.downloadBytesWithParams(context, url, params1);
			
			if(bytes != null && bytes.length > 0){
				fileStorage.saveFile(reportName, bytes);
			}
			
			return bytes;
		}
		
		@Override
		protected void onPreExecute() {
			// apiClient and the progress dialog are set up on the UI thread before the background
			// work starts.
			super.onPreExecute();
			apiClient = ApiClient.getInstance(context);
			progressDialog = new ProgressDialog(PatientLabtestAddActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please Wait...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(byte[] data) {
			super.onPostExecute(data);
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			// The file is opened only when the download returned data.
			if(data != null){
				fileStorage.openFile(PatientLabtestAddActivity.this, reportName);
			}
		}
		
	}
	
}
