/*
 * Lists the report files for one patient's lab tests or package and lets the user open or email
 * them. The list is read from MetropolisDatabase in onCreate according to the intent extras. A row
 * tap starts ReportDownloadTask, which fetches the bytes through ApiClient, caches them in
 * FileCache and opens the file. The share icon stores the row in selectedReport and opens an email
 * dialog. The entered address goes through onResult, optionally EmailValidator, and then
 * onValidationComplete, which builds the JSON request sent by ApiRequests. onSuccess and onError
 * report the outcome.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.selsadex.BaseActivity;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Appointment2;
import com.selsadex.model.Attachment2;
import com.selsadex.model.FileCache;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.xtremum.EmailValidator;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLabReportsDetailsActivity extends BaseActivity implements
        ApiRequests.ResponseListener, StringCallback, EmailValidator.ValidationListener {

    private static final String TAG = MyLabReportsDetailsActivity.class
            .getSimpleName();
    private AppPreferences prefs;
    private LoginManager attachmentStore;
    private ApiClient httpHelper;
    private FileCache fileStore;
    private MetropolisDatabase database;
    private ListView reportList;
    private ProgressBar progressBar;
    private Context context;

    TextView titleView;
    /**
     * Holds Attachment2 items for lab reports or Appointment2 items for package reports. Every
     * reader branches on instanceof.
     */
    ArrayList<? extends Object> reports;
    private long patientId;
    private String patientName;
    private String reportDate;
    private String labtestIds;
    private String reportName;
    String reportType;
    private View noDataView;
    private ImageView noDataIcon;
    private TextView noDataText;
    /**
     * Set by a row's share click and read later by onValidationComplete to build the request.
     */
    private Object selectedReport;
    private DialogHelper messageDialog;
    private String shareEmail;
    private boolean shareReady = false;
    /**
     * Stores the last EmailValidator verdict; in this class it only picks the toast text.
     */
    private boolean emailValid = false;
    private EmailValidator suggester;
    /**
     * Validation runs only when this config value equals "YES", ignoring case. A null or any other
     * value sends the request without it.
     */
    private String emailValidationEnabled;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_lab_reports_details);
        activity=this;
        context = getApplicationContext();
        prefs = AppPreferences.getInstance(context);
        attachmentStore = LoginManager.getInstance(context);
        httpHelper = ApiClient.getInstance(context);
        fileStore = FileCache.getInstance(context);
        database = MetropolisDatabase.getInstance(context);
        database.getDatabase();
        emailValidationEnabled = database.getAccountConfigValue("ENABLE_EMAIL_VALIDATION", AppConstants.emptyTextA);
        reports = new ArrayList<Object>();
        // Any exception while reading extras is printed, and the remaining fields keep their
        // defaults (null or 0).
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                patientId = extras.getLong("patientId");
            }
            patientName = extras.getString("patientName");
            reportType = extras.getString("reportType");
            reportDate = extras.getString("patientReportDate");
            // This one extra holds the labtest ids for LAB_REPORT and a numeric package id
            // otherwise. The package branch parses it with Integer.parseInt.
            labtestIds = extras.getString("patientLabtestIdsORtestPackageId");
            reportName = extras.getString("patientReportName");
        } catch (Exception e) {
            e.printStackTrace();
        }

        View headerLayout = findViewById(R.id.inHeader);
        TextView headerTitle = ((TextView) headerLayout
                .findViewById(R.id.txtHeaderTitle));
        headerTitle.setText(patientName + " Lab Details");
        titleView = ((TextView) findViewById(R.id.txtTitle));
        reportList = ((ListView) findViewById(R.id.listViewMyLabReports));
        noDataView = findViewById(R.id.labreportNoData);
        noDataIcon = (ImageView) noDataView.findViewById(R.id.imgNoData);
        noDataText = ((TextView) noDataView.findViewById(R.id.txtNoData));
        noDataText.setText(getString(R.string.attachments_not_available));
        progressBar = ((ProgressBar) findViewById(R.id.pbLoading));

        titleView.setText(reportName);
        // Posting waits until the title has been laid out, so getLineCount is meaningful. A title
        // of 4 or more lines is collapsed to 3 with a "More" link.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                if (titleView.getLineCount()
                        >= 4) {
                    AppUtils.makeExpandable(activity,
                            titleView,3,"More", true);
                }

            }
        });

        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // The position indexes reports directly, because the adapter draws from the same
                // list.
                Object object = reports.get(position);
                if (object instanceof Attachment2) {
                    // The cache file name joins two fields of the row with "."; the same name is
                    // later used to open the file.
                    String fileName = ((Attachment2) object).mimeType + "."
                            + ((Attachment2) object).path;
                    // The id is passed as a string; the endpoint is chosen by reportType.
                    new ReportDownloadTask().execute(((Attachment2) object).id + "",
                            fileName, reportType);
                } else if (object instanceof Appointment2) {
                    String fileName = ((Appointment2) object).title + "."
                            + ((Appointment2) object).subtitle;
                    new ReportDownloadTask().execute(((Appointment2) object).id + "",
                            fileName, reportType);
                }
            }
        });

        if (reportType.equals("LAB_REPORT")) {

            // A blank id string leaves both the list and the empty view as the layout set them.
            if (labtestIds != null && labtestIds.trim().length() > 0) {
                reports = database.getLabtestReport(labtestIds);
                if (reports.size() > 0) {
                    ReportAdapter adapter = new ReportAdapter();
                    reportList.setAdapter(adapter);
                    reportList.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                } else {
                    reportList.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (labtestIds != null && labtestIds.trim().length() > 0) {
                // The package report lookup needs the id of the package object type, resolved from
                // the "AlertObjectType" lookup table.
                String packageId = database.getMlovIdByTypeAndCode("AlertObjectType",
                        AppConstants.ptPackageKey);

                reports = database.getPackageReports(Integer.parseInt(labtestIds),
                        Integer.parseInt(packageId));
                if (reports.size() > 0) {
                    ReportAdapter adapter = new ReportAdapter();
                    reportList.setAdapter(adapter);
                    reportList.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Public with a View parameter, the signature Android uses for onClick handlers declared in
     * layout XML.
     */
    public void BackPress(View v) {
        closeScreen();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    private void closeScreen() {
        finish();
        overridePendingTransition(R.anim.empty_anim,
                R.anim.slide_out_right);
    }

    private final class ReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Object getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; the click listener works from the position.
            return 0;
        }

        /**
         * One holder field is shared by all rows, and each getView call reassigns it before use.
         */
        private ReportViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // A new view is inflated and its holder attached only when no recycled view is given;
            // otherwise the recycled view's holder is reused.
            if (convertView == null) {
                LayoutInflater mLayoutInflater = LayoutInflater
                        .from(MyLabReportsDetailsActivity.this);
                view = mLayoutInflater.inflate(
                        R.layout.layout_list_item_my_lab_reports, null);

                holder = new ReportViewHolder();

                holder.reportNameView = ((TextView) view
                        .findViewById(R.id.txtReportName));
                holder.reportNameView.setSingleLine(false);
                holder.nameView = ((TextView) view.findViewById(R.id.txt_Name));
                holder.dateView = ((TextView) view.findViewById(R.id.txtDate));
                holder.shareButton = (ImageView) view.findViewById(R.id.imgShare);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ReportViewHolder) view.getTag();
            }

            Object object = reports.get(position);

            // The name line is always hidden in this list.
            holder.nameView.setVisibility(View.GONE);

            // Appointment2 rows show their title; any other item is treated as Attachment2 and
            // shows its fileName.
            if (object instanceof Appointment2) {
                holder.reportNameView.setText(((Appointment2) object).title.trim());
            } else {
                holder.reportNameView.setText(((Attachment2) object).fileName
                        .trim());
            }
            holder.reportNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_doc_myfamily_menu, 0, 0, 0);
            holder.reportNameView.setCompoundDrawablePadding(20);
            holder.dateView.setText(reportDate);
            // A fresh listener is set on each bind, so a recycled view always shares the row it
            // currently shows.
            holder.shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Remembers which row's report the email dialog is for. onValidationComplete reads
                    // it.
                    selectedReport = object;
                    messageDialog = new DialogHelper();
                    messageDialog.showEmailInputDialog(activity);
                }
            });
            view.setPadding(20, 20, 20, 20);
            return view;
        }


        private final class ReportViewHolder {
            TextView reportNameView;
            TextView nameView;
            TextView dateView;
            ImageView shareButton;
        }

    }



    /**
     * The response body is not read; any success hides the spinner and shows the shared-success
     * toast.
     */
    @Override
    public void onSuccess(String response, String methodName) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(context, MyLabReportsDetailsActivity.this.getResources().getString(R.string.PatientReportsSharedSuccess), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onValidationComplete(boolean status) {
        // A false status does nothing, so the email dialog stays open for another try.
        shareReady = status;
        if (shareReady) {
            messageDialog.dialog.dismiss();
            String emailId = shareEmail;

            progressBar.setVisibility(View.VISIBLE);

            // Fields common to both report kinds are set first; the test names and id-array key
            // then depend on the selected row's type.
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("client", "apa");
                requestParams.put("version", "1.0");

                requestParams.put("accountCode", AppConstants.emptyTextA);
                requestParams.put("email", emailId);
                requestParams.put("patientId", patientId);
                if (selectedReport instanceof Attachment2) {
                    // For Attachment2, the timestamp field carries the patient labtest id. It is
                    // used to look up the test description sent as testNames, which is null when
                    // no matching undeleted row exists.
                    long labtestId = ((Attachment2) selectedReport).timestamp;
                    Cursor cursor = database.getDatabase().rawQuery(
                            "select description from PatientLabtest where patient_id = " + patientId
                                    + " and is_deleted = 0  and patient_labtest_id = " + labtestId, null);
                    String names = cursor.moveToFirst()
                            ? cursor.getString(cursor.getColumnIndex("description")) : null;
                    cursor.close();
                    requestParams.put("testNames", names);
                    JSONArray ids = new JSONArray();
                    ids.put(((Attachment2) selectedReport).id);
                    requestParams.put("patientLabtestReportIds", ids);
                } else if (selectedReport instanceof Appointment2) {
                    // For Appointment2, the count field is passed to getPackageName to get the
                    // testNames value.
                    requestParams.put("testNames", database.getPackageName(((Appointment2) selectedReport).count));
                    JSONArray ids = new JSONArray();
                    ids.put(((Appointment2) selectedReport).id);
                    requestParams.put("objectAttachmentIds", ids);
                }

                requestParams.put("reportDate",reportDate);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // This activity is the listener, so the outcome arrives in onSuccess or onError.
            ApiRequests.sendAsync(context, requestParams, 1,
                    "shareDocumentsWithDetails", AppConstants.patientAppName,
                    TAG, true, Request.Priority.IMMEDIATE, this);
        }
    }

    /**
     * A blank email is ignored. With validation the validator's result decides; without it the
     * request is sent at once through onValidationComplete.
     */
    @Override
    public void onResult(String value) {
        // The trimmed value decides whether anything is sent, but the validator receives the
        // untrimmed value.
        shareEmail = value.trim();
        if (shareEmail.length() > 0) {
            // The validator drives the dialog's own icon and progress bar. It is created even when
            // validation is disabled.
            suggester = new EmailValidator(this, database, messageDialog.validEmailIcon, messageDialog.progressBar, this);
            if(emailValidationEnabled!=null && emailValidationEnabled.equalsIgnoreCase("YES")) {
                // The verdict comes back through this activity's EmailValidator.ValidationListener
                // methods. The valid-email icon is hidden until then.
                suggester.validate(value);
                messageDialog.dialogView.invalidate();
                messageDialog.validEmailIcon.setVisibility(View.GONE);
            }else{
                onValidationComplete(true);
            }
        }
    }

    @Override
    public void onEmailValidated(boolean status) {
        emailValid = status;
        String text = "";
        if (emailValid) {
            text = "Valid Email Id";

        } else {
            text = "Invalid Email Id";

        }
        AppUtils.showToast(activity, text);
    }

    /**
     * params are id, fileName and reportType. The endpoint is chosen from the activity's
     * reportType field.
     */
    public final class ReportDownloadTask extends
            AsyncTask<String, byte[], byte[]> {

        /**
         * Set in the background and read in onPostExecute to open the cached file.
         */
        private String fileName;

        private byte[] downloadFile(String... params) {
            String id = params[0];
            fileName = params[1];
            JSONObject objectData = new JSONObject();
            byte[] data = null;
            try {
                String token = prefs.getString("TOKEN");
                String methodName = null;
                // LAB_REPORT reads through PatientInfoRead with patientLabtestReportId. Any other
                // type reads through FileRead with objectId and objectTypeCode OBJ_AT. The token
                // from preferences is put in the query string.
                if (reportType.equals("LAB_REPORT")) {
                    objectData.put("patientLabtestReportId", id);
                    methodName = "XtrWS/PatientInfoRead?token=" + token
                            + "&getLabtestReport=";
                } else {
                    objectData.put("objectId", id);
                    objectData.put("objectTypeCode", "OBJ_AT");
                    methodName = "XtrWS/FileRead?token=" + token
                            + "&getFile=";
                }

                data = ApiClient.downloadBytesWithParams(context,
                        methodName, objectData);
                // Zero-length data is not written to the cache. Zero-length data and a null
                // response both return null, so nothing is opened.
                if (data != null) {
                    if (data.length > 0) {
                        fileStore.saveFile(fileName, data);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // After a JSONException, data is still null, so null is returned.
            return data;

        }

        @Override
        protected byte[] doInBackground(String... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(byte[] result) {
            super.onPostExecute(result);
            // The file opens only while the spinner is still visible. If onSuccess or onError hid
            // it first, a finished download is cached but not opened.
            if (progressBar != null
                    && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
                if (result != null) {
                    fileStore.openFile(MyLabReportsDetailsActivity.this, fileName);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner that onPostExecute checks before opening the file.
            progressBar.setVisibility(View.VISIBLE);
        }

    }
}
