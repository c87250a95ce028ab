/*
 * Android Application object that, in onCreate, picks per-package constants and the database file,
 * sets the database password, builds an AES key, creates the per-patient caches and starts an
 * analytics tracker, and exposes itself through a static instance. Most record getters share one
 * pattern: look up a map keyed by patient id, and on a miss read the rows of the matching
 * SQLCipher table into a model and store it. Then, unless the model's state field already holds
 * the value the getter assigns, they set that value and start a request carrying the last stored
 * timestamp. The clear methods store null so the next getter call reloads from the database.
 * Volley requests go through a queue built lazily with a custom TLS socket factory. Because
 * onCreate creates the maps and sets the database name and password, the getters need it to have
 * run.
 */
package com.selsadex;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.selsadex.analytics.Analytics;
import com.selsadex.controller.ApiRequestThread;
import com.selsadex.controller.ApiRequests;
import com.selsadex.locale.AppLocale;
import com.selsadex.model.AllergyManager;
import com.selsadex.model.Allergy;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.AppointmentManager;
import com.selsadex.model.Attachment;
import com.selsadex.model.CareTeamManager;
import com.selsadex.model.CareTeamMember;
import com.selsadex.model.ClinicalRecord;
import com.selsadex.model.DiagnosisCache;
import com.selsadex.model.DiagnosisModel;
import com.selsadex.model.DiagnosisModelResponseCallback;
import com.selsadex.model.DocumentManager;
import com.selsadex.model.Document2;
import com.selsadex.model.Alarm;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.LabTest;
import com.selsadex.model.LabTestCache;
import com.selsadex.model.Medication;
import com.selsadex.model.MedicationCache;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.PatientTestPackage;
import com.selsadex.model.Prescription;
import com.selsadex.model.Vital;
import com.selsadex.model.VitalsModel;
import com.selsadex.model.VitalsModelResponseCallback;
import com.selsadex.model.entity.Element2;
import com.selsadex.view.PatientRegistration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class holding the shared database, the request queue and the per-patient record caches.
 */
public class CoreSystemContext extends Application {
	
	/**
	 * Set by the constructor; getInstance returns it and copyDatabaseFromAssets reads it, so both
	 * depend on the platform having already constructed the application.
	 */
	private static CoreSystemContext instance;

	/**
	 * Built by createSecretKey whenever it is null; AppPreferences encrypts the saved password with it.
	 */
	public static SecretKeySpec secretKey ;
	/**
	 * Shared database helper; most getters reassign it from MetropolisDatabase.getInstance(this)
	 * before querying, while getPatientVitals queries through it as it stands and initHelpshift
	 * fetches it only when null.
	 */
	public MetropolisDatabase databaseHelper;

	/**
	 * This map and the seven below hold one model per patient id. The getters treat a missing key
	 * and a stored null alike and rebuild from the database, which is how the clear methods,
	 * storing null, force a reload while keeping the key.
	 */
	private HashMap<Long, MedicationCache> medicationsCache;
	private HashMap<Long, AllergyManager> allergiesCache;
	private HashMap<Long, DiagnosisModel> problemsCache;
	private HashMap<Long, VitalsModel> vitalsCache;
	private HashMap<Long, AppointmentManager> appointmentsCache;
	private HashMap<Long, LabTestCache> imagingCache;
	private HashMap<Long, PatientLabTestStore> labTestsCache;
	private HashMap<Long, DocumentManager> documentsCache;
	private HashMap<Long, Object> objectCache;
	private HashMap<Long, DiagnosisCache> pendingItems;

	/**
	 * A single care team, not keyed by patient: getCareTeam rebuilds it only when it is null or
	 * empty, so a later call for another patient id returns the members already loaded, while the
	 * sync request is sent with the new id.
	 */
	private CareTeamManager careTeam;

	/**
	 * Rebuilt by getFamilyList when null or empty; the request that fills it is sent only at that
	 * rebuild.
	 */
	public FamilyMemberManager familyList;
	/**
	 * Boxed Boolean starting at false; setRequestsEnabled accepts null, and callers that unbox the
	 * result of getRequestsEnabled would then throw NullPointerException.
	 */
	protected Boolean requestsEnabled = false;

	/**
	 * Static flag starting at true; onTrimMemory sets it to true again when it receives level 20.
	 */
	public static boolean memoryTrimmed = true;

	/**
	 * True after a logout until the next successful login.
	 */
	public boolean loggedOut;

	private String helpshiftKey, helpshiftDomain, helpshiftAppId;

	/**
	 * Last id handed out by nextAlarmRequestId; 0 means the counter has not yet been seeded from
	 * the ReminderTime table in this process.
	 */
	private int alarmRequestId;

	/**
	 * Null until the first addToRequestQueue call, which creates it with a HurlStack using the
	 * socket factory from createSslSocketFactory.
	 */
	public RequestQueue requestQueue;

	public byte[] imageBytes = null;
	public boolean flagTwo;
	public boolean flagOne;
	public Integer cachedInteger;

	public Element2 documentHolder;
	public ArrayList<Attachment> pendingRequests;
	public LabTest labTestContainer;
	public Prescription imagingHolder;
	public PatientRegistration viewSecond;
	public PatientRegistration viewFirst;
	public CareTeamMember careTeamHolder;
	/**
	 * Reports of one patient at a time, keyed by patient_radiology_report_id;
	 * imagingReportsPatientId records which patient they belong to so getImagingReports can tell
	 * when to reload.
	 */
	public LinkedHashMap<Long, ClinicalRecord> imagingReports;
	private long imagingReportsPatientId;

	/**
	 * Opens the file with MetropolisDatabase.databasePassword, which onCreate assigns. Calling this
	 * earlier opens it with whatever value that field held before.
	 */
	public static SQLiteDatabase createDatabase(File databaseFile,
			SQLiteDatabaseHook hook) {
		
		Logger.debug("TAG", "Entered ZeteticApplication::createDatabase");
		
		Logger.debug("TAG", "Before SQLiteDatabase.openOrCreateDatabase");
		// The hook is handed to SQLCipher, which calls its preKey and postKey methods around
		// applying the password; the file is created if it does not exist.
		return SQLiteDatabase.openOrCreateDatabase(databaseFile.getPath(),
				MetropolisDatabase.databasePassword, null, hook);
	}

	/**
	 * Copies the asset named name byte for byte into the app's database path under the same name,
	 * replacing any file already there because FileOutputStream truncates it. Needs the static
	 * instance set by the constructor; a read or write error propagates as IOException.
	 */
	public static void copyDatabaseFromAssets(String name) throws IOException {
		
		InputStream myInput = instance.getAssets().open(name);
	    File file = getInstance().getDatabasePath(name);
	    OutputStream myOutput = new FileOutputStream(file);

	    byte[] buffer = new byte[4096];
	    int length;
	    // read returns -1 at the end of the stream, which ends the loop; each pass writes only the
	    // count actually read, so a final chunk of, say, 1000 of 4096 bytes is copied without the
	    // stale rest of the buffer.
	    while ((length = myInput.read(buffer)) > 0) {
	        myOutput.write(buffer, 0, length);
	    }
	    myInput.close();
	    myOutput.flush();
	    myOutput.close();
	}

	/**
	 * Returns the object stored by the constructor, or null before the platform has created the
	 * application.
	 */
	public static CoreSystemContext getInstance(){
	    return instance;
	}

