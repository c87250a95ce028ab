/*
 * Keeps a patient's lab tests and test packages in memory and in the local database, and refreshes
 * them from the server with requests that send the newest last_timestamp stored on the device.
 * refreshForPatient starts the requests, and their callbacks parse the JSON and save rows through
 * MetropolisDatabase. Lab tests and packages are then merged into the in-memory lists and maps
 * through mergeLoadedData and addLabTest before the registered DataCallback listeners are told. A
 * lab result response leads on to a report request, which for one app package leads on to a
 * package attachment request. The write methods build request JSON and pass the server's answer to
 * a ResponseListener supplied by the caller, and all of them read the patientId field that
 * refreshForPatient sets.
 */
package com.selsadex.model;

import android.content.Context;
import android.os.Handler;

import com.selsadex.DataSource;
import com.selsadex.Logger;
import com.selsadex.analytics.Analytics;
import com.selsadex.callback.DataCallback;
import com.selsadex.controller.ApiRequestThread;
import com.selsadex.controller.ApiRequestThread.ResponseCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequests.ResponseListener;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SuggestionSource;
import com.selsadex.controller.reminders.ReminderAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientLabTestStore implements SuggestionSource, ResponseListener{
	public Context context;
	private AppPreferences apiController;
	public MetropolisDatabase database;
	private ApiClient sessionStore;
	private ReminderAlarmManager reminderManager;
	public long lastFetchId;
	public long patientId;
	public static final String TAG = PatientLabTestStore.class.getSimpleName();
	private String labLastTimestamp;
	private String labTestsJsonKey = "patientLabTests";
	private String testPackagesJsonKey = "patientTestPackages";
	private String testPackageLastTimestamp;
	
	/**
	 * addListener ignores a listener that is already present, so each one is notified once per
	 * event.
	 */
	private ArrayList<DataCallback> listeners = new ArrayList<DataCallback>(); 
	/**
	 * addLabTest puts each test both in labTests and in either activeLabTests or
	 * completedLabTests. completedLabTests also holds synthetic package report entries added by
	 * mergeLoadedData.
	 */
	public ArrayList<LabTest> labTests = new ArrayList<LabTest>();
	public ArrayList<LabTest> activeLabTests = new ArrayList<LabTest>();
	public ArrayList<LabTest> completedLabTests = new ArrayList<LabTest>();
	/**
	 * Dates are appended at the end while tests are inserted at the front, so a date's position
	 * need not match its test's position; removal matches dates by equality.
	 */
	public ArrayList<Date> activeLabTestDates = new ArrayList<Date>();
	public ArrayList<Date> completedLabTestDates = new ArrayList<Date>();
	/**
	 * Keyed by patientLabtestId; addLabTest uses it to replace a test already held under the same
	 * id.
	 */
	public LinkedHashMap<Long, LabTest> labTestsById = new LinkedHashMap<Long, LabTest>();
	/**
	 * Holds completed tests only; removeLabTest drops a group once it becomes empty.
	 */
	public LinkedHashMap<String, ArrayList<LabTest>> labTestsByOrderGroup = new LinkedHashMap<String, ArrayList<LabTest>>();
	private ArrayList<PatientTestPackage> testPackages = new ArrayList<PatientTestPackage>();
	/**
	 * Keyed by patientTestPackageId; mergeLoadedData uses it to replace a package already held
	 * under the same id.
	 */
	public LinkedHashMap<Long, PatientTestPackage> testPackagesById = new LinkedHashMap<Long, PatientTestPackage>();
	/**
	 * Holds one of the LoadStatus values; the refresh paths set LOADED when they finish and in the
	 * offline branch.
	 */
	public int loadStatus;
	
	/**
	 * Holds the int constants stored in loadStatus.
	 */
	public static final class LoadStatus {
		public final static int LOADED = 1;
		public final static int NOT_LOADED = 2;
		/** Set when a refresh from the server starts, so a second one is not started meanwhile. */
		public final static int LOADING = 3;
		private final static int[] VALUES = {LOADED, NOT_LOADED, LOADING};
		protected LoadStatus() {}
	}

	/**
	 * Looks up shared instances for the given context. The context's package name also decides
	 * whether the package-related requests run.
	 */
	public PatientLabTestStore(Context context) {
		this.context = context;
		apiController = AppPreferences.getInstance(this.context);
		database = MetropolisDatabase.getInstance(this.context);
		database.getDatabase();
		sessionStore = ApiClient.getInstance(this.context);
		reminderManager = ReminderAlarmManager.getInstance(this.context);
	}
	
	public void addListener(DataCallback listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(DataCallback listener) {
		listeners.remove(listener);
	}


	/**
	 * Sets patientId first, because every request and callback below reads the field rather than a
	 * parameter. With no network it skips the server and reports an empty OFFLINE load after one
	 * second.
	 */
	public void refreshForPatient(long patientId) {
		this.patientId = patientId;
		if (NetworkHelper.getInstance().isNetworkConnected(context)) {

		// This is the newest stored last_timestamp among the patient's lab tests.
		labLastTimestamp = database.getLastTimestamp("PatientLabtest", patientId);

		// This runs only for the checked package name; otherwise testPackageLastTimestamp keeps
		// whatever an earlier call left in it, which starts as null.
		if(this.context.getPackageName().equals("com.selsadex.metropolis"))
		testPackageLastTimestamp = database.getLastTimestamp("PatientTestPackage", patientId);
		JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("client","apa");
			paramJson.put("version","1.0");
			paramJson.put("patientId", patientId);
			// org.json drops a key whose value is put as null, so with no stored timestamp the
			// request carries no labLastTimestamp.
			paramJson.put("labLastTimestamp", labLastTimestamp);
			paramJson.put("testPackageLastTimestamp", testPackageLastTimestamp);
			// versionId is sent only when AppConstants.blankText has text other than whitespace.
			if(AppConstants.blankText!=null && AppConstants.blankText.trim().length()>0) {
				paramJson.put("versionId", AppConstants.blankText);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The response goes to parseLabTestResponse, which saves tests and packages and then
		// merges them into memory.
		new ApiRequestThread(context, paramJson, "getPatientLabTestAndTestPackageWithLastTimestamp",
				AppConstants.planReadPermission, new ResponseCallback() {
			@Override
			public void onResponse(String response) {
				parseLabTestResponse(response);
			}
		}).start();
		// MAX over no rows gives NULL, which simpleQueryForString returns as null.
		// resultLastTimestamp then stays null and no lastTimestamp key is sent.
		SQLiteStatement resultStatement = database.getDatabase().compileStatement(
				"select MAX(last_timestamp) from PatientLabtestResult where patient_id =" + this.patientId);
		String storedResultTimestamp;
		String resultLastTimestamp;
		if (resultStatement != null && (storedResultTimestamp = resultStatement.simpleQueryForString()) != null) {
			resultLastTimestamp = MetropolisDatabase.formatTimestamp(storedResultTimestamp);
		} else {
			resultLastTimestamp = null;
		}
		// The statement is closed after the read, whether or not a timestamp was found.
		if (resultStatement != null) resultStatement.close();
		JSONObject paramReportJson = new JSONObject();
		try {
			paramReportJson.put("lastTimestamp", resultLastTimestamp);
			paramReportJson.put("patientId", this.patientId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		new ApiRequestThread(context, paramReportJson, "getPatientLabTestResultWithLastTimestamp",
				AppConstants.planReadPermission, new ResponseCallback() {

			@Override
			public void onResponse(String response) {
				// Results are saved before fetchLabTestReports runs, so the report request follows
				// the results request instead of running beside it.
				parseLabResults(response);
				fetchLabTestReports();
			}
		}).start();

		if(this.context.getPackageName().equals("com.selsadex.metropolis")) {
			// The stored table timestamp is only logged here, because the next step discards it.
			String pendingLastTimestamp = database.getTableLastTimestamp("PatientPendingReport");
			Logger.log("TAG", "TIMESTAMP, PatientPendingReport = " + pendingLastTimestamp);

			// previous orders are always requested in full
			pendingLastTimestamp = null;
			JSONObject paramPendingJson = new JSONObject();
			try {
				paramPendingJson.put("lastTimestamp", pendingLastTimestamp);
				paramPendingJson.put("patientId", this.patientId);
				paramPendingJson.put("accountCode", AppConstants.emptyTextA);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			new ApiRequestThread(context, paramPendingJson, "getPreviousOrdersWithTimestamp",
					AppConstants.planReadPermission, new ResponseCallback() {
				@Override
				public void onResponse(String response) {
					// One outer try covers every entry, so a JSONException such as a missing
					// codeDescriptionList discards the whole response: nothing is saved and no
					// listener is notified.
					try {
						JSONArray jsonArray = new JSONArray(response);
						ArrayList<Observation> pendingReports = new ArrayList<Observation>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject pendingReportJson = jsonArray.getJSONObject(i);
							// Observation fields carry order columns: name holds the order group
							// number, unit the location, code the recommended date, category the
							// joined code descriptions, referenceRange the status, value the price
							// and description the lastTimestamp.
							Observation order = new Observation();
							order.name = pendingReportJson.optString("orderGroupNumber");
							order.unit = pendingReportJson.optString("locationName");
							order.code = pendingReportJson.optString("recommendedDate");
							JSONArray jArray = pendingReportJson.getJSONArray("codeDescriptionList");
							String orderCodeDescription = "";
							String codeText = "";
							// Joins descriptions with ", ", so ["A", "B", "C"] gives "A, B, C",
							// and an empty list gives "".
							for (int j = 0; j < jArray.length(); j++) {
								orderCodeDescription = jArray.getString(j);
								if (j == 0) {
									codeText = orderCodeDescription;
								} else {
									codeText = codeText + ", " + orderCodeDescription;
								}
							}
							order.category = codeText;
							order.referenceRange = pendingReportJson.optString("status");
							// Price is set only when the key exists; otherwise value keeps its
							// default.
							if (pendingReportJson.has("price")) {
								order.value = pendingReportJson.optDouble("price");
							}
							order.description = pendingReportJson.optString("lastTimestamp");
							pendingReports.add(order);
						}

						database.savePendingReports(pendingReports, PatientLabTestStore.this.patientId);
						loadStatus = LoadStatus.LOADED;
						ArrayList<LabTest> result = new ArrayList<LabTest>();
						ArrayList<PatientTestPackage> testpackage = new ArrayList<PatientTestPackage>();
						// Listeners get an empty list marked SERVER, because orders are saved but
						// not handed on in memory.
						notifyDataLoaded(result, DataSource.SERVER);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		} else {
			// The offline branch marks the data loaded without contacting the server or reading
			// the database.
			loadStatus = LoadStatus.LOADED;
			// new Handler() binds to the calling thread's Looper, so this branch needs a thread
			// that has one, such as the main thread. The empty OFFLINE notification runs there
			// after 1000 ms.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ArrayList<LabTest> result = new ArrayList<LabTest>();
					ArrayList<PatientTestPackage> testpackage = new ArrayList<PatientTestPackage>();
					notifyDataLoaded(result,DataSource.OFFLINE);
				}
			}, 1000);
		}
	}

	/**
	 * Each array entry becomes an Attachment2, and all of them are saved in one saveLabtestReports
	 * call. A bad entry is skipped by the inner catch, while a response that cannot be parsed
	 * saves nothing.
	 */
	private void parseLabReports(String response) {
		try {
			JSONArray jsonArray = new JSONArray(response);
			ArrayList<Attachment2> labTestReports = new ArrayList<Attachment2>();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jLabReport = jsonArray.getJSONObject(i);
					// Attachment2 fields carry report columns: timestamp holds patientLabtestId,
					// mimeType the report name, path the file extension and checksum the
					// lastTimestamp. ownerId is set to the current patientId.
					Attachment2 attachment = new Attachment2();
					attachment.id = jLabReport.optLong("patientLabtestReportId");
					attachment.timestamp = jLabReport.optLong("patientLabtestId");
					attachment.mimeType = jLabReport.optString("labReportName");
					attachment.fileName = jLabReport.optString("filename");
					attachment.size = jLabReport.optInt("fileSize");
					attachment.isDeleted = jLabReport.optBoolean("isDeleted");
					attachment.description = jLabReport.optString("comment");
					attachment.path = jLabReport.optString("fileExtension");
					attachment.checksum = jLabReport.optString("lastTimestamp");
					attachment.ownerId = patientId;
					Analytics.getInstance().log(context, "getPatientLabtestReportWithTimestamp : " +
							"patientLabtestReportId :" + jLabReport.optLong("patientLabtestReportId") + " " +
							"patientLabtestId :" + jLabReport.optLong("patientLabtestId") + " " +
							"lastTimestamp :" + jLabReport.optString("lastTimestamp") + " " +
							"patientId :" + patientId);
					labTestReports.add(attachment);
				} catch (Exception e) {
					// skip malformed report entries
				}
			}
			database.saveLabtestReports(labTestReports);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Requests lab test reports using the newest stored report timestamp for patientId. The
	 * response is parsed and saved before a second request fetches package attachments, which
	 * happens for the checked package name only, so the two requests run one after the other.
	 */
	final void fetchLabTestReports() {
		SQLiteStatement reportStatement = database.getDatabase().compileStatement(
				"select MAX(last_timestamp) from PatientLabtestReport where patient_id =" + patientId);
		String reportLastTimestamp = null;
		// A null statement or a NULL maximum leaves the timestamp null, so the key is left out of
		// the request.
		if (reportStatement != null) {
			String storedTimestamp = reportStatement.simpleQueryForString();
			reportStatement.close();
			if (storedTimestamp != null) {
				reportLastTimestamp = MetropolisDatabase.formatTimestamp(storedTimestamp);
			}
		}
		Logger.log("TAG", "TIMESTAMP, PatientLabtestReport  = " + reportLastTimestamp);
		final JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("lastTimestamp", reportLastTimestamp);
			paramJson.put("patientId", patientId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		new ApiRequestThread(context, paramJson, "getPatientLabtestReportWithTimestamp", AppConstants.planReadPermission, new ResponseCallback() {
			@Override
			public void onResponse(String response) {
				parseLabReports(response);
				if(context.getPackageName().equals("com.selsadex.metropolis")) {
					SQLiteStatement packageStatement = database.getDatabase().compileStatement(
							"select MAX(last_timestamp) from PatientTestPackageReport where patient_id=" + patientId);
					String packageLastTimestamp = null;
					if (packageStatement != null) {
						String storedTimestamp = packageStatement.simpleQueryForString();
						packageStatement.close();
						if (storedTimestamp != null) {
							packageLastTimestamp = MetropolisDatabase.formatTimestamp(storedTimestamp);
						}
					}
					Logger.log("TAG", "TIMESTAMP, PatientTestPackageReport  = " + packageLastTimestamp);
					// A new local object shadows the outer paramJson. Unlike in refreshForPatient,
					// versionId is put without a blank check, and a null blankText leaves the key
					// out.
					JSONObject paramJson = new JSONObject();
					try {
						paramJson.put("lastTimestamp", packageLastTimestamp);
						paramJson.put("patientId", patientId);
						paramJson.put("versionId", AppConstants.blankText);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					new ApiRequestThread(context, paramJson, "getObjectAttachmentForPatientWithTimestamp",
							AppConstants.planReadPermission, new ResponseCallback() {

						@Override
						public void onResponse(String response) {
							try {
								JSONArray jsonArray = new JSONArray(response);
								ArrayList<Appointment2> labTestReports = new ArrayList<Appointment2>();
								for (int i = 0; i < jsonArray.length(); i++) {
									try {
										JSONObject jLabReport = jsonArray.getJSONObject(i);
										// Appointment2 fields carry attachment columns: count
										// holds objectId, title the file name and subtitle the
										// file extension.
										Appointment2 attachment = new Appointment2();
										attachment.id = jLabReport.optLong("objectAttachmentId");
										attachment.count = jLabReport.optInt("objectId");
										attachment.objectTypeId = jLabReport.optInt("objectTypeId");
										attachment.encounterId = jLabReport.optInt("encounterId");
										attachment.title = jLabReport.optString("fileName");
										attachment.subtitle = jLabReport.optString("fileExtension");
										attachment.filePath = jLabReport.optString("filePath");
										attachment.isDeleted = jLabReport.optBoolean("isDeleted");
										attachment.lastTimestamp = jLabReport.optString("lastTimestamp");
										attachment.attachmentCategoryId = jLabReport.optInt("attachmentCategoryId");
										attachment.patientId = patientId;
										labTestReports.add(attachment);
									} catch (Exception e) {
										// skip malformed attachment entries
									}
								}

								// Saved in one call after the loop, so skipped entries are simply
								// absent.
								database.savePackageReports(labTestReports);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		}).start();
	}
	
	/**
	 * The last two steps run whether or not parsing succeeds: loadStatus becomes LOADED and
	 * mergeLoadedData gets whatever tests and packages were collected, possibly none.
	 */
	private void parseLabTestResponse(String response) {
		Logger.log("TAG", "RESPONSE of labtest = " + response);
		ArrayList<LabTest> result = new ArrayList<LabTest>();
		ArrayList<PatientTestPackage> testpackage = new ArrayList<PatientTestPackage>();
		try {
			JSONObject jsonObj = new JSONObject(response);
			JSONArray jsonArray = jsonObj.getJSONArray(labTestsJsonKey);
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonLabTest = jsonArray.getJSONObject(i);
					LabTest labTest = new LabTest();
					labTest.patientLabtestId = jsonLabTest.optLong("patientLabtestId");
					labTest.codeId = jsonLabTest.optString("codeId");
					labTest.description = jsonLabTest.optString("description");
					labTest.recommendedDate = jsonLabTest.optString("recommendedDate");
					labTest.isAbnormal = jsonLabTest.optBoolean("isAbnormal");
					labTest.lastTimestamp = jsonLabTest.optString("lastTimestamp");
					labTest.notes = jsonLabTest.optString("notes");
					labTest.isDeleted = jsonLabTest.optBoolean("isDeleted");
					labTest.labStatusId = jsonLabTest.optString("labStatusId");
					// recommendedBy keeps its default when the key is absent. orderGroupNumber is
					// read only when vendorCode is present, so a test without vendorCode keeps
					// LabTest's default order group.
					if(jsonLabTest.has("recommendedBy"))
					labTest.recommendedBy = jsonLabTest.optString("recommendedBy");
					if(jsonLabTest.has("vendorCode")){
						labTest.orderGroupNumber = jsonLabTest.optString("orderGroupNumber");
						labTest.vendorCode = jsonLabTest.optString("vendorCode");
					}
					
					// This lookup happens before saveLabtests below, so it still sees the row
					// previously stored on the device.
					LabTest existingTest = database.getLabtest(patientId, labTest.patientLabtestId);
					if(existingTest != null){
						// keep the reminder values of the locally stored lab test
						labTest.isReminderEnabled = existingTest.isReminderEnabled;
						labTest.canDisplayReminder = existingTest.canDisplayReminder;
					}
						
					// Tests with a blank labStatusId are neither saved nor merged. The id is
					// mapped through getMlovCode to a ResultStatus name; an unknown or null name
					// makes valueOf throw, and the inner catch skips that test.
					if(labTest.labStatusId!=null && labTest.labStatusId.trim().length() > 0)
					{
						labTest.status = LabTest.ResultStatus.valueOf(database.getMlovCode(labTest.labStatusId));
						result.add(labTest);
					}
					
				} catch (Exception e) {
					// skip malformed lab test entries
				}
			}
			// Saved before packages are parsed, so a missing packages array still leaves the lab
			// tests in the database and, through mergeLoadedData, in memory.
			database.saveLabtests(result, patientId);
			
			if(context.getPackageName().equals("com.selsadex.metropolis")) {
				JSONArray testpackageArray = jsonObj.getJSONArray(testPackagesJsonKey);
				for (int i = 0; i < testpackageArray.length(); i++) {
					try {
						JSONObject testPacakageJson = testpackageArray.getJSONObject(i);
						PatientTestPackage testPackages = new PatientTestPackage();
						testPackages.patientTestPackageId = testPacakageJson.optLong("patientTestPackageId");
						testPackages.testPackageId = testPacakageJson.optInt("testpackageId");
						// packageName comes from the local database by testpackageId, not from the
						// response.
						testPackages.packageName = database.getPackageName(testPacakageJson.optInt("testpackageId"));
						testPackages.setPatientId(patientId);
						testPackages.encounterId = testPacakageJson.optInt("encounterId");
						testPackages.onDate = testPacakageJson.optString("onDate");
						if (testPacakageJson.has("reportReceivedOn"))
							testPackages.reportReceivedOn = testPacakageJson.optString("reportReceivedOn");
						testPackages.lastTimestamp = testPacakageJson.optString("lastTimestamp");
						testPackages.isDeleted = testPacakageJson.optBoolean("isDeleted");
						Logger.log("TAG", "TIMESTAMP, lastTimestamp while adding from objec" + testPackages.lastTimestamp);
						testpackage.add(testPackages);
					} catch(Exception e){
						// skip malformed test package entries
					}
				}
				database.savePackages(testpackage, patientId, AppConstants.addAction);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loadStatus = LoadStatus.LOADED;
		mergeLoadedData(result, testpackage);
	}

	/**
	 * PatientRecord2 fields carry result columns: firstName holds testId, lastName testName, email
	 * observedValueType, phone the observed value, address the date and isActive isAbnormal.
	 * saveLabResults reads the same fields back, so the two methods must change together.
	 */
	private void parseLabResults(String response) {
		try {
			JSONArray jsonArray = new JSONArray(response);
			ArrayList<PatientRecord2> labResults = new ArrayList<PatientRecord2>();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonLabResult = jsonArray.getJSONObject(i);
					PatientRecord2 result = new PatientRecord2();
					result.patientLabtestResultId = jsonLabResult.optLong("patientLabtestResultId");
					result.patientLabtestId = jsonLabResult.optLong("patientLabtestId");
					result.firstName = jsonLabResult.optString("testId");
					result.isActive = jsonLabResult.optBoolean("isAbnormal");
					result.email = jsonLabResult.optString("observedValueType");
					result.patientId = patientId;
					String observedValue = "";
					// The numeric value wins when both are present; with neither, phone is "".
					if (jsonLabResult.has("observedValueNumber")) {
						observedValue = jsonLabResult.optString("observedValueNumber");
					} else if (jsonLabResult.has("observedValueText")) {
						observedValue = jsonLabResult.optString("observedValueText");
					}
					result.phone = observedValue;
					result.lastName = jsonLabResult.optString("testName");
					result.address = jsonLabResult.optString("date");
					labResults.add(result);
				} catch (Exception e) {
					// skip malformed result entries
				}
			}
			// Results are only saved here; they are not kept in memory or announced to listeners.
			database.saveLabtestResults(labResults);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * labTest.recommendedDate must be non-null, because a NullPointerException is not caught by
	 * the JSONException handler. replace removes every ".", so "p.m." becomes "pm".
	 */
	public void saveLabTest(LabTest labTest, ResponseListener listener) {
		JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("codeId", labTest.codeId);
			paramJson.put("codeDescription", labTest.description);
			paramJson.put("patientId", patientId);
			paramJson.put("recommendedDate", labTest.recommendedDate.replace(".", ""));
			paramJson.put("recommendedBy", labTest.recommendedBy);
			// A null or 0 id marks a new test, so no id is sent and lastTimestamp is cleared on
			// the object.
			if (labTest.patientLabtestId != null && labTest.patientLabtestId != 0) {
				paramJson.put("patientLabtestId", labTest.patientLabtestId);
			} else {
				labTest.lastTimestamp = null;
			}
			// The object is stamped with the store's patientId, the same one sent in the request.
			labTest.patientId = patientId;
			paramJson.put("labStatusId", labTest.labStatusId);
			if (labTest.notes != null && labTest.notes.trim().length() > 0) {
				paramJson.put("notes", labTest.notes);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply goes only to the given listener; the in-memory lists and the database are not
		// touched here.
		ApiRequests.sendAsync(context, paramJson,
				1, "addOrUpdatePatientLabtest",
				AppConstants.planWritePermission, TAG, true, com.android.volley.Request.Priority.IMMEDIATE, listener);
	}
	
	/**
	 * Sends only codeId, description, patientId and the date with dots removed for each test, with
	 * no ids, status or notes. An empty list sends an empty patientLabtests array.
	 */
	public void saveLabTestsBatch(final ArrayList<LabTest> labTests, ResponseListener listener) {
		JSONObject paramJson = new JSONObject();
		try {
			JSONArray jArray = new JSONArray();
			for(int i=0; i<labTests.size(); i++) {
				LabTest labTest = labTests.get(i);
				JSONObject labTestJson = new JSONObject();
				labTestJson.put("codeId", labTest.codeId);
				labTestJson.put("codeDescription", labTest.description);
				labTestJson.put("patientId", patientId);
				labTestJson.put("recommendedDate", labTest.recommendedDate.replace(".", ""));
				jArray.put(labTestJson);
			}
			paramJson.put("patientLabtests", jArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ApiRequests.sendAsync(context, paramJson,
				1, "addOrUpdateMultiplePatientLabtest",
				AppConstants.planWritePermission, TAG, true, com.android.volley.Request.Priority.IMMEDIATE, listener);
	}
	

	/**
	 * Only results with a non-empty observed value in phone are sent; for example, three results
	 * of which two are empty send one. If none remain, no request goes out and the listener is
	 * never called.
	 */
	public void saveLabResults(long labTestId, ArrayList<PatientRecord2> labResults, ResponseListener listener) {
		JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("patientLabtestId", labTestId);
			JSONArray jArray = new JSONArray();
			for (PatientRecord2 pr : labResults) {
				long id = pr.patientLabtestResultId;
				String value = pr.phone;
				if(value==null || value.equals(""))continue;
				JSONObject param = new JSONObject();
				// An id of 0 marks a new result, so the id key is left out.
				if (id != 0)
					param.put("patientLabtestResultId", id);
				param.put("testId", pr.firstName);
				param.put("observedValue", pr.phone);
				if(pr.email!=null && !pr.email.equals(""))
					param.put("observedValueType", pr.email);
				param.put("isAbnormal", pr.isActive);
				jArray.put(param);
			}
			if(jArray.length()>0){
			paramJson.put("patientLabtestResults", jArray);
			ApiRequests.sendAsync(context, paramJson, 1,
					"addOrUpdateMultiplePatientLabtestResult", AppConstants.planWritePermission,
					TAG, true, com.android.volley.Request.Priority.IMMEDIATE, listener);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onSuccess(String response, String method) {
		// Dispatches on the API method name and ignores names it does not know. For results, this
		// path starts fetchLabTestReports before parsing, whereas the refreshForPatient callback
		// saves the results first.
		if (method.equals("getPatientLabTestAndTestPackageWithLastTimestamp")) {
			parseLabTestResponse(response);
		} else if (method.equals("deletePatientLabtest")) {
			// nothing to do after a delete
		}else if (method.equals("getPatientLabtestReportWithTimestamp")){
			parseLabReports(response);
		}else if (method.equals("getPatientLabTestResultWithLastTimestamp")) {
			fetchLabTestReports();

			Logger.log("TAG", "DATA, data = " + response);
			parseLabResults(response);
		}
	}

	@Override
	public void onError(com.android.volley.VolleyError error) {
	}

	@Override
	public ArrayList<LabTest> getSuggestions(Context context, String text) {
		ArrayList<LabTest> suggestions = new ArrayList<LabTest>();

		JSONObject searchParams = new JSONObject();
		try {
			searchParams.put("searchQuery", text);
			// Starts at result 0 and asks for at most AppConstants.twentyValue results, sent as a
			// string.
			searchParams.put("lastSearchResultNo", 0);
			searchParams.put("maxNoOfSearchResult", AppConstants.twentyValue
					+ "");
			searchParams.put("isWithoutSpeciality", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String response;
		response = ApiRequests.sendSync(this.context, searchParams,
				"searchLabtestFromView",
				AppConstants.planReadPermission, TAG, com.android.volley.Request.Priority.IMMEDIATE);
		if (response == null || response.equals("")) {
			return suggestions;
		}
		try {
			JSONObject responseObject = new JSONObject(response);
			JSONArray respArray = responseObject.getJSONArray("docFavCodes");
			for (int i = 0; i < respArray.length(); i++) {
				JSONObject record = respArray.getJSONObject(i);
				LabTest labTest = new LabTest();
				labTest.code = record.optString("code");
				labTest.codeId = record.optString("codeId");
				labTest.description = record.optString("description");
				labTest.isFavorite = record.optBoolean("isFavorite");
				labTest.codeTypeId = record.optString("codeTypeId");
				labTest.scoreValue = record.optString("scoreValue");
				labTest.userId = record.optString("userId");
				suggestions.add(labTest);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return suggestions;
		
	}
	
	/**
	 * Lab tests go through addLabTest. For the checked package name, each package replaces any
	 * held package with the same id, and a package not marked deleted is also shown as a synthetic
	 * completed entry. Listeners receive only loadedTests, not the packages.
	 */
	public void mergeLoadedData(ArrayList<LabTest> loadedTests, ArrayList<PatientTestPackage> loadedPackages){
		for(LabTest labTest : loadedTests)
			addLabTest(labTest);
		if(context.getPackageName().equals("com.selsadex.metropolis")) {
			for (PatientTestPackage testpackage : loadedPackages) {
				// Removing the old package and its synthetic report first keeps one entry per id;
				// a package marked deleted is therefore only removed.
				if (testPackagesById.containsKey(testpackage.patientTestPackageId)) {
					PatientTestPackage existingTestpackage = testPackagesById.get(testpackage.patientTestPackageId);
					testPackages.remove(existingTestpackage);
					testPackagesById.remove(existingTestpackage.patientTestPackageId);
					removePackageReport(existingTestpackage);
				}
				if (!testpackage.isDeleted) {
					testPackages.add(0, testpackage);
					testPackagesById.put(testpackage.patientTestPackageId, testpackage);
					// The synthetic LabTest puts the package id in patientLabtestId and the
					// encounterId, as a string, in codeTypeId, and removePackageReport finds it by
					// the TEST_PACKAGE_REPORT code. It goes into completedLabTests only, not into
					// labTests, labTestsById or the order groups.
					LabTest packageReport = new LabTest();
					packageReport.patientId = testpackage.patientId;
					packageReport.patientLabtestId = testpackage.patientTestPackageId;
					packageReport.codeId = String.valueOf(testpackage.testPackageId);
					packageReport.description = testpackage.packageName;
					packageReport.codeTypeId = String.valueOf(testpackage.encounterId);
					packageReport.recommendedDate = testpackage.onDate;
					packageReport.lastTimestamp = testpackage.lastTimestamp;
					packageReport.isDeleted = testpackage.isDeleted;
					packageReport.code = "TEST_PACKAGE_REPORT";
					Date getDate = AppUtils.parseDate(testpackage.onDate, "dd MMM, yyyy hh:mm:ss a");
					completedLabTests.add(0, packageReport);
					completedLabTestDates.add(getDate);
				}
			}
		}
		notifyDataLoaded(loadedTests, DataSource.SERVER);
	}

	/**
	 * Both the marker code and the id must match, so a real lab test with the same numeric id is
	 * left alone. Only the first match is removed, and its date is removed by value after parsing
	 * the package's onDate.
	 */
	private void removePackageReport(PatientTestPackage testpackage) {
		for (int i = 0; i < completedLabTests.size(); i++) {
			LabTest report = completedLabTests.get(i);
			if ("TEST_PACKAGE_REPORT".equals(report.code)
					&& Long.valueOf(testpackage.patientTestPackageId).equals(report.patientLabtestId)) {
				completedLabTests.remove(i);
				completedLabTestDates.remove(AppUtils.parseDate(testpackage.onDate, "dd MMM, yyyy hh:mm:ss a"));
				return;
			}
		}
	}
	
	/**
	 * A test marked deleted changes nothing here. Otherwise any held test with the same id is
	 * removed first, so each id appears once, and the new test is inserted at the front.
	 */
	public void addLabTest(LabTest labTest){
		if (!labTest.isDeleted) {
			if (labTestsById.containsKey(labTest.patientLabtestId)) {
				LabTest existingTest = labTestsById.get(labTest.patientLabtestId);
				removeLabTest(existingTest);
			}
			labTests.add(0, labTest);
			labTestsById.put(labTest.patientLabtestId, labTest);
			Date getDate = AppUtils.parseDate(labTest.recommendedDate,"dd MMM, yyyy hh:mm:ss a");
				//activeLabTests and completedLabTests
			boolean completed = labTest.status == LabTest.ResultStatus.COMPL || labTest.status == LabTest.ResultStatus.RCE;
			if(completed) {
				completedLabTests.add(0, labTest);
				completedLabTestDates.add(getDate);
			} else {
				activeLabTests.add(0, labTest);
				activeLabTestDates.add(getDate);
			}
			// Only completed tests are grouped by order: the groups are the completed reports.
			// LinkedHashMap accepts a null key, so tests without an orderGroupNumber share a
			// single group.
			if (completed) {
				ArrayList<LabTest> labTestGrouped = labTestsByOrderGroup.get(labTest.orderGroupNumber);
				if (labTestGrouped == null) {
					labTestGrouped = new ArrayList<LabTest>();
				}
				labTestGrouped.add(labTest);
				// The put is needed for a newly created group; for an existing group it stores the
				// same list again.
				labTestsByOrderGroup.put(labTest.orderGroupNumber, labTestGrouped);
			}
		}
	}
	
	/**
	 * Removes the test from every collection and drops a group left empty, so no key maps to an
	 * empty list. Dates are removed by value after reparsing recommendedDate, taking the first
	 * equal Date from each date list.
	 */
	public void removeLabTest(LabTest labTest) {
		labTests.remove(labTest);
		labTestsById.remove(labTest.patientLabtestId);
		ArrayList<LabTest> labTestGrouped = labTestsByOrderGroup.get(labTest.orderGroupNumber);
		if (labTestGrouped != null) {
			labTestGrouped.remove(labTest);
			if (labTestGrouped.isEmpty()) labTestsByOrderGroup.remove(labTest.orderGroupNumber);
		}
		completedLabTests.remove(labTest);
		activeLabTests.remove(labTest);
		
		Date getDate = AppUtils.parseDate(labTest.recommendedDate, "dd MMM, yyyy hh:mm:ss a");
		completedLabTestDates.remove(getDate);
		activeLabTestDates.remove(getDate);
	}
	
	/**
	 * Calls every registered listener in order of registration, directly on the calling thread.
	 */
	public void notifyDataLoaded(ArrayList<LabTest> data, int source) {
		Logger.log("TAG", "Pattern, notifying data load");
		for (DataCallback listener : listeners)
			listener.onPageLoaded(data, source);
	}
	
	/**
	 * Passes lab results to each listener's onItemsLoaded; LabResultListener calls this after
	 * parsing.
	 */
	public void notifyResultsLoaded(ArrayList<PatientRecord2> data) {
		for (DataCallback listener : listeners)
			listener.onItemsLoaded(data);
	}

}
