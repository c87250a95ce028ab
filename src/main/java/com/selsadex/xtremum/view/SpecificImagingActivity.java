/*
 * Shows the imaging documents attached to one patient's radiology order and lets the user add a
 * photo or file, open a document, rename it or edit its comment, delete it, and mark the whole
 * order complete. The intent extras pick the patient and the order. The shared reportsById map
 * from CoreSystemContext is the source for the list: FetchReportsTask merges server rows into it,
 * and refreshReportList filters it by patientRadiologyId into reports and documentItems for
 * ImagingDocumentAdapter. Each AsyncTask calls ApiClient with the stored TOKEN, compares
 * msgToClient with a resource string, and on success updates the map, MetropolisDatabase and the
 * file cache before refreshing the list. Click handlers and dialogs first set shared fields
 * (reportId, selectedPosition, editingReport, pendingReport, fileName, fileBytes), and only then
 * start the task that reads them.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.AppointmentViewHolder;
import com.selsadex.model.ClinicalRecord;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.model.FileCache;
import com.selsadex.model.LabTestCache;
import com.selsadex.model.MenuItem2;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Prescription;
import com.selsadex.view.PopupDialogRight;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In this screen a ClinicalRecord is used with repurposed fields: createdById is the report id,
 * patientId is the radiology order id, type is the title, name is the comment, updatedAt is the
 * stored file name ("<millis>_<title>"), code is the extension, comment is the display timestamp,
 * isActive is the server's isDeleted flag and signature is the file bytes.
 */
public class SpecificImagingActivity extends BaseActivity {

    /**
     * Local store that receives reports after each fetch, add, rename and delete; rows are written
     * against patientId.
     */
    private MetropolisDatabase reportDatabase;

    /**
     * The request code for camera intent.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    /**
     * onActivityResult tells a camera result from a file-picker result by comparing the request
     * code with this value and REQUEST_TAKE_PHOTO.
     */
    private static final int PICKFILE_REQUEST_CODE = 104;

    /**
     * Opens a two-entry popup (Photo, Attachment) anchored at the button's on-screen position.
     */
    ImageButton addAttachmentsButton;
    private TextView noReportsText;
    private ApiClient reportApi;

    private ServerErrorMapper errorMessages;

    private ProgressBar progressBar;

    private Handler handler;

    private Button doneButton;
    private Typeface typeface;
    private ListView reportList;

    private ImagingDocumentAdapter adapter;
    /**
     * Display rows built by refreshReportList, one per report whose isActive is false, and handed
     * to the adapter as its items.
     */
    private ArrayList<MenuItem2> documentItems;

    /**
     * Reports whose patientId equals patientRadiologyId, in reportsById iteration order; the row
     * click, submit and delete handlers index into this list by list position.
     */
    ArrayList<ClinicalRecord> reports;
    /**
     * Non-deleted reports parsed by the last fetch, written to the database in one batch.
     */
    private ArrayList<ClinicalRecord> fetchedReports;
    /**
     * Holds only the report that AddReportTask has just created, so it can be saved to the
     * database.
     */
    private ArrayList<ClinicalRecord> newReports;

    /**
     * The imaging order shown on this screen, looked up by patientRadiologyId; CompleteReportTask
     * sets its status and saves it.
     */
    private Prescription selectedReport;
    /**
     * Keyed by report id (createdById). Because it is a LinkedHashMap, list order follows
     * insertion order, so an entry that is removed and put again moves to the end.
     */
    private LinkedHashMap<Long, ClinicalRecord> reportsById;

    /**
     * Id of the report that UpdateReportTask or DeleteReportTask sends to the server; the submit
     * or delete click sets it just before the task starts.
     */
    long reportId;
    Context context;

    /**
     * For uploads this holds only the extension (for example "png"), not a full name;
     * AddReportTask sends it and appends it to the cached file name.
     */
    String fileName;
    byte[] fileBytes;
    /**
     * Record built by the add dialog's submit button and read by AddReportTask in the background.
     */
    ClinicalRecord pendingReport;
    ClinicalRecord clickedReport;
    /**
     * Report being renamed or deleted; the task's onPostExecute changes it in place, so the same
     * object in reportsById changes too.
     */
    ClinicalRecord editingReport;

    /**
     * File cache where attachments are saved and opened under the name "<updatedAt>.<code>".
     */
    FileCache attachmentStorage;

    /**
     * Per-patient repository from CoreSystemContext; its testsById map supplies selectedReport,
     * and addLabTest stores the completed order.
     */
    private LabTestCache reportRepository;

    private long patientId;

    /**
     * Both ids come from intent extras and default to 0 when the extra is missing.
     */
    private long patientRadiologyId;
    private String description;

    private Intent intent;

    private AppPreferences sessionManager;
    /**
     * Row index that DeleteReportTask reads in onPostExecute to find the deleted report in
     * reports.
     */
    int selectedPosition = 0;

    /**
     * Row view whose Open/Edit controls are showing; null together with expandedPosition -1 means
     * no row is expanded.
     */
    View expandedView = null;

