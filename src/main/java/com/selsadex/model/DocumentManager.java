/*
 * Loads a patient's documents and folders from server JSON and keeps them in one list plus a map
 * keyed by fileId. Responses reach parseDocuments through onSuccess or ResponseForwarder.
 * parseDocuments builds Document2 objects, saves them through the store, sets loadState and calls
 * applyDocuments. applyDocuments merges each item through addDocument and then hands the batch to
 * every ListCallback. Each document takes its patientId from its own JSON item, while the save
 * uses the manager's patientId.
 */
package com.selsadex.model;

import android.content.Context;

import com.selsadex.Logger;
import com.selsadex.callback.ListCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequestThread;
import com.selsadex.controller.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentManager implements ApiRequests.ResponseListener {
    public static final String TAG = DocumentManager.class.getSimpleName();
    public long patientId;
    public String patientKey;
    public Context context;
    private AppPreferences requestController;
    private ApiClient cache;
    public MetropolisDatabase store;
    private ArrayList<ListCallback> listeners = new ArrayList<>();
    public int loadState;
    /**
     * Kept in step with documentsById by addDocument and removeDocument, in the order documents
     * were last added.
     */
    public ArrayList<Document2> documents = new ArrayList<>();
    private LinkedHashMap<Long, Document2> documentsById = new LinkedHashMap<>();

    @Override
    public void onSuccess(String response, String action) {
        // A null action is accepted, and any action other than the document list leaves the list
        // unchanged.
        if (action != null && action.equals("getPatientDocumentListWithTimestamp")) {
            parseDocuments(response);

        }
    }

    @Override
    public void onError(com.android.volley.VolleyError jsonObject) {

    }

    public static final class DocumentLoadState {
        public static final int LOADED = 1;
        public static final int REFRESHED = 2;

        protected DocumentLoadState() {}
        private final static int[] VALUES = new int[] {LOADED, REFRESHED};
    }

    public DocumentManager(Context context) {
        this.context = context;
        requestController = AppPreferences.getInstance(this.context);
        store = MetropolisDatabase.getInstance(this.context);
        store.getDatabase();
        cache = ApiClient.getInstance(this.context);
    }

    static void handleResponse(DocumentManager manager, String response) {
        manager.parseDocuments(response);
    }

    private void parseDocuments(String response) {

        Logger.log("TAG", "RESPONSE of labtest = " +response);
        ArrayList<Document2> docList = new ArrayList<>();
        try {
            // The response must be a top-level JSON array. Otherwise the list stays empty, and
            // listeners are still notified with it.
            JSONArray object = new JSONArray(response);
            for (int i = 0; i < object.length(); i++) {
                JSONObject docjson = object.getJSONObject(i);
                Document2 document = new Document2();
                document.patientId = docjson.optLong("patientId");
                document.parentId = docjson.optLong("parentId");
                document.fileName = docjson.optString("fileName");
                document.comment = docjson.optString("comment");
                document.fileId = docjson.optLong("fileId");
                document.fileTitle = docjson.optString("fileTitle");
                document.accountId = docjson.optLong("accountId");
                // optBoolean always yields true or false here, so addDocument's null case applies
                // only to documents built elsewhere.
                document.isDeleted = docjson.optBoolean("isDeleted");
                document.fileSize = docjson.optLong("fileSize");

                Logger.log("TAG", "creation Date = " +docjson.optString("creationDate"));
                // creationDate is converted to yyyy-MM-dd HH:mm:ss, while lastTimestamp below is
                // read from "lastTimeStamp" and kept as the server sent it.
                document.creationDate = toIsoTimestamp(docjson.optString("creationDate"));
                document.fileHash = docjson.optString("fileHash");
                document.fileType = docjson.optString("fileType");
                document.isDirectory = docjson.optBoolean("isDirectory");
                document.isPrivate = docjson.optBoolean("isPrivate");
                document.userId = docjson.optLong("userId");
                document.lastTimestamp = docjson.optString("lastTimeStamp");
                docList.add(document);
            }
            // Skipped if any item fails to parse, but the items read before the failure are still
            // applied below.
            store.saveDocuments(docList, patientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set whether or not parsing succeeded.
        loadState = DocumentLoadState.LOADED;
        applyDocuments(docList);
    }

    private static String toIsoTimestamp(String timeStamp) {

        // Uses the same conversion as the other managers; a value that does not parse is returned
        // unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
        try {
            Date date = sdf.parse(timeStamp);
            timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }


    public void addListener(ListCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ListCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Looks the document up by fileId, so it removes the stored object even when a different
     * instance with the same id is passed in. An unknown id does nothing.
     */
    public void removeDocument(Document2 document) {
        if (documentsById.containsKey(document.fileId)) {
            Document2 prevDocument = documentsById.get(document.fileId);
            documents.remove(prevDocument);
            documentsById.remove(prevDocument.fileId);
        }
    }

    public void addDocument(Document2 document) {
        // Only a flag that is exactly false adds the document. True removes any existing entry;
        // null skips it and leaves any existing entry in place. A replacement goes to the end of
        // the list.
        if (document.isDeleted != null && !document.isDeleted) {
            removeDocument(document);

            documents.add(document);
            // The key was removed just before, so the map's insertion order stays the same as the
            // list order.
            documentsById.put(document.fileId, document);
        } else if (document.isDeleted != null) {
            removeDocument(document);
        }
    }

    /**
     * Listeners receive the incoming batch, including deleted entries, not the merged list.
     */
    public void applyDocuments(ArrayList<Document2> documents) {
        for (Document2 document : documents) {
            addDocument(document);
        }
        for (ListCallback listener : listeners) {
            listener.onListLoaded(documents);
        }
    }

    /**
     * Passes a raw response string from ApiRequestThread to the manager's parser.
     */
    public static final class ResponseForwarder implements ApiRequestThread.ResponseCallback {
        final DocumentManager manager;

        public ResponseForwarder(DocumentManager manager) {
            this.manager = manager;
        }

        @Override
        public final void onResponse(String s) {
            DocumentManager.handleResponse(manager, s);
        }
    }
}