    public CoreSystemContext(){
        // Writing the static through this works because instance is static; the platform creates
        // the Application once per process, so this runs once per process.
        this.instance = this;
    }

	/**
	 * Builds the socket factory for the Volley stack from AppUtils.getTrustManagers. On API 19 and
	 * lower it first asks Google Play services to update the security provider and requests
	 * TLSv1.2 by name; newer levels use the generic TLS context. Each listed exception is only
	 * printed, and the method then returns null, in which case HurlStack leaves the connection's
	 * default factory in place.
	 */
	private SSLSocketFactory createSslSocketFactory() {
       
		SSLSocketFactory sslSocketFactory = null;
		TrustManager[] trustManagers = AppUtils.getTrustManagers();
		SSLContext context = null;
        try {
            if (Build.VERSION.SDK_INT <= 19) {
                // installIfNeeded blocks while it updates the provider and throws the two Play
                // services exceptions caught below when it cannot.
                ProviderInstaller.installIfNeeded(getApplicationContext());
                context = SSLContext.getInstance("TLSv1.2");
            } else {
                context = SSLContext.getInstance("TLS");
            }
            SSLContext sslContext = context;
            // Null key managers and random source make init use the platform defaults; only the
            // trust managers are supplied.
            sslContext.init(null, trustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
	}

	/**
	 * Generates a 128-bit AES key once and caches it in secretKey, using a SHA1PRNG SecureRandom
	 * seeded with the bytes of a fixed string. Later calls return the cached key without
	 * regenerating it. Any exception is logged and the current secretKey is returned, which is
	 * null if no key was ever built, so callers must handle null.
	 */
	public static SecretKeySpec createSecretKey() {
        try {
            if (secretKey == null) {
                String baseString = "DATABASE_KEY_SEED_PLACEHOLDER";
                SecureRandom e = SecureRandom.getInstance("SHA1PRNG");
                e.setSeed(baseString.getBytes());
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128, e);
                secretKey = new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
            }
        } catch (Exception e) {
            Logger.error("XtrAPI", "AES secret key spec error");
        }
        return secretKey;
	}

	/**
	 * Returns the lab test store of a patient, rebuilding it when missing or empty from
	 * getLabtests and, for one package only, from PatientTestPackage rows, merged by
	 * mergeLoadedData. It then starts refreshForPatient unless loadStatus is already LOADING, and
	 * returns the store whether or not a refresh began.
	 */
	public final PatientLabTestStore loadLabTests(Context appContext, long patientId) {
		PatientLabTestStore labTestStore;
		labTestStore = this.labTestsCache.get(patientId);
		databaseHelper = MetropolisDatabase.getInstance(this);
		databaseHelper.getDatabase();
		// A store that exists but holds no lab tests is rebuilt too, so an empty cached result is
		// reread from the database on each call.
		if (labTestStore == null || labTestStore.labTests.size() == 0) {
			labTestStore = new PatientLabTestStore(appContext);
			// Only this package also reads PatientTestPackage rows; the other branch merges the
			// lab tests with an empty package list.
			if (this.getPackageName().equals("com.selsadex.metropolis")) {
				ArrayList<LabTest> standardTests = this.databaseHelper.getLabtests(patientId);
				MetropolisDatabase database = this.databaseHelper;
				ArrayList<PatientTestPackage> testPackages = new ArrayList<PatientTestPackage>();
				// Deleted rows and rows without a last_timestamp are left out of the package list.
				String packageQuery = "select * from PatientTestPackage where patient_id = " + patientId
						+ " and is_deleted = 0 and last_timestamp IS NOT NULL";
				Cursor cursor = database.getDatabase().rawQuery(packageQuery, null);
				if (cursor.moveToFirst()) {
					do {
						PatientTestPackage testPackage = new PatientTestPackage();
						// Each column is looked up by name on every row; a name missing from the
						// table gives index -1 and makes the getter throw.
						testPackage.patientTestPackageId = cursor.getLong(cursor.getColumnIndex("patient_test_package_id"));
						testPackage.testPackageId = cursor.getInt(cursor.getColumnIndex("test_package_id"));
						testPackage.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
						testPackage.setPatientId(cursor.getLong(cursor.getColumnIndex("patient_id")));
						testPackage.encounterId = cursor.getInt(cursor.getColumnIndex("encounter_id"));
						testPackage.onDate = cursor.getString(cursor.getColumnIndex("ondate"));
						testPackage.reportReceivedOn = cursor.getString(cursor.getColumnIndex("reportReceivedOn"));
						testPackage.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
						testPackage.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) != 0;
						testPackages.add(testPackage);
					} while (cursor.moveToNext());
				}
				cursor.close();
				labTestStore.mergeLoadedData(standardTests, testPackages);
			} else {
				ArrayList<LabTest> standardTests = this.databaseHelper.getLabtests(patientId);
				ArrayList<PatientTestPackage> testPackages = new ArrayList<PatientTestPackage>();
				labTestStore.mergeLoadedData(standardTests, testPackages);
			}

			this.labTestsCache.put(patientId, labTestStore);
		}

		// Both branches start a refresh unless one is already marked LOADING; the state is set
		// before refreshForPatient, so later calls skip the refresh while it stays LOADING.
		if(this.getPackageName().equals("com.selsadex.metropolis")) {
			int testCount= this.databaseHelper.countNullTimestamps("PatientLabtest", patientId);
			if (testCount <= 0) {
				this.databaseHelper.countNullTimestamps("PatientTestPackage", patientId);
			}
			if (labTestStore.loadStatus != PatientLabTestStore.LoadStatus.LOADING) {
				labTestStore.loadStatus = PatientLabTestStore.LoadStatus.LOADING;
				labTestStore.refreshForPatient( patientId);
			}
		} else {
			this.databaseHelper.countNullTimestamps("PatientLabtest", patientId);
			if (labTestStore.loadStatus != PatientLabTestStore.LoadStatus.LOADING) {
				labTestStore.loadStatus = PatientLabTestStore.LoadStatus.LOADING;
				labTestStore.refreshForPatient( patientId);
			}
		}
		return labTestStore;
	}