    /**
     * Routed through closeActivity so leaving also plays the slide-out-right animation.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Sets up the necessary data before displaying the activity.
     *
     * @param savedInstanceState The bundle containing the UI elements and its data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters: the fields, lists and adapter are all created before FetchReportsTask
        // starts at the end, because its onPostExecute calls refreshReportList, which uses every
        // one of them.
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        // Runs before any camera intent, so that a photo has a directory to be written to.
        AppUtils.ensureImageDirectory();
        setContentView(R.layout.specific_imaging);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        // The application context; the casts to CoreSystemContext below only work if the
        // application object is that class, otherwise they throw ClassCastException.
        context = getApplicationContext();
        reportApi = ApiClient.getInstance(getApplicationContext());
        errorMessages = ServerErrorMapper.getInstance();
        sessionManager = AppPreferences.getInstance(context);
        attachmentStorage = FileCache.getInstance(context);
        handler = new Handler();
        intent = getIntent();
        description = intent.getStringExtra("description");
        // A missing extra gives 0, which then works as an id in every lookup and request.
        patientId = intent.getLongExtra("patientId", 0);
        patientRadiologyId = intent.getLongExtra("patientRadiologyId", 0);
        // GET THE INSTANCE OF THE REPORT REPOSITORY
        reportRepository = ((CoreSystemContext) context).getPatientImaging(context,patientId);

        // getDatabase is called for its effect only; its return value is not kept.
        reportDatabase = MetropolisDatabase.getInstance(context);
        reportDatabase.getDatabase();
        View header = findViewById(R.id.inHeader);
        TextView title = (TextView) header.findViewById(R.id.txtHeaderTitle);
        title.setText(description);
        // Returns null if the repository has no entry for patientRadiologyId.
        selectedReport = reportRepository.testsById.get(patientRadiologyId);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        ((CoreSystemContext) context).imagingReports = null;
        // Taken right after the shared imagingReports field is reset to null; this activity then
        // changes the returned map directly on fetch, add, rename and delete.
        reportsById = ((CoreSystemContext) context).getImagingReports(patientId);
        addAttachmentsButton = (ImageButton) findViewById(R.id.imgbtnAddAttachments);
        noReportsText = (TextView) findViewById(R.id.txtNoSpecificImaging);
        reportList = (ListView) findViewById(R.id.lstvwSpecificImaging);
        // The popup entries map to position 0 for the camera and position 1 for the file picker;
        // the chosen source's result comes back through onActivityResult.
        addAttachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                addAttachmentsButton.getLocationOnScreen(location);
                Point point = new Point();
                point.x = location[0];
                point.y = location[1];
                String[] labels;
                int[] icons;
                // The label order must match the position test in the item listener below.
                labels = new String[]{"Photo", "Attachment"};
                icons = new int[]{R.drawable.popupwindow_ic_photo, R.drawable.popupwindow_ic_file};
                final PopupDialogRight popup = new PopupDialogRight();
                popup.showListPopup(SpecificImagingActivity.this, point, labels, icons, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Dismissed before the camera or picker opens, so the popup does not stay
                        // over the activity when the user returns.
                        popup.popupWindow.dismiss();
                        if (position == 0) {
                            AppUtils.openCamera(SpecificImagingActivity.this);
                        } else {
                            AppUtils.openFilePicker(SpecificImagingActivity.this);

                        }
                    }
                });

            }
        });

        // Tapping a row expands it by showing its Open and Edit controls, and wires that row's
        // Open, Edit, Submit and Cancel buttons for the tapped position. At most one row is
        // expanded, so any previously expanded row is first returned to display mode.
        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Puts the old row back in display mode: edit fields and Open/Edit/Submit/Cancel
                // hidden, plain text shown again.
                if (expandedPosition != -1) {
                    // IF ANOTHER DOCUMENT IS ALREADY IN EDIT MODE, CANCEL IT
                    EditText name = (EditText) expandedView.findViewById(R.id.edtImagingDocumentName);
                    EditText comment = (EditText) expandedView.findViewById(R.id.edtImagingDocumentComment);
                    TextView nameTxt = (TextView) expandedView.findViewById(R.id.txtImagingDocumentName);
                    TextView commentTxt = (TextView) expandedView.findViewById(R.id.txtImagingDocumentComment);
                    RelativeLayout submitCancelLayout = (RelativeLayout) expandedView.findViewById(R.id.relSubmitCancelLayout);
                    expandedView.findViewById(R.id.imgSubmitImagingReport);
                    expandedView.findViewById(R.id.imgCancelImagingReport);
                    TextView openBtn = (TextView) expandedView.findViewById(R.id.imgbtnDocument);
                    TextView editBtn = (TextView) expandedView.findViewById(R.id.imgbtnEditDocument);
                    name.setVisibility(View.GONE);
                    comment.setVisibility(View.GONE);
                    nameTxt.setVisibility(View.VISIBLE);
                    commentTxt.setVisibility(View.VISIBLE);
                    submitCancelLayout.setVisibility(View.GONE);
                    openBtn.setVisibility(View.GONE);
                    editBtn.setVisibility(View.GONE);
                }

                // Record the newly expanded row so the next tap can collapse it.
                expandedPosition = position;
                expandedView = view;

                // These views are declared final so the button listeners below can capture them.
                final EditText name = (EditText) expandedView.findViewById(R.id.edtImagingDocumentName);
                final EditText comment = (EditText) expandedView.findViewById(R.id.edtImagingDocumentComment);
                final TextView nameTxt = (TextView) expandedView.findViewById(R.id.txtImagingDocumentName);
                final TextView commentTxt = (TextView) expandedView.findViewById(R.id.txtImagingDocumentComment);
                final RelativeLayout submitCancelLayout = (RelativeLayout) expandedView.findViewById(R.id.relSubmitCancelLayout);
                final ImageView submitBtn = (ImageView) expandedView.findViewById(R.id.imgSubmitImagingReport);
                final ImageView cancelBtn = (ImageView) expandedView.findViewById(R.id.imgCancelImagingReport);
                final TextView openBtn = (TextView) expandedView.findViewById(R.id.imgbtnDocument);
                final TextView editBtn = (TextView) expandedView.findViewById(R.id.imgbtnEditDocument);

                openBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);

                // Opens the cached copy of the document, downloading it first if needed.
                openBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The file name is rebuilt from updatedAt and code; for example, updatedAt
                        // "1234_Chest" with code "pdf" gives "1234_Chest.pdf".
                        clickedReport = reports.get(position);
                        // PUT THE TIMESTAMP AND FILE EXTENSION TOGETHER TO FORM THE FILE NAME
                        String fileName = clickedReport.updatedAt + "." + clickedReport.code;
                        // A name that is empty, "." or "..", or that contains a path separator,
                        // makes Open do nothing.
                        if (!isPlainFileName(fileName)) {
                            return;
                        }

                        // CHECK IF THE FILE IS ALREADY WRITTEN TO THE FILESYSTEM
                        if (!attachmentStorage.openFile(SpecificImagingActivity.this, fileName)) {
                            // IF IT IS NOT, DOWNLOAD THE FILE.

                            AttachmentDownloadTask task = new AttachmentDownloadTask();
                            // A false result from openFile is taken to mean the file is not
                            // cached. The task then downloads by report id (createdById as a
                            // string), saves under the same name and opens the file.
                            task.execute("" + clickedReport.createdById, fileName);
                        }
                    }
                });

                // Switches the row into edit mode: edit fields and the Submit/Cancel bar are
                // shown, Edit is hidden, and the keyboard opens on the name field.
                editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        name.setVisibility(View.VISIBLE);
                        comment.setVisibility(View.VISIBLE);
                        nameTxt.setVisibility(View.GONE);
                        commentTxt.setVisibility(View.GONE);
                        submitCancelLayout.setVisibility(View.VISIBLE);

                        // HIDE BUTTONS
                        editBtn.setVisibility(View.GONE);
                        AppUtils.showKeyboard(name, SpecificImagingActivity.this);
                        // Puts the caret after the existing text so the user can keep typing.
                        name.setSelection(name.getText().length());
                    }
                });

                // Submits a rename. The millis prefix of updatedAt is kept and only the title
                // after it is replaced, so "1234_Chest" renamed to "Lungs" becomes "1234_Lungs";
                // the extension is not part of updatedAt and does not change.
                submitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String updatedName = name.getText().toString().trim();
                        String updatedComments = comment.getText().toString().trim();

                        // The name is trimmed first, so a name made only of spaces counts as empty
                        // and no request is sent.
                        if (updatedName.length() > 0) {
                            // reportId and editingReport must be set before the task starts,
                            // because both the background call and onPostExecute read them.
                            reportId = reports.get(position).createdById;
                            selectedPosition = position;
                            editingReport = reports.get(selectedPosition);
                            String updatedDoc = editingReport.updatedAt;
                            // Takes the text before the first underscore; if there is no
                            // underscore the whole string is kept as the prefix.
                            updatedDoc = updatedDoc.split("_")[0];
                            updatedDoc = updatedDoc + "_" + updatedName;
                            // NO NEED TO CHANGE THE TYPE
                            UpdateReportTask updateTask = new UpdateReportTask();
                            // Parameter order is new file name, then comment; updateReport reads
                            // them in that order.
                            updateTask.execute(new String[]{updatedDoc, updatedComments});
                        } else {
                            Toast.makeText(context, "Please enter file name", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Leaves edit mode without a request: display texts come back, Edit is shown
                // again, the keyboard is hidden.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        name.setVisibility(View.GONE);
                        comment.setVisibility(View.GONE);
                        nameTxt.setVisibility(View.VISIBLE);
                        commentTxt.setVisibility(View.VISIBLE);
                        submitCancelLayout.setVisibility(View.GONE);
                        editBtn.setVisibility(View.VISIBLE);

                        AppUtils.hideKeyboard(name, SpecificImagingActivity.this);
                    }
                });
            }
        });

        doneButton = (Button) findViewById(R.id.btnDone);
        doneButton.setTypeface(typeface);
        // Marks the whole radiology order complete on the server; on success CompleteReportTask
        // closes the screen.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CompleteReportTask task = new CompleteReportTask();
                task.execute(new String[0]);

            }
        });

        // Created before the fetch task starts, since refreshReportList clears and fills these
        // lists.
        documentItems = new ArrayList<MenuItem2>();
        reports = new ArrayList<ClinicalRecord>();
        adapter = new ImagingDocumentAdapter(context);

        FetchReportsTask task = new FetchReportsTask();
        task.execute(new String[0]);

        // Starts with no row expanded; the field initializer already gives -1, and this resets the
        // view reference too.
        expandedPosition = -1;
        expandedView = null;

    }

    /**
     * The menu gives the same camera and attachment actions as the popup button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.documents_menu, menu);
        return true;
    }

    /**
     * Finishes the activity and slides it out to the right.
     */
    private void closeActivity() {
        // The transition override comes after finish() so the exit uses the slide-out-right
        // animation.
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the path of the photo being taken, so that if the activity is recreated while
        // the camera is open, onActivityResult can still load the photo from
        // AppUtils.currentPhotoPath.
        super.onRestoreInstanceState(savedInstanceState);
        AppUtils.currentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the counterpart of the restore above, under the same key.
        outState.putString("mCurrentPhotoPath", AppUtils.currentPhotoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.actionCamera) {
            AppUtils.openCamera(SpecificImagingActivity.this);
        } else if (item.getItemId() == R.id.actionAttachment) {
            AppUtils.openFilePicker(SpecificImagingActivity.this);
        } else if (item.getItemId() == android.R.id.home) {
            // Home finishes without the custom slide animation; the call to super still runs for
            // every item.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Has the public void name(View) form that Android requires for click handlers named in layout
     * XML.
     */
    public void BackPress(View view) {
        closeActivity();
    }

    /**
     * Downloads an attachment, stores it and opens it.
     */
    public final class AttachmentDownloadTask extends AsyncTask<String, byte[], byte[]> {

        /**
         * params[0] is the report id and params[1] the cache file name. The name is checked again
         * here because it is also used as the save target. Only a non-null, non-empty download is
         * written to the cache; the bytes are returned either way.
         */
        private byte[] downloadAttachment(String... params) {

            String attachmentId = params[0];
            attachmentName = params[1];
            byte[] bytes;

            if (!isPlainFileName(attachmentName)) {
                return null;
            }

            // Session token kept in preferences under "TOKEN"; every request in this activity
            // reads it the same way.
            String token = sessionManager.getString("TOKEN");
            // FETCH THE ATTACHMENT FROM THE SERVER

            bytes = ApiClient.downloadRadiologyImage(context, token, attachmentId);

            if (bytes != null && bytes.length > 0) {
                // SAVE IT IN THE FILESYSTEM
                attachmentStorage.saveFile(attachmentName, bytes);

            }
            return bytes;
        }

        /**
         * Runs off the UI thread, so the network download does not block the screen.
         */
        @Override
        protected byte[] doInBackground(String... params) {
            return downloadAttachment(params);
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);

            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            if (bytes != null) {
                attachmentStorage.openFile(SpecificImagingActivity.this, attachmentName);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Set in the background and read in onPostExecute; AsyncTask runs the two steps in order,
         * so the name is set by the time it is used.
         */
        private String attachmentName;
    }

    /**
     * Raw AsyncTask whose parameters are a String array {newFileName, comment}. It returns
     * "Success", "Error", "No Network" or "" when the reply cannot be parsed as JSON.
     */
    public final class UpdateReportTask extends AsyncTask {

        private String newFileName = "";
        private String newComment = "";

        /**
         * Also keeps both parameters in fields, so onPostExecute can apply them locally once the
         * server confirms.
         */
        private String updateReport(String... params) {
            String result = null;

            String errorMessage;

            // With no connection no request is made; only the result and message are set.
            if (NetworkHelper.isNetworkConnected(context)) {
                String token = sessionManager.getString("TOKEN");
                newFileName = params[0];
                newComment = params[1];
                // reportId is the id the submit click set before this task started.
                String json = reportApi.updateRadiologyReportInfo(context, reportId, params[0], params[1], token);

                try {
                    JSONObject response = new JSONObject(json);
                    errorMessage = response.getString("msgToClient");
                    Logger.debug("TAG", "msgToClient = " + errorMessage);
                    // Success is detected by comparing msgToClient with a resource string. Any
                    // other value is mapped to a user message through ServerErrorMapper.
                    if (errorMessage.equals(context.getResources().getString(R.string.success))) {
                        // THE REPORT WAS UPDATED SUCCESSFULLY
                        result = "Success";
                        message = "Imaging Report updated successfully";
                    } else {
                        // THE UPDATE REQUEST REPLIED WITH AN ERROR
                        result = "Error";

                        message = ServerErrorMapper.getErrorMessage(errorMessage);

                    }
                } catch (JSONException ex) {
                    // A reply that is not valid JSON, or lacks msgToClient, leaves message unset
                    // and returns an empty result.
                    result = "";
                    ex.printStackTrace();
                }
            } else {
                message = "No network available";
                result = "No Network";
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return updateReport((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            super.onPostExecute(result);

            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Local changes are made only on Success: the record is updated in memory and in the
            // database, the map entry is moved, the cached file is renamed, and the list is
            // refreshed.
            if (result == "Success") {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                // RENAME THE FILE NAME ONLY IF IT EXISTS IN THE FILE SYSTEM
                String timestamp = editingReport.updatedAt;
                // APPEND THE FILE EXTENSION TO MAKE THE FILENAME
                String oldFileName = timestamp + "." + editingReport.code;

                // tokens[1] is the text between the first and second underscore: "1234_Lungs"
                // gives "Lungs", and "1234_Left_Lung" gives "Left".
                String[] tokens = newFileName.split("_");

                // UPDATE THE NAME AND COMMENT ONLY
                editingReport.updatedAt = newFileName;
                editingReport.type = tokens[1];
                // name holds the comment text shown as the row subtitle.
                editingReport.name = newComment;

                // saveImagingReports takes a list, so the single changed record is wrapped in one.
                ArrayList<ClinicalRecord> updatedReports = new ArrayList<ClinicalRecord>();
                updatedReports.add(editingReport);

                // UPDATE THE DATABASE
                reportDatabase.saveImagingReports(updatedReports, patientId);

                // UPDATE THE HASHMAP SO THAT THE LIST SHOWS THE CHANGES
                reportsById.remove(editingReport.createdById);
                // Removing before putting moves the entry to the end of the LinkedHashMap, so
                // after the refresh the renamed report is listed last.
                reportsById.put(editingReport.createdById, editingReport);

                // The cached file is renamed only if it exists, so a report never opened stays
                // uncached and is downloaded under its new name on the next Open.
                if (isPlainFileName(oldFileName) && attachmentStorage.fileExists(oldFileName)) {
                    // RENAME TO THE NEW FILENAME
                    String updatedFileName = editingReport.updatedAt + "." + editingReport.code;
                    if (isPlainFileName(updatedFileName)) {
                        FileCache storage = attachmentStorage;
                        // Both names sit in the same cache directory; renameTo's boolean result is
                        // ignored.
                        new File(storage.directory, oldFileName).renameTo(new File(storage.directory, updatedFileName));
                    }
                }

                // onPostExecute is already on the UI thread, so runOnUiThread runs the refresh at
                // once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshReportList();
                    }
                });

            }
        }

        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Spinner shown before the background request starts.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the entries in the listview when the
     * data from the server is changed.
     */
    public final void refreshReportList() {
        // Rebuilds both lists from reportsById each time, so any change made to the map beforehand
        // shows up here.
        reports.clear();
        documentItems.clear();

        Iterator iterator = reportsById.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            ClinicalRecord r = (ClinicalRecord) mapEntry.getValue();
            // For reports, patientId carries the radiology order id (set in fetch and add), so
            // only this order's documents are kept.
            if (r.patientId == patientRadiologyId) {
                reports.add(r);

            }

        }

        // An empty filtered list shows the "no reports" text instead of the list.
        if (reports.size() > 0) {
            // FETCH THE MENUITEMS FROM THE REPORTS
            for (int i = 0; i < reports.size(); i++) {
                ClinicalRecord r = reports.get(i);
                // A row is made only when isActive is exactly false (not deleted); null or true
                // values are skipped.
                if (r.isActive != null) {
                    if (!r.isActive) {
                        MenuItem2 m = new MenuItem2();
                        m.label = reports.get(i).type;
                        // FILE EXTENSION FOR ITEM ICON
                        String ext = reports.get(i).code;
                        // A null extension becomes "" and so gets the default icon from
                        // documentIconFor.
                        ext = (ext == null) ? ("") : (ext);
                        int extResId = documentIconFor(ext);
                        m.icon = getResources().getDrawable(extResId);
                        // SUBTITLE
                        m.subtitle = reports.get(i).name;

                        // comment carries the timestamp in "yyyy-MM-dd HH:mm:ss" form, as produced
                        // by formatTimestamp.
                        String timestamp = reports.get(i).comment;

                        // A freshly added report has a null comment, so it is shown with the
                        // current time instead.
                        if (timestamp != null) {
                            m.path = MetropolisDatabase.formatDisplayDate(timestamp);
                        } else {
                            Date currentDate = new Date(System.currentTimeMillis());
                            // Uses the same pattern as formatTimestamp's output, so
                            // formatDisplayDate receives one format in both branches.
                            String currentTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);
                            m.path = MetropolisDatabase.formatDisplayDate(currentTimeStamp);
                        }

                        documentItems.add(m);
                    }
                }
            }

            // The adapter is set again on every refresh, which redraws all rows.
            adapter.items = documentItems;
            reportList.setAdapter(adapter);

            reportList.setVisibility(View.VISIBLE);
            noReportsText.setVisibility(View.GONE);
        } else {
            // NO REPORTS TO DISPLAY
            reportList.setVisibility(View.INVISIBLE);
            noReportsText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Displays default icons for each document
     * based on its file extension.
     *
     * @param fileExtension The document extension to get default icons for.
     * @return The resource id of the placeholder icon for the
     * document's extension.
     */
    private static int documentIconFor(String fileExtension) {
        // Only "pdf" is matched exactly and case-insensitively; the other tests are case-sensitive
        // substring checks, and the first match wins. For example, "docx" gives the Word icon,
        // "PDF" the pdf icon, and "JPG" falls through to doc_w.
        int iconResId;
        iconResId = R.drawable.doc_w;
        if (fileExtension.equalsIgnoreCase("pdf")) {
            iconResId = R.drawable.pdf;
        } else if (fileExtension.contains("doc")) {
            iconResId = R.drawable.doc_word;
        } else if (fileExtension.contains("png") || fileExtension.contains("jpg")) {
            iconResId = R.drawable.doc_default;
        } else if (fileExtension.contains("mp3")) {
            iconResId = R.drawable.mp3;
        } else if (fileExtension.contains("wmv")) {
            iconResId = R.drawable.wmv;
        } else if (fileExtension.contains("xls")) {
            iconResId = R.drawable.xls;
        } else if (fileExtension.contains("ppt")) {
            iconResId = R.drawable.ppt;
        }
        return iconResId;
    }

    /**
     * Checks that a name refers to a single file directly inside the attachment directory.
     */
    private static boolean isPlainFileName(String name) {
        // For example, "1234_Chest.pdf" passes, while "a/b.pdf", "", "." and null are rejected.
        // Both '/' and the platform separator are checked.
        return name != null && name.length() > 0
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Converts server timestamps from a 12-hour form with AM/PM (for example "02:30:00 PM" becomes
     * "14:30:00") into the database form "yyyy-MM-dd HH:mm:ss". Month names and AM/PM markers are
     * parsed in the device's default locale. An unparseable value, including the "" that optString
     * gives for a missing field, is returned unchanged.
     */
    private static String formatTimestamp(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
        Date d = null;
        String resultStr = "";

        try {
            d = sdf.parse(timestamp);
            // FOR SQLITE STORAGE
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            resultStr = sdf.format(d);

        } catch (ParseException ex) {
            ex.printStackTrace();
            resultStr = timestamp;
        }

        return resultStr;
    }

    /**
     * Holds the document data for each view holder
     * in the document list adapter.
     */
    final static class DocumentViewHolder {

        RelativeLayout layout;

        TextView nameTxt;
        EditText nameEdit;
        TextView dateTxt;
        TextView commentTxt;
        TextView commentEdit;
        TextView openBtn;
        TextView editBtn;

        ImageView deleteBtn;
        RelativeLayout submitCancelLayout;
        ImageView submitBtn;
        ImageView cancelBtn;


    }

    /**
     * Index of the expanded row, or -1 when none is expanded.
     */
    int expandedPosition = -1;

    /**
     * Custom adapter that populates the ListView with the imaging documents.
     */
    public final class ImagingDocumentAdapter extends BaseAdapter {

        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();

        /**
         * The adapter's own context and typeface fields shadow the activity's, so the passed
         * context is used for the font and the inflater.
         */
        public ImagingDocumentAdapter(Context context) {
            this.context = context;
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            pendingItems = new ArrayList<Object>();
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns a list item for the specified position or creates a new one.
         *
         * @param position    The position of the list item in the list.
         * @param convertView A reusable view with cached references to its child views.
         * @param parent      The parent view that holds the list items.
         * @return The list item at the specified position.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Standard recycling: a row is inflated only when convertView is null; otherwise the
            // holder is read back from the view's tag.
            DocumentViewHolder holder;
            MenuItem2 mi = getDocument(position);

            if (convertView == null) {
                viewHolder = new AppointmentViewHolder();
                holder = new DocumentViewHolder();

                // Inflated with a null parent.
                convertView = inflater.inflate(R.layout.adapter_patient_imaging_documents, null);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.relImagingDocumentDisplayLayout);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.txtImagingDocumentName);
                holder.nameEdit = (EditText) convertView.findViewById(R.id.edtImagingDocumentName);
                holder.dateTxt = (TextView) convertView.findViewById(R.id.txtImagingDocumentDate);
                holder.commentTxt = (TextView) convertView.findViewById(R.id.txtImagingDocumentComment);
                holder.commentEdit = (TextView) convertView.findViewById(R.id.edtImagingDocumentComment);
                holder.openBtn = (TextView) convertView.findViewById(R.id.imgbtnDocument);
                holder.editBtn = (TextView) convertView.findViewById(R.id.imgbtnEditDocument);
                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.imgDeleteDocument);

                holder.submitCancelLayout = (RelativeLayout) convertView.findViewById(R.id.relSubmitCancelLayout);
                holder.submitBtn = (ImageView) convertView.findViewById(R.id.imgSubmitImagingReport);
                holder.cancelBtn = (ImageView) convertView.findViewById(R.id.imgCancelImagingReport);

                holder.nameTxt.setTypeface(typeface);
                holder.dateTxt.setTypeface(typeface);
                holder.commentTxt.setTypeface(typeface);
                convertView.setTag(holder);
            } else {
                holder = (DocumentViewHolder) convertView.getTag();
            }

            // Every field is rebound on each call, because a recycled view still shows the
            // previous row's text.
            holder.nameTxt.setText(mi.label);
            holder.dateTxt.setText(mi.path);
            holder.commentTxt.setText(mi.subtitle);

            holder.nameEdit.setText(mi.label);
            holder.commentEdit.setText(mi.subtitle);

            // Each bind sets Open to a no-op listener; the working Open handler is attached by the
            // activity's row click listener when the row is tapped.
            holder.openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Deletes right away with no confirmation; reportId and selectedPosition must be set
            // before the task starts, because it reads both.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportId = reports.get(position).createdById;
                    selectedPosition = position;
                    DeleteReportTask deleteTask = new DeleteReportTask();
                    deleteTask.execute(new String[0]);

                }
            });

            return convertView;
        }

