/*
 * Opens the app preferences, the local database and the API client for a context, and is
 * registered as a request thread's response callback. Every reply is dropped.
 */
package com.selsadex.model;

import android.content.Context;

import com.selsadex.controller.ApiRequestThread;
import com.selsadex.controller.AppPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DiagnosisCache implements ApiRequestThread.ResponseCallback {
    public static final String className = DiagnosisCache.class.getSimpleName();
    public Context context; private ArrayList<Object> pending = new ArrayList<>();
    private ArrayList<VisitHistory> items = new ArrayList<>();
    private AppPreferences controller; private ApiClient preferences;
    private MetropolisDatabase database;
    private LinkedHashMap<Long, VisitHistory> itemsById = new LinkedHashMap<>();

    public DiagnosisCache(Context context) {
        this.context = context;
        controller = AppPreferences.getInstance(this.context);
        database = MetropolisDatabase.getInstance(this.context);
        // The return value is not kept.
        database.getDatabase();
        preferences = ApiClient.getInstance(this.context);
    }

    /**
     * Because replies are discarded and nothing else fills them, items and itemsById stay empty.
     */
    @Override
    public final void onResponse(String response) { }
}