	/**
	 * Returns the family member list, building a new FamilyMemberManager only when none exists or
	 * it holds no members, and only then sending getFamilyListWithDetails with the manager as the
	 * response target. A non-empty list is returned without any request.
	 */
	public final FamilyMemberManager getFamilyList(final Context appContext) {
		if (this.familyList == null || this.familyList.members.size() == 0) {
			this.familyList = new FamilyMemberManager(appContext);
			// A freshly built manager is marked STATE_TWO before sending, so the request goes out
			// at most once per rebuild, and not at all if the constructor already set STATE_TWO.
			if (this.familyList.status != FamilyMemberManager.ListMode.STATE_TWO) {
				this.familyList.status = FamilyMemberManager.ListMode.STATE_TWO;

				FamilyMemberManager manager = this.familyList;
				JSONObject requestObject = new JSONObject();
				try {
					requestObject.put("client", "apa");
					requestObject.put("version", "1.0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ApiRequests.sendAsync(manager.context, requestObject, 0, "getFamilyListWithDetails", AppConstants.patientAppName, FamilyMemberManager.TAG, true, Request.Priority.IMMEDIATE, manager);
			}
		}

		return familyList;
	}

	public final Boolean getRequestsEnabled() {
		return requestsEnabled;
	}

	/**
	 * Stores null instead of removing the key; getPatientMedications treats null as missing and
	 * rebuilds from the database on its next call.
	 */
	public final void clearMedicationsCache(long patientId) {
		this.medicationsCache.put(patientId, null);
	}

	/**
	 * Tags, logs and queues a Volley request, creating the shared queue on first use.
	 */
	public final <T> void addToRequestQueue(Request<T> req, String tag) {
		// TextUtils.isEmpty is true for null as well, so both a null and an empty tag fall back to
		// XtrAPI.
		req.setTag(TextUtils.isEmpty(tag) ? "XtrAPI" : tag);
		VolleyLog.d("Adding request to queue: %s", req.getUrl());
		// Response caching is turned off for each request, whatever the caller set on it.
		req.setShouldCache(false);
		// Building the queue here means the socket factory, and on old API levels the provider
		// update, are done only when the first request is queued.
		if (this.requestQueue == null) {
			Context ctx = this.getApplicationContext();
			SSLSocketFactory socketFactory = this.createSslSocketFactory();
			com.android.volley.toolbox.HurlStack stack = new com.android.volley.toolbox.HurlStack(null, socketFactory);
			this.requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(ctx, stack);
		}
		this.requestQueue.add(req);
	}

	public final void setRequestsEnabled(Boolean flag) {
		requestsEnabled = flag;
	}

	/**
	 * Returns the imaging cache of a patient, building it on a miss from PatientImaging rows
	 * mapped into Prescription objects, then requests getPatientRadiologyWithTimestamp on an
	 * ApiRequestThread unless loadState is already FAILED. Unlike loadLabTests, a cached but empty
	 * entry is kept as is.
	 */
	public final LabTestCache getPatientImaging(Context appContext, long patientId) {
		LabTestCache labTestCache = this.imagingCache.get(patientId);
		this.databaseHelper = MetropolisDatabase.getInstance(this);
		if (labTestCache == null) {
			labTestCache = new LabTestCache(appContext);

			MetropolisDatabase database = this.databaseHelper;
			ArrayList<Prescription> dataMapList = new ArrayList<Prescription>();
			String prescriptionQuery = "select * from PatientImaging where patient_id = " + patientId + " and is_deleted = 0";
			Cursor cursor = database.getDatabase().rawQuery(prescriptionQuery, null);
			if (cursor.moveToFirst()) {
				do {
					Prescription prescription = new Prescription();
					prescription.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
					prescription.codeId = cursor.getLong(cursor.getColumnIndex("code_id"));
					prescription.code = cursor.getLong(cursor.getColumnIndex("code"));
					prescription.codeTypeId = cursor.getLong(cursor.getColumnIndex("code_type_id"));
					prescription.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
					prescription.description = cursor.getString(cursor.getColumnIndex("description"));
					prescription.title = cursor.getString(cursor.getColumnIndex("title"));
					prescription.scoreValue = cursor.getLong(cursor.getColumnIndex("score_value"));
					prescription.patientRadiologyId = cursor.getLong(cursor.getColumnIndex("patient_radiology_id"));
					prescription.patientRadiologyReportId = cursor.getLong(cursor.getColumnIndex("patient_radiology_report_id"));
					prescription.patientRadiologyStatusId = cursor.getLong(cursor.getColumnIndex("patient_radiology_status_id"));
					prescription.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) != 0;
					prescription.isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) != 0;
					prescription.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
					prescription.onDate = cursor.getString(cursor.getColumnIndex("ondate"));
					prescription.recommendedBy = cursor.getString(cursor.getColumnIndex("recommended_by"));
					prescription.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) != 0;
					// can_display_reminder counts only when exactly 1, while the other flags here
					// accept any nonzero value; a stored 2 gives false here but true for
					// is_favorite.
					prescription.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1;
					dataMapList.add(prescription);
				} while (cursor.moveToNext());
			}

			cursor.close();
			labTestCache.addLabTests(dataMapList);

			this.imagingCache.put(patientId, labTestCache);
		}
		this.databaseHelper.countNullTimestamps("PatientImaging", patientId);
		// The state named FAILED is used as the marker here: it is set before the request starts,
		// so later calls skip the request while loadState stays FAILED.
		if ( labTestCache.loadState != LabTestCache.LoadState.FAILED) {
			labTestCache.loadState = LabTestCache.LoadState.FAILED;
			labTestCache.patientId = patientId;
			LabTestCache labTestCache2 = labTestCache;
			// encounterId is filled with the last stored PatientImaging timestamp, which becomes
			// lastTimestamp in the request below.
			labTestCache2.encounterId = labTestCache2.database.getLastTimestamp("PatientImaging", patientId);
			String patientIDToken = "TOKEN";
			labTestCache.requestController.getString(patientIDToken);

			JSONObject requestObject = new JSONObject();
			try {
				requestObject.put("patientId", patientId);
				// lastTimestamp is sent only when a stored value exists and is non-empty;
				// otherwise the request carries patientId alone.
				if (labTestCache.encounterId != null && !labTestCache.encounterId.equals("")) {
					requestObject.put("lastTimestamp", labTestCache.encounterId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String method = "getPatientRadiologyWithTimestamp";
			String organizationId = AppConstants.patientAppName;
			LabTestCache.ResponseForwarder requestHandlerController = new LabTestCache.ResponseForwarder(labTestCache);
			ApiRequestThread imagingRequest = new ApiRequestThread(labTestCache.appContext,  requestObject, method, organizationId, requestHandlerController);
			imagingRequest.start();
		}
		return labTestCache;
	}

	/**
	 * Same null marking as clearMedicationsCache; loadLabTests rebuilds this patient's store on
	 * its next call.
	 */
	public final void clearLabTestsCache(long patientId) {
		this.labTestsCache.put(patientId, null);
	}

	/**
	 * Returns the care team, filling it from CareTeam rows whose user_id equals patientId when it
	 * is null or empty, then sends getcareTeamWithTimeStamp with the person id and the newest
	 * stored timestamp unless responseStatus already equals STATUS_FAILURE.
	 */
	public final CareTeamManager getCareTeam(Context appContext, long patientId) {
		databaseHelper = MetropolisDatabase.getInstance(this);
		if (this.careTeam == null
				|| this.careTeam.careTeam.size() == 0)  {
			this.careTeam = new CareTeamManager(appContext);
			CareTeamManager careTeamManager =this.careTeam;
			MetropolisDatabase dbHandler = this.databaseHelper;
			ArrayList<CareTeamMember> membersList = new ArrayList<>();
			String queryString = "select * from CareTeam where user_id = "
					+ patientId + " and is_deleted = 0 and last_timestamp IS NOT NULL";
			Cursor cursor = dbHandler.getDatabase().rawQuery(
					queryString, null);

			if (cursor.moveToFirst()) {
				do {
					CareTeamMember member = new CareTeamMember();
					member.userId = cursor.getLong(cursor
							.getColumnIndex("user_id"));
					member.doctorId = cursor.getLong(cursor.getColumnIndex("doctor_id"));
					member.doctorUserId = cursor.getLong(cursor.getColumnIndex("doctor_user_id"));
					member.personId = cursor.getLong(cursor.getColumnIndex("person_id"));
					member.doctorSpecializationId = cursor.getLong(cursor.getColumnIndex("doctor_specialization_id"));
					member.firstName = cursor.getString(cursor.getColumnIndex("fname"));
					member.lastName = cursor.getString(cursor.getColumnIndex("lname"));
					member.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) != 0;
					member.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
					member.specialization = cursor.getString(cursor.getColumnIndex("specialization"));
					// has_photo and is_from_selsadex count only when exactly 1, not for any
					// nonzero value.
					member.hasPhoto = cursor.getInt(cursor.getColumnIndex("has_photo")) == 1;
					member.isFromSelsadex = cursor.getInt(cursor.getColumnIndex("is_from_selsadex")) == 1;
					member.imageBytes = cursor.getBlob(cursor.getColumnIndex("profile_image"));
					member.personCareTeamId = cursor.getLong(cursor.getColumnIndex("person_care_team_id"));
					membersList.add(member);
				} while (cursor.moveToNext());
			}

			cursor.close();
			careTeamManager.notifyLoaded(membersList);
		}

		// STATUS_FAILURE serves as the marker: it is set before the request, so later calls skip
		// the request while responseStatus keeps that value.
		if (this.careTeam.responseStatus != CareTeamManager.ResultCode.STATUS_FAILURE) {
			this.careTeam.responseStatus = CareTeamManager.ResultCode.STATUS_FAILURE;
			CareTeamManager careTeamManager = this.careTeam;
			careTeamManager.personId = patientId;
			JSONObject requestObject = new JSONObject();
			try {
				String latestTimestamp = null;
				MetropolisDatabase database = careTeamManager.dbHelper;
				Long owner;
				owner = careTeamManager.personId;
				// MAX over no rows gives NULL, so latestTimestamp stays null for a person with no
				// stored members; org.json's put with a null value removes the key, so
				// lastTimestamp is then left out of the request.
				String sql = "select MAX(last_timestamp) from CareTeam where user_id = " + owner;
				SQLiteStatement statement = database.getDatabase().compileStatement(sql);
				String timestampValue = "";
				if(statement != null) {
					timestampValue = statement.simpleQueryForString();
					if (timestampValue != null) {
						latestTimestamp = MetropolisDatabase.formatTimestamp(timestampValue);
					}
					statement.close();
				}
				Logger.debug("TAG", "Timestamp object = " + latestTimestamp);
				requestObject.put("client", "apa");
				requestObject.put("version", "1.0");
				requestObject.put("personId", careTeamManager.personId);
				requestObject.put("lastTimestamp", latestTimestamp);
				Logger.debug("TAG", "Requested object = " + requestObject);
				String requestHandlerName = "getcareTeamWithTimeStamp";
				String appName = AppConstants.patientAppName;
				Request.Priority builtInPriority = Request.Priority.HIGH;
				ApiRequests.sendAsync(careTeamManager.context, requestObject, 0, requestHandlerName, appName, CareTeamManager.TAG, true, builtInPriority, careTeamManager);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this.careTeam;
	}

	/**
	 * Reads three account config values from the database, opening it first if databaseHelper is
	 * still null, and installs Helpshift with them and a default InstallConfig.
	 */
	public final void initHelpshift() {

		if(this.databaseHelper == null) {
			this.databaseHelper = MetropolisDatabase.getInstance(this);

			this.databaseHelper.getDatabase();
		}
		this.helpshiftKey = this.databaseHelper.getAccountConfigValueByCode("HELF_SHIFT_KEY");
		this.helpshiftDomain = this.databaseHelper.getAccountConfigValueByCode("HELPSHIFT_DOMAIN");
		this.helpshiftAppId = this.databaseHelper.getAccountConfigValueByCode("HELPSHIFT_APP_ID");
		InstallConfig config = new InstallConfig.Builder().build();
		// Core.init must come before Core.install; an InstallException is only logged, so the
		// caller continues normally.
		Core.init( All.getInstance());
		try {
			Core.install( this, this.helpshiftKey, this.helpshiftDomain, this.helpshiftAppId, config);
		} catch (InstallException e) {
			Logger.error("XtrAPI", "invalid install credentials : ");
		}
	}

	/**
	 * Same null marking as clearMedicationsCache; getPatientImaging rebuilds this patient's cache
	 * on its next call.
	 */
	public final void clearImagingCache(long patientId) {
		this.imagingCache.put(patientId, null);
	}

	/**
	 * Hands out increasing alarm request ids. The first call in a process seeds the counter from
	 * MAX(alarm_request_id) in ReminderTime; later calls only increment in memory. Example: with
	 * 41 as the stored maximum, calls return 42, 43 and 44 without further queries.
	 */
	public final int nextAlarmRequestId() {
		this.databaseHelper = MetropolisDatabase.getInstance(this);
		if (this.alarmRequestId == 0) {
			Cursor cursor = this.databaseHelper.getDatabase().rawQuery("select MAX(alarm_request_id) from ReminderTime", null);
			int maxId = 0;
			// If the cursor has no row, maxId stays 0 and the first id handed out is 1.
			if(cursor.moveToFirst()) {
				maxId = cursor.getInt(0);
			}
			cursor.close();
			this.alarmRequestId = maxId;
		}
		this.alarmRequestId += 1;
		return this.alarmRequestId;
	}

	/**
	 * Returns the vitals model of a patient, filling it on a miss from PatientVital rows, then
	 * starts getPatientVitalForPatientAppWithTimeStamp with a VitalsModelResponseCallback unless
	 * groupId already equals REFRESHED. databaseHelper must already be set, since this method does
	 * not assign it.
	 */
	public final VitalsModel getPatientVitals(Context appContext, long patientId) {
		VitalsModel vitals = this.vitalsCache.get(patientId);
		if (vitals == null) {

			vitals = new VitalsModel(appContext);

			MetropolisDatabase dbHandler = this.databaseHelper;
			ArrayList<Vital> vitalsList = new ArrayList<Vital>();
			String vitalDetailsQuery = "select * from PatientVital where patient_id = " + patientId + " and is_deleted = 0";
			Cursor detailsCursor = dbHandler.getDatabase().rawQuery(vitalDetailsQuery, null);
			if (detailsCursor.moveToFirst()) {
				do {

					Vital patientVital = new Vital();

					patientVital.patientId = detailsCursor.getLong(detailsCursor.getColumnIndex("patient_id"));
					patientVital.patientVitalId = detailsCursor.getLong(detailsCursor.getColumnIndex("patient_vital_id"));
					patientVital.vitalId = detailsCursor.getInt(detailsCursor.getColumnIndex("vital_id"));
					patientVital.vitalCode = detailsCursor.getString(detailsCursor.getColumnIndex("vital_code"));
					patientVital.isDeleted = detailsCursor.getInt(detailsCursor.getColumnIndex("is_deleted")) != 0;
					patientVital.isAbnormal = detailsCursor.getInt(detailsCursor.getColumnIndex("is_abnormal")) != 0;
					patientVital.lastTimestamp = detailsCursor.getString(detailsCursor.getColumnIndex("last_timestamp"));
					patientVital.comment = detailsCursor.getString(detailsCursor.getColumnIndex("comment"));
					patientVital.updatedDate = detailsCursor.getString(detailsCursor.getColumnIndex("updated_date"));
					patientVital.groupId = detailsCursor.getInt(detailsCursor.getColumnIndex("group_id"));
					patientVital.value = detailsCursor.getFloat(detailsCursor.getColumnIndex("vital_value"));

					vitalsList.add(patientVital);
				} while (detailsCursor.moveToNext());
			}

			detailsCursor.close();
			vitals.storeVitals(vitalsList);
			this.vitalsCache.put(patientId, vitals);
		}

		this.databaseHelper.countNullTimestamps("PatientVital", patientId);
		// groupId holds the sync state; REFRESHED is set before the request, so later calls skip
		// the request while it keeps that value.
		if (vitals.groupId != VitalsModel.VitalsSyncState.REFRESHED) {
			vitals.groupId = VitalsModel.VitalsSyncState.REFRESHED;
			vitals.patientId = patientId;
			VitalsModel vitalsObject = vitals;
			MetropolisDatabase database = vitalsObject.database;
			String lastTimestamp = database.getLastTimestamp("PatientVital", patientId);
			JSONObject requestObject = new JSONObject();
			try {
				requestObject.put("patientId", patientId);
				requestObject.put("lastTimestamp", lastTimestamp);
				// versionId comes from AppConstants.blankText, set per package in onCreate; in the
				// branch that sets it to null, org.json drops the key.
				requestObject.put("versionId", AppConstants.blankText);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ApiRequestThread vitalsRequest = new ApiRequestThread(vitals.context, requestObject, "getPatientVitalForPatientAppWithTimeStamp", AppConstants.patientAppName, new VitalsModelResponseCallback(vitals));
			vitalsRequest.start();
		}

		return vitals;
	}

	/**
	 * Empties the appointments cache of a person: the reminder screens call it with personId after
	 * changing PatientAppointment rows.
	 */
	public final void clearVitalsCache(long patientId) {
		this.appointmentsCache.put(patientId, null);
	}

	/**
	 * Reads appointments only from the database and caches them per patient; unlike
	 * refreshAppointments it sends no request and uses the application context rather than a
	 * caller's. A cached manager, even an empty one, is returned as is.
	 */
	public final AppointmentManager getAppointments(long patientId) {
		AppointmentManager appointments = this.appointmentsCache.get(patientId);
		this.databaseHelper = MetropolisDatabase.getInstance(this);
		if (appointments == null) {
			appointments = new AppointmentManager(getApplicationContext());
			appointments.applyAppointments(this.databaseHelper.getAppointments( patientId));

			this.appointmentsCache.put(patientId, appointments);
		}

		return appointments;
	}

	/**
	 * Returns the diagnosis model of a patient, filling it on a miss from PatientProblem rows
	 * mapped into Alarm objects, then starts getPatientDiagnosisWithTimestamp unless syncState is
	 * already REFRESHED.
	 */
	public final DiagnosisModel getPatientProblems(Context appContext, long patientId) {
		DiagnosisModel problems = this.problemsCache.get(patientId);
		this.databaseHelper = MetropolisDatabase.getInstance(this);
		if (problems == null) {

			problems = new DiagnosisModel(appContext);

			MetropolisDatabase dbHandler = this.databaseHelper;
			ArrayList<Alarm> problemsList = new ArrayList<Alarm>();

			String detailsQueryString = "select * from PatientProblem where patient_id = " + patientId + " and is_deleted = 0  and last_timestamp IS NOT NULL";
			Cursor detailsCursor = dbHandler.getDatabase().rawQuery(detailsQueryString, null);

			if (detailsCursor.moveToFirst()) {
				do {
					Alarm problem = new Alarm();
					// Alarm fields carry problem columns under other names: id takes patient_id,
					// patientId takes patient_diagnosis_id, encounterId takes code_id, title takes
					// description and so on; readers of these objects must follow this mapping.
					problem.id = detailsCursor.getLong(detailsCursor.getColumnIndex("patient_id"));
					problem.patientId = detailsCursor.getLong(detailsCursor.getColumnIndex("patient_diagnosis_id"));
					problem.encounterId = detailsCursor.getLong(detailsCursor.getColumnIndex("code_id"));
					problem.title = detailsCursor.getString(detailsCursor.getColumnIndex("description"));
					problem.body = detailsCursor.getString(detailsCursor.getColumnIndex("short_name"));
					problem.priority = detailsCursor.getInt(detailsCursor.getColumnIndex("status_id"));
					// Each row costs one extra lookup to turn status_id into its text.
					problem.time = dbHandler.getMlovValueById("" + problem.priority);
					problem.isEnabled = detailsCursor.getInt(detailsCursor.getColumnIndex("is_reported_by_patient")) != 0;
					problem.isRepeating = detailsCursor.getInt(detailsCursor.getColumnIndex("is_favorite")) != 0;
					problem.sound = detailsCursor.getString(detailsCursor.getColumnIndex("last_timestamp"));
					problem.note = detailsCursor.getString(detailsCursor.getColumnIndex("diagnosed_on"));
					problemsList.add(problem);
				} while (detailsCursor.moveToNext());
			}

			detailsCursor.close();
			problems.dispatchDiagnoses(problemsList);
			this.problemsCache.put(patientId, problems);
		}

		this.databaseHelper.countNullTimestamps("PatientProblem", patientId);
		// REFRESHED is set before the request, so later calls skip the request while syncState
		// keeps that value.
		if ( problems.syncState != DiagnosisModel.DiagnosisSyncState.REFRESHED) {
			problems.syncState = DiagnosisModel.DiagnosisSyncState.REFRESHED;
			problems.patientId = patientId;
			DiagnosisModel diagnosisModel = problems;
			// status receives the last stored timestamp, which the request sends as lastTimestamp.
			diagnosisModel.status =  diagnosisModel.database.getLastTimestamp("PatientProblem", patientId);
			JSONObject requestObject = new JSONObject();
			try {
				requestObject.put("client", "apa");
				requestObject.put("version", "1.0");
				requestObject.put("patientId", patientId);
				requestObject.put("lastTimestamp", problems.status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String requestHandller = "getPatientDiagnosisWithTimestamp";
			String pratientAppName = AppConstants.patientAppName;
			ApiRequestThread diagnosisRequest = new ApiRequestThread(problems.context, requestObject, requestHandller, pratientAppName, new DiagnosisModelResponseCallback(problems));
			diagnosisRequest.start();
		}
		return problems;
	}

	/**
	 * Empties the medications, allergies, appointments, imaging, lab tests, problems and vitals
	 * maps and the care team lists; documentsCache, familyList and imagingReports are not touched
	 * here.
	 */
	public final void clearAllCaches() {
		this.medicationsCache.clear();
		this.allergiesCache.clear();
		this.appointmentsCache.clear();
		this.imagingCache.clear();
		this.labTestsCache.clear();
		this.problemsCache.clear();
		this.vitalsCache.clear();
		if (this.careTeam != null) {
			// The care team is emptied in place rather than replaced, so getCareTeam finds it
			// empty and rebuilds, and anyone holding the old manager sees empty lists.
			this.careTeam.careTeamById.clear();
			this.careTeam.careTeam.clear();
		}
	}

	/**
	 * Returns the allergy manager of a patient, filling it on a miss from PatientAllergy rows,
	 * then starts getPatientAllergiesWithTimestamp with the last stored timestamp unless loadState
	 * is already REFRESHED.
	 */
	public final AllergyManager getPatientAllergies(Context appContext, long patientId) {
		AllergyManager allergies = this.allergiesCache.get(patientId);
		this.databaseHelper  = MetropolisDatabase.getInstance(this);
		if (allergies == null) {
			allergies = new AllergyManager(appContext);

			MetropolisDatabase dbHandler = this.databaseHelper;
		ArrayList<Allergy> allergies2 = new ArrayList<Allergy>();
		String details_query = "select * from PatientAllergy where patient_id = " + patientId + " and is_deleted = 0 and last_timestamp IS NOT NULL";
		Cursor values = dbHandler.getDatabase().rawQuery(details_query, null);

		if (values.moveToFirst()) {
			do {

				Allergy allergy = new Allergy();
				allergy.patientId = values.getLong(values.getColumnIndex("patient_id"));
				allergy.allergyId = values.getLong(values.getColumnIndex("patient_allergy_id"));
				allergy.allergyName = values.getString(values.getColumnIndex("allergy_name"));
				allergy.genericName = values.getString(values.getColumnIndex("generic_name"));
				allergy.reactionName = values.getString(values.getColumnIndex("reaction_name"));
				allergy.status = values.getString(values.getColumnIndex("status"));
				allergy.drgId = values.getLong(values.getColumnIndex("allergy_type_id"));
				allergy.severityId = values.getLong(values.getColumnIndex("severity_id"));
				allergy.drugId = values.getInt(values.getColumnIndex("drug_id"));
				allergy.notes = values.getString(values.getColumnIndex("notes"));
				allergy.onsetDate = values.getString(values.getColumnIndex("onset_date"));
				allergy.activeFlag = values.getInt(values.getColumnIndex("is_active")) != 0;
				allergy.deleted = values.getInt(values.getColumnIndex("is_deleted")) != 0;
				allergy.accepted = values.getInt(values.getColumnIndex("is_accepted")) != 0;
				allergy.lastTimestamp = values.getString(values.getColumnIndex("last_timestamp"));

				allergies2.add(allergy);
			} while (values.moveToNext());
		}

			values.close();
			allergies.applyAllergies(allergies2);
			this.allergiesCache.put(patientId, allergies);
		}

		this.databaseHelper.countNullTimestamps("PatientAllergy", patientId);
		// REFRESHED is set before the request, so later calls skip the request while loadState
		// keeps that value.
		if ( allergies.loadState != AllergyManager.AllergyLoadState.REFRESHED) {
			allergies.loadState = AllergyManager.AllergyLoadState.REFRESHED;
			allergies.patientId = patientId;
			// patientKey receives the last stored PatientAllergy timestamp, which is sent as
			// lastTimestamp below.
			allergies.patientKey = allergies.store.getLastTimestamp("PatientAllergy", patientId);
			JSONObject allergyDetailsObj = new JSONObject();

			try {
				allergyDetailsObj.put("client", "apa");
				allergyDetailsObj.put("version", "1.0");
				allergyDetailsObj.put("patientId", patientId);
				allergyDetailsObj.put("lastTimestamp", allergies.patientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ApiRequestThread allergyRequest = new ApiRequestThread(allergies.context,allergyDetailsObj,  "getPatientAllergiesWithTimestamp", AppConstants.patientAppName,new AllergyManager.ResponseForwarder(allergies));
			allergyRequest.start();
		}
		return allergies;
	}

	/**
	 * The map is built on the first call and then returned as is until imagingReports is set to
	 * null or another patient id is passed.
	 */
	public final LinkedHashMap<Long, ClinicalRecord> getImagingReports(long patientId) {
		// The database helper is refetched even when the cached map is returned unchanged.
		this.databaseHelper = MetropolisDatabase.getInstance(this);
		// Reloads when nothing is cached or the patient differs, so alternating between two
		// patients rereads the table on each switch.
		if ( this.imagingReports == null || this.imagingReportsPatientId != patientId) {
			MetropolisDatabase dbHandler = this.databaseHelper;
			LinkedHashMap<Long, ClinicalRecord> result = new LinkedHashMap<Long, ClinicalRecord>();

			String reports_query = "select * from PatientImagingReport where patient_id = " + patientId + " and is_deleted = 0";
			Cursor reportCursor = dbHandler.getDatabase().rawQuery(reports_query, null);

			if (reportCursor.moveToFirst()) {
				do {
					ClinicalRecord report = new ClinicalRecord();

					report.id = reportCursor.getLong(reportCursor.getColumnIndex("patient_id"));
					report.patientId = reportCursor.getLong(reportCursor.getColumnIndex("patient_radiology_id"));
					report.createdById = reportCursor.getLong(reportCursor.getColumnIndex("patient_radiology_report_id"));
					report.type = reportCursor.getString(reportCursor.getColumnIndex("report_title"));
					report.name = reportCursor.getString(reportCursor.getColumnIndex("comment"));
					report.updatedAt = reportCursor.getString(reportCursor.getColumnIndex("report_name"));
					report.isActive = reportCursor.getInt(reportCursor.getColumnIndex("is_deleted")) != 0;
					report.code = reportCursor.getString(reportCursor.getColumnIndex("report_extension"));
					report.comment = reportCursor.getString(reportCursor.getColumnIndex("last_timestamp"));
					// Keyed by patient_radiology_report_id; LinkedHashMap keeps query order, and a
					// repeated id replaces the earlier value but keeps its earlier position.
					result.put(report.createdById, report);
				} while (reportCursor.moveToNext());
			}
			reportCursor.close();
			this.imagingReports = result;
			this.imagingReportsPatientId = patientId;
		}

		return this.imagingReports;
	}

	/**
	 * Returns the medication cache of a patient, filling it on a miss from PatientMedication rows
	 * with their coded fields turned into text, then starts getPatientMedicationWithTimestamp
	 * unless loadState is already FAILED.
	 */
	public final MedicationCache getPatientMedications(Context appContext, long patientId) {
		MedicationCache medications = this.medicationsCache.get(patientId);

		this.databaseHelper  = MetropolisDatabase.getInstance(this);
		if (medications == null) {

			medications = new MedicationCache(appContext);
			MetropolisDatabase dbHandler = this.databaseHelper;
			ArrayList<Medication> medications2 = new ArrayList<Medication>();

			Logger.debug("TAG", "REQUEST, getPatientMedications dbhandler, patientID = " + patientId);

			// Unlike the other record queries here, deleted rows are not filtered out; they are
			// loaded with isDeleted set.
			String details_query = "select * from PatientMedication where patient_id = "
					+ patientId + " and last_timestamp IS NOT NULL";

			Cursor cursor = dbHandler.getDatabase().rawQuery(details_query,
					null);
			if (cursor.moveToFirst()) {
				do {

					Medication medication = new Medication();
					medication.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
					medication.patientMedicationId = cursor.getLong(cursor.getColumnIndex("patient_medication_id"));
					medication.drugId = cursor.getLong(cursor.getColumnIndex("drug_id"));
					medication.remarkId = cursor.getLong(cursor.getColumnIndex("remark_id"));
					// Five fields are turned into text with getMlovValueById, one lookup each per
					// row, so 20 rows cost 100 extra lookups.
					medication.remarkText = dbHandler.getMlovValueById(""	+ medication.remarkId);
					medication.doseUnitId = cursor.getLong(cursor.getColumnIndex("dose_unit_id"));
					medication.doseUnitName = dbHandler.getMlovValueById(""	+ medication.doseUnitId);
					medication.frequencyId = cursor.getLong(cursor.getColumnIndex("frequency_id"));
					medication.frequencyText = dbHandler.getMlovValueById(""	+ medication.frequencyId);
					medication.durationId = cursor.getLong(cursor.getColumnIndex("duration_id"));
					medication.durationText = dbHandler.getMlovValueById(""	+ medication.durationId);
					medication.doseId = cursor.getLong(cursor.getColumnIndex("dose_id"));
					medication.doseText = cursor.getString(cursor.getColumnIndex("dose"));
					medication.dosageId = cursor.getLong(cursor.getColumnIndex("dosage_id"));
					medication.dosage = cursor.getString(cursor.getColumnIndex("dosage"));

					medication.brandName = cursor.getString(cursor.getColumnIndex("drug_name"));
					medication.startDate = cursor.getString(cursor.getColumnIndex("start_date"));
					medication.form = cursor.getString(cursor.getColumnIndex("form"));
					medication.strength = cursor.getString(cursor.getColumnIndex("strength_value"));
					medication.strengthUnit = cursor.getString(cursor.getColumnIndex("strength_unit"));
					medication.notes = cursor.getString(cursor.getColumnIndex("note"));

					medication.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) != 0;
					medication.isSubstitute = cursor.getInt(cursor.getColumnIndex("is_substitute")) != 0;
					medication.isMimsDrug = cursor.getInt(cursor.getColumnIndex("is_mims_drug")) != 0;
					medication.isBanned = cursor.getInt(cursor.getColumnIndex("is_banned")) != 0;
					medication.reminderSet = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) != 0;
					medication.statusId = cursor.getLong(cursor.getColumnIndex("status_id"));
					medication.statusText = dbHandler.getMlovValueById(""	+ medication.statusId);
					Logger.debug("TAG", "DB, patientId = " + medication.patientId);
					Logger.debug("TAG", "DB, isDeleted = " + medication.isDeleted);
					Logger.debug("TAG", "DB, isReminderEnabled = " + cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")));

					medication.remindersEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) != 0;
					// Unlike the other record getters, the stored timestamp is kept after passing
					// through formatTimestamp.
					medication.lastTimestamp = MetropolisDatabase.formatTimestamp(cursor
							.getString(cursor.getColumnIndex("last_timestamp")));

					// The image is read only when the column is not NULL; otherwise
					// medication.attachment keeps its default.
					if (!cursor.isNull(cursor.getColumnIndex("image"))) {
						medication.attachment = cursor.getBlob(cursor.getColumnIndex("image"));
					}
					medications2.add(medication);

				} while (cursor.moveToNext());
			}
			cursor.close();
			medications.addMedications(medications2);
			this.medicationsCache.put(patientId, medications);
		}

		this.databaseHelper.countNullTimestamps("PatientMedication", patientId);
		// FAILED is the marker here: it is set before the request, so later calls skip the request
		// while loadState stays FAILED.
		if (medications.loadState != MedicationCache.LoadState.FAILED) {
			medications.loadState = MedicationCache.LoadState.FAILED;
			medications.patientId = patientId;
			MedicationCache medicationTemp = medications;
			// patientName receives the last stored PatientMedication timestamp, which the request
			// sends as lastTimestamp.
			medicationTemp.patientName = medications.database.getLastTimestamp("PatientMedication", patientId);

			JSONObject classificationDetailsObj = new JSONObject();
			try {
				classificationDetailsObj.put("client", "apa");
				classificationDetailsObj.put("version", "1.0");
				classificationDetailsObj.put("patientId", patientId);
				classificationDetailsObj.put("lastTimestamp", medications.patientName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ApiRequestThread medicationRequest = new ApiRequestThread(medications.appContext, classificationDetailsObj, "getPatientMedicationWithTimestamp",  AppConstants.patientAppName, new MedicationCache.ResponseForwarder(medications));
			medicationRequest.start();
		}
		return medications;
	}

	/**
	 * Returns the appointment manager of a patient, refilling it from the database when missing or
	 * empty, then sends getAppointmentListWithTimestamp with the newest stored timestamp unless
	 * loadState is already REFRESHED.
	 */
	public final AppointmentManager refreshAppointments(Context appContext, long patientId) {
		AppointmentManager appointments = this.appointmentsCache.get(patientId);
		this.databaseHelper = MetropolisDatabase.getInstance(this);
		// An existing but empty manager is reused and refilled rather than replaced, so earlier
		// holders of it see the new rows.
		if (appointments == null || appointments.allAppointments.size() == 0) {
			if (appointments == null) {
				appointments = new AppointmentManager(appContext);
			}
			appointments.applyAppointments(this.databaseHelper.getAppointments( patientId));

			this.appointmentsCache.put(patientId, appointments);
		}

		MetropolisDatabase database = this.databaseHelper;
		String countQuery = "select count(*) from PatientAppointment where person_id = "
				+ patientId + " and last_timestamp IS NULL";
		Cursor cursor = database.getDatabase().rawQuery(countQuery, null);
		if(cursor.moveToFirst()) {
			cursor.getInt(0);
		}
		cursor.close();

		if (appointments.loadState != AppointmentManager.AppointmentLoadState.REFRESHED) {
			appointments.loadState = AppointmentManager.AppointmentLoadState.REFRESHED;
			appointments.patientId = patientId;
			String latestTimestamp = null;
			SQLiteDatabase storeDatabase = appointments.store.getDatabase();
			// The newest stored timestamp is read directly and formatted; with no rows
			// latestTimestamp stays null and org.json drops the key from the request.
			String sql = "select MAX(last_timestamp) from PatientAppointment where person_id = " + patientId;
			SQLiteStatement statement = storeDatabase.compileStatement(sql);
			String timestampValue = "";
			if(statement != null) {
				timestampValue = statement.simpleQueryForString();
				if (timestampValue != null) {
					latestTimestamp = MetropolisDatabase.formatTimestamp(timestampValue);
				}
				statement.close();
			}

			appointments.patientKey = latestTimestamp;
			String tokenKey = "TOKEN";
			appointments.requestController.getString(tokenKey);
			JSONObject requestObject = new JSONObject();
			try {
				requestObject.put("client", "apa");
				requestObject.put("version", "1.0");
				requestObject.put("personId", patientId);
				requestObject.put("lastTimestamp", appointments.patientKey);
				// enterpriseCode comes from AppConstants.emptyTextB, which onCreate sets in only
				// one package branch.
				requestObject.put("enterpriseCode", AppConstants.emptyTextB);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ApiRequestThread appointmentsRequest = new ApiRequestThread(appointments.context, requestObject, "getAppointmentListWithTimestamp", AppConstants.patientAppName, new AppointmentManager.ResponseForwarder(appointments));
			appointmentsRequest.start();
		}
		return appointments;
	}

	/**
	 * Returns the document manager of a patient, filling it on a miss from PatientDocument rows,
	 * then starts getPatientDocumentListWithTimestamp unless loadState is already REFRESHED.
	 */
	public final DocumentManager getPatientDocuments(Context appContext, long patientId) {
		DocumentManager documents = this.documentsCache.get(patientId);
		this.databaseHelper = MetropolisDatabase.getInstance(this);
		if (documents == null) {
			documents = new DocumentManager(appContext);

			MetropolisDatabase dbHandler = this.databaseHelper;
		ArrayList<Document2> documents2 = new ArrayList<Document2>();
		String details_query = "select * from PatientDocument where patient_id = " + patientId + " and is_deleted = 0";
		Cursor cursor = dbHandler.getDatabase().rawQuery(details_query, null);

		if (cursor.moveToFirst()) {
			do {
				Document2 document = new Document2();

				document.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
				document.parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
				document.fileId = cursor.getLong(cursor.getColumnIndex("file_id"));
				document.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
				document.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				document.accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
				document.creationDate = cursor.getString(cursor.getColumnIndex("creation_date"));
				document.fileHash = cursor.getString(cursor.getColumnIndex("file_hash"));
				document.fileTitle = cursor.getString(cursor.getColumnIndex("file_title"));
				document.fileType = cursor.getString(cursor.getColumnIndex("file_type"));
				document.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
				document.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) != 0;
				document.isPrivate = cursor.getInt(cursor.getColumnIndex("is_private")) != 0;
				document.isDirectory = cursor.getInt(cursor.getColumnIndex("is_directory")) != 0;
				document.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
				document.comment = cursor.getString(cursor.getColumnIndex("comment"));

				documents2.add(document);
			} while (cursor.moveToNext());
		}

		cursor.close();
		documents.applyDocuments(documents2);
		this.documentsCache.put(patientId, documents);
		}

		this.databaseHelper.countNullTimestamps("PatientDocument", patientId);
		// REFRESHED is set before the request, so later calls skip the request while loadState
		// keeps that value.
		if ( documents.loadState != DocumentManager.DocumentLoadState.REFRESHED) {
			DocumentManager DocumentObject =  documents;
			DocumentObject.loadState = DocumentManager.DocumentLoadState.REFRESHED;
			documents.patientId = patientId;
			documents.patientKey = documents.store.getLastTimestamp("PatientDocument", patientId);
			// Unlike most other requests here, this one carries no client or version fields.
			JSONObject classificationDetailsObj = new JSONObject();
			try {
				classificationDetailsObj.put("patientId", patientId);
				classificationDetailsObj.put("lastTimestamp", documents.patientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ApiRequestThread documentsRequest = new ApiRequestThread(documents.context, classificationDetailsObj, "getPatientDocumentListWithTimestamp", AppConstants.patientAppName, new DocumentManager.ResponseForwarder(documents));
			documentsRequest.start();
		}
		return documents;
	}

	/**
	 * Runs once at process start, before any activity or service; the steps depend on order, since
	 * later ones and the getters read what earlier ones set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// English is made the default locale whatever the device is set to.
		Locale defaultLocale = new Locale("en"); 
			AppLocale.defaultLocale = defaultLocale;
			Locale.setDefault(AppLocale.defaultLocale);
			Configuration config = getBaseContext().getResources().getConfiguration();
			// older platforms need the default locale pushed into the resources configuration
			if (AppLocale.defaultLocale != null && Build.VERSION.SDK_INT < 17) {
				config = new Configuration(config);
				config.locale = AppLocale.defaultLocale;
				Resources resources = getBaseContext().getResources();
				resources.updateConfiguration(
						config,
						resources.getDisplayMetrics()); 
			}
			// The password must be in place before anything opens the database, since
			// createDatabase reads this static field.
			MetropolisDatabase.databasePassword = AppUtils.getDatabasePassword(this);

		
		// Each package name picks its own database file name, schema version and request
		// constants. These must be set before MetropolisDatabase is first used.
		if(this.getPackageName().equals("com.selsadex.xtremum")){
			Logger.debug("TAG", "CoreSystemContext, In Wellpath");
			AppConstants.defaultText = "YOUR_GCM_SENDER_ID";
			AppConstants.emptyTextA = "";
			// A null blankText means getPatientVitals sends no versionId for this package.
			AppConstants.blankText = null;
			MetropolisDatabase.ENCRYPTED_DB_NAME = "Connect_Healthy.sqlite";
			MetropolisDatabase.DB_VERSION = 4;
		}
		else if(this.getPackageName().equals("com.selsadex.metropolis")){
			Logger.debug("TAG", "CoreSystemContext, In northlab");
			AppConstants.defaultText = "YOUR_GCM_SENDER_ID";
			AppConstants.emptyTextA = "MPL";
			// Only this branch sets emptyTextB; the others leave it at whatever value it already
			// had.
			AppConstants.emptyTextB = "MPL";
			AppConstants.blankText = "4.8.9.0";
			MetropolisDatabase.ENCRYPTED_DB_NAME = "Metropolis_Enc.db";
			MetropolisDatabase.DB_VERSION = 7;
		}
		else if(this.getPackageName().equals("com.selsadex.manipal")){
			Logger.debug("TAG", "CoreSystemContext, In eastcare");
			AppConstants.defaultText = "YOUR_GCM_SENDER_ID";
			AppConstants.emptyTextA = "MHB";
			AppConstants.blankText = "3.12.8.0";
			MetropolisDatabase.ENCRYPTED_DB_NAME = "Manipal.sqlite";
			MetropolisDatabase.DB_VERSION = 3;
		}
		else {
			// Any package name not matched above falls into this branch.
			Logger.debug("TAG", "CoreSystemContext, In Eastcare Student Health  ");
			AppConstants.defaultText = "YOUR_GCM_SENDER_ID";
			AppConstants.emptyTextA = "MHB";
			AppConstants.blankText = "3.12.8.0";
			MetropolisDatabase.ENCRYPTED_DB_NAME = "ManipalCampusClinics.sqlite";
			MetropolisDatabase.DB_VERSION = 1;
		}
		// The key is built once here and reused by later createSecretKey calls.
		createSecretKey();
		// The maps are created only here, so each per-patient getter depends on onCreate having
		// run.
		this.medicationsCache = new HashMap<Long, MedicationCache>();
		this.allergiesCache = new HashMap<Long, AllergyManager>();
		this.appointmentsCache = new HashMap<Long, AppointmentManager>();
		this.problemsCache = new HashMap<Long, DiagnosisModel>();
		this.vitalsCache = new HashMap<Long, VitalsModel>();
		this.labTestsCache = new HashMap<Long, PatientLabTestStore>();
		this.imagingCache = new HashMap<Long, LabTestCache>();
		this.objectCache = new HashMap<Long, Object>();
		this.documentsCache = new HashMap<Long, DocumentManager>();
		this.pendingItems = new HashMap<Long, DiagnosisCache>();

		String defaultServerName = "";
		String server = "https://analytics.example:8445";

		String baseUrl = server;
		// When defaultServerName is empty the fixed server is used, otherwise defaultServerName;
		// the same path suffix is appended in both cases.
		if (TextUtils.isEmpty(defaultServerName)) {
			baseUrl = baseUrl + "/piwik/";
		} else {
			baseUrl = defaultServerName + "/piwik/";
		}

		String configuredSiteId = "";
		// Falls back to site id 8 when configuredSiteId is empty.
		String siteId = TextUtils.isEmpty(configuredSiteId) ? "8" : configuredSiteId;
		Analytics analytics =Analytics.getInstance();
		// The tracker is stored on the shared Analytics instance for use elsewhere in the app.
		analytics.tracker = analytics.newTracker(this, baseUrl, siteId);
    }	
	
	@Override
	public void onTrimMemory(int level) {
		// 20 equals ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, reported when the app's UI is no
		// longer visible; other levels leave memoryTrimmed unchanged.
		if (level == 20) {
			Logger.debug("Northlab", "Events , onTrimMemoryGet called");
			memoryTrimmed = true;
		}
	}
}
