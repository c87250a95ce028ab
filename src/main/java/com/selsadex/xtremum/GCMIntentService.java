/*
 * Handles one incoming push message per intent. It reads the action from the extras, stores or
 * removes recognition rows, or asks the application to refresh appointments, and picks a
 * notification title, text and target activity. It then posts a notification that opens that
 * activity. Later branches overwrite the target and message set by earlier ones, so the last
 * matching assignment wins. The appName and targetActivity fields are set during this pass and
 * read when the notification is built.
 */
package com.selsadex.xtremum;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppConstants;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.SharedPatientData;
import com.selsadex.xtremum.controller.MyFamilyMemberMasterActivity;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.NewsAndUpdateActivity;
import com.selsadex.xtremum.view.ShareDataImportActivity;

import java.util.List;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends IntentService {
    /**
     * Notification title; set from app_name for each message, and switched to the support name for
     * help messages.
     */
    private String appName;
    /**
     * Activity the notification opens. If a Class.forName lookup fails, the value from an earlier
     * step or an earlier message stays in place.
     */
    private Class targetActivity = null;

    /**
     * IntentService uses the given name for its worker thread.
     */
    public GCMIntentService() {
        super(AppConstants.defaultText);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("GCMIntentService", "DATA, Received message");

        final Context context = getApplicationContext();
        MetropolisDatabase mMetropolisDatabase = MetropolisDatabase.getInstance(context);
        mMetropolisDatabase.getDatabase();

        Bundle extras = intent.getExtras();
        String action = extras.getString(AppConstants.actionKey);
        String recognitionId = extras.getString(AppConstants.recognitionIdKey);

        // Any message carrying an "origin" key is treated as a help message, whatever action it
        // names.
        if (extras != null && extras.containsKey("origin"))
        {
            action = AppConstants.helpAction;
        }
        // A message with neither an action nor an "origin" key is dropped with no notification.
        if (action != null)
        {
            Logger.debug("GCMIntentService", "DATA, Received message, action = " + action);
            Logger.debug("GCMIntentService", "DATA, Received message, recognitionId = " + recognitionId);

            appName = context.getResources().getString(R.string.app_name);
            String message = "New event added from " + appName;
            // This lookup is used only as the recognition_type written for added news.
            String recognition_type = mMetropolisDatabase.getMlovIdByCode("NEWS");
            // The default target is the news screen. Under one package name it is loaded by name;
            // otherwise the local class is used.
            if (getPackageName().equals("com.selsadex.metropolis")) {
                try {
                    targetActivity = Class.forName("com.selsadex.metropolis.view.NewsAndUpdateActivity");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }else {
                targetActivity = NewsAndUpdateActivity.class;
            }
            int type = NotificationCode.typeOne;

            if (action.equals(AppConstants.helpAction))
            {
                appName = context.getResources().getString(R.string.app_name_support);
                // Only the part between the first and second colon is shown; an alert without one
                // is shown whole, and a missing alert keeps the default text.
                String alert = extras.getString("alert", "");
                String[] alertParts = alert.split(":");
                // Worked cases: "A:B:C" shows "B", "hello" shows "hello", and a missing or empty
                // alert keeps the default text.
                message = alertParts.length > 1 ? alertParts[1] : (alert.isEmpty() ? message : alert);
                type = NotificationCode.typeFour;

                // With no stored TOKEN, the notification opens the current package's LoginActivity
                // instead of the help screen.
                String token = AppPreferences.getInstance(context).getString("TOKEN");
                if (token == null) {
                    try {
                        targetActivity = Class.forName(getApplicationContext().getPackageName() + ".controller.LoginActivity");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        targetActivity = Class.forName("com.selsadex.metropolis.view.HelpActivity");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            long summaryLogId = 0;
            String sharedBy = null;
            boolean autoImport = false;
            long patientId = 0;
            String personId = "";
            String shareObjects = null;
            // All three appointment actions open the family member screen with a message built
            // from the extras. Missing extras appear as "null" in the text.
            if (action.equals(AppConstants.addAppointmentAction) || action.equals(AppConstants.cancelAppointmentAction)  || action.equals(AppConstants.resolveAppointmentAction))
            {
                String patientName = extras.getString("patientName");
                String doctorName = extras.getString("doctorName");
                String fromDate = extras.getString("fromDate");
                String fromTime = extras.getString("fromTime");
                personId = extras.getString("personId");
                String appointmentId = extras.getString("appointmentId");
                targetActivity = MyFamilyMemberMasterActivity.class;

                if (action.equals(AppConstants.addAppointmentAction))
                {
                    message = patientName + "'s appointment is schedule with Dr. " + doctorName + " on date " + fromDate + " & time " + fromTime;
                }
                else if (action.equals(AppConstants.cancelAppointmentAction))
                {
                    message = patientName + "'s appointment with Dr. " + doctorName + " on date " + fromDate + " & time " + fromTime + "  has been cancelled";
                }
                else if (action.equals(AppConstants.resolveAppointmentAction))
                {
                    message = patientName + "'s appointment with Dr. " + doctorName + "  has been rescheduled  on date " + fromDate + " & time " + fromTime;
                }
                // The cast requires the application context to be a CoreSystemContext. A
                // non-numeric personId makes Long.parseLong throw.
                if (personId !=null && personId.trim().length() > 0) {
                    ( ( CoreSystemContext) context).refreshAppointments( context, Long.parseLong( personId));
                }

            }

            if (action.equals(AppConstants.newsAddAction)) {

                // Add works as an upsert: the row is updated when one with this recognition_id
                // exists, else inserted. In both cases status is UNREAD - 1 and isDeleted is 0.
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("recognition_id", recognitionId);
                mContentValues.put("recognition_type", recognition_type);
                mContentValues.put("status", MetropolisDatabase.RecordStatus.UNREAD - 1);
                mContentValues.put("isDeleted", 0);
                // Parsing the id first means a null or non-numeric recognitionId throws before any
                // SQL is built, so only a number reaches the where clause.
                String mWhereClause = " recognition_id = " + Long.parseLong(recognitionId);
                if (mMetropolisDatabase.hasRecognition(mWhereClause))
                {
                    mMetropolisDatabase.updateRows("Recognition", mContentValues, mWhereClause, null);
                }
                else{
                    mMetropolisDatabase.insertRow("Recognition", mContentValues);
                }
            }else if (action.equals(AppConstants.newsDeleteAction)) {
                // Deleted news also skips the notification at the end of the method.
                String mWhereClause = "recognition_id = " + Long.parseLong(recognitionId);
                mMetropolisDatabase.deleteRows("Recognition", mWhereClause);
            }
            else if (action.equals(AppConstants.newsUpdateAction)) {

                // This branch parses the id as an int, so ids outside int range throw here, unlike
                // the add and delete branches, which parse a long.
                int recId = Integer.parseInt(recognitionId);
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("status", MetropolisDatabase.RecordStatus.UNREAD - 1);

                // Only rows whose recognition_type is this fixed code are marked.
                String mWhereClause = "recognition_id = " + recId + " and recognition_type = 1242";
                mMetropolisDatabase.updateRows("Recognition", mContentValues, mWhereClause, null);

            }
            else if (action.equals(AppConstants.summaryAction) || action.equals(AppConstants.prescriptionAction))
            {
                // Shared summaries and prescriptions open the import screen. The shareLogId extra
                // must be a numeric string, or Long.parseLong throws.
                targetActivity = ShareDataImportActivity.class;
                type = NotificationCode.typeThree;
                summaryLogId = Long.parseLong(extras.getString("shareLogId"));
                sharedBy = extras.getString(AppConstants.sharedByKey);
                if (extras.containsKey("autoImport")) {
                    // Only the string "true", in any case, turns autoImport on; any other value
                    // leaves it false.
                    autoImport = Boolean.parseBoolean(extras.getString("autoImport"));
                }
                // "pId" is read as a numeric string, else as a long; 0 when missing.
                String pId = extras.getString("pId");
                // For example, "42" gives 42. A non-numeric string falls through to getLong, which
                // returns 0 because the stored value is not a long.
                patientId = pId != null && !pId.isEmpty() && TextUtils.isDigitsOnly(pId) ? Long.parseLong(pId) : extras.getLong("pId");

                // A doctor share names the doctor right after "Dr." with no space: sharedBy "X"
                // gives "Health summary shared by Dr.X".
                if (sharedBy !=null && sharedBy.trim().length() > 0) {
                    String data = null;
                    if (action.equals(AppConstants.summaryAction)) {
                        data = "Health summary shared by Dr.";
                    }else {
                        data = "Prescription shared by Dr.";
                    }
                    message = data + sharedBy;

                }
                else{
                    // Without a sharer, the "objects" JSON string list decides the text. If
                    // removing the three package and lab categories leaves nothing, the message
                    // becomes "Lab reports received." For example, the strings of PT_PCKG and LTRS
                    // alone empty the list. List.remove drops only the first match, so a repeated
                    // category still counts as content.
                    shareObjects = extras.getString("objects", null);

                    if (shareObjects !=null)
                    {
                        List<String> ptPckgList = new Gson().fromJson(shareObjects, new TypeToken<List<String>>() {}.getType());

                        ptPckgList.remove(SharedPatientData.ShareCategory.PT_PCKG.toString());
                        ptPckgList.remove(SharedPatientData.ShareCategory.LTRP.toString());
                        ptPckgList.remove(SharedPatientData.ShareCategory.LTRS.toString());
                        if (ptPckgList.size() == 0) {
                            message = "Lab reports received.";
                        }
                    }
                }
            }

            // This second pass runs after the share branch, so it can replace the import screen
            // chosen there.
            if (action.equals(AppConstants.prescriptionAction) || action.equals(AppConstants.summaryAction))
            {
                String token = AppPreferences.getInstance(context).getString("TOKEN");
                // Without a login token, the login screen opens and AppConstants.counter records
                // which screen to continue to.
                if (token == null) {

                    try {
                        targetActivity = Class.forName(getApplicationContext().getPackageName() + ".controller.LoginActivity");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Because && binds tighter than ||, this holds when shareObjects is null, or
                    // when sharedBy is non-null and blank. Otherwise the counter gets
                    // modeFifteenth.
                    if (sharedBy != null && sharedBy.trim().length() <= 0 || shareObjects ==null) {
                        AppConstants.counter = AppConstants.modeTenth;
                    }else {
                        AppConstants.counter = AppConstants.modeFifteenth;
                    }
                }
                else{
                    // Because && binds tighter than ||, this holds when shareObjects is null, or
                    // when sharedBy is non-empty but only whitespace. Then autoImport sends the
                    // user to a home or family screen; without it, the import screen stays. Other
                    // cases open the package's lab reports screen.
                    if (!TextUtils.isEmpty( sharedBy) && sharedBy.trim().length() <= 0 || shareObjects == null) {
                        if (autoImport)
                        {
                            if (  getApplicationContext().getPackageName().equalsIgnoreCase( "com.selsadex.manipalcampusclinics")){
                                try {
                                    targetActivity = Class.forName("com.selsadex.manipalcampusclinics.controller.HomeScreen");
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();}
                            }else {
                                targetActivity = MyFamilyActivity.class;
                            }
                        }
                    }else {
                        try {
                            targetActivity = Class.forName(getApplicationContext().getPackageName() + ".view.MyLabReportsActivity");
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Image additions (matched case-insensitively) and news deletions update state
            // silently; every other action posts a notification.
            if (!action.equalsIgnoreCase(AppConstants.addImageAction) && !action.equals(AppConstants.newsDeleteAction)){
                Class targetMainActivity = targetActivity;
                int smallIconId = R.drawable.app_icon;
                int largeIconId = R.drawable.ic_notification;
                long when = System.currentTimeMillis();
                NotificationManager mNotificationManager;

                // The share id, sharer, patient id and action ride along so the target screen can
                // act on them. The zero and null defaults are sent when the branch did not set
                // them.
                Intent notificationIntent = new Intent(context, targetMainActivity);
                notificationIntent.putExtra("from", "Notification");
                notificationIntent.putExtra( "shareLogId", summaryLogId);
                notificationIntent.putExtra( "sharedBy", sharedBy);
                notificationIntent.putExtra( "patientId", patientId);
                // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and delivers
                // this intent to it instead of stacking a new one.
                notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A non-numeric personId would throw here as well as above.
                if ( personId !=null && personId.trim().length() > 0) {
                    notificationIntent.putExtra( "personId", Long.parseLong( personId));
                }
                notificationIntent.putExtra( "action", action);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
                // its extras with the latest message's extras.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setContentIntent(contentIntent);
                mBuilder = mBuilder.setContentTitle(appName)
                        .setContentText(message)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true);
                mBuilder.setLargeIcon(bm);
                mBuilder = mBuilder.setSmallIcon(smallIconId)
                        .setTicker(message)
                        .setWhen(when);

                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 0 means each new notification replaces the previous one rather than adding
                // another.
                mNotificationManager.notify(0, mBuilder.build());

            }
        }
    }

    /**
     * Holds the notification type codes 1 to 4 that the handler assigns per message, with allCodes
     * listing all four.
     */
    protected final static class NotificationCode {
        public final static int typeOne    = 1;
        public final static int typeTwo    = 2;
        public final static int typeThree  = 3;
        public final static int typeFour  = 4;

        private static final int[] allCodes = { typeOne, typeTwo, typeThree, typeFour };

        protected NotificationCode() {

        }
    }
}
