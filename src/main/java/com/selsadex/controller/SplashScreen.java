/*
 * Runs the app's start-up screen. It builds the encrypted local database on first launch, asks the
 * server whether the installed version must be updated, makes sure a push registration exists and
 * pulls changed reference tables into the database. Control moves through callbacks: onCreate
 * sends the update check, ForceUpdateListener calls checkPrerequisites, and its table-count
 * request reaches TableCountListener, which starts TableSyncTask. TableSyncTask downloads each
 * changed table and upserts its rows through the save methods. It then records progress in
 * table_info and starts LocationImageTask. Subclasses supply initialize(), which runs on both the
 * online and the offline path.
 */
package com.selsadex.controller;

import com.selsadex.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selsadex.CoreSystemContext;
import com.selsadex.DatabaseSetup;
import com.selsadex.Logger;
import com.selsadex.model.AccountContact;
import com.selsadex.model.AccountService;
import com.selsadex.model.AccountServiceContact;
import com.selsadex.model.Account2;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Allergy2;
import com.selsadex.model.CodeItem;
import com.selsadex.model.ContactInfo2;
import com.selsadex.model.Contact;
import com.selsadex.model.Enterprise;
import com.selsadex.model.FileMeta;
import com.selsadex.model.LabelValueRecord;
import com.selsadex.model.LabRecord;
import com.selsadex.model.LabResult;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.LocationItem;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.NewsItem;
import com.selsadex.model.Option;
import com.selsadex.model.PatientRecord;
import com.selsadex.model.ReminderSlot;
import com.selsadex.model.ResultInfo;
import com.selsadex.model.SearchParams;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.model.ServiceFeature;
import com.selsadex.model.UsageStats;
import com.selsadex.model.UserProfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses only supply initialize(). The listener and task classes in this package read the
 * fields below directly, so renaming or narrowing those fields affects those classes.
 */
public abstract class SplashScreen extends FragmentActivity implements StringListener{

    public static String serverVersion="131";
	/**
	 * Holds the list of changed tables returned by fetchUpdatedTables, assigned on the
	 * TableSyncTask background thread.
	 */
	ArrayList<LabelValueRecord> updatedTables;
	public ProgressDialog progressDialog;
	public String authToken;
	/**
	 * Assigned from MetropolisDatabase.getInstance only after the encrypted-file set-up in
	 * onCreate. The save methods and both inner tasks write through it.
	 */
	protected MetropolisDatabase database;
	/**
	 * TOKEN is read from here in onCreate and APP_VERSION is written after each sync.
	 * GcmRegistrationTask writes the same APP_VERSION key, plus GCM_REG_ID, through its own
	 * AppPreferences instance.
	 */
	protected AppPreferences preferences;
	/**
	 * Used on the background thread for the second table count, for the changed-table list and for
	 * several of the parsers.
	 */
	private ApiClient serviceHelper;
	private ServerErrorMapper errorMapper;
	private NetworkHelper networkHelper;
    /**
     * Collects every changed table whose download returned a non-empty body, including tables that
     * match no save branch. TableSyncTask.onPostExecute turns each entry into a table_info row.
     */
    private ArrayList<LabelValueRecord> processedTables;
    private ProgressDialog loadingDialog;
    /**
     * Set in checkPrerequisites and subtracted in TableSyncTask.onPostExecute to log the total
     * sync time in milliseconds.
     */
    private long startTime;
    /**
     * Filled by LocationImageTask.onPreExecute on the UI thread and read by its background
     * download. It stays null until that task has run.
     */
    public ArrayList<LocationItem> locations = null;
    /**
     * Application context. GcmRegistrationTask, PushDeviceIdSender and TableSyncTask read
     * resources and preferences through it.
     */
    public Context appContext ;