        /**
         * Returns the number of items in the list.
         *
         * @return The number of items in the list.
         */
        @Override
        public int getCount() {
            // Counts the display items, not reports.
            return items.size();
        }

        /**
         * Returns the item at the specified position.
         *
         * @param position The position of the item in the list.
         * @return The {@link MenuItem2} at the specified position.
         */
        @Override
        public Object getItem(int position) {
            return getDocument(position);
        }

        /**
         * Returns the id of the item at the specified position; always 0.
         *
         * @param position The position of the item in the list.
         * @return The id of the item in the list.
         */
        @Override
        public long getItemId(int position) {
            long id = 0;
            return id;
        }

        /**
         * Returns the menu item at the specified position.
         *
         * @param position The index of the item.
         * @return The item at the specified position.
         */
        private MenuItem2 getDocument(int position) {
            // Throws IndexOutOfBoundsException for a position outside items.
            return items.get(position);
        }

        private AppointmentViewHolder viewHolder;
        private LayoutInflater inflater;
        private ArrayList<Object> pendingItems;
        private Context context;
        private Typeface typeface;
    }

    /**
     * Uploads the pending report and its bytes. It returns "Success", "Error", "No Network" or ""
     * when the reply cannot be parsed.
     */
    public final class AddReportTask extends AsyncTask {
        private String addReport() {
            String result = null;
            String errorMessage;
            if (NetworkHelper.isNetworkConnected(context)) {
                String token = sessionManager.getString("TOKEN");
                try {
                    // Stored name is "<current millis>_<title>" with newlines turned into spaces;
                    // for example, title "Chest\nPA" at millis 1234 gives "1234_Chest PA".
                    pendingReport.updatedAt = System.currentTimeMillis() + "_" + pendingReport.type.replace("\n", " ");
                    Date requestedAt = new Date(System.currentTimeMillis() - 15000);
                    SimpleDateFormat serverToClientTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Sends the stored name, the comment, both ids, the extension (held in
                    // fileName), the token and the raw bytes in one request.
                    String json = ApiClient.uploadRadiologyReport(context, pendingReport.updatedAt, pendingReport.name, ".", patientId, patientRadiologyId, fileName, token, fileBytes);
                    JSONObject response = new JSONObject(json);

                    errorMessage = response.getString("msgToClient");
                    Logger.debug("TAG", "msgToClient = " + errorMessage);

                    // Success for an add is matched against the "added" string, not the "success"
                    // string the other tasks use.
                    if (errorMessage.equals(context.getResources().getString(R.string.added))) {
                        // THE REPORT WAS ADDED SUCCESSFULLY
                        result = "Success";

                        // PARSE AND GET THE SERIALIZED DATA
                        newReports = new ArrayList<ClinicalRecord>();
                        // reply is a JSON object encoded as a string; its patientRadiologyReportId
                        // becomes the new report's id.
                        JSONObject added = new JSONObject(response.getString("reply"));

                        // SAVE TO LOCAL REPORTS ARRAYLIST
                        pendingReport.createdById = added.getLong("patientRadiologyReportId");
                        // Set to the order id so refreshReportList's filter includes the new
                        // report.
                        pendingReport.patientId = patientRadiologyId;
                        pendingReport.updatedAt = pendingReport.updatedAt;
                        // A null comment makes the list show the current time for this row until a
                        // later fetch brings the server timestamp.
                        pendingReport.comment = null;
                        newReports.add(pendingReport);

                        // MANUALLY PUT AN ENTRY AGAINST THE RADIOLOGY REPORT.
                        if (!reportsById.containsKey(pendingReport.createdById)) {
                            reportsById.put(pendingReport.createdById, pendingReport);
                        }

                        reportDatabase.saveImagingReports(newReports, patientId);

                        // SAVE FILE IN FILE SYSTEM
                        // PUT THE TIMESTAMP AND EXTENSION TOGETHER TO FORM THE FILE NAME
                        String fileName = pendingReport.updatedAt + "." + SpecificImagingActivity.this.fileName;
                        if (isPlainFileName(fileName)) {
                            attachmentStorage.saveFile(fileName, pendingReport.signature);
                        }

                        // Message shown by the toast in onPostExecute.
                        message = "Imaging Report added successfully";
                    } else {
                        // THE SAVE REQUEST REPLIED WITH AN ERROR
                        result = "Error";

                        message = ServerErrorMapper.getErrorMessage(errorMessage);

                    }
                } catch (JSONException ex) {
                    result = "";
                    ex.printStackTrace();
                }
            } else {
                message = "No network available";
                result = "No Network";
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return addReport();
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            super.onPostExecute(result);

            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // A toast is shown for every outcome, with the success text or the mapped error.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            // On success the list is refreshed, and RESULT_OK tells the calling screen that the
            // data changed, even if the user then goes back.
            if (result.equals("Success")) {
                // REFRESH THE LISTVIEW
                refreshReportList();
                setResult(RESULT_OK);
            }


        }

        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the results of the camera and the file picker.
     *
     * @param requestCode The request code that was used to start the source activity.
     * @param resultCode  The result code set for the source activity on exit.
     * @param data        The intent containing the picked file from the source activity.
     */

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only RESULT_OK is handled. Decoding the photo or reading the file runs on a new thread,
        // and the add dialog is then posted to the UI thread through handler, which was created on
        // the main thread in onCreate.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            progressBar.setVisibility(View.VISIBLE);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (requestCode == REQUEST_TAKE_PHOTO) {

                        // Loads the photo the camera wrote to the path kept in
                        // AppUtils.currentPhotoPath, which survives recreation through the saved
                        // instance state.
                        Bitmap bitmap = AppUtils.loadBitmap(AppUtils.currentPhotoPath);

                        final byte[] bytes = AppUtils.bitmapToBytes(bitmap);

                        // CALL UI THREAD AND POST THE RESULT
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                // Dialog asks for a title and comment, with a thumbnail of the
                                // item being added.
                                final AlertDialog dialog = new AlertDialog.Builder(SpecificImagingActivity.this).create();
                                LayoutInflater inflater = getLayoutInflater();
                                View convertView = inflater.inflate(R.layout.add_dialog_1, null);
                                final ImageView thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
                                final EditText title = (EditText) convertView.findViewById(R.id.edtTitle);
                                final EditText comment = (EditText) convertView.findViewById(R.id.edtComment);


                                Button cancel = (Button) convertView.findViewById(R.id.btnAction1);
                                Button submit = (Button) convertView.findViewById(R.id.btnAction2);
                                // type is always "Photo" here, so the thumbnail is always the
                                // decoded image; ext fixes the stored extension as png.
                                final String type = "Photo";
                                final String ext = "png";
                                // Set the thumbnail of the file based on its type
                                if (type.equals("Photo")) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    thumb.setImageBitmap(bitmap);
                                } else {
                                    int iconResId = documentIconFor(ext);
                                    thumb.setImageDrawable(getResources().getDrawable(iconResId));
                                }

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });


                                submit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The title must be non-empty, then the comment must be
                                        // non-empty; a toast names whichever field is empty first
                                        // and nothing is sent.
                                        if (!(title.getText().toString().equals(null)) && !(title.getText().toString().equals(""))) {
                                            if (!(comment.getText().toString().equals(null)) && !(comment.getText().toString().equals(""))) {
                                                dialog.dismiss();

                                                // fileBytes and fileName must be set before
                                                // AddReportTask starts, because its background call
                                                // reads both.
                                                fileBytes = bytes;
                                                fileName = ext;
                                                // FILL UP THE CLINICALRECORD WITH DETAILS
                                                pendingReport = new ClinicalRecord();
                                                pendingReport.type = title.getText().toString();
                                                pendingReport.name = comment.getText().toString();
                                                pendingReport.signature = bytes;
                                                pendingReport.code = fileName;
                                                // false means not deleted, so the refresh after the
                                                // upload lists the new report.
                                                pendingReport.isActive = false;

                                                AddReportTask task = new AddReportTask();
                                                task.execute(new String[0]);
                                            } else {
                                                Toast.makeText(context, "Please enter comment", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(context, "Please enter title", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                dialog.setView(convertView);
                                dialog.show();

                            }
                        });
                    } else if (requestCode == PICKFILE_REQUEST_CODE) {

                        // A URI string containing "content" is resolved to a path by
                        // FileCache.resolvePath; any other URI uses its own path. The path only
                        // supplies the extension.
                        Uri uri = data.getData();

                        String path = uri.toString();
                        if (path.contains("content")) {
                            path = FileCache.resolvePath(context, uri);
                        } else {
                            path = uri.getPath();
                        }
                        // The extension picks the icon, becomes fileName, and is stored as the
                        // record's code.
                        final String ext = FileCache.getExtension(path);
                        // Bytes are read from the URI itself, not from the resolved path.
                        final byte[] bytes = attachmentStorage.readBytes(uri);

                        // CALL UI THREAD AND POST THE RESULT
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);

                                final AlertDialog dialog = new AlertDialog.Builder(SpecificImagingActivity.this).create();
                                LayoutInflater inflater = getLayoutInflater();
                                View convertView = inflater.inflate(R.layout.add_dialog_1, null);
                                final ImageView thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
                                final EditText title = (EditText) convertView.findViewById(R.id.edtTitle);
                                final EditText comment = (EditText) convertView.findViewById(R.id.edtComment);


                                Button cancel = (Button) convertView.findViewById(R.id.btnAction1);
                                Button submit = (Button) convertView.findViewById(R.id.btnAction2);
                                // type is always "Attachment" here, so the thumbnail is the icon
                                // for the file's extension.
                                final String type = "Attachment";
                                // Set the thumbnail of the file based on its type
                                if (type.equals("Photo")) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    thumb.setImageBitmap(bitmap);
                                } else {
                                    int iconResId = documentIconFor(ext);
                                    thumb.setImageDrawable(getResources().getDrawable(iconResId));
                                }

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });


                                submit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (!(title.getText().toString().equals(null)) && !(title.getText().toString().equals(""))) {
                                            if (!(comment.getText().toString().equals(null)) && !(comment.getText().toString().equals(""))) {
                                                dialog.dismiss();
                                                fileBytes = bytes;
                                                fileName = ext;
                                                // FILL UP THE CLINICALRECORD WITH DETAILS
                                                pendingReport = new ClinicalRecord();
                                                pendingReport.type = title.getText().toString();
                                                pendingReport.name = comment.getText().toString();
                                                pendingReport.signature = bytes;
                                                // Same fields as the photo branch, except that the
                                                // extension comes from the picked file.
                                                pendingReport.code = ext;
                                                pendingReport.isActive = false;

                                                AddReportTask task = new AddReportTask();
                                                task.execute(new String[0]);
                                            } else {
                                                Toast.makeText(context, "Please enter comment", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(context, "Please enter title", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                dialog.setView(convertView);
                                dialog.show();

                            }
                        });
                    }
                }
            });

            // Starts the background work; the spinner shown above is hidden in the posted UI
            // runnable.
            thread.start();
        }

    }

    /**
     * Deletes the report identified by reportId on the server. On success it marks the local copy
     * deleted, removes it from the map and refreshes the list.
     */
    public final class DeleteReportTask extends AsyncTask {

        private String message;

        private String deleteReport() {
            String result = null;

            String errorMessage;

            if (NetworkHelper.isNetworkConnected(context)) {
                String token = sessionManager.getString("TOKEN");

                // reportId is the id the row's delete button set before this task started.
                String json = reportApi.deleteRadiologyReport(context, reportId, token);

                try {
                    JSONObject response = new JSONObject(json);
                    errorMessage = response.getString("msgToClient");
                    Logger.debug("TAG", "msgToClient = " + errorMessage);
                    // Success for a delete is matched against the "successwithresponse" string.
                    if (errorMessage.equals(context.getResources().getString(R.string.successwithresponse))) {
                        // THE REPORT WAS DELETED SUCCESSFULLY
                        result = "Success";
                    } else {
                        // THE DELETE REQUEST REPLIED WITH AN ERROR
                        result = "Error";

                        message = ServerErrorMapper.getErrorMessage(errorMessage);

                    }
                } catch (JSONException ex) {
                    result = "";
                    ex.printStackTrace();
                }
            } else {
                message = "No network available";
                result = "No Network";
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteReport();
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            super.onPostExecute(result);

            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // The deleted report is found again by selectedPosition in reports; isActive set to
            // true is the deleted flag that deleteImagingReports receives.
            if (result == "Success") {
                editingReport = reports.get(selectedPosition);

                ArrayList<ClinicalRecord> updatedReports = new ArrayList<ClinicalRecord>();
                // MARK AS DELETED
                editingReport.isActive = true;
                updatedReports.add(editingReport);

                reportDatabase.deleteImagingReports(updatedReports, patientId);


                // Removed from the map, so the refresh that follows no longer lists it.
                reportsById.remove(editingReport.createdById);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshReportList();
                    }
                });

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches only the changes since the last timestamp stored for table "PatientImagingReport"
     * and this patient. It merges them into reportsById and the database, then always refreshes
     * the list.
     */
    public final class FetchReportsTask extends AsyncTask {

        private String fetchReports() {
            String result = null;
            String errorMessage;

            if (NetworkHelper.isNetworkConnected(context)) {
                String token = sessionManager.getString("TOKEN");
                // The stored timestamp makes the fetch incremental rather than a full reload.
                String lastFetchTimestamp = reportDatabase.getLastTimestamp("PatientImagingReport", patientId);

                Logger.info("TAG", "TIMESTAMP, lastTimestamp while fetching" + lastFetchTimestamp);
                String json = reportApi.fetchRadiologyReportsSince(context, patientId, token, lastFetchTimestamp);

                try {
                    JSONObject response = new JSONObject(json);
                    errorMessage = response.getString("msgToClient");
                    Logger.debug("TAG", "msgToClient = " + errorMessage);
                    if (errorMessage.equals(context.getResources().getString(R.string.success))) {
                        // THE DATA WAS FETCHED SUCCESSFULLY
                        result = "Success";

                        // PARSE AND GET THE SERIALIZED DATA
                        JSONArray added = new JSONArray(response.getString("reply"));

                        // SAVE TO LIST OF REPORTS AND THEN TO THE SQLITE DATABASE
                        fetchedReports = new ArrayList<ClinicalRecord>();
                        ClinicalRecord report;
                        for (int i = 0; i < added.length(); i++) {
                            JSONObject item = added.getJSONObject(i);

                            report = new ClinicalRecord();
                            // id holds the patient, and patientId holds the order id used by the
                            // list filter.
                            report.id = patientId;
                            report.patientId = item.optLong("patientRadiologyId");
                            report.createdById = item.optLong("patientRadiologyReportId");
                            report.name = item.optString("comment");
                            String filename = item.optString("fileName");
                            // The title is taken from the stored name "<millis>_<title>".
                            // "1234_Chest" gives "1234" first and then "Chest". A name with no
                            // underscore, such as "scan", keeps its only token as the title, and
                            // an empty name leaves "".
                            StringTokenizer tokens = new StringTokenizer(filename, "_");

                            report.updatedAt = filename;

                            String type = "";

                            if (filename != null) {
                                if (filename.length() > 0) {
                                    type = tokens.nextToken();
                                }
                            }

                            if (tokens.countTokens() > 0) {
                                type = tokens.nextToken();
                            }

                            report.type = type;
                            // isActive receives the server's isDeleted flag.
                            report.isActive = item.optBoolean("isDeleted");
                            // Converted to the database timestamp form; it is shown as the row
                            // date.
                            report.comment = formatTimestamp(item.optString("lastTimestamp"));

                            report.code = item.optString("fileExtension");

                            // Deleted entries are neither saved nor added to the map. An id
                            // already in the map keeps its existing entry, while the parsed copy
                            // still goes to the database.
                            if (report.isActive != null) {
                                if (!report.isActive) {
                                    fetchedReports.add(report);
                                    if (!reportsById.containsKey(report.createdById)) {
                                        reportsById.put(report.createdById, report);
                                    }
                                }

                            }
                        }

                        reportDatabase.saveImagingReports(fetchedReports, patientId);

                    } else {
                        // THE DATA FETCH REQUEST REPLIED WITH AN ERROR
                        result = "Error";

                        message = ServerErrorMapper.getErrorMessage(errorMessage);
                    }
                } catch (JSONException ex) {
                    result = "";
                    ex.printStackTrace();
                }
            } else {
                result = "No Network";
                message = "No network available";
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchReports();
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            super.onPostExecute(result);

            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // The refresh runs for every result, including errors and no network, so the entries
            // already in the map are still shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshReportList();
                }
            });

        }

        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the whole radiology order complete on the server by patientRadiologyId; on success it
     * stores the completed order and closes the screen with RESULT_OK.
     */
    public final class CompleteReportTask extends AsyncTask {

        private String message;

        private String completeReport() {
            String result = null;

            String errorMessage;

            if (NetworkHelper.isNetworkConnected(context)) {
                String token = sessionManager.getString("TOKEN");

                String json = reportApi.markRadiologyComplete(context, patientRadiologyId, token);

                try {
                    JSONObject response = new JSONObject(json);
                    errorMessage = response.getString("msgToClient");
                    Logger.debug("TAG", "msgToClient = " + errorMessage);
                    // Compared with the same "success" resource string that the update and fetch
                    // tasks use.
                    if (errorMessage.equals(context.getResources().getString(R.string.success))) {
                        // THE IMAGING WAS MARKED COMPLETE
                        result = "Success";


                    } else {
                        // THE REQUEST REPLIED WITH AN ERROR
                        result = "Error";

                        message = ServerErrorMapper.getErrorMessage(errorMessage);

                    }
                } catch (JSONException ex) {
                    result = "";
                    ex.printStackTrace();
                }
            } else {
                message = "No network available";
                result = "No Network";
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return completeReport();
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            super.onPostExecute(result);

            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            if (result == "Success") {
                // The status change is written to the repository and to the database, so other
                // screens see the order as complete.
                selectedReport.status = Prescription.PrescriptionStatus.COMPL;
                reportRepository.addLabTest(selectedReport);

                ArrayList<Prescription> reports = new ArrayList<Prescription>();
                reports.add(selectedReport);
                reportDatabase.saveImaging(reports, patientId);
                setResult(RESULT_OK);
                // Closes only on success; for any other result the screen stays open and only the
                // spinner is hidden.
                closeActivity();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
