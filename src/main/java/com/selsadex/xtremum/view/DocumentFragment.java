/*
 * Shows one patient's documents from a shared DocumentManager and lets the user search them by
 * prefix, add one from the camera or a file picker, edit a document's comment inline, open it
 * (downloading it first if the local cache lacks it), and swipe it away with undo.
 * refreshDocumentList and refreshSearchRunnable turn repository records into MenuItem2 rows,
 * newest first, and hand them to DocumentAdapter. An upload runs in two stages: onActivityResult
 * reads the bytes on a worker thread, then posts a title/comment dialog. That dialog fills
 * newRecord, pendingFileBytes and pendingExtension, which DocumentUploadTask then reads.
 * onActivityCreated must run before any of these callbacks, because it creates the handler, the
 * progress dialog, the adapter and the lists they all use.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.ListCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.Appointment;
import com.selsadex.model.AppointmentViewHolder;
import com.selsadex.model.Document2;
import com.selsadex.model.DocumentManager;
import com.selsadex.model.FileCache;
import com.selsadex.model.MenuItem2;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.view.PopupDialogRight;
import com.selsadex.xtremum.controller.ContextActionModeHandler;
import com.selsadex.xtremum.controller.ListViewChoiceHandler;
import com.selsadex.xtremum.controller.MultiChoiceHandler;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFragment extends Fragment implements ListCallback
{
    /**
     * Single adapter for the list; its items field is replaced by the list each refresh builds.
     */
    DocumentAdapter adapter;
    /**
     * Rows currently shown, rebuilt in reverse repository order by both refresh paths and assigned
     * to adapter.items, so both names refer to the same list object.
     */
    ArrayList<MenuItem2> displayedItems;
    ListView listView;
    LinearLayout noDataLayout;
    EditText searchField;
    TextView documentsLabel;
    ImageButton searchButton, addButton;
    private View rootView;
    private ProgressBar progressBar;
    private LinearLayout headerLayout;
    Activity activity;
    Context context;
    Handler handler;
    AppPreferences sessionStore;
    private MetropolisDatabase preferences;
    private ApiClient apiService;
    FileCache fileStorage;
    MultiChoiceHandler selectionController;
    DocumentManager documentRepository;
    private long memberId;
    private RelativeLayout topLabelLayout;
    private ImageButton leftIconButton;
    /**
     * selectedRecord is the record under the expanded row's Open/Edit actions, newRecord the one
     * being uploaded, and discardedRecord the one a committed swipe deletes.
     */
    Document2 selectedRecord, newRecord, discardedRecord;
    /**
     * Scratch list, refilled from the repository by refreshDocumentList and replaced by a
     * one-element list during a successful upload before saveDocuments.
     */
    private ArrayList<Document2> recordList;
    /**
     * Prefix matches in repository order; the rows built from them are shown in reverse, which is
     * why row clicks index it from the end.
     */
    ArrayList<Document2> searchResults;
    ArrayList<String> recentNames = new ArrayList<String>();


    private ServerErrorMapper messageMapper;
    private long patientId;
    private String patientName;
    /**
     * Row removed by the latest swipe, kept so undo can reinsert it and commit can delete its
     * Document2 payload.
     */
    MenuItem2 pendingItem;
    SwipeDeleteHelper swipeDeleteHelper;
    /**
     * 0 shows the "Documents" label, 1 shows the search field; the search button toggles between
     * them.
     */
    int searchMode = 0;
    /**
     * Empty means unfiltered; Open and Edit use it to decide whether a row position maps into
     * searchResults or into the adapter.
     */
    String searchText = "";

    /**
     * Position and view of the row whose action area is expanded; -1 and null mean none, and a new
     * click collapses the old one first.
     */
    int selectedPosition = -1;
    View selectedView = null;
    private ImageView noDataImage;
    private TextView noDataText;

    /**
     * One dialog shared by the picker flow, the upload task and the download task, each resetting
     * its message before showing it.
     */
    ProgressDialog progressDialog;
    private ImageView placeholderImage;
    /**
     * The upload task reads the file bytes and extension from these fields, not from newRecord.
     */
    byte[] pendingFileBytes;
    String pendingExtension;


    /**
     * Handles camera (request 101) and file picker (request 104) results; cancelled results are
     * ignored, and any other code shows the dialog but starts no branch.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if(resultCode == Activity.RESULT_OK)
        {
            progressDialog.show();
            // File reading and bitmap decoding run on a plain worker thread; every view operation
            // is posted back through handler, which was created on the main thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    final byte[] fileBytes;
                    final String extension;
                    if (requestCode == 101)
                    {
                        extension = "png";
                        // Camera photos are read from the path held in AppUtils.currentPhotoPath,
                        // which onSaveInstanceState and restorePhotoPath keep across fragment
                        // recreation; the bytes are always uploaded as png.
                        fileBytes = AppUtils.bitmapToBytes(AppUtils.loadBitmap(AppUtils.currentPhotoPath));

                        // The dialog is built inside handler.post because views may only be
                        // touched on the main thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (progressDialog != null)
                                {
                                    progressDialog.show();
                                }
                                // Not cancelable, so only its two buttons can close it.
                                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                                dialog.setCancelable(false);
                                View documentUploadDialogView = activity.getLayoutInflater().inflate(R.layout.add_dialog_1, null);

                                final ImageView documentThumb = (ImageView) documentUploadDialogView.findViewById(R.id.imgThumb);
                                final EditText titleText = (EditText) documentUploadDialogView.findViewById(R.id.edtTitle);
                                final EditText commentText = (EditText) documentUploadDialogView.findViewById(R.id.edtComment);
                                final Button saveBtn = (Button) documentUploadDialogView.findViewById(R.id.btnAction1);
                                final Button cancelBtn = (Button) documentUploadDialogView.findViewById(R.id.btnAction2);
                                // Because type is fixed to "Photo", this branch always decodes the
                                // captured bytes into the thumbnail.
                                String type = "Photo";
                                if(type.equals("Photo"))
                                {
                                    documentThumb.setImageBitmap(BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length));
                                }
                                else
                                {
                                    int documentIcon = getDocumentIcon(extension);
                                    documentThumb.setImageDrawable(getResources().getDrawable(documentIcon));
                                }
                                // btnAction1 closes both dialogs without creating a record or
                                // uploading anything.
                                saveBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        progressDialog.dismiss();
                                        dialog.dismiss();
                                    }
                                });
                                // btnAction2 starts the upload only when title and comment are
                                // both non-empty; the check runs on the untrimmed text, so a field
                                // of only spaces passes and is then stored as an empty string.
                                cancelBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if (titleText.getText().toString().equals(null) || titleText.getText().toString().equals(""))
                                        {
                                            Toast.makeText(context, "Please enter title", Toast.LENGTH_LONG).show();
                                        }
                                        else if (commentText.getText().toString().equals(null) || commentText.getText().toString().equals(""))
                                        {
                                            Toast.makeText(context, "Please enter comment", Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            dialog.dismiss();
                                            // newRecord and the pending fields must be set before
                                            // the task starts, because uploadDocument reads them
                                            // on its worker thread.
                                            newRecord = new Document2();
                                            pendingFileBytes = fileBytes;
                                            pendingExtension = extension;
                                            newRecord.fileBytes = fileBytes;
                                            // Trims and collapses whitespace runs, for example "
                                            // Blood   test\n report " becomes "Blood test report".
                                            String title=titleText.getText().toString().trim().replaceAll("\\s+", " ");
                                            String comment=commentText.getText().toString().trim().replaceAll("\\s+", " ");
                                            newRecord.fileTitle=title;
                                            newRecord.comment=comment;
                                            newRecord.fileType=extension;
                                            // onPreExecute shows the progress dialog again with
                                            // the upload message while the network calls run.
                                            new DocumentUploadTask().execute(new String[0]);
                                        }
                                    }
                                });

                                dialog.setView(documentUploadDialogView);
                                dialog.show();
                            }
                        });
                    }
                    else if (requestCode == 104)
                    {
                        // For file picker results the data URI names the chosen file.
                        Uri selectedFileUri = resultIntent.getData();
                        String filePath;
                        String pathString = selectedFileUri.toString();
                        // URIs containing "content" are resolved to a file path through
                        // fileStorage so that an extension can be derived; other URIs use their
                        // own path.
                        if (pathString.contains("content"))
                        {
                            filePath = fileStorage.resolvePath(context, selectedFileUri);
                        }
                        else
                        {
                            filePath = selectedFileUri.getPath();
                        }
                        // This extension picks the thumbnail icon, becomes newRecord.fileType and
                        // is sent as the upload type.
                        extension = fileStorage.getExtension(filePath);
                        // With type "Attachment" the thumbnail becomes the icon from
                        // getDocumentIcon, not a decoded image.
                        final String type = "Attachment";
                        // The bytes come from the URI itself, not from the resolved path.
                        fileBytes = fileStorage.readBytes (selectedFileUri);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (progressDialog != null)
                                {
                                    progressDialog.show();
                                }
                                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                                dialog.setCancelable(false);
                                View documentUploadDialogView = activity.getLayoutInflater().inflate(R.layout.add_dialog_1, null);

                                final ImageView documentThumb = (ImageView) documentUploadDialogView.findViewById(R.id.imgThumb);
                                final EditText titleText = (EditText) documentUploadDialogView.findViewById(R.id.edtTitle);
                                final EditText commentText = (EditText) documentUploadDialogView.findViewById(R.id.edtComment);

                                final Button saveBtn = (Button) documentUploadDialogView.findViewById(R.id.btnAction1);
                                final Button cancelBtn = (Button) documentUploadDialogView.findViewById(R.id.btnAction2);
                                if (type.equals("Photo"))
                                {
                                    documentThumb.setImageBitmap(BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length));
                                }
                                else
                                {
                                    int documentIcon = getDocumentIcon(extension);
                                    documentThumb.setImageDrawable(getResources().getDrawable(documentIcon));
                                }
                                // As in the photo branch, btnAction1 only dismisses.
                                saveBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        progressDialog.dismiss();
                                        dialog.dismiss();
                                    }
                                });

                                // As in the photo branch, btnAction2 validates the title, then the
                                // comment, then fills newRecord and uploads.
                                cancelBtn.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if(titleText.getText().toString().equals(null)||titleText.getText().toString().equals("")){
                                            Toast.makeText(context,"Please enter title",Toast.LENGTH_LONG).show();
                                        }
                                        else if(commentText.getText().toString().equals(null)||commentText.getText().toString().equals(""))
                                        {
                                            Toast.makeText(context,"Please enter comment",Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            dialog.dismiss();
                                            newRecord= new Document2();
                                            pendingFileBytes = fileBytes;
                                            pendingExtension = extension;
                                            newRecord.fileBytes=fileBytes;
                                            String title = titleText.getText().toString().trim().replaceAll("\\s+", " ");
                                            String comment = commentText.getText().toString().trim().replaceAll("\\s+", " ");
                                            newRecord.fileTitle=title;
                                            newRecord.comment=comment;
                                            newRecord.fileType=extension;
                                            new DocumentUploadTask().execute(new String[0]);
                                        }
                                    }
                                });
                                dialog.setView(documentUploadDialogView);
                                dialog.show();
                            }
                        });


                    }
                }
            }).start();
        }
    }
    /**
     * Restores the photo path as soon as the view is created, so a camera result that arrives
     * after the fragment was recreated still finds its file.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.patient_document, container, false);
        restorePhotoPath(savedInstanceState);
        return rootView;
    }

    /**
     * Wires the whole screen: session, database and cache singletons first, then patient identity
     * from the host activity, then views, repository data, search, add, row, swipe and long-press
     * handlers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The application context is used for toasts, the adapter and singletons; activity is kept
        // separately for dialogs and keyboards.
        context = activity.getApplicationContext();
        handler = new Handler();
        apiService = ApiClient.getInstance(context);
        restorePhotoPath(savedInstanceState);

        preferences = MetropolisDatabase.getInstance(context);
        preferences.getDatabase();
        messageMapper = ServerErrorMapper.getInstance();
        sessionStore = AppPreferences.getInstance(context);
        fileStorage = FileCache.getInstance(context);

        // The host activity must be a MyFamilyMemberMasterActivity, or these casts throw.
        patientName = ((MyFamilyMemberMasterActivity)getActivity()).patientName;
        patientId=((MyFamilyMemberMasterActivity)getActivity()).patientId;
        memberId = ((MyFamilyMemberMasterActivity)getActivity()).personId;

        // The dialog is created here, so onActivityResult and both tasks depend on this method
        // having run.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Document uploading......");
        progressDialog.setCancelable(false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        documentsLabel = (TextView) rootView.findViewById(R.id.txtDocuments);
        searchField = (EditText) rootView.findViewById(R.id.edtDocumentSearch);
        searchButton = (ImageButton) rootView.findViewById(R.id.imgDocumentSearch);
        addButton = (ImageButton) rootView.findViewById(R.id.imgDocumentAdd);
        listView = (ListView) rootView.findViewById(R.id.lstvwDocument);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.documentNoData);
        noDataImage = (ImageView) rootView.findViewById(R.id.imgNoData);
        noDataImage.setBackgroundResource(R.drawable.ic_document_na);
        noDataText = (TextView) rootView.findViewById(R.id.txtNoData);
        noDataText.setText(getString(R.string.no_document_added));
        topLabelLayout = (RelativeLayout) rootView.findViewById(R.id.rltTopLabel);
        leftIconButton = (ImageButton) rootView.findViewById(R.id.imgLeftIcon);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.lnrHeader);

        leftIconButton.setVisibility(View.VISIBLE);

        recordList = new ArrayList<>();
        searchResults = new ArrayList<>();
        placeholderImage = new ImageView(context);
        placeholderImage.setImageResource(R.drawable.doc_p);

        adapter = new DocumentAdapter(context);
        displayedItems = new ArrayList<>();

        // The repository is obtained per patientId from the application object, which must be a
        // CoreSystemContext.
        documentRepository = ((CoreSystemContext) context).getPatientDocuments(context, patientId);

        // The fragment registers for onListLoaded only when the repository reports REFRESHED; in
        // other states the call below shows whatever is already loaded.
        if (documentRepository.loadState == DocumentManager.DocumentLoadState.REFRESHED)
        {
            documentRepository.addListener(this);
        }

        // With documents already loaded they are shown at once; otherwise the spinner shows until
        // onListLoaded hides it.
        if(documentRepository.documents.size()>0)
        {
            refreshDocumentList();
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Debounces search: each change cancels the pending search and schedules a new one 500 ms
        // later, so typing "b", "bl", "blo" quickly runs a single search for "blo".
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    searchText = s.toString();
                    handler.removeCallbacks(refreshSearchRunnable);
                    handler.postDelayed(refreshSearchRunnable, 500);

                } else {
                    // Clearing the field drops the filter and rebuilds the full list immediately,
                    // without waiting for the delay.
                    searchText = "";
                    refreshDocumentList();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping the header hands navigation back to the host activity.
        headerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MyFamilyMemberMasterActivity myFamilyMemberMasterActivity=(MyFamilyMemberMasterActivity) activity;
                myFamilyMemberMasterActivity.goBack();
            }
        });

        // Toggles between label and search field; hiding the field leaves its text and searchText
        // unchanged.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(searchMode == 0) {
                    documentsLabel.setVisibility(View.GONE);
                    searchField.setVisibility(View.VISIBLE);
                    searchField.setHint("Search Document");
                    searchField.requestFocus();
                    searchMode = 1;
                    AppUtils.showKeyboard(searchField, activity);
                }

                else {
                    documentsLabel.setVisibility(View.VISIBLE);
                    searchField.setVisibility(View.GONE);
                    searchField.setSelection(0);
                    searchMode = 0;
                    AppUtils.hideKeyboard(searchField, activity);
                }
            }
        });

        // Hides the search field without changing searchMode or searchText, then shows a popup
        // anchored at the add button's screen position.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                searchField.setVisibility(View.GONE);
                documentsLabel.setVisibility(View.VISIBLE);

                int[] location = new int[2];
                addButton.getLocationOnScreen(location);
                final Point point = new Point();
                point.x = location[0];
                point.y = location[1];

                // Popup position 0 opens the camera; any other position opens the file picker;
                // both results return through onActivityResult.
                String[] items= {"Photo","File browser"};
                int[] iconids= {R.drawable.popupwindow_ic_photo,R.drawable.popupwindow_ic_file};

                final PopupDialogRight popup = new PopupDialogRight();
                popup.showListPopup(activity, point, items, iconids, new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        popup.popupWindow.dismiss();
                        if(position == 0) {
                            AppUtils.openCamera(DocumentFragment.this);
                        }

                        else {
                            AppUtils.openFilePicker(DocumentFragment.this);
                        }
                    }
                });
            }
        });

        // Row tap: forcing searchMode to 1 and clicking the search button always ends in mode 0,
        // closing the search field and its keyboard.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                searchMode = 1;
                searchButton.performClick();
                // Collapses the previously expanded row's action area and restores its read-only
                // comment before expanding the new one.
                if (selectedPosition != -1) {
                    final TextView tagsText = (TextView) selectedView.findViewById(R.id.txtDocumentTags);
                    final EditText tagsEdit = (EditText) selectedView.findViewById(R.id.edtDocumentTags);
                    RelativeLayout editLayout = (RelativeLayout) selectedView.findViewById(R.id.relEditDocumentLayout);
                    LinearLayout textLayout = (LinearLayout) selectedView.findViewById(R.id.lnrDocumentTxt);
                    LinearLayout imageLayout = (LinearLayout) selectedView.findViewById(R.id.lnrDocumentImg);
                    tagsText.setVisibility(View.VISIBLE);
                    tagsEdit.setText("");
                    tagsEdit.setVisibility(View.GONE);
                    Animation imageAnimation = createHeightAnimation(textLayout, true);
                    textLayout.startAnimation(imageAnimation);
                    Animation animation = createHeightAnimation(editLayout, false);
                    editLayout.startAnimation(animation);
                }

                // Remembered so the next tap can collapse this row.
                selectedPosition = position;
                selectedView = view;

                final TextView tagsText = (TextView) view.findViewById(R.id.txtDocumentTags);
                final EditText tagsEdit = (EditText) view.findViewById(R.id.edtDocumentTags);
                RelativeLayout editLayout = (RelativeLayout) view.findViewById(R.id.relEditDocumentLayout);
                final LinearLayout imageLayout = (LinearLayout) view.findViewById(R.id.lnrDocumentImg);
                ImageView submitImage = (ImageView) view.findViewById(R.id.imgSubmitDocument);
                ImageView cancelImage = (ImageView) view.findViewById(R.id.imgCancelDocument);
                final LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.lnrDocumentTxt);
                TextView openText = (TextView) view.findViewById(R.id.txtOpen);
                TextView editText = (TextView) view.findViewById(R.id.txtEdit);
                // Shows the Open/Edit actions, hides the submit/cancel icons, then expands the
                // row's action area.
                textLayout.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.GONE);
                Animation animation = createHeightAnimation(editLayout, true);
                editLayout.startAnimation(animation);
                openText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Search results are listed newest first, in reverse order of searchResults
                        selectedRecord = searchText.length() > 0 ? searchResults.get(searchResults.size() - 1 - position) : (Document2)adapter.getDocumentAt(position).payload;
                        // The cached file name is fileName plus "." plus fileType, for example
                        // "1700000000000_Scan" and "pdf" give "1700000000000_Scan.pdf"; openFile
                        // tries the local copy first.
                        String documentName = selectedRecord.fileName + "." + selectedRecord.fileType;
                        boolean opened = fileStorage.openFile(getActivity(), documentName);
                        if(!opened)
                        {
                            // Not found locally: downloads by fileId, saves under documentName and
                            // opens it when done.
                            new DocumentDownloadTask().execute(new String[]{"" + selectedRecord.fileId, documentName});
                        }
                    }
                });
                // Edit switches the row from the read-only comment to an editable field prefilled
                // with the current comment, cursor at the end.
                editText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Same mapping as Open: with three search results, row 0 maps to
                        // searchResults.get(2) and row 2 to searchResults.get(0).
                        selectedRecord = searchText.length()>0 ?  searchResults.get(searchResults.size() - 1 - position): (Document2)adapter.getDocumentAt(position).payload;
                        tagsEdit.setVisibility(View.VISIBLE);
                        tagsEdit.setText(tagsText.getText().toString());
                        tagsEdit.setSelection(tagsEdit.length());
                        tagsText.setVisibility(View.GONE);
                        Animation animation = createHeightAnimation(textLayout, false);
                        textLayout.startAnimation(animation);
                        Animation animation1 = createHeightAnimation(imageLayout, true);
                        imageLayout.startAnimation(animation1);
                        AppUtils.showKeyboard(tagsEdit, activity);

                    }
                });

                // Submit sends the new comment to the server and updates the local record and list
                // at once, without waiting for the reply; selectedRecord is whichever record Open
                // or Edit last set.
                submitImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String documentTag = tagsEdit.getText().toString();
                        long documentId = selectedRecord.fileId;
                        String fileName = selectedRecord.fileName;
                        DocumentManager manager = documentRepository;
                        Long fileIdValue = documentId;
                        // The request carries fileId, fileName and the new comment; a
                        // JSONException is only logged, and the request is still sent.
                        JSONObject requestJson = new JSONObject();
                        try {
                            requestJson.put("fileId", fileIdValue);
                            requestJson.put("fileName", fileName);
                            requestJson.put("comment", documentTag);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The DocumentManager is passed as the response handler for the
                        // asynchronous request.
                        ApiRequests.sendAsync(manager.context, requestJson, 1, "updateDocumentFileNameOrComment",
                                AppConstants.documentWritePermission, DocumentManager.TAG, true, Request.Priority.NORMAL, manager);
                        // Only the in-memory record changes here; nothing in this method writes
                        // the database.
                        selectedRecord.comment = documentTag;
                        // refreshDocumentList shows every repository document, not the search
                        // subset, even while searchText is set.
                        refreshDocumentList();
                        AppUtils.hideKeyboard(tagsEdit, activity);
                        AppUtils.hideKeyboard(searchField, activity);
                    }
                });

                // Cancel restores the row's read-only look and sends nothing.
                cancelImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        tagsText.setVisibility(View.VISIBLE);
                        tagsEdit.setText("");
                        tagsEdit.setVisibility(View.GONE);
                        Animation imageAnimation = createHeightAnimation(imageLayout, false);
                        imageLayout.startAnimation(imageAnimation);
                        Animation animation = createHeightAnimation(textLayout, true);
                        textLayout.startAnimation(animation);
                        AppUtils.hideKeyboard(tagsEdit,activity);
                    }
                });
            }
        });

        // Swipe-to-delete with undo, labelled "Deleted"; the helper later calls undo or commit on
        // the returned action.
        swipeDeleteHelper = new SwipeDeleteHelper(listView,new SwipeDeleteHelper.SwipeCallback()
        {
            @Override
            public SwipeDeleteHelper.UndoAction onSwipe(final int position)
            {
                // A swipe removes the row from the adapter only. The repository, the database and
                // the server are changed later, in commit, and undo needs none of them.
                pendingItem = adapter.getDocumentAt(position);
                // adapter.items is the same list as displayedItems, so the row also disappears
                // from the shown list.
                adapter.items.remove(position);
                adapter.notifyDataSetChanged();

                // Deleting the last row swaps the list for the no-data layout.
                if(adapter.getCount() == 0)
                {
                    noDataLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }

                // Marks the host activity's result as OK so its caller can tell the documents
                // changed.
                getActivity().setResult(Activity.RESULT_OK);
                return new SwipeDeleteHelper.UndoAction()
                {
                    @Override
                    public void undo()
                    {
                        // Reinserts the row at its old position; this relies on the list not
                        // having been rebuilt since the swipe.
                        adapter.items.add(position, pendingItem);
                        adapter.notifyDataSetChanged();

                        if(adapter.getCount() > 0)
                        {
                            noDataLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        // Clears the helper's busy flag so further swipes are accepted, then
                        // reattaches the adapter.
                        swipeDeleteHelper.busy = false;
                        listView.setAdapter(adapter);
                    }

                    // Deletes for good, in order: local database, in-memory repository, then the
                    // server.
                    @Override
                    public void commit()
                    {
                        discardedRecord = (Document2) pendingItem.payload;
                        sessionStore.getString("TOKEN");
                        DocumentManager manager = documentRepository;
                        Document2 record = discardedRecord;
                        ArrayList<Document2> deletedRecords = new ArrayList<>();
                        deletedRecords.add(record);
                        // The store deletes by list and patient, so the single record is wrapped
                        // in a one-element list.
                        manager.store.deleteDocuments(deletedRecords, manager.patientId);
                        manager.removeDocument(record);
                        JSONObject requestJson = new JSONObject();
                        JSONArray fileIds = new JSONArray();
                        fileIds.put(record.fileId);
                        try {
                            requestJson.put("fileIds", fileIds);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The server call takes an array of file ids, here holding exactly one.
                        ApiRequests.sendAsync(manager.context, requestJson, 1, "deleteFiles",
                                AppConstants.documentWritePermission, DocumentManager.TAG, true, Request.Priority.NORMAL, manager);

                        Logger.log("DISCARD", "item " + pendingItem.label + " now finally discarded");
                    }
                };
            }
        }, SwipeDeleteHelper.SwipeMode.DEFAULT, "Deleted");

        // Multi-select is enabled when the SHOW_SHARE_ON_CH config value is missing or equals
        // "Yes" in any case; any other value leaves long press unhandled.
        String showShareOnChoiceHandler = preferences.getAccountConfigValue("SHOW_SHARE_ON_CH", AppConstants.emptyTextA);
        boolean showShareOption = (showShareOnChoiceHandler == null || showShareOnChoiceHandler.equalsIgnoreCase("Yes"));
        if(showShareOption)
        {
            // API 11 and above use an action-mode handler attached to the top label; older
            // versions use a handler bound to the list view.
            if (Build.VERSION.SDK_INT >= 11)
            {
                selectionController = new ContextActionModeHandler(activity, topLabelLayout, adapter);
            } else {
                selectionController = new ListViewChoiceHandler(activity, adapter, listView);
            }

            // Long press starts the selection mode and toggles the pressed row; returning true
            // consumes the event so no row click fires.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (Build.VERSION.SDK_INT >= 11) {
                        activity.startActionMode((ContextActionModeHandler) selectionController);
                    } else {
                        selectionController.onModeStart();
                    }
                    selectionController.toggleSelection(view, position);
                    return true;
                }
            });
        }

        // No row starts out expanded after the views are set up.
        selectedPosition = -1;
        selectedView = null;
    }

    /**
     * Repository callback, possibly from a worker thread; it re-reads documentRepository.documents
     * on the UI thread and ignores the passed list.
     */
    @Override
    public void onListLoaded(final ArrayList<Document2> documents)
    {
        // The fragment may already be detached when loading finishes; then there is no activity to
        // post to.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Hiding the spinner before refreshing lets an empty result reach the no-data
                    // branch, which needs the spinner to be GONE.
                    if(progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                        refreshDocumentList();
                    }
                }
            });
        }
    }

    /**
     * Commits any pending swipe deletion when leaving the screen, so undo is no longer possible
     * afterwards.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(swipeDeleteHelper != null)swipeDeleteHelper.commitPending();
    }

    /**
     * Unregisters from the repository so it stops calling back into a destroyed fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(documentRepository != null)documentRepository.removeListener(this);
    }

    /**
     * Saves the camera photo path under the same key restorePhotoPath reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", AppUtils.currentPhotoPath);
    }

    /**
     * List adapter that binds each MenuItem2 row to a reused view; every item id is 0.
     */
    public final class DocumentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<Object> objects;
        /**
         * Replaced by displayedItems on each refresh and edited in place by swipe and undo.
         */
        ArrayList<MenuItem2> items = new ArrayList<>();

        /**
         * Holds the holder of the row most recently bound.
         */
        private AppointmentViewHolder holder;
        private Typeface typeface;

        public DocumentAdapter(Context context) {
            this.context = context;
            // The font is loaded once per adapter and applied to each newly inflated row.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            objects = new ArrayList<>();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public MenuItem2 getDocumentAt(int barButtonIndex)
        {
            return items.get(barButtonIndex);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getDocumentAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is given, keeping its child views in a holder
         * stored as the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem2 appointment = getDocumentAt(position);
            View view = convertView;
            if (view == null) {
                holder = new AppointmentViewHolder();
                view = inflater.inflate(R.layout.adapter_patient_documents, null);
                holder.mainLayout = (RelativeLayout) view.findViewById(R.id.relDocumentsMainLayout);
                holder.nameText = (TextView) view.findViewById(R.id.txtDocumentName);
                holder.tagsText = (TextView) view.findViewById(R.id.txtDocumentTags);
                holder.tagsEdit = (EditText) view.findViewById(R.id.edtDocumentTags);
                holder.dateText = (TextView) view.findViewById(R.id.txtDocumentDate);
                holder.editLayout = (RelativeLayout) view.findViewById(R.id.relEditDocumentLayout);
                holder.textLayout = (LinearLayout) view.findViewById(R.id.lnrDocumentTxt);
                holder.openButton = (TextView) view.findViewById(R.id.txtOpen);
                holder.editButton = (TextView) view.findViewById(R.id.txtEdit);
                holder.imageLayout = (LinearLayout) view.findViewById(R.id.lnrDocumentImg);
                holder.submitButton = (ImageView) view.findViewById(R.id.imgSubmitDocument);
                holder.cancelButton = (ImageView) view.findViewById(R.id.imgCancelDocument);
                holder.nameText.setTypeface(typeface);
                holder.tagsText.setTypeface(typeface);
                holder.dateText.setTypeface(typeface);

                view.setTag(holder);
            }
            else {
                holder = (AppointmentViewHolder) view.getTag();
            }
            // appointmentId is set only when the payload is an Appointment.
            if (appointment.payload != null && appointment.payload instanceof Appointment) {
                holder.appointmentId = ((Appointment) appointment.payload).appointmentId;
            }

            // Label is the document title, subtitle its comment, and url carries the formatted
            // creation date.
            holder.nameText.setText(appointment.label);
            holder.tagsText.setText(appointment.subtitle);
            holder.dateText.setText(appointment.url);
            return view;
        }
    }

    /**
     * Result is "Success", "Error", "No Network", or "" when a reply cannot be parsed; message
     * holds the toast text.
     */
    public final class DocumentUploadTask extends AsyncTask
    {
        private String message;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return uploadDocument();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // onPostExecute runs on the main thread, so it can dismiss the dialog and show the
            // toast directly.
            String result = (String) o;
            super.onPostExecute(result);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            if (result.equals("Success"))
            {
                // On success, refreshes only if the fragment is still attached, then marks the
                // host's result as OK.
                if(getActivity() != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            refreshDocumentList();
                        }
                    });
                    activity.setResult(Activity.RESULT_OK);
                }
            }
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage("Document uploading......");
            progressDialog.show();
        }
        /**
         * Two server calls: fetchDirectoryId returns a fileId kept as tempFileId, then
         * uploadPatientFile sends the bytes and returns the final fileId; each reply counts as
         * successful only when msgToClient equals the success string resource.
         */
        private String uploadDocument()
        {
            String result = "";
            boolean networkAvailable = NetworkHelper.isNetworkConnected(context);
            if(networkAvailable)
            {
                String accessToken = sessionStore.getString("TOKEN");
                String resultStr = apiService.fetchDirectoryId(context, patientId, accessToken);
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    String msgToClient = resultObj.getString("msgToClient");
                    Logger.info("TAG","msgToClient = "+ msgToClient);
                    if(msgToClient.equals(context.getResources().getString(R.string.success)))
                    {
                        JSONObject replyJson = new JSONObject(resultObj.getString("reply"));
                        // A fresh list holding only the new record is what saveDocuments writes to
                        // the database.
                        recordList = new ArrayList<>();
                        newRecord.patientId = patientId;
                        newRecord.tempFileId = replyJson.optLong("fileId");
                        Date curdate = new Date(System.currentTimeMillis());
                        // The current time is stamped in this pattern, then formatDate converts it
                        // to the "yyyy-MM-dd HH:mm:ss" form that the list parses.
                        SimpleDateFormat outputformatter = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");

                        // Server file name is the current millis, an underscore and the title with
                        // newlines replaced, for example 1700000000000 and "Scan\nA" give
                        // "1700000000000_Scan A".
                        String name = System.currentTimeMillis() + "_" + newRecord.fileTitle.replace("\n", " ");
                        newRecord.fileName =  name;
                        newRecord.fileType = pendingExtension;

                        resultStr = apiService.uploadPatientFile(context, name, newRecord.fileTitle, newRecord.comment, patientId, newRecord.tempFileId,pendingExtension, accessToken, pendingFileBytes);
                        JSONObject resultObj1 = new JSONObject(resultStr);
                        String msgToClient1 = resultObj1.getString("msgToClient");
                        Logger.info("TAG", "msgToClient = " + msgToClient1);

                        if (msgToClient1.equals(context.getResources().getString(R.string.success)))
                        {
                            JSONObject replyJson1 = new JSONObject(resultObj1.getString("reply"));
                            newRecord.fileId = replyJson1.optLong("fileId");

                            newRecord.fileBytes = pendingFileBytes;
                            newRecord.creationDate = formatDate(outputformatter.format(curdate));
                            // isPending false is required for refreshDocumentList to show the
                            // record.
                            newRecord.isPending = false;
                            recordList.add(newRecord);

                            // The record goes into the repository and the database, and the bytes
                            // into the cache under name.extension, so Open finds it without a
                            // download.
                            documentRepository.addDocument(newRecord);
                            preferences.saveDocuments(recordList, patientId);

                            String documentName = name + "." + pendingExtension;
                            fileStorage.saveFile(documentName, pendingFileBytes);
                            result = "Success";
                            message = getResources().getString(R.string.DocumentUploadedSuccessfullyMsg);
                        }
                        else
                        {
                            // The server's msgToClient is mapped to user-facing text.
                            result = "Error";
                            message = messageMapper.getErrorMessage(msgToClient1);
                        }
                    }
                    else
                    {
                        result = "Error";
                        message = messageMapper.getErrorMessage(msgToClient);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else
            {
                // Without a connection no request is made.
                result = "No Network";
                message = "No network available";
            }
            return result;
        }
    }
    /**
     * Builds a 200 ms height animation: expanding grows from 0 to the view's natural height,
     * collapsing shrinks from it to 0 and then sets GONE. For a 120 px view at interpolated time
     * 0.25, expand gives 30 px and collapse 90 px.
     */
    public static Animation createHeightAnimation(final View view, final boolean expand) {

        // Measure through the protected onMeasure so the full height is known before animating
        try {
            // onMeasure is protected, so it is called by reflection: unbounded height and width at
            // most the parent's measured width give the natural height. If anything throws,
            // including a null parent, the view keeps its previous measured height.
            Method m = view.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
            m.setAccessible(true);
            m.invoke(
                    view,
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getMeasuredWidth(), View.MeasureSpec.AT_MOST)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int height = view.getMeasuredHeight();
        // Sets the starting height before the view becomes visible, so an expanding view does not
        // flash at full size.
        if (expand) {
            view.getLayoutParams().height = 0;
        } else {
            view.getLayoutParams().height = height;
        }

        // Made visible before starting so that a collapse also animates from full height.
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int newHeight;
                if (expand) {
                    newHeight = (int) (height * interpolatedTime);
                } else {
                    newHeight = (int) (height * (1 - interpolatedTime));
                }
                view.getLayoutParams().height = newHeight;
                view.requestLayout();

                // Only a finished collapse hides the view; an expanded view stays visible at full
                // height.
                if(interpolatedTime == 1 && !expand)
                    view.setVisibility(View.GONE);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(200);
        return animation;
    }
    /**
     * Params are the file id as a string and the local name to save under; the bytes are cached
     * and then opened by that name.
     */
    public final class DocumentDownloadTask extends AsyncTask<String,byte[],byte[]>
    {
        private String fileName;
        @Override
        protected byte[] doInBackground(String[] params)
        {
            return downloadDocument(params);
        }
        @Override
        protected void onPostExecute(byte[] bytes)
        {
            super.onPostExecute(bytes);
            if(getActivity() != null)
            {
                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                // A null download opens nothing; an empty array is not saved, but opening is still
                // attempted.
                if (bytes != null)
                {
                    fileStorage.openFile(getActivity(), fileName);
                }
            }
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage("Loading document...");
            progressDialog.show();
        }
        private byte[] downloadDocument(String ... params)
        {
            String fileId = params[0];
            // Kept in a field because onPostExecute needs the name to open the file.
            fileName = params[1];
            String accessToken = sessionStore.getString("TOKEN");
            byte[] imageBytes = apiService.downloadDocument(context, accessToken, fileId);
            if(imageBytes != null && imageBytes.length > 0)
            {
                fileStorage.saveFile(fileName, imageBytes);
            }
            return imageBytes;
        }
    }
    /**
     * On first creation the bundle is null and the current path is left as it is.
     */
    private static void restorePhotoPath(Bundle state)
    {
        if (state != null) {
            AppUtils.currentPhotoPath = state.getString("mCurrentPhotoPath");
        }
    }

    /**
     * Converts "dd MMM, yyyy hh:mm:ss a" text to "yyyy-MM-dd HH:mm:ss"; on a parse failure the
     * input is returned unchanged.
     */
    private static String formatDate(String date){
        String returnDate=date;
        SimpleDateFormat inputformatter = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
        try {
            Logger.debug("TAG","DATE, value = "+ date);
            Date value = inputformatter.parse(date);
            SimpleDateFormat outputformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            returnDate = outputformatter.format(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  returnDate;
    }

    /**
     * Rebuilds the rows from the repository, skipping records whose isPending is null or true.
     * Inserting each row at index 0 reverses the order, so repository [A, B, C] shows as C, B, A.
     */
    public void refreshDocumentList()
    {
        recordList.clear();
        displayedItems.clear();
        recordList.addAll(documentRepository.documents);

        if(recordList.size()>0)
        {
            for(int i=0;i<recordList.size();i++)
            {
                Document2 record = recordList.get(i);

                if(record.isPending!=null && !record.isPending)
                {
                    MenuItem2 menuItem = new MenuItem2();
                    menuItem.payload=record;
                    menuItem.label = record.fileTitle;
                    menuItem.subtitle = record.comment;
                    String extension = record.fileType != null ? record.fileType : "";
                    int drawable = getDocumentIcon(extension);
                    menuItem.icon = getResources().getDrawable(drawable);
                    SimpleDateFormat inputformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String creationDate = record.creationDate;
                    Logger.debug("TAG"," creation date in post execute ="+creationDate);
                    inputformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat outputformatter = new SimpleDateFormat("dd MMM yyyy");
                    try
                    {
                        // A null or unparsable creation date leaves url unset, so the row shows no
                        // date.
                        java.util.Date value = inputformatter.parse(creationDate);
                        String subTitle = outputformatter.format(value);
                        menuItem.url = subTitle;
                    }
                    catch (Exception e){}
                    // Reversal here is what the Open/Edit position mapping and swipe positions
                    // assume.
                    displayedItems.add(0,menuItem);
                }
            }
            // The adapter now shares this list object, so later swipes edit displayedItems
            // directly.
            adapter.items = displayedItems;
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        }
        else
        {
            // With no documents, the no-data layout is shown only once the spinner is gone, so the
            // initial load keeps the spinner instead.
            if(progressBar != null && progressBar.getVisibility() == View.GONE)
            {
                listView.setVisibility(View.INVISIBLE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Debounced search: case-insensitive prefix match on comment or title, so "bl" matches title
     * "Blood test" but not "Annual blood". No isPending filter is applied, and dates are shown as
     * "dd MMM" and "yyyy" on two lines.
     */
    Runnable refreshSearchRunnable = new Runnable() {
        @Override
        public void run() {

            searchResults.clear();
            displayedItems.clear();
            for(int i=0;i<documentRepository.documents.size(); i++)
            {
                if(documentRepository.documents.get(i).comment.toLowerCase().startsWith(searchText.toLowerCase())
                       ||  documentRepository.documents.get(i).fileTitle.toLowerCase().startsWith(searchText.toLowerCase()))
                {
                    searchResults.add(documentRepository.documents.get(i));
                }
            }
            if(searchResults.size() > 0)
            {
                for(int i=0;i<searchResults.size();i++)
                {
                    MenuItem2 menuItem = new MenuItem2();
                    menuItem.payload = searchResults.get(i);
                    menuItem.label = searchResults.get(i).fileTitle;
                    menuItem.subtitle = searchResults.get(i).comment;
                    String extension = searchResults.get(i).fileType != null ? searchResults.get(i).fileType : "";
                    int drawable = getDocumentIcon(extension);
                    menuItem.icon = getResources().getDrawable(drawable);
                    SimpleDateFormat inputformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String creationDate = searchResults.get(i).creationDate;
                    Logger.debug("TAG", " creation date in post execute =" + creationDate);
                    inputformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat outputformatter = new SimpleDateFormat("dd MMM\nyyyy");
                    try
                    {
                        java.util.Date value = inputformatter.parse(creationDate);
                        String subTitle = outputformatter.format(value);
                        menuItem.url = subTitle;
                    }
                    catch (Exception e){}
                    // Rows are reversed relative to searchResults, hence the size - 1 - position
                    // lookup on click.
                    displayedItems.add(0,menuItem);
                }
                adapter.items = displayedItems;
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
            }
            else
            {
                // No match hides the list and shows the no-data layout.
                listView.setVisibility(View.INVISIBLE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Maps an extension to an icon: "pdf" matches in any case; the other checks are case-sensitive
     * substring tests in order, so "docx" gives the Word icon, "PNG" and "jpeg" fall through to
     * doc_w, and "" gives doc_w.
     */
    static int getDocumentIcon(String extension)
    {
        int documentIcon = R.drawable.doc_w;
        if(extension.equalsIgnoreCase("pdf"))
        {
            documentIcon = R.drawable.pdf;
        }
        else if(extension.contains("doc"))
        {
            documentIcon = R.drawable.doc_word;
        }
        else if(extension.contains("png") || extension.contains("jpg"))
        {
            documentIcon = R.drawable.doc_default;
        }
        else
        {
            if(extension.contains("mp3"))
            {
                documentIcon = R.drawable.mp3;
            }
            else if(extension.contains("wmv"))
            {
                documentIcon = R.drawable.wmv;
            }
            else if(extension.contains("xls"))
            {
                documentIcon = R.drawable.xls;
            }
            else if(extension.contains("ppt"))
            {
                documentIcon = R.drawable.ppt;
            }
        }
        return documentIcon;
    }
}