    /**
     * hostContext and hostActivity both refer to this activity. The toast runnables use them to
     * reach the UI thread, and UpdateNowListener uses hostActivity to open the store listing.
     */
    Context hostContext;
    /**
     * Called from onCreate when offline and at the start of checkPrerequisites when online, so on
     * the online path it runs before the table-count request is sent.
     */
    public abstract void initialize();

Activity hostActivity;
    private String logTag = "SplashScreen";
    /**
     * The SQLCipher native libraries are loaded before any SQLiteDatabase call. The encrypted
     * database is created if needed before MetropolisDatabase.getInstance opens it.
     */
    @Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);

        // The application context outlives this activity, and it is what the singletons and
        // background tasks receive.
        appContext = getApplicationContext();

        hostContext = this;

        hostActivity = this;

		progressDialog = new ProgressDialog(this);
		
		preferences = AppPreferences.getInstance(appContext);
		authToken = preferences.getString("TOKEN");
		
		processedTables = new ArrayList<LabelValueRecord>();
		
		networkHelper = NetworkHelper.getInstance();
		
		// Initialize SqlCipher
        SQLiteDatabase.loadLibs(getApplicationContext());

        DatabaseSetup dbSetup = new DatabaseSetup();  

        // dbPath is the plain intermediate file that gets exported and then deleted. The existence
        // of encrytedDbPath is what marks the encryption set-up as done, so the block below runs
        // only on a launch without it.
        File dbPath = CoreSystemContext.getInstance().getDatabasePath(MetropolisDatabase.DB_NAME);  
        File encrytedDbPath = CoreSystemContext.getInstance().getDatabasePath(MetropolisDatabase.ENCRYPTED_DB_NAME);  
      
        // Without an encrypted database, create the plain one and export it
        // into an encrypted copy.
        if (!encrytedDbPath.exists()) {  
            // This local SQLiteDatabase hides the database field only inside this block. The field
            // is assigned afterwards from MetropolisDatabase.
            SQLiteDatabase database = null;
            CoreSystemContext context = CoreSystemContext.getInstance();
            Logger.debug("TAG", "Entered prepareDatabaseEnvironment");
            Logger.debug("TAG", "Before getDatabasePath");
            // Resolves to the same encrypted file as encrytedDbPath, which is known not to exist
            // at this point.
            File preparedDbPath = context.getDatabasePath(MetropolisDatabase.ENCRYPTED_DB_NAME);
            Logger.debug("TAG", "Before mkdirs on parent of database path");
            Logger.debug("TAG", "Before mkdirs on parent of database path");
            // Parent directories are created so that createDatabase and the attached encrypted
            // file have a folder to live in.
            preparedDbPath.getParentFile().mkdirs();
            if (preparedDbPath.exists()) {
                Logger.debug("TAG", "Before delete of database file");
                preparedDbPath.delete();
            }
            // dbSetup carries the plain path. The same dbSetup object is given to the
            // CipherMigrateHook and later to releaseDatabase.
            dbSetup.databaseFile = CoreSystemContext.getInstance().getDatabasePath(MetropolisDatabase.DB_NAME);
            // Only a missing plain file is created here. If a plain file is left from an earlier
            // run, this step is skipped, database stays null, and that existing file is exported
            // as it is.
            if (!dbSetup.databaseFile.exists()) {
                File sourceFile = dbSetup.databaseFile;
                Logger.debug("ContentValues", "Before ZeteticApplication.getInstance().createDatabase");
                database = CoreSystemContext.createDatabase(sourceFile, new DatabaseSetup.CipherMigrateHook(dbSetup));
            }
            try {	
            	// database is non-null only when createDatabase ran just above. In that case the
            	// assets are copied for DB_NAME and the handle is closed before the plain file is
            	// reopened.
            	if (database != null) {
            		CoreSystemContext.copyDatabaseFromAssets(MetropolisDatabase.DB_NAME);
            		database.close();
            	}
            	// The plain file is reopened and the encrypted file is attached under the name
            	// "encrypted" with MetropolisDatabase.databasePassword.
            	database = SQLiteDatabase.openOrCreateDatabase(  
            		dbPath, "", null);  
            	database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", encrytedDbPath.getAbsolutePath(), MetropolisDatabase.databasePassword));
            	// sqlcipher_export copies the schema and rows of the main, plain database into the
            	// attached encrypted one. The detach and close then end the two-file session
            	// before cleanup.
            	database.rawExecSQL("select sqlcipher_export('encrypted')");
            	database.rawExecSQL("DETACH DATABASE encrypted");
            	database.close();
            } 
            catch (IOException e) {

            } 
            finally {  
            	// Runs after both success and IOException, so the handle is released before the
            	// plain file is removed in either case.
            	dbSetup.releaseDatabase(database);
            	
            	//Delete unencrypted database file
                dbPath.delete();
            }  
        }  

        
		
		// The database, API client and error mapper are singletons fetched once here and kept in
		// fields for the rest of the activity.
		database = MetropolisDatabase.getInstance(appContext);
        serviceHelper = ApiClient.getInstance(appContext);
        errorMapper = ServerErrorMapper.getInstance();

        // When online, the server is asked whether this version must be updated. ForceUpdateListener
        // then starts the update page or calls checkPrerequisites. When offline, only initialize()
        // runs and no tables are synchronized.
        if (NetworkHelper.isNetworkConnected(appContext)) {
            UpdateChecker updateChecker = new UpdateChecker(appContext);
            ForceUpdateListener callback = new ForceUpdateListener(this);

                // The request body carries only versionId. A JSONException here is printed, and
                // the request is still sent with whatever the object holds.
                JSONObject dataObject = new JSONObject();

                try {
                    dataObject.put("versionId", AppConstants.blankText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // The call is asynchronous, so onCreate returns before ForceUpdateListener receives
            // the reply. On this path initialize() therefore runs later, from checkPrerequisites.
            ApiRequests.sendAsync(updateChecker.context, dataObject, 0,
                    "getForceUpdate", AppConstants.clientAccessPermission, updateChecker.getClass().getSimpleName(), true, com.android.volley.Request.Priority.IMMEDIATE,
                    callback);

        }
        else {
            initialize();
        }

	}


	/**
	 * GcmRegistrationTask writes both fields from its background thread. checkPrerequisites loads
	 * the saved id into registrationId and sets it to an empty string when a new registration is
	 * needed.
	 */
	GoogleCloudMessaging gcmClient;
	String registrationId;
	/**
	 * Runs initialize() and makes sure a push registration exists for this app version. It then
	 * asks the server how many tables changed since the last stored timestamp. Reached from
	 * ForceUpdateListener after the update check.
	 */
	public final void checkPrerequisites() {
		initialize();

            // Play services availability decides only whether push registration is tried. The
            // table-count request further down is sent whichever branch is taken here.
            int isGooglePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

            boolean gcmState;
            if (isGooglePlayAvailable == ConnectionResult.SUCCESS) {
                gcmState = true;
            } else {
                if (GooglePlayServicesUtil.isUserRecoverableError(isGooglePlayAvailable)) {
                    // This request code identifies the resolution dialog's result when it comes
                    // back to the activity.
                    int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
                    GooglePlayServicesUtil.getErrorDialog(isGooglePlayAvailable, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Logger.debug("TAG", "This device is not supported.");
                    finish();
                }
                // gcmState is false for both the recoverable and the unsupported case, so no
                // registration starts until a later run finds the services ready.
                gcmState = false;
            }

            if (gcmState) {
                // Reads the two values GcmRegistrationTask saved. A null id and an empty id both
                // count as not registered.
                AppPreferences prefs = AppPreferences.getInstance(appContext);
                registrationId = prefs.getString("GCM_REG_ID");
                if ((registrationId == null) || (registrationId.equals(""))) {

                    Logger.debug("SplashScreen", "Registration not found.");
                    registrationId = "";
                } else {
                    // A registration stored by another app version is discarded
                    int registeredVersion = prefs.getInt("APP_VERSION");
                    // Example: APP_VERSION saved as 12 with a current version code of 13 gives an
                    // empty id. A fresh registration then runs and overwrites both keys.
                    if (registeredVersion != AppUtils.getVersionCode(appContext)) {
                        Logger.debug("SplashScreen", "App version changed.");
                        registrationId = "";
                    }
                }
                // Registration runs off the UI thread in GcmRegistrationTask. It stores the id and app
                // version and sends them to the server.
                if (TextUtils.isEmpty(registrationId)) {
                    // The three nulls become the task's varargs parameter, which doInBackground
                    // ignores.
                    new GcmRegistrationTask(this).execute(null, null, null);
                }
            } else {
                Logger.debug("TAG", "No valid Google Play Services APK found.");
            }


		// Timing starts after initialize() and the registration check, so the logged total covers
		// the table-count request, the sync and the table_info writes.
		startTime=System.currentTimeMillis();
		
		Logger.info("TAG", "TIME, startTime = "+startTime);
		
		// Only the URL is used for the request. On a success reply TableCountListener starts
		// TableSyncTask when the count is above zero. On an error TableCountFailureListener shows a toast.
		String url = buildTableCountUrl(hostContext);
		HttpStringRequest request = new HttpStringRequest(0,
				url,
				new TableCountListener(this), new TableCountFailureListener(this));

		// Change the request's priority so that our request takes precedence over
		// other low-priority requests
		request.priority = com.android.volley.Request.Priority.IMMEDIATE;

		// Add our request object to the request queue
		CoreSystemContext app = (CoreSystemContext) hostContext.getApplicationContext();
		// The request is queued under the tag SplashScreen through the application object. This
		// needs the application class to be CoreSystemContext, or the cast above throws
		// ClassCastException.
		app.addToRequestQueue(request, "SplashScreen");
	}//end checkPreReqs

	/**
	 * Stores images for locations that have none yet. onPreExecute reads the non-deleted Location
	 * rows into the shared locations list on the UI thread. doInBackground then downloads each
	 * missing image and writes it to the urlByte column. The task is started from
	 * TableSyncTask.onPostExecute once table_info is written.
	 */
	private class LocationImageTask extends AsyncTask <String, byte[], byte[]>{
		String tag = "";

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			ArrayList<LocationItem> locationList = new ArrayList<LocationItem>();
			// The column order in this query fixes the cursor indexes below. Index 9 is urlByte,
			// read only when it is not null, and indexes 10 to 12 are the phone, email and fax
			// fields.
			Cursor cursor = database.getDatabase().rawQuery(
					"select location_id,location_name,street,area,city,state,country,zipcode,url,urlByte,primary_number,location_email,fax_number from Location where isDeleted=0",
					null);
			if (cursor.moveToFirst()) {
				do {
					LocationItem location = new LocationItem();
					location.locationId = cursor.getString(0);
					location.locationName = cursor.getString(1);
					location.street = cursor.getString(2);
					location.area = cursor.getString(3);
					location.city = cursor.getString(4);
					location.state = cursor.getString(5);
					location.country = cursor.getString(6);
					location.zipcode = cursor.getString(7);
					location.url = cursor.getString(8);
					location.primaryNumber = cursor.getString(10);
					location.locationEmail = cursor.getString(11);
					location.faxNumber = cursor.getString(12);
					Logger.debug("email", location.locationEmail);
					Logger.debug("Number", location.primaryNumber);
					if (!cursor.isNull(9)) {
						location.urlBytes = cursor.getBlob(9);
					}
					locationList.add(location);
				} while (cursor.moveToNext());
			}
			cursor.close();
			// AsyncTask finishes onPreExecute before doInBackground begins, so the download loop
			// reads the list assigned here.
			locations = locationList;

		}

		@Override
		protected byte[] doInBackground(String... params) {
			byte[] imageBytes = null;
			try {
				// Any exception gives a null result, which onPostExecute only logs.
				imageBytes = downloadLocationImages();

			} catch (Exception ex) {
			}
			return imageBytes;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);

			Logger.debug("Result1",String.valueOf(result));
		}

		/**
		 * Returns the bytes of the last image downloaded, or null when no location needed one.
		 * Each download is written straight to its Location row rather than collected.
		 */
		private byte[] downloadLocationImages() {
			byte[] result;
			result = null;
			try {

				if (locations!=null) {

					for(int i = 0 ; i <locations.size();i++)
					{
						Logger.error("Location URL", locations.get(i).url);

						// Only locations without stored image bytes are downloaded again.
						if (locations.get(i).urlBytes == null) {

							// The try covers the whole loop, so an exception ends this run.
							// Locations after it keep a null urlByte, and the next run's
							// onPreExecute selects them again.
							result = ApiClient.downloadBytes(locations.get(i).url) ;


							ContentValues values = new ContentValues();
							values.put("urlByte", result);

							// Rows are matched by location_id, so each image lands on the Location
							// row it was read from.
							String whereClause = "location_id=?";
							String[] whereArgs = new String[1];
							whereArgs[0] = locations.get(i).locationId;
							database.updateRows("Location", values, whereClause, whereArgs);

						}
					}
				}}
			catch (Exception ex) {
			}
			return result;

		}
	}

	/**
	 * Downloads every changed table in the background and saves it. Then, on the UI thread, it
	 * records what was processed in table_info and continues start-up. It is created only by
	 * TableCountListener, after a positive count.
	 */
	public final class TableSyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The count is requested again here, separate from the one TableCountListener already
			// checked.
			int updatedTableCount = serviceHelper.fetchTotalTableCount(SplashScreen.this);
			Logger.info("TAG", "Last updatedTableCount = "+updatedTableCount);
			// With a count of zero or less nothing is fetched, but the current version code is
			// still saved to APP_VERSION below.
			if (updatedTableCount > 0){
				// Get all updated tables
				updatedTables = serviceHelper.fetchUpdatedTables(SplashScreen.this);
				ArrayList<LabelValueRecord> updatedTableList = updatedTables;
				Logger.info("TAG", "Last updatedTableList = "+updatedTableList.size());
				// As in buildTableCountUrl, getDatabase is called only to open the database before
				// the writes below. The returned handle is not kept.
				database.getDatabase();

			// Download all the updated table one by one
			for (int i = 0; i < updatedTableList.size(); i++) {
                // Entries whose order is zero or below are skipped entirely: they are not
                // downloaded, not saved and not recorded in table_info. Example: entries with
                // order 2, 0 and 5 lead to two downloads.
                if(updatedTableList.get(i).order>0) {

                    Logger.info("TAG23","Last updatedTableList.get(i).getUpdateCount()  = "+ updatedTableList.get(i).order);

					int sdk = Build.VERSION.SDK_INT;

					LabelValueRecord updatedTable = updatedTableList.get(i);
					if (updatedTable != null) {
						// value holds the table name, which selects both the server download and
						// the save branch. label, detail, order and code are copied into
						// table_info afterwards.
						String tableName = updatedTable.value;
						Logger.info("TAG", "TABLE, tablename = " + tableName);
						String response = "";
						try {
							// The downloadData body holds fixed client and version tags, the
							// method name, the account code and the table name. It adds versionId
							// only when blankText has non-blank text, and lastTimestamp only when
							// the table has a stored timestamp.
							JSONObject data = new JSONObject();
							data.put("client", "apa");
							data.put("version", "1.0");
							data.put("methodName",
									"downloadData");

						data.put("accountCode",AppConstants.emptyTextA);
						data.put("tableName",tableName);

							if (AppConstants.blankText != null
									&& AppConstants.blankText.trim().length() > 0) {
								data.put("versionId",
										AppConstants.blankText);
							}

							String lastTimeStamp = database.getTableLastUpdate(tableName);
							Logger.debug(logTag,"Last Time Stamp for download data "+tableName+"---"+lastTimeStamp);
							if (lastTimeStamp != null) {
								data.put("lastTimestamp",
										lastTimeStamp);
							}

							// The URL is the ipaddress string resource followed by the
							// downloadData path resource. A JSONException while building the body
							// leaves response empty, so the table is skipped below.
							String	requestUrl = appContext.getResources().getString(R.string.ipaddress)
									+ appContext
									.getResources()
									.getString(R.string.downloadData);
							// Receive the string response from the API
							response = ApiClient.getJsonRequest(data,
									requestUrl);
						} catch (JSONException e) {
							e.printStackTrace();
						}

                    Logger.debug(logTag,"response for tableNAme "+tableName+" = "+response);

					String table = updatedTable.value;


					// A null or empty reply keeps the table out of processedTables, so its
					// table_info row keeps its old timestamp.
					if (response != null && !response.equals("")) {


						// Branches compare case-insensitively, either against table names held in
						// string resources or against literal names, and the first match wins.
						if (table
								.equalsIgnoreCase(getResources()
										.getString(
												R.string.doctor_specialization))) {
							// Convert the response string into an array
							// of objects
							ArrayList<Option> doctorspecilizationlist = ApiClient
									.parseOptions(response);
							Logger.debug(logTag,"DoctorSpecialization Table Size :-"
									+ doctorspecilizationlist.size());

							Logger.debug(logTag,"DoctorSpecialization Table Size :-"
									+ doctorspecilizationlist.size());

							saveDoctorSpecializations(doctorspecilizationlist);

						} else if (table.equalsIgnoreCase(getResources()
								.getString(R.string.mlov))) {
							ArrayList<SearchParams> mlovs = ApiClient
									.parseSearchParams(response);
							Logger.debug(logTag,"Mlov Table Size :-"
									+ mlovs.size());
							saveMlovs(mlovs);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(R.string.mlov_type))) {
							ArrayList<ResultInfo> mlovtypes = ApiClient
									.parseResultInfos(response);
							Logger.debug(logTag,"MlovType Table Size :-"
                                    + mlovtypes.size());
							saveMlovTypes(mlovtypes);
						} else if (table.equalsIgnoreCase("Services")) {
							ArrayList<Allergy2> Serviceslist = ApiClient
									.parseAllergies(response);
							Logger.debug(logTag,"Services Table Size :-"
									+ Serviceslist.size());

							saveServices(Serviceslist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(
										R.string.service_type))) {
							ArrayList<LabRecord> servicetypelist = ApiClient
									.parseLabRecords(response);
							Logger.debug(logTag,"ServiceType Table Size :-"
									+ servicetypelist.size());

							saveServiceTypes(servicetypelist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(R.string.recognition))) {
							// The recognition, doctor, group, vital group, vital, vital range and
							// test package parsers are instance methods on serviceHelper. The
							// others are static ApiClient methods.
							ArrayList<NewsItem> recognitionlist = serviceHelper
									.parseRecognitions(response);
							Logger.debug("MyTaG","Recognition Table Size :-"
									+ recognitionlist.size());

							saveRecognitions(recognitionlist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(
										R.string.service_image))) {
							ArrayList<Contact> serviceimagelist = ApiClient
									.parseContacts(response);
                            Logger.debug(logTag,"ServiceImage Table Size :-"
									+ serviceimagelist.size());

							saveServiceImages(serviceimagelist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(
										R.string.service_feature))) {
							ArrayList<ServiceFeature> servicefeaturelist = ApiClient
									.parseServiceFeatures(response);
                            Logger.debug(logTag,"ServiceFeature Table Size :-"
									+ servicefeaturelist.size());

							saveServiceFeatures(servicefeaturelist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(R.string.department))) {
							ArrayList<CodeItem> departmentlist = ApiClient
									.parseCodeItems(response);
                            Logger.debug(logTag,"Department Table Size :-"
									+ departmentlist.size());

							saveDepartments(departmentlist);
						} else if (table.equalsIgnoreCase("AccountContact")) {
							ArrayList<AccountContact> accountcontactlist = ApiClient
									.parseAccountContacts(response);
                            Logger.debug(logTag,"AccountContact Table Size :-"
									+ accountcontactlist.size());

							saveAccountContacts(accountcontactlist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(R.string.account))) {
							ArrayList<Account2> accountlist = ApiClient
									.parseAccounts(response);
                            Logger.debug(logTag,"Account Table Size :-"
									+ accountlist.size());

							saveAccounts(accountlist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(R.string.location))) {
							ArrayList<LocationItem> locationlist = ApiClient
									.parseLocations(response);
                            Logger.debug(logTag,"Location Table Size :-"
									+ locationlist.size());

							saveLocations(locationlist);
						} else if (table.equalsIgnoreCase(getResources()
								.getString(R.string.account_services))) {
							ArrayList<AccountService> accountserviceslist = ApiClient
									.parseAccountServices(response);
                            Logger.debug(logTag,"AccountServices Table Size :-"
									+ accountserviceslist.size());

							saveAccountServices(accountserviceslist);
						}  else if (!table.equalsIgnoreCase(getResources()
								.getString(R.string.tiles))) {
							if (table.equalsIgnoreCase(getResources()
									.getString(
											R.string.account_service_doctor))) {
								ArrayList<ContactInfo2> accountservicedoctorslist = ApiClient
										.parseContactInfos(response);
                                Logger.debug(logTag,"AccountServiceDoctor Table Size :-"
										+ accountservicedoctorslist.size());

								saveAccountServiceDoctors(accountservicedoctorslist);
							} else if (table.equalsIgnoreCase(getResources()
									.getString(
											R.string.account_service_contact))) {
								ArrayList<AccountServiceContact> accountservicecontactlist = ApiClient
										.parseServiceContacts(response);
                                Logger.debug(logTag, "AccountServiceContact Table Size :-"
										+ accountservicecontactlist.size());

								saveAccountServiceContacts(accountservicecontactlist);
							} else if (table.equalsIgnoreCase(Enterprise.class.getSimpleName())) {
								ArrayList<Enterprise> enterpriseList = ApiClient.parseEnterprises(response);
                                Logger.debug(logTag, "Enterprise Table Size :-" + enterpriseList.size());

								saveEnterprises(enterpriseList);
							} else if (table.equalsIgnoreCase(getResources().getString(R.string.doctor))) {
								ArrayList<UserProfile> doctorList = serviceHelper.parseDoctors(response);
                                Logger.debug(logTag, "Doctor Table Size :-" + doctorList.size());
								saveDoctors(doctorList);
							} else if (table.equalsIgnoreCase(getResources().getString(R.string.group))) {
								ArrayList<FileMeta> groupList = serviceHelper.parseZones(response);
                                Logger.debug(logTag, "groupList Table Size :-" + groupList.size());
								saveGroups(groupList);
							} else if (table.equalsIgnoreCase(getResources().getString(R.string.vital_group))) {
								ArrayList<ReminderSlot> vitalGroupList = serviceHelper.parseReminderSlots(response);
                                Logger.debug(logTag, "groupList Table Size :-" + vitalGroupList.size());
								saveVitalGroups(vitalGroupList);
							} else if (table.equalsIgnoreCase(getResources().getString(R.string.phr_vital))) {
								ArrayList<LabResult> phrVitalsList = serviceHelper.parseLabResults(response);
                                Logger.debug(logTag, "groupList Table Size :-" + phrVitalsList.size());
								savePhrVitals(phrVitalsList);
							} else if (table.equalsIgnoreCase(getResources().getString(R.string.phr_vital_range))) {
								ArrayList<UsageStats> phrVitalsRangeList = serviceHelper.parseUsageStats(response);
                                Logger.debug(logTag, "groupList Table Size :-" + phrVitalsRangeList.size());
								savePhrVitalRanges(phrVitalsRangeList);
							} else if (table.equalsIgnoreCase(getResources().getString(R.string.test_package))) {
								// Test packages are stored only by the lab app, which offers them.
								if (getPackageName().equals("com.selsadex.metropolis")) {
									ArrayList<PatientRecord> testPackageList = serviceHelper.parsePatientRecords(response);
                                    Logger.debug(logTag, "HealthPackages Table Size :-" + testPackageList.size());
									saveTestPackages(testPackageList);
								}
							} else if (table.equalsIgnoreCase(getResources().getString(R.string.test_package_notes))) {
								// Test package notes are not stored
							} else if (table.equalsIgnoreCase("Questions")) {
                                // These four tables bypass the parsers. The raw reply is encoded
                                // as UTF-8 and streamed to importTableData under the table's own
                                // name.
                                ByteArrayInputStream inputStream = null;
                                try {
                                    inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                                    database.importTableData(inputStream, table);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else if (table.equalsIgnoreCase("UserLocationWorkingHours")) {
                                ByteArrayInputStream inputStream = null;
                                try {
                                    Logger.debug("UserLoactionTable","UserLocationWorkingHours");
                                    inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                                    database.importTableData(inputStream, table);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else if (table.equalsIgnoreCase("UserLocation")) {
                                ByteArrayInputStream inputStream = null;
                                try {
                                    inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                                    database.importTableData(inputStream, table);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }else if (table.equalsIgnoreCase("AccountConfiguration")) {
                                ByteArrayInputStream inputStream = null;
                                try {
                                    inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                                    database.importTableData(inputStream, table);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
						}
						// Reached for every non-empty reply, whichever branch ran, including table
						// names that matched no branch.
						processedTables.add(updatedTable);
					}
					}

				}

			}
            }
                // The version code is saved after every sync run, whether or not any table
                // changed.
                int appVersion = AppUtils.getVersionCode(appContext);

                preferences.putInt("APP_VERSION", appVersion);
                preferences.commit();


			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		Logger.info("TAG", "DATA, downloadFinished ");
			// Update each table info in the database
        LabelValueRecord tableInfo;
		// Runs on the UI thread after doInBackground. Each processed table gets a table_info row,
		// which is inserted or, when insertRow returns -1, updated by updated_table_id.
		for (int j = 0; j < processedTables.size(); j++) {
			tableInfo = processedTables.get(j);
			if (tableInfo != null){
				ContentValues values = new ContentValues();
				values.put("updated_table_id", tableInfo.label);
				values.put("table_name", tableInfo.value);
				// detail fills is_deleted and order fills update_count. code carries the server
				// timestamp, which is converted below.
				values.put("is_deleted", tableInfo.detail);
				values.put("update_count", tableInfo.order);

				// default date format "dd MMM, yyyy hh:mm:ss a"
				SimpleDateFormat originalFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);

				// target date format "yyyy MM dd HH:mm:ss"
				SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");

				try {
					LabelValueRecord tbl = processedTables.get(j);
					// Example: a code whose time reads 02:30:00 PM is stored as 14:30:00, with the
					// year first and the month as two digits. A code that fails to parse is
					// printed, and the row is still saved, just without last_timestamp.
					Date originalDate = originalFormat.parse(tbl.code);
					values.put("last_timestamp", targetFormat.format(originalDate));

				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (database.insertRow("table_info", values) == -1) {
					String whereClause = "updated_table_id=?";
					String[] whereArgs = new String[1];
					whereArgs[0] = tableInfo.label;
					database.updateRows("table_info", values, whereClause,
							whereArgs);
				}
				
				Logger.debug("Update  : ",""+tableInfo.value);
			}
		}
				
		// Started only after table_info is written, so its onPreExecute reads Location rows that
		// this sync has already saved.
		new LocationImageTask().execute();

		if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
		}
		
		Logger.info("TAG", "TIME, totalTimeRequired = "+(System.currentTimeMillis()-startTime));
		
			// appContext came from getApplicationContext, so this cast needs the application class
			// to be CoreSystemContext.
			CoreSystemContext coreSystemContext = (CoreSystemContext) appContext;
		
			// The shared database helper on the application object is created lazily here and
			// opened before the configuration lookup.
			if (coreSystemContext.databaseHelper == null){
			coreSystemContext.databaseHelper = MetropolisDatabase.getInstance(coreSystemContext);
			coreSystemContext.databaseHelper.getDatabase();
			}
		
			// The places key is read from account configuration, which this sync may just have
			// refreshed through the AccountConfiguration import.
			AppConstants.emptyTextC = coreSystemContext.databaseHelper.getAccountConfigValueByCode("GOOGLE_API_PLACES_KEY");

            coreSystemContext.initHelpshift();

                preferences.getString("GCM_REG_ID");
            }//end onPostExecute

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Opens the database and reads the TableInfo timestamp into a JSON body, but it returns only
	 * the URL: the ipaddress resource followed by the getTotalTableCount path. Any exception is
	 * logged and the method returns null.
	 */
	private String buildTableCountUrl(final Context context) {

		// The argument is reduced to its application context, so the database singleton is fetched
		// with a context that outlives the activity.
		Context appContext = context.getApplicationContext();
		String query = null;
		MetropolisDatabase localdb = null;

		// Open the database, with update support
		localdb = MetropolisDatabase.getInstance(appContext);
		localdb.getDatabase();

		// Build client parameters for sending the json request
		try {
			JSONObject data = new JSONObject();
			data.put("client", "apa");
			data.put("version", "1.0");
			data.put("methodName", "getTotalTableCount");

			// Find last updated table information from database
			String lastTimeStamp = localdb.getTableLastUpdate("TableInfo");
			Logger.info("TAG", "Last timestamp = "+lastTimeStamp);
			if (lastTimeStamp != null) {
				data.put("lastTimestamp", lastTimeStamp);
			}
			query = appContext.getResources().getString(
					R.string.ipaddress)
					+ appContext
					.getResources()
					.getString(
						R.string.getTotalTableCount);
		} catch (Exception e) {
			Logger.error(logTag, e.getMessage());
		}
		return query;
	}

    /**
     * Upserts doctor_specialization rows. Each Option is inserted and, when insertRow returns -1,
     * the same values update the row with that specialization_id. Every save method below follows
     * this insert-then-update pattern on its own id column.
     */
    private void saveDoctorSpecializations(ArrayList<Option> doctorspecilizationlist) {

		ArrayList<Option> doctorspecilizations = doctorspecilizationlist;
		for (int y = 0; y < doctorspecilizations.size(); y++) {
			ContentValues values = new ContentValues();
			values.put("specialization_id", doctorspecilizations.get(y).key);
			values.put("specialization", doctorspecilizations.get(y).value);
			values.put("isDeleted", doctorspecilizations.get(y).position);
			values.put("code", doctorspecilizations.get(y).label);
            values.put("canShow", doctorspecilizations.get(y).flags);
			// A -1 from insertRow is taken to mean the id already exists. If an insert fails for
			// another reason, the update runs too and changes only a row that matches the id.
			if (database.insertRow("doctor_specialization", values) == -1) {
				String whereClause = "specialization_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = doctorspecilizations.get(y).key;
				database.updateRows("doctor_specialization", values,
						whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts Location rows by location_id. Optional columns are put only when they carry a value,
     * so an update leaves the stored latitude, longitude, locationType or city_id as they were.
     * Example: a reply with latitude 0.0 keeps a real latitude saved earlier.
     */
    private void saveLocations(ArrayList<LocationItem> locationslist) {
		ArrayList<LocationItem> locations = locationslist;
		for (int k = 0; k < locations.size(); k++) {
			ContentValues values = new ContentValues();
			values.put("location_id", locations.get(k).locationId);
			values.put("location_name", locations.get(k).locationName);
			values.put("street", locations.get(k).street);
			values.put("area", locations.get(k).area);
			values.put("account_id", locations.get(k).accountId);
			values.put("primary_number", locations.get(k).primaryNumber);
			values.put("secondary_number", locations.get(k).secondaryNumber);
			values.put("location_email", locations.get(k).locationEmail);
			values.put("fax_number", locations.get(k).faxNumber);
			values.put("isDeleted", locations.get(k).isDeleted);
			values.put("primary_contact_type", locations.get(k).primaryContactType);
			values.put("secondary_contact_type", locations.get(k).secondaryContactType);
			values.put("country", locations.get(k).country);
			values.put("state", locations.get(k).state);
			values.put("city", locations.get(k).city);
			values.put("zipcode", locations.get(k).zipcode);
			values.put("last_timestamp", locations.get(k).lastTimestamp);
			values.put("url", locations.get(k).url);
			// urlBytes is written as it comes from the parser. When it is null the column becomes
			// null, and LocationImageTask fetches the image again.
			values.put("urlByte", locations.get(k).urlBytes);
			values.put("isPrimary", locations.get(k).isPrimary);

            // Coordinates of zero are treated as unset.
            if (locations.get(k).latitude!=null && locations.get(k).latitude!=0.0)
			values.put("latitude", locations.get(k).latitude);


			if (locations.get(k).longitude!=null && locations.get(k).longitude!=0.0)
			values.put("longitude", locations.get(k).longitude);

			if (locations.get(k).locationType!=null && locations.get(k).locationType.trim().length()>0)
				values.put("locationType", locations.get(k).locationType);

			// Only positive city ids are stored. Zero or a negative value leaves city_id unchanged
			// on update.
			if (locations.get(k).cityId>0)
				values.put("city_id", locations.get(k).cityId);

			if (database.insertRow("Location", values) == -1) {
					String whereClause = "location_id=?";
					String[] whereArgs = new String[1];
					whereArgs[0] = locations.get(k).locationId;
					database.updateRows("Location", values, whereClause, whereArgs);
			}
		}// end for loop
	}

    /**
     * Upserts service_type rows. The int serviceTypeId is converted with Integer.toString for the
     * where argument.
     */
    private void saveServiceTypes(ArrayList<LabRecord> servicetypelist) {

		ArrayList<LabRecord> servicetypes = servicetypelist;

		for (int j = 0; j < servicetypes.size(); j++) {
			ContentValues values = new ContentValues();
			values.put("service_type_id", servicetypes.get(j).serviceTypeId);
			values.put("service_type_name",servicetypes.get(j).serviceTypeName);
			values.put("description",servicetypes.get(j).description);
			values.put("background_image",servicetypes.get(j).backgroundImage);
			values.put("foreground_image",servicetypes.get(j).foregroundImage);
			values.put("url", servicetypes.get(j).url);
			values.put("isStdService",servicetypes.get(j).isStdService);
			values.put("last_timestamp",servicetypes.get(j).lastTimestamp);
			values.put("isDeleted", servicetypes.get(j).isDeleted);

			if (database.insertRow("service_type", values) == -1) {
				// Update the service_type table
				String whereClause = "service_type_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = Integer.toString(servicetypes.get(j).serviceTypeId);
				database.updateRows("service_type", values, whereClause, whereArgs);

			}
		}
	}

	/**
	 * Upserts services rows, keyed by service_id taken from the int id field.
	 */
	private void saveServices(ArrayList<Allergy2> serviceslist) {
		ArrayList<Allergy2> services = serviceslist;
		for (int m = 0; m < services.size(); m++) {
			ContentValues servicevalues = new ContentValues();
			servicevalues.put("service_id", services.get(m).id);
			servicevalues.put("service_name", services.get(m).name);
			servicevalues.put("service_type_id", services.get(m).count);
			servicevalues.put("service_description", services.get(m).code);
			servicevalues.put("last_timestamp", services.get(m).description);
			servicevalues.put("isDeleted", services.get(m).order);
			if (database.insertRow("services", servicevalues) == -1) {
				String whereClause = "service_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = Integer.toString(services.get(m).id);
				database.updateRows("services", servicevalues, whereClause,
                        whereArgs);

			}
		}// end for loop
	}

	/**
	 * Upserts mlov_type rows. The key mlov_type_id comes from name, both in the values and in the
	 * where argument.
	 */
	private void saveMlovTypes(ArrayList<ResultInfo> mlovtypelist) {

		ArrayList<ResultInfo> mlovtypes = mlovtypelist;
		for (int h = 0; h < mlovtypes.size(); h++) {
			ContentValues values = new ContentValues();
			values.put("mlov_type_id", mlovtypes.get(h).name);
			values.put("mlov_type", mlovtypes.get(h).type);
			values.put("isDeleted", mlovtypes.get(h).flags);
			if (database.insertRow("mlov_type", values) == -1) {
				String whereClause = "mlov_type_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = mlovtypes.get(h).name;
				database.updateRows("mlov_type", values, whereClause,
                        whereArgs);

			}
		}
	}

	/**
	 * Upserts mlov rows, keyed by mlov_id from status and converted with Integer.toString for the
	 * update.
	 */
	private void saveMlovs(ArrayList<SearchParams> mlovlist) {
		ArrayList<SearchParams> mlovs = mlovlist;
		for (int i = 0; i < mlovs.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("mlov_id", mlovs.get(i).status);
			values.put("code", mlovs.get(i).label);
			values.put("value", mlovs.get(i).query);
			values.put("mlov_type_id", mlovs.get(i).maxResults);
			values.put("isDeleted", mlovs.get(i).offset);
			if (database.insertRow("mlov", values) == -1) {
				String whereClause = "mlov_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = Integer.toString(mlovs.get(i).status);
				database.updateRows("mlov", values, whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts account rows by the integer account_id.
     */
    private void saveAccounts(ArrayList<Account2> accountslist) {
		ArrayList<Account2> accounts = accountslist;
		for (int b = 0; b < accounts.size(); b++) {
			ContentValues accountvalues = new ContentValues();
			accountvalues.put("account_id",
					accounts.get(b).accountId);
			accountvalues.put("account_name",
					accounts.get(b).accountName);
			accountvalues.put("street",
					accounts.get(b).street);
			accountvalues.put("area",
					accounts.get(b).area);
			accountvalues.put("contact_work", accounts.get(b).contactWork);
			accountvalues.put("email", accounts.get(b).email);
			accountvalues.put("website", accounts.get(b).website);
			accountvalues.put("isActive", accounts.get(b).isActive);
			accountvalues.put("country", accounts.get(b).country);
			accountvalues.put("state", accounts.get(b).state);
			accountvalues.put("city", accounts.get(b).city);
			accountvalues.put("zipcode", accounts.get(b).zipcode);
			accountvalues.put("updated_date", accounts.get(b).updatedDate);
			accountvalues.put("code", accounts.get(b).code);

			// last_timestamp is the device's current time, not a server value. It is formatted as
			// fourteen digits with a 12-hour hour and no AM or PM marker, so 2:05:09 PM ends in
			// 020509.
			SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyhhmmss");
			Date d = new Date();

			accountvalues.put("last_timestamp", formatter.format(d));
			accountvalues.put("enterprise_id", accounts.get(b).enterpriseId);
			accountvalues.put("account_care_type_id", accounts.get(b).accountCareTypeId);
			if (database.insertRow("account", accountvalues) == -1) {
				String whereClause = "account_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = Integer.toString(accounts.get(b).accountId);
				database.updateRows("account", accountvalues, whereClause,
                        whereArgs);

			}
		}
	}

    private void saveAccountContacts(ArrayList<AccountContact> accountcontactlist) {
		ArrayList<AccountContact> accountcontacts = accountcontactlist;
		for (int c = 0; c < accountcontacts.size(); c++) {
			ContentValues acntvalues = new ContentValues();
			// Both ids go through Integer.parseInt. A null or non-numeric accountContactId or
			// accountId throws NumberFormatException out of doInBackground, while the update
			// matches on the original string id.
			acntvalues.put("account_contact_id",
					Integer.parseInt(accountcontacts.get(c).accountContactId));
			acntvalues.put("account_id",
					Integer.parseInt(accountcontacts.get(c).accountId));
			acntvalues.put("location_id",
					accountcontacts.get(c).locationId);
			acntvalues.put("department_id",
					accountcontacts.get(c).departmentId);
			acntvalues.put("location_id",
					accountcontacts.get(c).locationId);
			acntvalues.put("description",
					accountcontacts.get(c).description);
			acntvalues.put("contact",
					accountcontacts.get(c).contact);
			acntvalues.put("is_primary",
					accountcontacts.get(c).isPrimary);
			acntvalues.put("is_deleted",
					accountcontacts.get(c).isDeleted);
			acntvalues.put("last_timestamp",
					accountcontacts.get(c).lastTimestamp);
			if (database.insertRow("account_contact", acntvalues) == -1) {
				String whereClause = "account_contact_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = accountcontacts.get(c).accountContactId;
				database.updateRows("account_contact", acntvalues,
						whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts department rows. department_id comes from the int identifier, which is converted
     * again to a string for the update.
     */
    private void saveDepartments(ArrayList<CodeItem> departmentlist) {
		ArrayList<CodeItem> departments = departmentlist;
		for (int d = 0; d < departments.size(); d++) {
			ContentValues departmentvalues = new ContentValues();
			departmentvalues.put("department_id",
					departments.get(d).identifier);
			departmentvalues.put("name",
					departments.get(d).name);
			departmentvalues.put("is_deleted",
					departments.get(d).code);
			departmentvalues.put("last_timestamp",
					departments.get(d).description);
			if (database.insertRow("department", departmentvalues) == -1) {
				String whereClause = "department_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = Integer.toString(departments.get(d).identifier);
				database.updateRows("department", departmentvalues,
						whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts service_feature rows by service_feature_id, which is used directly as the where
     * argument.
     */
    private void saveServiceFeatures(ArrayList<ServiceFeature> servicefeaturelist) {
		ArrayList<ServiceFeature> servicefeatures = servicefeaturelist;
		for (int l = 0; l < servicefeatures.size(); l++) {
			ContentValues featurevalues = new ContentValues();
			featurevalues.put("service_feature_id",
					servicefeatures.get(l).serviceFeatureId);
			featurevalues.put("service_id",
					servicefeatures.get(l).serviceId);
			featurevalues.put("key_feature",
					servicefeatures.get(l).keyFeature);
			featurevalues
					.put("media_content", servicefeatures.get(l).mediaContent);
			featurevalues.put("isMediaContent",
					servicefeatures.get(l).isMediaContent);
			featurevalues.put("last_timestamp",
					servicefeatures.get(l).lastTimestamp);
			featurevalues.put("isDeleted",
					servicefeatures.get(l).isDeleted);
			featurevalues.put("parent_service_feature_id",
					servicefeatures.get(l).parentServiceFeatureId);
			featurevalues.put("sequence_number",
					servicefeatures.get(l).sequenceNumber);
			if (database.insertRow("service_feature", featurevalues) == -1) {
				String whereClause = "service_feature_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = servicefeatures.get(l).serviceFeatureId;
				database.updateRows("service_feature", featurevalues,
						whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts service_image rows. service_image_id is filled from firstName, and the same value is
     * reused as the where argument.
     */
    private void saveServiceImages(ArrayList<Contact> serviceimagelist) {
		ArrayList<Contact> serviceimages = serviceimagelist;
		for (int n = 0; n < serviceimages.size(); n++) {
			ContentValues svcimagevalues = new ContentValues();
			svcimagevalues.put("service_image_id",
					serviceimages.get(n).firstName);
			svcimagevalues.put("service_id",
					serviceimages.get(n).lastName);
			svcimagevalues.put("foreground_image",
					serviceimages.get(n).email);
			svcimagevalues.put("background_image",
					serviceimages.get(n).phone);
			svcimagevalues.put("url", serviceimages.get(n).address);
			svcimagevalues.put("last_timestamp",
					serviceimages.get(n).city);
			svcimagevalues.put("isDeleted", serviceimages.get(n).age);
			if (database.insertRow("service_image", svcimagevalues) == -1) {
				String whereClause = "service_image_id=?";
				String[] whereArgs = new String[1];

				whereArgs[0] = serviceimages.get(n).firstName;
				database.updateRows("service_image", svcimagevalues,
						whereClause, whereArgs);

			}
		}// end for loop
	}

    /**
     * Unlike the other save methods, this one decides existence first with hasRecognition, using a
     * SQL fragment built from the id. isExist stays -1 for an existing row, so the update at the
     * end is what saves it. A new row is inserted, and updated only if that insert returns -1.
     */
    private void saveRecognitions(ArrayList<NewsItem> recognitionlist) {

		ArrayList<NewsItem> recognitions = recognitionlist;
		for (int m = 0; m < recognitions.size(); m++) {
			ContentValues recognitionValues = new ContentValues();
			recognitionValues.put("recognition_id",
					recognitions.get(m).recognitionId);
			recognitionValues.put("recognition_name",
					recognitions.get(m).recognitionName);
			recognitionValues.put("account_id", recognitions.get(m).accountId);
			recognitionValues.put("recognition_type",
					recognitions.get(m).recognitionType);
			recognitionValues.put("description", recognitions.get(m).description);
			recognitionValues.put("image", recognitions.get(m).image);
			recognitionValues.put("last_timestamp", recognitions.get(m).lastTimestamp);
			recognitionValues.put("isDeleted", recognitions.get(m).isDeleted);
			recognitionValues.put("thumbUrl", recognitions.get(m).thumbUrl);
			recognitionValues.put("eventDate", recognitions.get(m).eventDate);
			// imageByte is set to null on every save, so an updated recognition loses any stored
			// image bytes.
			recognitionValues.putNull("imageByte");

			long isExist = -1;
            // recognitionId is an int concatenated into the criteria, giving text like
            // recognition_id = 42. The status query appends this text directly after where.
            String recordCriteria =" recognition_id = " +recognitions.get(m).recognitionId;


            if (database.hasRecognition(recordCriteria)) {
                // An existing row keeps the seen status, any other status is reset
                int existingStatus = (MetropolisDatabase.RecordStatus.UNREAD-1);
                String sql = "SELECT status from recognition where"+recordCriteria;
                SQLiteDatabase db = database.getDatabase();
                Cursor cur = db.rawQuery(sql, null);
                if (cur.moveToFirst()) {
                    existingStatus = cur.getInt(0);
                }
                cur.close();

                if(existingStatus == (MetropolisDatabase.RecordStatus.READ-1)){
                    recognitionValues.put("status", MetropolisDatabase.RecordStatus.READ - 1);
                }else{
                    recognitionValues.put("status", MetropolisDatabase.RecordStatus.UNREAD-1);
                }

            } else {
                // Insert
                recognitionValues.put("status", MetropolisDatabase.RecordStatus.UNREAD-1);
                isExist = database.insertRow("recognition", recognitionValues);
            }



			if (isExist == -1) {
				String whereClause = "recognition_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = Integer.toString(recognitions.get(m).recognitionId);
				database.updateRows("recognition", recognitionValues,
                        whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts account_service_contact rows by account_service_contact_id, which is used directly
     * as the where argument.
     */
    private void saveAccountServiceContacts(ArrayList<AccountServiceContact> accountservicecontactlist) {
		ArrayList<AccountServiceContact> accountservicecontacts = accountservicecontactlist;
		for (int e = 0; e < accountservicecontacts.size(); e++) {
			ContentValues asvccntvalues = new ContentValues();
			asvccntvalues.put("account_service_contact_id",
					accountservicecontacts.get(e).accountServiceContactId);
			asvccntvalues.put("contact",
					accountservicecontacts.get(e).contact);
			asvccntvalues.put("telecom_use_code_id",
					accountservicecontacts.get(e).telecomUseCodeId);
			asvccntvalues.put("telecom_equipment_type_id",
					accountservicecontacts.get(e).telecomEquipmentTypeId);
			asvccntvalues.put("isPrimary",
					accountservicecontacts.get(e).isPrimary);
			asvccntvalues.put("account_service_id",
					accountservicecontacts.get(e).accountServiceId);
			asvccntvalues.put("isDeleted",
					accountservicecontacts.get(e).isDeleted);
			asvccntvalues.put("last_timestamp",
					accountservicecontacts.get(e).lastTimestamp);
			if (database.insertRow("account_service_contact", asvccntvalues) == -1) {
				String whereClause = "account_service_contact_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = accountservicecontacts.get(e).accountServiceContactId;
				database.updateRows("account_service_contact",
						asvccntvalues, whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts account_service_doctor rows. The key is filled from name and reused as the where
     * argument.
     */
    private void saveAccountServiceDoctors(ArrayList<ContactInfo2> accountservicedoctorslist) {
		ArrayList<ContactInfo2> accountservicedoctors = accountservicedoctorslist;
		for (int f = 0; f < accountservicedoctors.size(); f++) {
			ContentValues asvcdoctrvalues = new ContentValues();
			asvcdoctrvalues.put("account_service_doctor_id",
					accountservicedoctors.get(f).name);
			asvcdoctrvalues.put("account_service_id",
					accountservicedoctors.get(f).email);
			asvcdoctrvalues.put("doctor_id",
					accountservicedoctors.get(f).phone);
			asvcdoctrvalues.put("isDeleted",
					accountservicedoctors.get(f).address);
			asvcdoctrvalues.put("last_timestamp",
					accountservicedoctors.get(f).notes);
			if (database.insertRow("account_service_doctor", asvcdoctrvalues) == -1) {
				String whereClause = "account_service_doctor_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = accountservicedoctors.get(f).name;
				database.updateRows("account_service_doctor", asvcdoctrvalues,
						whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts account_services rows by account_service_id, which is used directly as the where
     * argument.
     */
    private void saveAccountServices(ArrayList<AccountService> accountserviceslist) {
		ArrayList<AccountService> accountservices = accountserviceslist;
		for (int g = 0; g < accountservices.size(); g++) {
			ContentValues acntsvcvalues = new ContentValues();
			acntsvcvalues.put("account_service_id",
					accountservices.get(g).accountServiceId);
			acntsvcvalues.put("service_id",
					accountservices.get(g).serviceId);
			acntsvcvalues.put("service_name",
					accountservices.get(g).serviceName);
			acntsvcvalues.put("service_type_id",
					accountservices.get(g).serviceTypeId);
			acntsvcvalues.put("description",
					accountservices.get(g).description);
			acntsvcvalues.put("notes", accountservices.get(g).notes);
			acntsvcvalues.put("url", accountservices.get(g).url);
			acntsvcvalues.put("location_id",
					accountservices.get(g).locationId);
			acntsvcvalues.put("qos_type_id",
					accountservices.get(g).qosTypeId);
			acntsvcvalues.put("last_timestamp",
					accountservices.get(g).lastTimestamp);
			acntsvcvalues.put("sequence_number",
					accountservices.get(g).sequenceNumber);
			acntsvcvalues.put("is_deleted", accountservices.get(g).isDeleted);
			acntsvcvalues.put("code", accountservices.get(g).code);
			if (database.insertRow("account_services", acntsvcvalues) == -1) {
				String whereClause = "account_service_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = accountservices.get(g).accountServiceId;
				database.updateRows("account_services", acntsvcvalues,
						whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts Enterprise rows. enterprise_id is appended to an empty string to form the where
     * argument.
     */
    private void saveEnterprises(ArrayList<Enterprise> enterprises) {
		for (int t = 0; t < enterprises.size(); t++) {
			ContentValues values = new ContentValues();
			values.put("enterprise_id", enterprises.get(t).enterpriseId);
			values.put("enterprise_code", enterprises.get(t).enterpriseCode);
			values.put("enterprise_name", enterprises.get(t).enterpriseName);
			values.put("contact_work", enterprises.get(t).contactWork);
			values.put("email", enterprises.get(t).email);
			values.put("website", enterprises.get(t).website);
			values.put("is_active", enterprises.get(t).isActive);
			values.put("last_timestamp", enterprises.get(t).lastTimestamp);

			if (database.insertRow("Enterprise", values) == -1) {
				String whereClause = "enterprise_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = enterprises.get(t).enterpriseId + "";
				database.updateRows("Enterprise", values,
						whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts doctor rows. doctor_id is filled from bloodGroup and reused for the update, and
     * last_timestamp is the device time in the same fourteen-digit form as saveAccounts.
     */
    private void saveDoctors(ArrayList<UserProfile> doctorslist) {
		ArrayList<UserProfile> doctors = doctorslist;
		for (int i = 0; i < doctors.size(); i++) {
			ContentValues doctorvalues = new ContentValues();

			doctorvalues.put("doctor_id", doctors.get(i).bloodGroup);
			doctorvalues.put("fname", doctors.get(i).middleName);
			doctorvalues.put("lname", doctors.get(i).gender);
			doctorvalues.put("specialization_id", doctors.get(i).email);

			SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyhhmmss");
			Date d = new Date();
			doctorvalues.put("last_timestamp", formatter.format(d));

			doctorvalues.put("user_id", doctors.get(i).maritalStatus);
			doctorvalues.put("prefix_id", doctors.get(i).country);
			doctorvalues.put("degree", doctors.get(i).firstName);
			doctorvalues.put("cellphone", doctors.get(i).city);
			doctorvalues.put("workphone", doctors.get(i).state);
			doctorvalues.put("email", doctors.get(i).zipCode);
			doctorvalues.put("is_deleted", doctors.get(i).lastName);
			doctorvalues.put("is_demo", doctors.get(i).relation);
			doctorvalues.put("profile_image", doctors.get(i).photo);

			if (database.insertRow("doctor", doctorvalues) == -1) {
				String whereClause = "doctor_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = doctors.get(i).bloodGroup;
				database.updateRows("doctor", doctorvalues, whereClause,
                        whereArgs);

			}
		}
	}

    /**
     * Upserts Groups rows, keyed by group_id from kind. last_timestamp is the current device time,
     * formatted again for each row.
     */
    private void saveGroups(ArrayList<FileMeta> groupslist) {

		ArrayList<FileMeta> templatelist = groupslist;
		for (int i = 0; i < templatelist.size(); i++) {
			ContentValues cv = new ContentValues();
			cv.put("group_id", templatelist.get(i).kind);
			cv.put("group_name", templatelist.get(i).title);
			cv.put("group_sequence_no", templatelist.get(i).sortOrder);
			cv.put("is_deleted", templatelist.get(i).count);
			SimpleDateFormat formatter = new SimpleDateFormat(
					"ddMMyyyyhhmmss");
			Date d = new Date();
			cv.put("last_timestamp", formatter.format(d));
			if (database.insertRow("Groups", cv) == -1) {
				String whereClause = "group_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = templatelist.get(i).kind + "";
				database.updateRows("Groups", cv, whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts VitalGroup rows, keyed by vital_group_id from entryId. last_timestamp is the current
     * device time.
     */
    private void saveVitalGroups(ArrayList<ReminderSlot> vitalgrouplist) {
		ArrayList<ReminderSlot> vitallist = vitalgrouplist;

		for (int j = 0; j < vitallist.size(); j++) {
			ContentValues cv = new ContentValues();

			cv.put("vital_group_id", vitallist.get(j).entryId);
			cv.put("vital_id", vitallist.get(j).hour);
			cv.put("group_id", vitallist.get(j).minute);
			cv.put("picker", vitallist.get(j).startTime);
			cv.put("sequence_no", vitallist.get(j).endTime);
			cv.put("is_deleted", vitallist.get(j).repeatCount);
			SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyhhmmss");
			Date d = new Date();
			cv.put("last_timestamp", formatter.format(d));
			if (database.insertRow("VitalGroup", cv) == -1) {

				String whereClause = "vital_group_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = vitallist.get(j).entryId + "";
				database.updateRows("VitalGroup", cv, whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts PHRVital rows by vital_id. No last_timestamp is written for this table.
     */
    private void savePhrVitals(ArrayList<LabResult> phrVitalsList) {
		ArrayList<LabResult> phrVitals = phrVitalsList;

		for (int j = 0; j < phrVitals.size(); j++) {
			ContentValues cv = new ContentValues();

			cv.put("vital_id", phrVitals.get(j).vitalId);
			cv.put("vital_name", phrVitals.get(j).vitalName);
			cv.put("vital_code", phrVitals.get(j).vitalCode);
			cv.put("mlov_id", phrVitals.get(j).mlovId);
			cv.put("to_age", phrVitals.get(j).toAge);
			cv.put("from_age", phrVitals.get(j).fromAge);
			cv.put("vital_unit", phrVitals.get(j).vitalUnit);
			cv.put("min_value", phrVitals.get(j).minValue);
			cv.put("max_value", phrVitals.get(j).maxValue);
			cv.put("is_deleted", phrVitals.get(j).isDeleted);
			cv.put("sequence_number", phrVitals.get(j).sequenceNumber);
			cv.put("steps", phrVitals.get(j).steps);
			cv.put("vital_type_id", phrVitals.get(j).vitalTypeId);

			if (database.insertRow("PHRVital", cv) == -1) {

				String whereClause = "vital_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = phrVitals.get(j).vitalId + "";
				database.updateRows("PHRVital", cv, whereClause, whereArgs);

			}
		}
	}

    /**
     * Upserts PHRVitalRange rows. vital_range_id is filled from endTime and reused for the update.
     */
    private void savePhrVitalRanges(ArrayList<UsageStats> phrVitalsRangeList) {

		ArrayList<UsageStats> phrVitalsRange = phrVitalsRangeList;

		for (int j = 0; j < phrVitalsRange.size(); j++) {
			ContentValues cv = new ContentValues();

			cv.put("vital_range_id", phrVitalsRange.get(j).endTime);
			cv.put("vital_id", phrVitalsRange.get(j).startTime);
			cv.put("range_id", phrVitalsRange.get(j).bytesSent);
			cv.put("to_age", phrVitalsRange.get(j).bytesReceived);
			cv.put("from_age", phrVitalsRange.get(j).totalBytes);
			cv.put("from_value", phrVitalsRange.get(j).rate);
			cv.put("to_value", phrVitalsRange.get(j).ratio);
			cv.put("gender_id", phrVitalsRange.get(j).lastUpdated);
			cv.put("is_deleted", phrVitalsRange.get(j).sampleCount);

			if (database.insertRow("PHRVitalRange", cv) == -1) {

				String whereClause = "vital_range_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = phrVitalsRange.get(j).endTime + "";
				database.updateRows("PHRVitalRange", cv, whereClause, whereArgs);

			}
		}
	}

    /**
     * The table name comes from the test_package string resource, the same one TableSyncTask
     * matched, so both the insert and the update target that table.
     */
    private void saveTestPackages(ArrayList<PatientRecord> testPackageList) {
        ArrayList<PatientRecord> testPackages = testPackageList;

		for (int j = 0; j < testPackages.size(); j++) {
			ContentValues cv = new ContentValues();
			cv.put("test_package_id", testPackages.get(j).recordId);
			cv.put("package_name", testPackages.get(j).title);
            cv.put("code", testPackages.get(j).subtitle);
			cv.put("from_age", testPackages.get(j).count);
			cv.put("to_age", testPackages.get(j).size);
			cv.put("price", testPackages.get(j).rating);
			cv.put("is_deleted", testPackages.get(j).active);
			cv.put("last_timestamp", testPackages.get(j).note);
			cv.put("description", testPackages.get(j).code);
			cv.put("city_id", testPackages.get(j).order);

			if (database.insertRow(getResources().getString(R.string.test_package), cv) == -1) {
				String whereClause = "test_package_id=?";
				String[] whereArgs = new String[1];
				whereArgs[0] = testPackages.get(j).recordId + "";
				database.updateRows(getResources().getString(R.string.test_package), cv, whereClause, whereArgs);

			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
}//end class
