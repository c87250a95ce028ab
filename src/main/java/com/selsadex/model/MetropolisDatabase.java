/*
 * Keeps a patient's health records, reminders, lookup lists and content feeds in a
 * SQLCipher-encrypted SQLite file, and maps its rows to and from model objects. getInstance loads
 * the native SQLCipher libraries and builds the one shared helper. getDatabase then opens a single
 * cached handle with databasePassword and stamps the schema version; before that first open, the
 * prebuilt database is copied out of the app assets if no file exists yet. Reads build an SQL
 * string, run it through that handle, copy each row into a model and close the cursor. Most save
 * methods try insertRow and fall back to updateRows when it returns -1, so saving a known id again
 * overwrites the row. Timestamps are stored as yyyy-MM-dd HH:mm:ss text and shown as dd MMM, yyyy
 * hh:mm:ss a; formatTimestamp converts to the display form and toDbTimestamp converts back.
 */
package com.selsadex.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.reminders.Reminder;
import com.selsadex.controller.reminders.ReminderAlarmManager;
import com.selsadex.controller.reminders.ReminderTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * One helper serves the whole process. The constructor is private, so the only instance comes from
 * getInstance, and all table access goes through the handle that getDatabase caches.
 */
public class MetropolisDatabase extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and kept for the life of the process; every later call
     * returns this same object.
     */
    private static MetropolisDatabase instance;
    protected static String userKey = "";
    /**
     * The added column defaults to RecordStatus.FIRST - 1, which is 1 - 1 = 0. That is the same
     * status getUnreadRecognitionIds selects, so a row that gets this default counts as unread
     * there.
     */
    protected static final String RECOGNITION_STATUS_MIGRATION_SQL =
            "alter table Recognition add column status integer(1) default " + (RecordStatus.FIRST - 1);
    public static String DB_NAME = "Metropolis.sqlite";
    /**
     * Name of both the asset holding the prebuilt encrypted database and the file under the app's
     * database directory that it is copied to. The base helper is also constructed with this name.
     */
    public static String ENCRYPTED_DB_NAME = "Metropolis_Enc.db";
    /**
     * Key that getDatabase passes when it opens the file. It is read only when the cached handle
     * is null or closed, so changing it has no effect on a handle that is already open.
     */
    public static String databasePassword = "";
    /**
     * Schema version that getDatabase compares with the version stored in the file. It is public
     * and not final, so its value at the moment of opening is the one that counts.
     */
    public static int DB_VERSION = 1;

    /**
     * Monitor held by getWritableDatabase, so two threads never run the exists check and asset
     * copy for a write open at the same time.
     */
    private static final Object writeLock = new Object();
    /**
     * Separate monitor for getReadableDatabase. Because it differs from writeLock, a read open and
     * a write open are not serialized against each other.
     */
    private static final Object readLock = new Object();

    private static final String logTag = MetropolisDatabase.class.getSimpleName();

    /**
     * Set in onUpgrade from AppPreferences when the version-2 step runs; until then it stays null.
     */
    protected AppPreferences prefs;

    /**
     * Handle cached by getDatabase and shared by every query and write; it is replaced only when
     * it is null or has been closed.
     */
    private SQLiteDatabase database;

    protected String tourTitle = "Take a Tour";

    /**
     * Statement that onUpgrade runs in its second package-name branch when upgrading from a
     * version below 4. It adds the dose column that saveMedications writes.
     */
    private String doseMigrationSql = "ALTER TABLE PatientMedication ADD COLUMN dose TEXT";

    /**
     * Context from the first getInstance call. It is used to open assets, locate the database
     * file, read the package name in onUpgrade and reach preferences.
     */
    private Context context;

    /**
     * Passes the encrypted file name and DB_VERSION to the base helper, with no cursor factory;
     * nothing is opened here.
     */
    private MetropolisDatabase(Context context) {
        super(context, ENCRYPTED_DB_NAME, null, DB_VERSION);

        this.context = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot build two helpers.
     * SQLiteDatabase.loadLibs must run before any SQLCipher database is opened, which is why it
     * runs here before construction. Once the instance exists, the context passed by later calls
     * is ignored.
     */
    public static synchronized MetropolisDatabase getInstance(Context context) {
        if (instance == null) {
            SQLiteDatabase.loadLibs(context);
            instance = new MetropolisDatabase(context);
        }

        return instance;
    }

    // Quotes a value as an SQL string literal so that it cannot alter the statement.
    private static String sqlQuote(Object value) {
        // String.valueOf turns a null value into the text null, so null is matched as that
        // four-letter string, not as SQL NULL. Single quotes are doubled and the result is wrapped
        // in quotes, so it's becomes 'it''s'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    // Quotes each entry of a comma separated list as an SQL string literal.
    private static String sqlQuoteList(String values) {
        // Each entry is trimmed before quoting, so "12, 15" becomes '12','15'. An entry cannot
        // itself contain a comma, because the input is split on every comma.
        StringBuilder sb = new StringBuilder();
        for (String value : values.split(",")) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(sqlQuote(value.trim()));
        }
        return sb.toString();
    }

    private static String readStream(InputStream is) {

        // Uses the platform default charset. readLine drops line terminators, so each line is
        // re-terminated with a single newline, and Windows line endings lose their carriage
        // returns.
        BufferedReader bf = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = bf.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Overwrites the database file with the asset bytes, 4 KB at a time. Any exception is only
     * printed, so ensureDatabaseExists carries on as if the copy had succeeded, and the empty
     * database just created by the base helper may remain.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream myInput = this.context.getAssets().open(ENCRYPTED_DB_NAME);
            // getDatabasePath gives the absolute path inside the app's private database directory.
            // getReadableDatabase and getWritableDatabase later open this same path.
            String outFileName = this.context.getDatabasePath(ENCRYPTED_DB_NAME).getPath();
            OutputStream myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[4096];
            int length;

            // read returns -1 at the end of the stream, which ends the loop. Each pass writes only
            // the bytes actually read, so the last short chunk is not padded.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a stored timestamp into the display form: a time of 14:07:09 comes out as 02:07:09 PM
     * after the day, month abbreviation and year. A null input gives an empty string, and any
     * parse or format failure returns the input unchanged.
     */
    public static String formatTimestamp(String timeStamp) {
        String formatted = "";
        if (timeStamp != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = null;
            try {
                Date date = dateFormat.parse(timeStamp);
                outputFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");

                timeStamp = outputFormat.format(date);
                // Strips any periods that the default locale puts into the month abbreviation or
                // the AM/PM marker.
                formatted = timeStamp.replace(".", "");
            } catch (ParseException e) {
                formatted = timeStamp;
                e.printStackTrace();
            } catch (android.net.ParseException e) {
                formatted = timeStamp;
                e.printStackTrace();
            } catch (Exception e) {
                formatted = timeStamp;
                e.printStackTrace();
            }
        }

        return formatted;
    }

    /**
     * Builds a short list label from either timestamp form. An input containing M, such as the AM
     * or PM marker of the display form, is parsed with the display pattern; anything else is
     * parsed with the stored pattern. timeStamp must not be null, because contains is called on it
     * before any check.
     */
    public static String formatDisplayDate(String timeStamp) {
        SimpleDateFormat dateFormat;
        if (timeStamp.contains("M")) {
            dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        SimpleDateFormat outputFormat = null;
        try {
            Date date = dateFormat.parse(timeStamp);
            // When the input text contains 00:00:00, only dd/MM/yy is shown. Any other time adds a
            // newline and the 12-hour time, so 14:07:00 shows as 02:07 PM on a second line.
            if (timeStamp != null && timeStamp.contains("00:00:00")) {
                Logger.debug("TIME FORMAT ", "in if loop");
                outputFormat = new SimpleDateFormat("dd/MM/yy");
            } else {

                Logger.debug("TIME FORMAT ", "in else loop");
                outputFormat = new SimpleDateFormat("dd/MM/yy \nhh:mm a");
            }
            timeStamp = outputFormat.format(date);
            timeStamp = timeStamp.replace(".", "");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }

        return timeStamp;
    }

    /**
     * Creates the encrypted file on first use. When no file exists at the database path, the base
     * helper opens it once and closes it, which also creates the database directory; the asset
     * copy then overwrites that file. An existing file is left alone, so the asset is copied again
     * only if the file has been deleted.
     */
    private void ensureDatabaseExists(String password) {

        File fileName = this.context.getDatabasePath(ENCRYPTED_DB_NAME);

        if (!new File(fileName.getPath()).exists()) {

            // Calls the base-class method, not this class's override, because the override itself
            // calls ensureDatabaseExists and would loop back here.
            super.getWritableDatabase(password);
            super.close();

            copyDatabaseFromAssets();
        }
    }

    // Converts a display timestamp back to the format stored in the database.
    private static String toDbTimestamp(String timeStamp) {
        // Reverse of formatTimestamp: 02:07:09 PM in the display form comes back as 14:07:09 after
        // the yyyy-MM-dd date. Text that does not parse with the display pattern is returned
        // unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
        try {
            Date date = dateFormat.parse(timeStamp);
            timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            timeStamp = timeStamp.replace(".", "");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * Returns the number of rows changed. whereArgs fill the ? placeholders in whereClause;
     * callers that pass null write the values straight into the clause text instead.
     */
    public final int updateRows(String tableName, ContentValues args, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabase();
        int n = db.update(tableName, args, whereClause, whereArgs);
        Logger.debug("TAG", "DATA, n = " + n);

        return n;
    }

    /**
     * whereClause is used as literal SQL with no bound arguments, and a null clause deletes every
     * row of the table. Returns the number of rows removed.
     */
    public final int deleteRows(String tableName, String whereClause) {
        SQLiteDatabase db = getDatabase();
        return db.delete(tableName, whereClause, null);
    }

    /**
     * Stores a reminder and its alarm times. The add action inserts a new Reminder row, and the
     * update action overwrites the row whose reminder_id is reminder.reminderId. Any other
     * operation writes nothing to Reminder and leaves id at 0. Each time is then linked to the
     * resulting id and saved, so a failed insert, which returns -1, links the times to -1.
     */
    public final long saveReminder(Reminder reminder, String operation) {

        ContentValues values = new ContentValues();
        // These field-to-column pairs must stay identical to those read back in getReminders,
        // getRemindersByIds and getReminder. For example, the person_id column holds
        // reminder.timestamp and patient_id holds nextAlarmTime.
        values.put("person_id", reminder.timestamp);
        values.put("data_access_id", reminder.dataAccessId);
        // reminder_type and reminder_interval store enum names through toString, and the readers
        // turn them back with valueOf. A toString that differs from the constant name would
        // therefore make the row unreadable.
        values.put("reminder_type", reminder.manager.toString());
        values.put("patient_id", reminder.nextAlarmTime);
        values.put("message", reminder.label);
        values.put("start_date", reminder.locationId);
        values.put("end_date", reminder.lastUpdated);
        values.put("reminder_interval", reminder.category.toString());
        values.put("patient_name", reminder.title);
        // ContentValues stores the booleans as 1 and 0, and the readers compare them against 1.
        values.put("is_snooze", reminder.active);
        values.put("is_secondary", reminder.repeating);
        values.put("second_reminder_option", reminder.description);

        long id = 0;
        if (operation.equals(AppConstants.addAction)) {
            id = insertRow("Reminder", values);
        } else if (operation.equals(AppConstants.updateAction)) {
            // For an update, the caller supplies the existing id, which is also the value the
            // times are linked to below.
            id = reminder.reminderId;
            updateRows("Reminder", values, "reminder_id = " + id, null);
        }

        ArrayList<ReminderTime> times = reminder.times;
        for (int i = 0; i < times.size(); ++i) {
            ReminderTime time = times.get(i);
            // ReminderTime.duration carries the parent reminder id: saveReminderTime writes it to
            // reminder_id, and getReminderTimes fills it from there.
            time.duration = id;
            // Keeping the returned id means a time inserted now is updated, not inserted again,
            // the next time the same objects are saved.
            time.id = saveReminderTime(time);
        }

        return id;
    }

    /**
     * Upserts one alarm time. An id of 0 marks a new time and inserts it, returning the new row id
     * or -1 on failure. Any other id updates the row with that reminder_time_id under the same
     * reminder and returns the id unchanged.
     */
    public final long saveReminderTime(ReminderTime time) {
        ContentValues values = new ContentValues();
        values.put("reminder_id", time.duration);
        values.put("reminder_time", time.triggerTime);
        values.put("alarm_request_id", time.requestCode);

        long id = time.id;
        if (id == 0) {
            id = insertRow("ReminderTime", values);
        } else {
            // Because both ids must match, a time whose duration has been changed to another
            // reminder updates nothing.
            updateRows("ReminderTime", values, "reminder_id = " + time.duration + " and reminder_time_id = " + id, null);
        }

        return id;
    }

    /**
     * Inserts one row and returns its rowid, or -1. insertOrThrow turns failures into exceptions
     * so they can be told apart. A constraint violation, such as an existing primary key, returns
     * -1 silently, which the save methods treat as the cue to update. Other SQLite errors are
     * logged and also give -1. Exceptions of any other type reach the caller.
     */
    public final long insertRow(String tableName, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        // -1 is also what SQLiteDatabase.insert returns on failure, so callers test for the same
        // value either way.
        long id = -1;
        try {
            id = db.insertOrThrow(tableName, null, values);
        }
        catch (SQLiteConstraintException e) {
        }
        catch (SQLiteException e) {
            Logger.error("TAG", "EXCEPTION, getLocalizedMessage= " + e.getLocalizedMessage());
            Logger.error("TAG", "EXCEPTION, getMessage= " + e.getMessage());
            Logger.error("TAG", "EXCEPTION, getCause= " + e.getCause());
            Logger.error("TAG", "EXCEPTION, getStackTrace= " + e.getStackTrace());
        }
        return id;
    }

    /**
     * Returns a new Appointment even when no row matches, with its fields left at their defaults,
     * so callers cannot test for null to detect a miss. Deleted rows are not filtered out here. If
     * more than one row matches, the loop overwrites the same object and the last row's values
     * remain.
     */
    public final Appointment getAppointment(long patientId, long appointmentId) {
        Appointment mAppointment = new Appointment();
        String sqlQuery = "select * from PatientAppointment where person_id = " + patientId
                + " and appointment_id = " + appointmentId;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            do {
                mAppointment.personId = cursor.getLong(cursor.getColumnIndex("person_id"));
                mAppointment.appointmentId = cursor.getLong(cursor.getColumnIndex("appointment_id"));
                mAppointment.doctorId = cursor.getLong(cursor.getColumnIndex("doctor_id"));
                mAppointment.doctorName = cursor.getString(cursor.getColumnIndex("doctor_name"));
                mAppointment.locationId = cursor.getLong(cursor.getColumnIndex("location_id"));
                mAppointment.appointmentDate = cursor.getString(cursor.getColumnIndex("appointment_date"));
                mAppointment.chiefComplaint = cursor.getString(cursor.getColumnIndex("chief_complaint"));
                mAppointment.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                mAppointment.clinicAddress = cursor.getString(cursor.getColumnIndex("clinic_address"));
                // Any non-zero stored value reads as true.
                mAppointment.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 0 ? false : true;
                mAppointment.isCancelled = cursor.getInt(cursor.getColumnIndex("is_cancelled")) == 0 ? false : true;

                mAppointment.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
                mAppointment.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 0 ? false : true;
                // Here only a stored 1 reads as true, unlike the non-zero tests around it; any
                // other non-zero value gives false.
                mAppointment.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1 ? true : false;
                mAppointment.doctorNumber = cursor.getString(cursor.getColumnIndex("doctor_number"));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return mAppointment;
    }

    /**
     * Joins location_name, area, street and city with single spaces, skipping NULL parts. A name
     * of Clinic, a NULL area, street Main and city Springfield give Clinic Main Springfield. With
     * a NULL name the result starts with a space, and an unknown id gives an empty string.
     */
    public final String getLocationName(long locationId) {
        String locationName = "";

        String sqlQuery = "Select location_name, area, street, city from Location where location_id = " + locationId;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            if (cursor.getString(cursor.getColumnIndex("location_name")) != null) {
                locationName = cursor.getString(cursor.getColumnIndex("location_name"));
            }
            if (cursor.getString(cursor.getColumnIndex("area")) != null) {
                locationName += " " + cursor.getString(cursor.getColumnIndex("area"));
            }
            if (cursor.getString(cursor.getColumnIndex("street")) != null) {
                locationName += " " + cursor.getString(cursor.getColumnIndex("street"));
            }
            if (cursor.getString(cursor.getColumnIndex("city")) != null) {
                locationName += " " + cursor.getString(cursor.getColumnIndex("city"));
            }
        }
        cursor.close();
        return locationName;
    }

    /**
     * tableName is placed into the SQL as is and must name a table with patient_id and
     * last_timestamp columns. MAX compares the stored text, which for the fixed-width yyyy-MM-dd
     * HH:mm:ss form orders the same way as time. When no row matches, MAX is NULL and the method
     * returns null. Otherwise the newest value comes back in display form through formatTimestamp.
     */
    public final String getLastTimestamp(String tableName, long patientId) {
        String timeStampStr = null;
        String sqlQuery = "select MAX(last_timestamp) from " + tableName + " where patient_id = " + patientId;

        SQLiteDatabase db = getDatabase();
        SQLiteStatement stmt = db.compileStatement(sqlQuery);

        if (stmt != null) {
            String date = stmt.simpleQueryForString();
            if (date != null) {
                timeStampStr = formatTimestamp(date);
            }
            stmt.close();
        }

        return timeStampStr;
    }

    /**
     * Lists the active vitals of one group, excluding the vital with code HC, in the group's
     * sequence_no order. The inner joins drop a vital that has no PHRVitalRange row, and repeat a
     * vital once for each range row it has. Columns are read by position, so the select list and
     * the index numbers below must change together.
     */
    public final ArrayList<VitalMeasurement> getVitalGroupItems(int groupId) {
        SQLiteDatabase db = getDatabase();
        ArrayList<VitalMeasurement> vitalGroupList = new ArrayList<>();

        String groupMappingSql = "select vg.vital_group_id, vg.vital_id, vg.picker, pv.vital_name, pv.vital_code," +
                "pv.mlov_id, pv.vital_unit, pv.min_value, pv.max_value, pv.steps, pv.vital_type_id, " +
                "pvr.from_value, pvr.to_value from VitalGroup vg join PHRVital pv on vg.vital_id = pv.vital_id join PHRVitalRange pvr on pv.vital_id = pvr.vital_id" +
                " where vg.is_deleted = 0 and pv.is_deleted = 0 and vg.group_id = " + groupId + " and pv.vital_code!='HC' order by vg.sequence_no";

        Cursor vitalGroupCursor = db.rawQuery(groupMappingSql, null);

        if (vitalGroupCursor.moveToFirst()) {
            do {
                VitalMeasurement content = new VitalMeasurement();

                // VitalMeasurement fields carry other columns here: sequence holds vital_group_id,
                // systolic the vital_id, diastolic the picker, unit the vital name, label the
                // vital code, pulse the mlov id and comment the vital unit.
                content.sequence = vitalGroupCursor.getInt(0);
                content.systolic = vitalGroupCursor.getInt(1);
                content.diastolic = vitalGroupCursor.getInt(2);
                content.unit = vitalGroupCursor.getString(3);
                content.label = vitalGroupCursor.getString(4);
                content.pulse = vitalGroupCursor.getInt(5);
                content.comment = vitalGroupCursor.getString(6);
                // minValue and maxValue come from PHRVital. Further down, flag takes
                // vital_type_id, and height and bmi take the range's from_value and to_value.
                content.minValue = vitalGroupCursor.getInt(7);
                content.maxValue = vitalGroupCursor.getInt(8);
                Logger.debug("TAG", "VALUE, steps = " + vitalGroupCursor.getFloat(9));
                // A step of 0 is replaced by 1, so weight is never 0. getFloat also returns 0 for
                // a NULL step, which is replaced the same way.
                content.weight = vitalGroupCursor.getFloat(9) == 0 ? 1 : vitalGroupCursor.getFloat(9);
                content.flag = vitalGroupCursor.getInt(10);
                content.height = vitalGroupCursor.getFloat(11);
                content.bmi = vitalGroupCursor.getFloat(12);

                vitalGroupList.add(content);
            } while (vitalGroupCursor.moveToNext());
        }

        vitalGroupCursor.close();
        return vitalGroupList;
    }

    /**
     * Only the first matching non-deleted attachment is read, so the list holds zero or one
     * report. In it, count holds object_id, title the file name and subtitle the extension.
     */
    public final ArrayList<Appointment2> getPackageReports(int id, int objectTypeId) {
        ArrayList<Appointment2> appointmentReportsList = new ArrayList<>();

        String sqlQuery = "select * from PatientTestPackageReport where object_id=" + id + " and object_type_id=" + objectTypeId
                + " and is_deleted = 0";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            Appointment2 reportModel = new Appointment2();
            reportModel.id = cursor.getLong(cursor.getColumnIndex("object_attachment_id"));
            reportModel.count = cursor.getInt(cursor.getColumnIndex("object_id"));
            reportModel.objectTypeId = cursor.getInt(cursor.getColumnIndex("object_type_id"));
            reportModel.encounterId = cursor.getInt(cursor.getColumnIndex("encounter_id"));
            reportModel.title = cursor.getString(cursor.getColumnIndex("file_name"));
            reportModel.subtitle = cursor.getString(cursor.getColumnIndex("file_extension"));
            reportModel.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            reportModel.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1 ? true : false;
            reportModel.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
            reportModel.subtitle = cursor.getString(cursor.getColumnIndex("file_extension"));
            reportModel.attachmentCategoryId = cursor.getInt(cursor.getColumnIndex("attachment_category_id"));

            appointmentReportsList.add(reportModel);
        }
        cursor.close();
        return appointmentReportsList;
    }

    /**
     * Finds non-snoozed reminders of one category for the given person_id, which is passed in as
     * timestamp. The add action looks for reminders not yet tied to a record, with data_access_id
     * 0. The update action looks for the ones tied to accessId. operation must be one of these two
     * constants; otherwise the query stays an empty string.
     */
    public final ArrayList<Reminder> getReminders(long timestamp, Reminder.ReminderCategory reminderCategory, long accessId, String operation) {
        ArrayList<Reminder> reminders = new ArrayList<>();

        String query = "";
        if (operation.equals(AppConstants.addAction)) {
            query = "select * from Reminder where person_id = " + timestamp +
                    " and reminder_type = '" + reminderCategory.toString() + "' and data_access_id = 0 and is_snooze = 0";
        } else if (operation.equals(AppConstants.updateAction)) {
            query = "select * from Reminder where person_id = " + timestamp +
                    " and reminder_type = '" + reminderCategory.toString() + "' and data_access_id = " + accessId
                    + " and is_snooze = 0 and data_access_id != 0";
        }

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Reminder reminder = new Reminder();

                reminder.reminderId = cursor.getLong(cursor.getColumnIndex("reminder_id"));
                reminder.timestamp = cursor.getLong(cursor.getColumnIndex("person_id"));
                reminder.nextAlarmTime = cursor.getLong(cursor.getColumnIndex("patient_id"));
                reminder.dataAccessId = cursor.getLong(cursor.getColumnIndex("data_access_id"));
                // valueOf throws IllegalArgumentException if the stored name is not a
                // ReminderCategory constant, which aborts the whole list.
                reminder.manager = Reminder.ReminderCategory.valueOf(cursor.getString(cursor.getColumnIndex("reminder_type")));
                reminder.label = cursor.getString(cursor.getColumnIndex("message"));
                reminder.locationId = cursor.getLong(cursor.getColumnIndex("start_date"));
                reminder.lastUpdated = cursor.getLong(cursor.getColumnIndex("end_date"));
                reminder.title = cursor.getString(cursor.getColumnIndex("patient_name"));
                reminder.active = cursor.getInt(cursor.getColumnIndex("is_snooze")) == 1;
                reminder.category = ReminderAlarmManager.RepeatMode.valueOf(cursor.getString(cursor.getColumnIndex("reminder_interval")));
                reminder.repeating = cursor.getInt(cursor.getColumnIndex("is_secondary")) == 1;
                reminder.description = cursor.getString(cursor.getColumnIndex("second_reminder_option"));
                // Each reminder costs one more query, to load its times.
                reminder.times = getReminderTimes(reminder.reminderId);

                reminders.add(reminder);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return reminders;
    }

    /**
     * Lists the non-deleted recognition rows of one type, newest last_timestamp first, and
     * rewrites eventDate into a long readable form. Columns are read by position from the select
     * list.
     */
    public final ArrayList<NewsItem> getNewsItems(String category) {
        SQLiteDatabase db = getDatabase();
        ArrayList<NewsItem> newsItemList = new ArrayList<>();

        String query = "select recognition_id, recognition_name, description, image, imageByte, eventDate, status, thumbUrl, last_timestamp"
                + " from recognition where recognition_type = " + sqlQuote(category)
                + " and isDeleted = 0 order by last_timestamp desc";

        Cursor newsAndUpdateCursor = db.rawQuery(query, null);
        if (newsAndUpdateCursor.moveToFirst()) {
            do {
                NewsItem newsAndUpdate = new NewsItem();
                Logger.debug(logTag, "dateStr, newsAndUpdateCursor.getInt(0) = " + newsAndUpdateCursor.getInt(0));
                newsAndUpdate.recognitionId = newsAndUpdateCursor.getInt(0);
                newsAndUpdate.recognitionName = newsAndUpdateCursor.getString(1);
                newsAndUpdate.description = newsAndUpdateCursor.getString(2);
                newsAndUpdate.image = newsAndUpdateCursor.getString(3);
                // imageBytes stays null when the blob column is NULL.
                if (!newsAndUpdateCursor.isNull(4)) {
                    newsAndUpdate.imageBytes = newsAndUpdateCursor.getBlob(4);
                }
                try {
                    String dateStr = newsAndUpdateCursor.getString(5);
                    Logger.debug(logTag, "dateStr = " + dateStr);
                    // A NULL or empty event date leaves eventDate unset. A date that does not
                    // parse is only printed and also leaves it unset.
                    if (dateStr != null && !dateStr.equals("")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdf.parse(dateStr.trim());
                        // The pattern yields four comma-separated parts: weekday, month with day,
                        // year, and time. They are joined back with AT before the time. hh is the
                        // 12-hour clock and a adds the marker, so 14:07 shows as 02:07 PM.
                        sdf = new SimpleDateFormat("EEEE, MMMM dd, yyyy, hh:mm a");
                        dateStr = sdf.format(date).replace(".", "");
                        String[] arr = dateStr.split(",");
                        dateStr = arr[0] + "," + arr[1] + "," + arr[2] + " AT" + arr[3];

                        newsAndUpdate.eventDate = dateStr;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // status is the raw stored value, so a row not yet opened reads 0, the value
                // getUnreadRecognitionIds filters on.
                newsAndUpdate.status = newsAndUpdateCursor.getInt(6);
                newsAndUpdate.thumbUrl = newsAndUpdateCursor.getString(7);

                newsItemList.add(newsAndUpdate);
            } while (newsAndUpdateCursor.moveToNext());
        }

        newsAndUpdateCursor.close();
        return newsItemList;
    }

    /**
     * Loads reminders by id. The loop writes a comma after every id except the last and a closing
     * parenthesis after the last, so ids 4 and 9 give reminder_id IN (4,9). With an empty array
     * the parenthesis is never closed, so at least one id is required. Rows come back in database
     * order, not array order, and ids with no row are skipped.
     */
    public final ArrayList<Reminder> getRemindersByIds(long[] reminderIds) {
        ArrayList<Reminder> reminders = new ArrayList<>();

        String query = "select * from Reminder where reminder_id IN (";
        for (int i = 0; i < reminderIds.length; i++) {
            query += reminderIds[i];
            if (i < reminderIds.length - 1) {
                query += ",";
            } else {
                query += ")";
            }
        }

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Reminder reminder = new Reminder();
                reminder.reminderId = cursor.getLong(cursor.getColumnIndex("reminder_id"));
                reminder.timestamp = cursor.getLong(cursor.getColumnIndex("person_id"));
                reminder.nextAlarmTime = cursor.getLong(cursor.getColumnIndex("patient_id"));
                reminder.dataAccessId = cursor.getLong(cursor.getColumnIndex("data_access_id"));
                reminder.manager = Reminder.ReminderCategory.valueOf(cursor.getString(cursor.getColumnIndex("reminder_type")));
                reminder.label = cursor.getString(cursor.getColumnIndex("message"));
                reminder.locationId = cursor.getLong(cursor.getColumnIndex("start_date"));
                reminder.lastUpdated = cursor.getLong(cursor.getColumnIndex("end_date"));
                reminder.title = cursor.getString(cursor.getColumnIndex("patient_name"));
                reminder.category = ReminderAlarmManager.RepeatMode.valueOf(cursor.getString(cursor.getColumnIndex("reminder_interval")));
                reminder.active = cursor.getInt(cursor.getColumnIndex("is_snooze")) == 1;
                reminder.repeating = cursor.getInt(cursor.getColumnIndex("is_secondary")) == 1;
                reminder.description = cursor.getString(cursor.getColumnIndex("second_reminder_option"));
                reminder.times = getReminderTimes(reminder.reminderId);

                reminders.add(reminder);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return reminders;
    }

    // Opens the shared database and runs create/upgrade when the stored version differs. The UI
    // thread and the start-up sync may ask at once; only one of them opens the handle.
    public final synchronized SQLiteDatabase getDatabase() {
        // The handle is opened once and reused; only a null or closed handle triggers a new open
        // and the version check.
        if (database == null || !database.isOpen()) {
            // The overridden getWritableDatabase opens the file directly and skips the base
            // helper's version handling. That is why the version is checked and stamped by hand
            // below.
            database = getWritableDatabase(databasePassword);
            int version = database.getVersion();
            if (version != DB_VERSION) {
                // Refuses to migrate a handle opened read-only, because setVersion and the
                // migration statements need to write.
                if (database.isReadOnly()) {
                    throw new SQLiteException("Can't upgrade read-only database from version " + database.getVersion()
                            + " to " + DB_VERSION + ": " + ENCRYPTED_DB_NAME);
                }
                // The migration and the new version stamp run in one transaction. If onCreate or
                // onUpgrade throws, setTransactionSuccessful is never reached, and endTransaction
                // rolls everything back, including the version.
                database.beginTransaction();
                try {
                    // A stored version of 0 runs onCreate, and a lower version runs onUpgrade from
                    // it. A version above DB_VERSION matches neither branch but is still stamped
                    // down to DB_VERSION. With DB_VERSION at 1, a stored 0 goes to onCreate and
                    // any stored version from 2 up is only restamped to 1, so onUpgrade runs only
                    // for a negative stored version.
                    if (version == 0) {
                        onCreate(database);
                    } else if (version <= DB_VERSION) {
                        onUpgrade(database, version, DB_VERSION);
                    }
                    database.setVersion(DB_VERSION);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }
        return database;
    }

    /**
     * Deletes the Reminder row that matches all four of its identifying values, then every
     * ReminderTime row under its reminder_id. The second delete runs even when the first matched
     * nothing.
     */
    public final void deleteReminder(Reminder reminder) {
        deleteRows("Reminder",
                "person_id = " + reminder.timestamp + " and data_access_id = " + reminder.dataAccessId
                        + " and reminder_id = " + reminder.reminderId
                        + " and reminder_type = '" + reminder.manager.toString() + "'");
        deleteRows("ReminderTime", "reminder_id = " + reminder.reminderId);
    }

    /**
     * Bulk-loads pipe-separated lines into one of four tables, chosen by a case-insensitive name;
     * any other name reads nothing. Each line with enough fields is inserted, and when insertRow
     * returns -1 the row with the same first-field id is updated instead. split drops trailing
     * empty strings, so a|b|c|d|| counts as 4 fields, and lines with too few fields are skipped.
     */
    public final void importTableData(InputStream stream, String tableName) {
        tableName.equalsIgnoreCase("DoctorSpecialization");
        // Question lines need at least 4 fields. With 5 or 6 fields only answer_mode_id is added,
        // so a sixth field is ignored. Exactly 7 fields also add answer_from_id and
        // hasExplaination. With 8 or more, answer_mode_id and hasExplaination are added but
        // answer_from_id is not.
        if (tableName.equalsIgnoreCase("Questions")) {
            String[] lines = readStream(stream).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] fields = lines[i].split("\\|");
                if (fields.length >= 4) {
                    ContentValues values = new ContentValues();
                    values.put("questions_id", fields[0]);
                    values.put("question", fields[1]);
                    values.put("isDeleted", fields[2]);
                    values.put("last_timestamp", fields[3]);
                    if (fields.length > 4) {
                        values.put("answer_mode_id", fields[4]);
                        if (fields.length == 7) {
                            values.put("answer_from_id", fields[5]);
                        }
                        if (fields.length > 6) {
                            values.put("hasExplaination", fields[6]);
                        }
                    }
                    // The table written is questions, and the row is matched by questions_id
                    // through a bound ? argument.
                    if (insertRow("questions", values) == -1) {
                        updateRows("questions", values, "questions_id=?", new String[]{fields[0]});
                    }
                }
            }
        } else if (tableName.equalsIgnoreCase("UserLocationWorkingHours")) {
            String[] lines = readStream(stream).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] fields = lines[i].split("\\|");
                // Working-hour lines need 7 fields. An eighth field, when present, sets
                // is_deleted; otherwise that column is left out of the insert or update.
                if (fields.length >= 7) {
                    ContentValues values = new ContentValues();
                    values.put("user_location_working_hours_id", fields[0]);
                    values.put("user_id", fields[1]);
                    values.put("location_id", fields[2]);
                    values.put("weekday", fields[3]);
                    values.put("from_time", fields[4]);
                    values.put("to_time", fields[5]);
                    values.put("last_timestamp", fields[6]);
                    if (fields.length > 7) {
                        values.put("is_deleted", fields[7]);
                    }
                    if (insertRow(AppConstants.userLocationWorkingHoursKey, values) == -1) {
                        String[] whereArgs = {fields[0]};
                        updateRows(AppConstants.userLocationWorkingHoursKey, values, "user_location_working_hours_id=?", whereArgs);
                    }
                }
            }
        } else if (tableName.equalsIgnoreCase("UserLocation")) {
            String[] lines = readStream(stream).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] fields = lines[i].split("\\|");
                // Only lines of exactly 4 fields are used. is_deleted is always written as 0, so
                // an update also resets that flag on an existing row.
                if (fields.length == 4) {
                    ContentValues values = new ContentValues();
                    values.put("user_location_id", fields[0]);
                    values.put("user_id", fields[1]);
                    values.put("location_id", fields[2]);
                    values.put("last_timestamp", fields[3]);
                    values.put("is_deleted", "0");
                    if (insertRow(AppConstants.userLocationKey, values) == -1) {
                        String[] whereArgs = {fields[0]};
                        updateRows(AppConstants.userLocationKey, values, "user_location_id=?", whereArgs);
                    }
                }
            }
        } else if (tableName.equalsIgnoreCase("AccountConfiguration")) {
            String[] lines = readStream(stream).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] fields = lines[i].split("\\|");
                // Configuration lines need 6 fields; a seventh field adds account_id and an eighth
                // adds enterprise_id.
                if (fields.length >= 6) {
                    ContentValues values = new ContentValues();
                    values.put("account_configuration_id", fields[0]);
                    values.put("value", fields[1]);
                    values.put("ac_configuration_id", fields[2]);
                    values.put("code", fields[3]);
                    values.put("isDeleted", fields[4]);
                    values.put("last_timestamp", fields[5]);
                    if (fields.length > 6) {
                        values.put("account_id", fields[6]);
                    }
                    if (fields.length > 7) {
                        values.put("enterprise_id", fields[7]);
                    }
                    if (insertRow("account_configuration", values) == -1) {
                        updateRows("account_configuration", values, "account_configuration_id=?", new String[]{fields[0]});
                    }
                }
            }
        }
    }

    /**
     * Sets both reminder flags, stored as 1 or 0, on the row whose idColumn equals id. idColumn
     * goes into the clause as text, while id is bound through the ? placeholder.
     */
    public final void updateReminderFlags(String tableName, String idColumn, long id, boolean isReminderEnabled,
            boolean canDisplayReminder) {
        ContentValues values = new ContentValues();
        values.put("is_reminder_enabled", isReminderEnabled);
        values.put("can_display_reminder", canDisplayReminder);
        updateRows(tableName, values, idColumn + "= ?", new String[]{String.valueOf(id)});
    }

    /**
     * Upserts each vital by patient_vital_id: when the insert fails, the row with that id is
     * updated instead. A new ContentValues is built for each vital.
     */
    public final void saveVitals(ArrayList<Vital> vitalModels) {
        for (Vital vital : vitalModels) {
            ContentValues values = new ContentValues();
            values.put("patient_id", vital.patientId);
            values.put("patient_vital_id", vital.patientVitalId);
            values.put("vital_id", vital.vitalId);
            values.put("last_timestamp", vital.lastTimestamp);
            values.put("is_deleted", vital.isDeleted);
            values.put("vital_code", vital.vitalCode);
            values.put("is_abnormal", vital.isAbnormal);
            values.put("comment", vital.comment);
            values.put("vital_value", vital.value);
            values.put("updated_date", vital.updatedDate);
            values.put("group_id", vital.groupId);

            long id = insertRow("PatientVital", values);
            Logger.debug("TAG", "PATIENT VITAL, database result = " + id);
            if (id == -1) {
                updateRows("PatientVital", values, "patient_vital_id = " + vital.patientVitalId, null);
                Logger.info("TAG", "PATIENT VITAL, Record updated successfully");
            }
        }
    }

    /**
     * Deletes the listed allergies of one patient, and also the reminders attached to them, whose
     * data_access_id holds the same allergy ids. Ids 3 and 7 give patient_allergy_id IN (3,7).
     * With an empty list the clause ends at the open parenthesis, so at least one allergy is
     * required.
     */
    public final void deleteAllergies(ArrayList<Allergy> allergies, long patientId) {
        String whereClause = "patient_id = " + patientId + " and patient_allergy_id IN ";
        String ids = "(";
        for (int i = 0; i < allergies.size(); i++) {
            ids += allergies.get(i).allergyId;
            if (i < allergies.size() - 1) {
                ids += ",";
            } else {
                ids += ")";
            }
        }
        deleteRows("PatientAllergy", whereClause + ids);
        String reminderWhereClause = "patient_id = " + patientId + " and data_access_id IN ";
        deleteRows("Reminder", reminderWhereClause + ids);
    }

    /**
     * Writes medications for one patient, reusing one ContentValues across the loop; every key is
     * put on each pass, so no value carries over from the previous medication. The add action
     * inserts and falls back to an update on -1. The update action only updates, and any other
     * operation writes nothing.
     */
    public final void saveMedications(ArrayList<Medication> medications, long patientId, String operation) {
        ContentValues values = new ContentValues();

        for (Medication medication : medications) {
            values.put("patient_id", patientId);
            values.put("patient_medication_id", medication.patientMedicationId);
            values.put("drug_id", medication.drugId);
            values.put("remark_id", medication.remarkId);
            values.put("dose_unit_id", medication.doseUnitId);
            values.put("frequency_id", medication.frequencyId);
            values.put("duration_id", medication.durationId);
            values.put("dose_id", medication.doseId);
            values.put("dose", medication.doseText);
            values.put("dosage", medication.dosage);
            values.put("dosage_id", medication.dosageId);
            values.put("start_date", medication.startDate);
            values.put("drug_name", medication.brandName);
            values.put("is_deleted", medication.isDeleted);

            values.put("is_substitute", medication.isSubstitute);
            values.put("is_mims_drug", medication.isMimsDrug);

            values.put("form", medication.form);
            values.put("note", medication.notes);
            values.put("strength_value", medication.strength);
            values.put("strength_unit", medication.strengthUnit);
            values.put("is_banned", medication.isBanned);
            values.put("status_id", medication.statusId);
            values.put("last_timestamp", medication.lastTimestamp);
            values.put("image", medication.attachment);
            values.put("is_reminder_enabled", medication.remindersEnabled);
            values.put("can_display_reminder", medication.reminderSet);

            long id = 0;
            if (operation.equals(AppConstants.addAction)) {
                id = insertRow("PatientMedication", values);
            }
            // id starts at 0, so this runs only after a failed insert, which returns -1, or for
            // the update action. A successful insert returns a row id other than -1 and skips the
            // update.
            if (id == -1 || operation.equals(AppConstants.updateAction)) {
                updateRows("PatientMedication", values, "patient_medication_id = " + medication.patientMedicationId
                        + " and patient_id = " + patientId, null);
            }
            Logger.debug("TAG", "MEDICATION, database result = " + id);
        }
    }

    /**
     * Upserts lab tests for one patient. lastTimestamp arrives in display form and is converted to
     * the stored form before writing; a null timestamp is written as NULL. The update matches both
     * patient and patient_labtest_id.
     */
    public final void saveLabtests(ArrayList<LabTest> labtestModels, Long patientId) {
        ContentValues values = new ContentValues();
        for (LabTest labtestModel : labtestModels) {
            values.put("patient_id", patientId);
            values.put("patient_labtest_id", labtestModel.patientLabtestId);
            values.put("code_id", labtestModel.codeId);
            values.put("description", labtestModel.description);
            values.put("recommended_date", labtestModel.recommendedDate);
            values.put("recommended_by", labtestModel.recommendedBy);

            values.put("is_abnormal", labtestModel.isAbnormal);
            values.put("lab_status_id", labtestModel.labStatusId);
            values.put("is_reminder_enabled", labtestModel.isReminderEnabled);
            String date = labtestModel.lastTimestamp;
            if (labtestModel.lastTimestamp != null) {
                date = toDbTimestamp(date);
            }
            values.put("last_timestamp", date);
            values.put("is_deleted", labtestModel.isDeleted);
            values.put("notes", labtestModel.notes);
            values.put("can_display_reminder", labtestModel.canDisplayReminder);
            values.put("order_group_number", labtestModel.orderGroupNumber);
            values.put("vendor_code", labtestModel.vendorCode);

            long labtestId = insertRow("PatientLabtest", values);
            if (labtestId == -1) {

                updateRows("PatientLabtest", values, "patient_id = " + patientId + " and patient_labtest_id = "
                        + labtestModel.patientLabtestId, null);

            }
        }
    }

    /**
     * The add action inserts one row per time slot. Any other operation updates the row with the
     * same time_slot, which is quoted as text. The start time and the elapsed milliseconds are
     * only logged.
     */
    public final void saveReminderSettings(ArrayList<Dosage> reminderSettingModels, String operation) {
        long startTime = System.currentTimeMillis();
        Logger.debug("TAG", "ENCRYPT NO, startTime = " + startTime);
        ContentValues values = new ContentValues();
        for (Dosage model : reminderSettingModels) {
            values.put("time_slot", model.timeSlot);
            values.put("empty_stomach", model.emptyStomach);
            values.put("before_meal", model.beforeMeal);
            values.put("after_meal", model.afterMeal);

            long n = 0;
            if (operation.equals(AppConstants.addAction)) {
                n = insertRow("ReminderSettings", values);
            } else {
                updateRows("ReminderSettings", values, "time_slot = " + sqlQuote(model.timeSlot), null);
            }
            Logger.debug("TAG", "REMINDER SETTING, database result = " + n);
        }
        long totalTime = System.currentTimeMillis() - startTime;
        Logger.debug("TAG", "ENCRYPT NO, totalTime = " + totalTime);
    }

    /**
     * Counts a patient's rows that have no last_timestamp, which are exactly the rows getLabtests
     * skips. tableName goes into the SQL as is and must have patient_id and last_timestamp
     * columns.
     */
    public final int countNullTimestamps(String tableName, long patientId) {
        String query = "select count(*) from " + tableName + " where patient_id = " + patientId + " and last_timestamp IS NULL";

        int count = 0;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Returns null when the id is unknown or the row is deleted. Unlike getLabtests, it leaves
     * orderGroupNumber and vendorCode unset.
     */
    public final LabTest getLabtest(long patientId, long labtestId) {
        LabTest labtest = null;
        String query = "select * from PatientLabtest where patient_id = " + patientId
                + " and is_deleted = 0  and patient_labtest_id = " + labtestId;
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            labtest = new LabTest();
            labtest.patientLabtestId = cursor.getLong(cursor.getColumnIndex("patient_labtest_id"));
            labtest.codeId = cursor.getString(cursor.getColumnIndex("code_id"));
            labtest.description = cursor.getString(cursor.getColumnIndex("description"));
            labtest.recommendedDate = cursor.getString(cursor.getColumnIndex("recommended_date"));
            labtest.isAbnormal = cursor.getInt(cursor.getColumnIndex("is_abnormal")) == 1;
            labtest.labStatusId = cursor.getString(cursor.getColumnIndex("lab_status_id"));
            labtest.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));

            labtest.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
            labtest.notes = cursor.getString(cursor.getColumnIndex("notes"));
            labtest.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 1;
            labtest.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1 ? true : false;
            labtest.recommendedBy = cursor.getString(cursor.getColumnIndex("recommended_by"));
            // lab_status_id is resolved to its mlov code, and that code to a ResultStatus constant
            // by name. When no mlov row matches, getMlovCode returns an empty string, and valueOf
            // throws for it as for any other name that is not a constant.
            labtest.status = LabTest.ResultStatus.valueOf(getMlovCode(labtest.labStatusId));
        }
        cursor.close();
        return labtest;
    }

    /**
     * Looks up an mlov id by type name and code through the mlov_type join. An empty string means
     * no match; with several matches, the first in database order is used.
     */
    public final String getMlovIdByTypeAndCode(String mlovType, String code) {
        String query = "select mlov_id from mlov as m join mlov_type as mt on m.mlov_type_id = mt.mlov_type_id where mlov_type = "
                + sqlQuote(mlovType) + " and m.code = " + sqlQuote(code);

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        String mlovId = cursor.moveToFirst() ? cursor.getString(0) : "";

        cursor.close();
        return mlovId;
    }

    /**
     * Loads every group, deleted ones included, in group_sequence_no order. FileMeta fields carry
     * the group columns: kind is group_id, title the name, sortOrder the sequence and count the
     * is_deleted flag.
     */
    public final ArrayList<FileMeta> getVitalGroups() {
        SQLiteDatabase db = getDatabase();
        ArrayList<FileMeta> vitalGroups = new ArrayList<>();

        String vitalGroupsSql = "select * from Groups order by group_sequence_no";

        Cursor vitalGroupsCursor = db.rawQuery(vitalGroupsSql, null);

        if (vitalGroupsCursor.moveToFirst()) {
            do {
                FileMeta vitalGroupModel = new FileMeta();
                vitalGroupModel.kind = vitalGroupsCursor.getInt(vitalGroupsCursor.getColumnIndex("group_id"));
                vitalGroupModel.title = vitalGroupsCursor.getString(vitalGroupsCursor.getColumnIndex("group_name"));
                vitalGroupModel.sortOrder = vitalGroupsCursor.getInt(vitalGroupsCursor.getColumnIndex("group_sequence_no"));
                vitalGroupModel.count = vitalGroupsCursor.getInt(vitalGroupsCursor.getColumnIndex("is_deleted"));
                vitalGroupModel.lastTimestamp = vitalGroupsCursor.getString(vitalGroupsCursor.getColumnIndex("last_timestamp"));

                vitalGroups.add(vitalGroupModel);
            } while (vitalGroupsCursor.moveToNext());
        }
        vitalGroupsCursor.close();
        return vitalGroups;
    }

    // Vitals with a negative id have not been synced yet.
    public final ArrayList<Vital> getUnsyncedVitals(long patientId) {
        ArrayList<Vital> vitals = new ArrayList<>();
        String query = "select * from PatientVital where patient_id = " + patientId + " and  patient_vital_id < 0";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Vital vital = new Vital();
                vital.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
                vital.patientVitalId = cursor.getLong(cursor.getColumnIndex("patient_vital_id"));
                vital.vitalId = cursor.getInt(cursor.getColumnIndex("vital_id"));
                vital.vitalCode = cursor.getString(cursor.getColumnIndex("vital_code"));
                // Both flags read as true for any non-zero stored value.
                vital.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) != 0;
                vital.isAbnormal = cursor.getInt(cursor.getColumnIndex("is_abnormal")) != 0;
                vital.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
                vital.comment = cursor.getString(cursor.getColumnIndex("comment"));
                vital.updatedDate = cursor.getString(cursor.getColumnIndex("updated_date"));
                vital.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                vital.value = cursor.getFloat(cursor.getColumnIndex("vital_value"));
                vitals.add(vital);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vitals;
    }

    /**
     * Runs the same query as getVitalGroupItems and maps each row the same way, but keys the
     * result by vital_id, which is held in the systolic field. A vital repeated by several range
     * rows keeps only its last row in sequence order, because put replaces the earlier entry.
     */
    public final HashMap<Integer, VitalMeasurement> getVitalGroupItemMap(int groupId) {
        SQLiteDatabase db = getDatabase();
        HashMap<Integer, VitalMeasurement> map = new HashMap<>();

        String groupMappingSql = "select vg.vital_group_id, vg.vital_id, vg.picker, pv.vital_name, pv.vital_code," +
                "pv.mlov_id, pv.vital_unit, pv.min_value, pv.max_value, pv.steps, pv.vital_type_id, " +
                "pvr.from_value, pvr.to_value from VitalGroup vg join PHRVital pv on vg.vital_id = pv.vital_id join PHRVitalRange pvr on pv.vital_id = pvr.vital_id" +
                " where vg.is_deleted = 0 and pv.is_deleted = 0 and vg.group_id = " + groupId + " and pv.vital_code!='HC' order by vg.sequence_no";

        Cursor vitalGroupCursor = db.rawQuery(groupMappingSql, null);

        if (vitalGroupCursor.moveToFirst()) {
            do {
                VitalMeasurement content = new VitalMeasurement();

                content.sequence = vitalGroupCursor.getInt(0);
                content.systolic = vitalGroupCursor.getInt(1);
                content.diastolic = vitalGroupCursor.getInt(2);
                content.unit = vitalGroupCursor.getString(3);
                content.label = vitalGroupCursor.getString(4);
                content.pulse = vitalGroupCursor.getInt(5);
                content.comment = vitalGroupCursor.getString(6);
                content.minValue = vitalGroupCursor.getInt(7);
                content.maxValue = vitalGroupCursor.getInt(8);
                Logger.debug("TAG", "VALUE, steps = " + vitalGroupCursor.getFloat(9));
                content.weight = vitalGroupCursor.getFloat(9) == 0 ? 1 : vitalGroupCursor.getFloat(9);
                content.flag = vitalGroupCursor.getInt(10);
                content.height = vitalGroupCursor.getFloat(11);
                content.bmi = vitalGroupCursor.getFloat(12);

                map.put(content.systolic, content);
            } while (vitalGroupCursor.moveToNext());
        }

        vitalGroupCursor.close();
        return map;
    }

    /**
     * Upserts package attachments keyed by object_attachment_id. count supplies object_id, title
     * and subtitle the file name and extension. lastTimestamp is converted from display form to
     * stored form before writing.
     */
    public final void savePackageReports(ArrayList<Appointment2> models) {
        ContentValues values = new ContentValues();
        for (Appointment2 model : models) {
            values.put("object_attachment_id", model.id);
            values.put("object_id", model.count);
            values.put("object_type_id", model.objectTypeId);
            values.put("encounter_id", model.encounterId);

            values.put("file_name", model.title);
            values.put("file_extension", model.subtitle);
            values.put("file_path", model.filePath);
            values.put("is_deleted", model.isDeleted);
            values.put("attachment_category_id", model.attachmentCategoryId);
            values.put("patient_id", model.patientId);

            String date = model.lastTimestamp;
            if (date != null) {
                date = toDbTimestamp(date);
            }

            values.put("last_timestamp", date);

            long n = insertRow("PatientTestPackageReport", values);

            if (n == -1) {
                updateRows("PatientTestPackageReport", values, "object_attachment_id = " + model.id, null);
            }
        }
    }

    /**
     * Deletes the listed care-team entries. The patient id is matched against the user_id column,
     * the same column saveCareTeam fills from userId. The list must not be empty, or the clause
     * ends at the open parenthesis.
     */
    public final void deleteCareTeam(ArrayList<CareTeamMember> careTeamModels, long patientId) {
        String whereClause = "user_id = " + patientId + " and person_care_team_id IN ";

        String id = "(";

        for (int i = 0; i < careTeamModels.size(); i++) {
            id += careTeamModels.get(i).personCareTeamId;

            if (i < careTeamModels.size() - 1) {
                id += ",";
            } else {
                id += ")";
            }
        }

        whereClause += id;

        deleteRows("CareTeam", whereClause);
    }

    /**
     * Saves a patient's problems using Alarm as the carrier: patientId holds the diagnosis id,
     * encounterId the code and priority the status. title and body hold the description and short
     * name, and note the diagnosis date. The three flags are reported, favorite and deleted, and
     * sound holds the timestamp. Inserts and updates follow the same action rules as
     * saveMedications.
     */
    public final void saveProblems(ArrayList<Alarm> models, long patientId, String operation) {
        ContentValues values = new ContentValues();
        for (Alarm model : models) {
            values.put("patient_id", patientId);
            values.put("patient_diagnosis_id", model.patientId);
            values.put("code_id", model.encounterId);
            values.put("status_id", model.priority);
            values.put("description", model.title);
            values.put("short_name", model.body);
            values.put("diagnosed_on", model.note);
            values.put("is_reported_by_patient", model.isEnabled);
            values.put("is_favorite", model.isRepeating);
            values.put("is_deleted", model.isSnoozed);
            values.put("last_timestamp", model.sound);

            long n = 0;

            if (operation.equals(AppConstants.addAction)) {
                n = insertRow("PatientProblem", values);
            }
            if (n == -1 || operation.equals(AppConstants.updateAction)) {
                updateRows("PatientProblem", values, "patient_diagnosis_id = " + model.patientId
                        + " and patient_id = " + patientId, null);
            }
        }
    }

    /**
     * query is a WHERE fragment appended as SQL text, so recognition_id = 5 becomes SELECT
     * recognition_id from recognition where recognition_id = 5. Returns true when at least one row
     * matches.
     */
    public final boolean hasRecognition(String query) {
        SQLiteDatabase db = getDatabase();

        query = "SELECT recognition_id from recognition where " + query;

        Cursor cursor = db.rawQuery(query, null);

        // getCount runs the query to its end, which is enough to tell whether any row matched.
        int count = cursor.getCount();

        cursor.close();

        return count > 0;
    }

    /**
     * Returns null when the patient has no non-deleted imaging row with that patient_radiology_id.
     * Unlike getAppointment, a miss gives null rather than an empty object.
     */
    public final Prescription getImaging(long imagingPatientId, long imagingId) {
        Prescription mImagingModel = null;
        String query = "select * from PatientImaging where patient_id = " + imagingPatientId
                + " and is_deleted = 0 and patient_radiology_id = " + imagingId;
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            mImagingModel = new Prescription();
            mImagingModel.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
            mImagingModel.codeId = cursor.getLong(cursor.getColumnIndex("code_id"));
            mImagingModel.code = cursor.getLong(cursor.getColumnIndex("code"));
            mImagingModel.codeTypeId = cursor.getLong(cursor.getColumnIndex("code_type_id"));
            mImagingModel.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            mImagingModel.description = cursor.getString(cursor.getColumnIndex("description"));
            mImagingModel.title = cursor.getString(cursor.getColumnIndex("title"));
            mImagingModel.scoreValue = cursor.getLong(cursor.getColumnIndex("score_value"));
            mImagingModel.patientRadiologyId = cursor.getLong(cursor.getColumnIndex("patient_radiology_id"));
            mImagingModel.patientRadiologyReportId = cursor.getLong(cursor.getColumnIndex("patient_radiology_report_id"));
            mImagingModel.patientRadiologyStatusId = cursor.getLong(cursor.getColumnIndex("patient_radiology_status_id"));
            mImagingModel.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 0 ? false : true;
            mImagingModel.isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 0 ? false : true;
            mImagingModel.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
            mImagingModel.onDate = cursor.getString(cursor.getColumnIndex("ondate"));
            mImagingModel.recommendedBy = cursor.getString(cursor.getColumnIndex("recommended_by"));
            mImagingModel.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 0 ? false : true;
            mImagingModel.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1 ? true : false;
        }
        cursor.close();
        return mImagingModel;
    }

    /**
     * Returns the package name, or an empty string when no TestPackage row has that id.
     */
    public final String getPackageName(int packageId) {
        String name = "";
        String query = "SELECT package_name from TestPackage where test_package_id= " + packageId;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }

        cursor.close();
        return name;
    }

    /**
     * Both ids are quoted as text and compared with their columns; an empty string means no match.
     */
    public final String getMlovValue(String mlovId, String mlovTypeId) {
        String query = "select value from mlov where mlov_type_id =" + sqlQuote(mlovTypeId)
                + " and mlov_id =" + sqlQuote(mlovId);

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        String value = cursor.moveToFirst() ? cursor.getString(0) : "";

        cursor.close();
        return value;
    }

    /**
     * Returns all non-deleted appointments of a patient, matched on person_id. Unlike
     * getAppointment and getAppointmentsWithReminder, this also reads doctor_person_id.
     */
    public final ArrayList<Appointment> getAppointments(long patientId) {
        ArrayList<Appointment> models = new ArrayList<>();
        String query = "select * from PatientAppointment where person_id = " + patientId + " and is_deleted = 0";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Appointment empModel = new Appointment();

                empModel.personId = cursor.getLong(cursor.getColumnIndex("person_id"));
                empModel.appointmentId = cursor.getLong(cursor.getColumnIndex("appointment_id"));
                empModel.doctorId = cursor.getLong(cursor.getColumnIndex("doctor_id"));
                empModel.doctorPersonId = cursor.getString(cursor.getColumnIndex("doctor_person_id"));
                empModel.doctorName = cursor.getString(cursor.getColumnIndex("doctor_name"));
                empModel.locationId = cursor.getLong(cursor.getColumnIndex("location_id"));
                empModel.appointmentDate = cursor.getString(cursor.getColumnIndex("appointment_date"));
                empModel.chiefComplaint = cursor.getString(cursor.getColumnIndex("chief_complaint"));
                empModel.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                empModel.clinicAddress = cursor.getString(cursor.getColumnIndex("clinic_address"));
                empModel.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 0 ? false : true;
                empModel.isCancelled = cursor.getInt(cursor.getColumnIndex("is_cancelled")) == 0 ? false : true;
                empModel.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
                empModel.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 0 ? false : true;
                empModel.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1 ? true : false;
                empModel.doctorNumber = cursor.getString(cursor.getColumnIndex("doctor_number"));
                models.add(empModel);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return models;
    }

    /**
     * Returns the ids of non-deleted rows of one type whose status is RecordStatus.FIRST - 1, that
     * is 1 - 1 = 0. This is the unread value, also used as the status column default.
     */
    public final ArrayList<String> getUnreadRecognitionIds(String type) {
        ArrayList<String> list = new ArrayList<>();
        String query = "select recognition_id from recognition where recognition_type = " + sqlQuote(type)
                + " and isDeleted = 0 and status = " + (RecordStatus.FIRST - 1);

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Maps each vital_id to its group_id over the active VitalGroup rows. If a vital belongs to
     * several groups, the row read last wins.
     */
    public final HashMap<Integer, Integer> getVitalGroupMap() {
        SQLiteDatabase db = getDatabase();
        HashMap<Integer, Integer> map = new HashMap<>();
        Cursor cursor = db.rawQuery("select * from VitalGroup where is_deleted = 0", null);

        if (cursor.moveToFirst()) {
            do {
                VitalGroupMapping mapping = new VitalGroupMapping();
                mapping.vitalGroupId = cursor.getLong(cursor.getColumnIndex("vital_group_id"));
                mapping.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                mapping.vitalId = cursor.getInt(cursor.getColumnIndex("vital_id"));
                mapping.picker = cursor.getLong(cursor.getColumnIndex("picker"));
                mapping.sequenceNo = cursor.getInt(cursor.getColumnIndex("sequence_no"));
                map.put(mapping.vitalId, mapping.groupId);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }

    /**
     * Upserts lab reports with Attachment2 as the carrier: id is the report id, timestamp the
     * labtest id, mimeType the report name, ownerId the patient and path the extension. checksum
     * holds the display timestamp, which is converted to stored form. When the row already exists,
     * FileCache.clear runs before the update.
     */
    public final void saveLabtestReports(ArrayList<Attachment2> labtestReportModels) {
        ContentValues values = new ContentValues();
        for (Attachment2 labtestReportModel : labtestReportModels) {
            values.put("patient_labtest_report_id", labtestReportModel.id);
            values.put("patient_labtest_id", labtestReportModel.timestamp);
            values.put("lab_report_name", labtestReportModel.mimeType);
            values.put("file_name", labtestReportModel.fileName);
            values.put("file_size", labtestReportModel.size);
            values.put("comment", labtestReportModel.description);
            values.put("patient_id", labtestReportModel.ownerId);
            String date = labtestReportModel.checksum;
            if (date != null) {
                date = toDbTimestamp(date);
            }
            values.put("last_timestamp", date);
            values.put("is_deleted", labtestReportModel.isDeleted);
            values.put("file_extension", labtestReportModel.path);
            long id = insertRow("PatientLabtestReport", values);
            if (id == -1) {
                FileCache.clear(this.context);

                updateRows("PatientLabtestReport", values, "patient_labtest_id = " + labtestReportModel.timestamp
                        + " and patient_labtest_report_id = " + labtestReportModel.id, null);
            }
        }
    }

    /**
     * Deletes problems by the ids kept in Alarm.patientId, which is where saveProblems stores the
     * diagnosis id. The list must not be empty.
     */
    public final void deleteProblems(ArrayList<Alarm> problems, long patientId) {
        String whereClause = "patient_id = " + patientId + " and patient_diagnosis_id IN ";
        String ids = "(";
        for (int i = 0; i < problems.size(); i++) {
            ids += problems.get(i).patientId;
            if (i < problems.size() - 1) {
                ids += ",";
            } else {
                ids += ")";
            }
        }
        deleteRows("PatientProblem", whereClause + ids);
    }

    /**
     * Upserts allergies under the same action rules as saveMedications. allergyId fills both
     * patient_allergy_id and allergy_id, and drgId goes to allergy_type_id. Updates match
     * patient_allergy_id and the patient.
     */
    public final void saveAllergies(ArrayList<Allergy> models, long patientId, String operation) {
        ContentValues values = new ContentValues();

        for (Allergy model : models) {
            values.put("patient_id", patientId);
            values.put("patient_allergy_id", model.allergyId);
            values.put("allergy_id", model.allergyId);
            values.put("allergy_type_id", model.drgId);
            values.put("allergy_name", model.allergyName);
            values.put("reaction_name", model.reactionName);
            values.put("status", model.status);
            values.put("severity_id", model.severityId);
            values.put("drug_id", model.drugId);
            values.put("notes", model.notes);
            values.put("onset_date", model.onsetDate);
            values.put("is_deleted", model.deleted);
            values.put("is_accepted", model.accepted);
            values.put("is_active", model.activeFlag);
            values.put("generic_name", model.genericName);
            values.put("last_timestamp", model.lastTimestamp);

            long n = 0;
            if (operation.equals(AppConstants.addAction)) {
                n = insertRow("PatientAllergy", values);
            }
            if (n == -1 || operation.equals(AppConstants.updateAction)) {
                updateRows("PatientAllergy", values, "patient_allergy_id = " + model.allergyId
                        + " and patient_id = " + patientId, null);
            }
            Logger.debug("TAG", "ALLERGY, database result = " + n);
        }
    }

    /**
     * Loads one medication, or returns null; deleted rows are included. Six mlov ids are turned
     * into display texts with one extra query each, and last_timestamp is converted to display
     * form.
     */
    public final Medication getMedication(long patientId, long medicationId) {
        Medication medication = null;
        String query = "select * from PatientMedication where patient_id = " + patientId
                + " and patient_medication_id = " + medicationId;
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            medication = new Medication();
            medication.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
            medication.patientMedicationId = cursor.getLong(cursor.getColumnIndex("patient_medication_id"));
            medication.drugId = cursor.getLong(cursor.getColumnIndex("drug_id"));
            medication.remarkId = cursor.getLong(cursor.getColumnIndex("remark_id"));
            // "" + id turns the long into text for the quoted lookup. An id of 0 therefore looks
            // up mlov_id '0' and gets an empty string when no such row exists.
            medication.remarkText = getMlovValueById("" + medication.remarkId);
            medication.doseUnitId = cursor.getLong(cursor.getColumnIndex("dose_unit_id"));
            medication.doseUnitName = getMlovValueById("" + medication.doseUnitId);
            medication.frequencyId = cursor.getLong(cursor.getColumnIndex("frequency_id"));
            medication.frequencyText = getMlovValueById("" + medication.frequencyId);
            medication.durationId = cursor.getLong(cursor.getColumnIndex("duration_id"));
            medication.durationText = getMlovValueById("" + medication.durationId);
            medication.doseId = cursor.getLong(cursor.getColumnIndex("dose_id"));
            medication.doseText = getMlovValueById("" + medication.doseId);
            medication.dosageId = cursor.getLong(cursor.getColumnIndex("dosage_id"));
            medication.dosage = cursor.getString(cursor.getColumnIndex("dosage"));
            medication.brandName = cursor.getString(cursor.getColumnIndex("drug_name"));

            medication.startDate = cursor.getString(cursor.getColumnIndex("start_date"));
            medication.form = cursor.getString(cursor.getColumnIndex("form"));
            medication.strength = cursor.getString(cursor.getColumnIndex("strength_value"));
            medication.strengthUnit = cursor.getString(cursor.getColumnIndex("strength_unit"));

            medication.notes = cursor.getString(cursor.getColumnIndex("note"));
            medication.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 0 ? false : true;
            medication.isSubstitute = cursor.getInt(cursor.getColumnIndex("is_substitute")) == 0 ? false : true;
            medication.isMimsDrug = cursor.getInt(cursor.getColumnIndex("is_mims_drug")) == 0 ? false : true;

            medication.isBanned = cursor.getInt(cursor.getColumnIndex("is_banned")) == 0 ? false : true;
            medication.statusId = cursor.getLong(cursor.getColumnIndex("status_id"));
            medication.statusText = getMlovValueById("" + medication.statusId);
            medication.remindersEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 0 ? false : true;
            medication.reminderSet = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 0 ? false : true;

            medication.lastTimestamp = formatTimestamp(cursor.getString(cursor.getColumnIndex("last_timestamp")));
            // attachment stays null when the image column is NULL.
            if (!cursor.isNull(cursor.getColumnIndex("image"))) {
                medication.attachment = cursor.getBlob(cursor.getColumnIndex("image"));
            }
        }
        cursor.close();

        return medication;
    }

    /**
     * Returns the specialization name for an id, or an empty string when no row has that id.
     */
    public final String getSpecialization(int specializationId) {
        String specialization = "";

        String query = "select specialization from doctor_specialization where specialization_id = " + specializationId;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            specialization = cursor.getString(cursor.getColumnIndex("specialization"));
        }

        cursor.close();
        return specialization;
    }

    /**
     * Works like getLastTimestamp without the patient filter. It returns the newest stored
     * timestamp of the whole table in display form, or null for an empty table.
     */
    public final String getTableLastTimestamp(String tableName) {
        String query = "select MAX(last_timestamp) from " + tableName;
        SQLiteDatabase db = getDatabase();
        SQLiteStatement stmt = db.compileStatement(query);
        String timeStampStr = null;
        if (stmt != null) {
            String date = stmt.simpleQueryForString();
            if (date != null) {
                timeStampStr = formatTimestamp(date);
            }
            stmt.close();
        }
        return timeStampStr;
    }

    /**
     * Picks the configuration value for a code, preferring the account's own row over a global
     * one. The subquery finds the account by code with LIKE, which ignores ASCII case. Ordering by
     * account_id descending puts a real id before NULL, and limit 1 keeps it. With an account row
     * for account 5 and a global row, account 5's value wins. With no matching account, the
     * subquery is NULL, = never holds, and only the global row remains.
     */
    public final String getAccountConfigValue(String code, String accountCode) {
        String value = "";

        String query = "select value from account_configuration ac  where ac.code =" + sqlQuote(code)
                + " and isDeleted = 0 and (ac.account_id = (select account_id from account where code like "
                + sqlQuote(accountCode) + ") OR ac.account_id IS NULL) order by ac.account_id desc limit 1";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }

        cursor.close();
        return value;
    }

    /**
     * Returns the non-deleted lab tests of a patient that have a last_timestamp. Each status is
     * resolved through mlov, which adds one query per row and throws if a status has no matching
     * constant.
     */
    public final ArrayList<LabTest> getLabtests(long patientId) {
        ArrayList<LabTest> labtestList = new ArrayList<>();
        String query = "select * from PatientLabtest where patient_id = " + patientId
                + " and is_deleted = 0  and last_timestamp IS NOT NULL";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                LabTest labtest = new LabTest();
                labtest.patientLabtestId = cursor.getLong(cursor.getColumnIndex("patient_labtest_id"));
                labtest.codeId = cursor.getString(cursor.getColumnIndex("code_id"));
                labtest.description = cursor.getString(cursor.getColumnIndex("description"));
                labtest.recommendedDate = cursor.getString(cursor.getColumnIndex("recommended_date"));
                labtest.isAbnormal = cursor.getInt(cursor.getColumnIndex("is_abnormal")) == 1;
                labtest.labStatusId = cursor.getString(cursor.getColumnIndex("lab_status_id"));
                labtest.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));

                labtest.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                labtest.notes = cursor.getString(cursor.getColumnIndex("notes"));
                labtest.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 1;
                labtest.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1;
                labtest.recommendedBy = cursor.getString(cursor.getColumnIndex("recommended_by"));

                LabTest.ResultStatus status = LabTest.ResultStatus.valueOf(getMlovCode(labtest.labStatusId));

                labtest.orderGroupNumber = cursor.getString(cursor.getColumnIndex("order_group_number"));
                labtest.vendorCode = cursor.getString(cursor.getColumnIndex("vendor_code"));
                labtest.status = status;
                labtestList.add(labtest);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return labtestList;
    }

    /**
     * Maps each time_slot to its meal settings; if a slot appears twice, the row read last is
     * kept.
     */
    public final HashMap<String, Dosage> getReminderSettings() {
        SQLiteDatabase db = getDatabase();
        HashMap<String, Dosage> map = new HashMap<>();
        String query = "select * from ReminderSettings";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Dosage dosage = new Dosage();
                dosage.timeSlot = cursor.getString(cursor.getColumnIndex("time_slot"));
                dosage.beforeMeal = cursor.getString(cursor.getColumnIndex("before_meal"));
                dosage.emptyStomach = cursor.getString(cursor.getColumnIndex("empty_stomach"));
                dosage.afterMeal = cursor.getString(cursor.getColumnIndex("after_meal"));
                map.put(dosage.timeSlot, dosage);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }

    /**
     * Upserts lab results with PatientRecord2 as the carrier: firstName is test_id, lastName
     * test_name and isActive the abnormal flag. phone holds the observed value, email its type and
     * address the date. lastTimestamp is converted to stored form, and updates match the labtest
     * and result ids.
     */
    public final void saveLabtestResults(ArrayList<PatientRecord2> labtestResultModels) {
        ContentValues values = new ContentValues();
        for (PatientRecord2 labtestResult : labtestResultModels) {
            values.put("patient_labtest_result_id", labtestResult.patientLabtestResultId);
            values.put("patient_labtest_id", labtestResult.patientLabtestId);
            values.put("test_id", labtestResult.firstName);
            values.put("test_name", labtestResult.lastName);
            values.put("is_abnormal", labtestResult.isActive);
            values.put("observed_value", labtestResult.phone);
            values.put("observed_value_type", labtestResult.email);
            values.put("ondate", labtestResult.address);
            values.put("patient_id", labtestResult.patientId);
            String date = labtestResult.lastTimestamp;
            if (date != null) {
                date = toDbTimestamp(date);
            }
            values.put("last_timestamp", date);
            values.put("is_deleted", labtestResult.isDeleted);

            long id = insertRow("PatientLabtestResult", values);
            if (id == -1) {
                updateRows("PatientLabtestResult", values, "patient_labtest_id = " + labtestResult.patientLabtestId
                        + " and patient_labtest_result_id = " + labtestResult.patientLabtestResultId, null);
            }
        }
    }

    /**
     * Deletes the listed medications and the reminders whose data_access_id holds the same ids.
     * The list must not be empty.
     */
    public final void deleteMedications(ArrayList<Medication> medications, long patientId) {
        String whereClause = "patient_id = " + patientId + " and patient_medication_id IN ";
        String ids = "(";
        for (int i = 0; i < medications.size(); i++) {
            ids += medications.get(i).patientMedicationId;
            if (i < medications.size() - 1) {
                ids += ",";
            } else {
                ids += ")";
            }
        }
        deleteRows("PatientMedication", whereClause + ids);
        String reminderWhereClause = "patient_id = " + patientId + " and data_access_id IN ";
        deleteRows("Reminder", reminderWhereClause + ids);
    }

    /**
     * Upserts test packages for one patient under the same action rules as saveMedications,
     * matching on patient_test_package_id and the patient.
     */
    public final void savePackages(ArrayList<PatientTestPackage> packageModels, long patientId, String operation) {
        ContentValues values = new ContentValues();

        for (PatientTestPackage packageModel : packageModels) {
            values.put("patient_id", patientId);
            values.put("patient_test_package_id", packageModel.patientTestPackageId);
            values.put("test_package_id", packageModel.testPackageId);
            values.put("package_name", packageModel.packageName);

            values.put("encounter_id", packageModel.encounterId);
            values.put("ondate", packageModel.onDate);
            values.put("reportReceivedOn", packageModel.reportReceivedOn);

            values.put("last_timestamp", packageModel.lastTimestamp);
            values.put("is_deleted", packageModel.isDeleted);

            long n = 0;
            if (operation.equals(AppConstants.addAction)) {
                n = insertRow("PatientTestPackage", values);
            }
            if (n == -1 || operation.equals(AppConstants.updateAction)) {
                updateRows("PatientTestPackage", values, "patient_test_package_id = " + packageModel.patientTestPackageId
                        + " and patient_id = " + patientId, null);
            }
            Logger.debug("TAG", "TEST PACKAGE, database result = " + n);
        }
    }

    /**
     * selection is appended right after the table name with no separator, so it must start with a
     * space and its own keyword. For example, " where patient_id = 4" gives select count(*) from T
     * where patient_id = 4. A null or blank selection counts every row. Both tableName and
     * selection are used as SQL text.
     */
    public final int countRows(String tableName, String selection) {

        int count = 0;
        String query = "select count(*) from " + tableName;
        if (selection != null && selection.trim().length() > 0) {
            query += selection;
        }

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Loads every saved search, reading columns by position in the order of the select list.
     */
    public final ArrayList<RecentSearch> getRecentSearches() {
        SQLiteDatabase db = getDatabase();
        ArrayList<RecentSearch> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select specialityId ,specialityName ,longitude ,latitude ,searchType  , state ,city ,area from RecentSearch",
                null);

        if (cursor.moveToFirst()) {
            do {
                RecentSearch search = new RecentSearch();
                search.specialityId = cursor.getInt(0);
                search.specialityName = cursor.getString(1);
                search.longitude = cursor.getString(2);
                search.latitude = cursor.getString(3);
                search.searchType = cursor.getString(4);
                search.state = cursor.getString(5);
                search.city = cursor.getString(6);
                search.area = cursor.getString(7);
                list.add(search);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the non-deleted reports of one lab test, including the file_data blob; getBlob gives
     * null for a NULL blob. The fields mirror the mapping in saveLabtestReports, with checksum
     * holding last_timestamp.
     */
    public final ArrayList<Attachment2> getLabtestReports(long labtestId) {
        ArrayList<Attachment2> reports = new ArrayList<>();
        String query = "select * from PatientLabtestReport where patient_labtest_id = " + labtestId + " and is_deleted = 0";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Attachment2 report = new Attachment2();

                report.id = cursor.getLong(cursor.getColumnIndex("patient_labtest_report_id"));
                report.timestamp = cursor.getLong(cursor.getColumnIndex("patient_labtest_id"));
                report.mimeType = cursor.getString(cursor.getColumnIndex("lab_report_name"));
                report.size = cursor.getInt(cursor.getColumnIndex("file_size"));
                report.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                report.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                report.description = cursor.getString(cursor.getColumnIndex("comment"));
                report.checksum = cursor.getString(cursor.getColumnIndex("last_timestamp"));
                report.content = cursor.getBlob(cursor.getColumnIndex("file_data"));
                report.path = cursor.getString(cursor.getColumnIndex("file_extension"));

                reports.add(report);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return reports;
    }

    /**
     * Runs a query built by the caller. It must return columns named key_feature,
     * parent_service_feature_id, sequence_number and service_feature_id, because each is looked up
     * by name.
     */
    public final ArrayList<ServiceFeature> getServiceFeatures(String query) {
        ArrayList<ServiceFeature> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ServiceFeature feature = new ServiceFeature();
                feature.keyFeature = cursor.getString(cursor.getColumnIndex("key_feature"));
                feature.parentServiceFeatureId = cursor.getLong(cursor.getColumnIndex("parent_service_feature_id"));
                feature.sequenceNumber = cursor.getLong(cursor.getColumnIndex("sequence_number"));
                feature.serviceFeatureId = cursor.getString(cursor.getColumnIndex("service_feature_id"));
                list.add(feature);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    /**
     * Upserts care-team entries: when the insert fails, the row with the same person_care_team_id
     * is updated instead.
     */
    public final void saveCareTeam(ArrayList<CareTeamMember> careTeamModels) {
        ContentValues values = new ContentValues();
        for (CareTeamMember empModel : careTeamModels) {
            values.put("fname", empModel.firstName);
            values.put("lname", empModel.lastName);
            values.put("specialization", empModel.specialization);
            values.put("doctor_id", empModel.doctorId);
            values.put("doctor_specialization_id", empModel.doctorSpecializationId);
            values.put("user_id", empModel.userId);
            values.put("doctor_user_id", empModel.doctorUserId);
            values.put("person_id", empModel.personId);
            values.put("is_deleted", empModel.isDeleted);
            values.put("last_timestamp", empModel.lastTimestamp);
            values.put("has_photo", empModel.hasPhoto);
            values.put("is_from_selsadex", empModel.isFromSelsadex);
            values.put("person_care_team_id", empModel.personCareTeamId);

            long id = insertRow("CareTeam", values);
            Logger.debug("TAG", "PROBLEM, database result = " + id);
            if (id == -1) {
                updateRows("CareTeam", values, "person_care_team_id = " + empModel.personCareTeamId, null);
            }
        }
    }

    /**
     * Deletes the listed lab tests and the reminders that point to them through data_access_id.
     * The list must not be empty.
     */
    public final void deleteLabtests(ArrayList<LabTest> labtests, long patientId) {
        String whereClause = "patient_id = " + patientId + " and patient_labtest_id IN ";
        String ids = "(";
        for (int i = 0; i < labtests.size(); i++) {
            ids += labtests.get(i).patientLabtestId;
            if (i < labtests.size() - 1) {
                ids += ",";
            } else {
                ids += ")";
            }
        }
        deleteRows("PatientLabtest", whereClause + ids);
        String reminderWhereClause = "patient_id = " + patientId + " and data_access_id IN ";
        deleteRows("Reminder", reminderWhereClause + ids);
    }

    /**
     * Upserts appointments under the same action rules as saveMedications. person_id always comes
     * from patientId, not from the model, and the update matches appointment and person.
     */
    public final void saveAppointments(ArrayList<Appointment> empModels, long patientId, String operation) {
        ContentValues values = new ContentValues();
        for (Appointment empModel : empModels) {
            values.put("person_id", patientId);
            values.put("appointment_id", empModel.appointmentId);
            values.put("doctor_id", empModel.doctorId);
            values.put("doctor_person_id", empModel.doctorPersonId);
            values.put("doctor_name", empModel.doctorName);
            values.put("location_id", empModel.locationId);
            values.put("appointment_date", empModel.appointmentDate);
            values.put("chief_complaint", empModel.chiefComplaint);
            values.put("account_name", empModel.accountName);
            values.put("is_cancelled", empModel.isCancelled);
            values.put("clinic_address", empModel.clinicAddress);
            values.put("is_deleted", empModel.isDeleted);
            values.put("last_timestamp", empModel.lastTimestamp);
            values.put("is_reminder_enabled", empModel.isReminderEnabled);
            values.put("can_display_reminder", empModel.canDisplayReminder);
            values.put("doctor_number", empModel.doctorNumber);

            long id = 0;
            if (operation.equals(AppConstants.addAction)) {
                id = insertRow("PatientAppointment", values);
            }
            if (id == -1 || operation.equals(AppConstants.updateAction)) {
                updateRows("PatientAppointment", values, "appointment_id = " + empModel.appointmentId
                        + " and person_id = " + patientId, null);
            }
            Logger.debug("TAG", "APPOINTMENT, database result = " + id);
        }
    }

    /**
     * Loads every feed post in database order, with no filter.
     */
    public final ArrayList<Attachment3> getFacebookFeeds() {
        SQLiteDatabase db = getDatabase();
        ArrayList<Attachment3> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from facebook_feed", null);

        if (cursor.moveToFirst()) {
            do {
                Attachment3 feed = new Attachment3();
                // Columns are read by position, in the order of the facebook_feed create statement
                // in onUpgrade: feed_id, message, picture_url, createdTime, imageByte, status. As a
                // feed post, fileName is the post id, mimeType the message, path the picture
                // address, title the time, content the picture and size the read status.
                feed.fileName = cursor.getString(0);
                feed.mimeType = cursor.getString(1);
                feed.path = cursor.getString(2);
                feed.title = cursor.getString(3);
                // content stays null when the blob column is NULL.
                if (!cursor.isNull(4)) {
                    feed.content = cursor.getBlob(4);
                }
                feed.size = cursor.getInt(5);
                list.add(feed);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the non-deleted results of one lab test, mapped back through the same carrier fields
     * saveLabtestResults uses.
     */
    public final ArrayList<PatientRecord2> getLabtestResults(long labtestId) {
        ArrayList<PatientRecord2> labtestResultList = new ArrayList<>();
        String query = "select * from PatientLabtestResult where patient_labtest_id = " + labtestId + " and is_deleted = 0";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                PatientRecord2 labtestResult = new PatientRecord2();
                labtestResult.patientLabtestResultId = cursor.getLong(cursor.getColumnIndex("patient_labtest_result_id"));
                labtestResult.patientLabtestId = cursor.getLong(cursor.getColumnIndex("patient_labtest_id"));
                labtestResult.firstName = cursor.getString(cursor.getColumnIndex("test_id"));
                labtestResult.isActive = cursor.getInt(cursor.getColumnIndex("is_abnormal")) == 1;
                labtestResult.phone = cursor.getString(cursor.getColumnIndex("observed_value"));
                labtestResult.lastName = cursor.getString(cursor.getColumnIndex("test_name"));
                labtestResult.email = cursor.getString(cursor.getColumnIndex("observed_value_type"));
                labtestResult.address = cursor.getString(cursor.getColumnIndex("ondate"));
                labtestResult.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
                labtestResultList.add(labtestResult);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return labtestResultList;
    }

    /**
     * Runs a query built by the caller, which must return service_feature_id and key_feature
     * columns.
     */
    public final ArrayList<FeatureGroup> getFeatureKeys(String query) {
        ArrayList<FeatureGroup> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                FeatureGroup feature = new FeatureGroup();
                feature.serviceFeatureId = cursor.getString(cursor.getColumnIndex("service_feature_id"));
                feature.keyFeature = cursor.getString(cursor.getColumnIndex("key_feature"));

                list.add(feature);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    /**
     * Returns the active primary locations in one city. A non-blank cityId is matched on city_id;
     * otherwise cityName is matched on city. The primary flag is the mlov_id whose code is
     * AppConstants.primaryCode; if several mlov rows share that code, = compares with the first.
     */
    public final ArrayList<LocationItem> getLocations(String cityId, String cityName) {
        String query = "";
        if (cityId != null && cityId.trim().length() > 0) {
            query = "select * from Location where isDeleted=0 and isPrimary=(select mlov_id from mlov where code='"
                    + AppConstants.primaryCode + "') and city_id=" + sqlQuote(cityId);
        } else {
            query = "select * from Location where isDeleted=0 and isPrimary=(select mlov_id from mlov where code='"
                    + AppConstants.primaryCode + "') and city=" + sqlQuote(cityName);
        }
        return getLocationsByQuery(query);
    }

    /**
     * Deletes a patient's imaging rows by patient_radiology_id; rows in PatientImagingReport are
     * not touched. The list must not be empty.
     */
    public final void deleteImaging(ArrayList<Prescription> imagingList, long imagingPatientId) {
        String whereClause = "patient_id = " + imagingPatientId + " and patient_radiology_id IN (";
        for (int i = 0; i < imagingList.size(); i++) {
            whereClause += imagingList.get(i).patientRadiologyId;
            if (i < imagingList.size() - 1) {
                whereClause += ",";
            } else {
                whereClause += ")";
            }
        }
        deleteRows("PatientImaging", whereClause);
    }

    /**
     * Returns a new Reminder with default fields when the id is unknown, so callers cannot test
     * for null. The time list is filled only when the row exists.
     */
    public final Reminder getReminder(long reminderId) {
        Reminder reminder = new Reminder();

        String query = "select * from Reminder where reminder_id = " + reminderId;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {

            reminder.reminderId = cursor.getLong(cursor.getColumnIndex("reminder_id"));
            reminder.timestamp = cursor.getLong(cursor.getColumnIndex("person_id"));
            reminder.nextAlarmTime = cursor.getLong(cursor.getColumnIndex("patient_id"));
            reminder.dataAccessId = cursor.getLong(cursor.getColumnIndex("data_access_id"));
            reminder.manager = Reminder.ReminderCategory.valueOf(cursor.getString(cursor.getColumnIndex("reminder_type")));
            reminder.label = cursor.getString(cursor.getColumnIndex("message"));
            reminder.locationId = cursor.getLong(cursor.getColumnIndex("start_date"));
            reminder.lastUpdated = cursor.getLong(cursor.getColumnIndex("end_date"));
            reminder.title = cursor.getString(cursor.getColumnIndex("patient_name"));
            reminder.category = ReminderAlarmManager.RepeatMode.valueOf(cursor.getString(cursor.getColumnIndex("reminder_interval")));
            reminder.active = cursor.getInt(cursor.getColumnIndex("is_snooze")) == 1;
            reminder.repeating = cursor.getInt(cursor.getColumnIndex("is_secondary")) == 1;
            reminder.description = cursor.getString(cursor.getColumnIndex("second_reminder_option"));
            reminder.times = getReminderTimes(reminderId);
        }

        cursor.close();
        return reminder;
    }

    /**
     * Returns the update time recorded in table_info for one table, or the newest time across all
     * tables when the name is table_info itself. A blank or null name gives an empty string. An
     * SQL error gives null, and so does a query with no matching rows, because
     * simpleQueryForString returns null for a NULL result.
     */
    public final String getTableLastUpdate(String tableName) {
        String date = "";
        if (tableName != null && tableName.trim().length() != 0) {
            try {
                String query = "table_info".equalsIgnoreCase(tableName) ? "select MAX(last_timestamp) from table_info"
                        : "select MAX(last_timestamp) from table_info where table_name=" + sqlQuote(tableName);
                SQLiteDatabase db = getDatabase();
                SQLiteStatement stmt = db.compileStatement(query);

                if (stmt != null) {
                    date = stmt.simpleQueryForString();
                    // The statement is closed before parsing, since only the returned string is
                    // needed.
                    stmt.close();
                    if (date != null) {
                        // The value is parsed as yyyy MM dd HH:mm:ss, with spaces between the date
                        // parts; text in any other form fails to parse and is returned as stored.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
                        try {
                            Date d = dateFormat.parse(date);
                            date = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a").format(d);
                            date = date.replace(".", "");
                        } catch (android.net.ParseException p) {
                            p.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (SQLException e) {
                date = null;
            }
        }

        return date;
    }

    /**
     * Lists the specializations with canShow = 1, sorted by name; key is the id and value the
     * name. The cursor starts before the first row, so the while loop reads every row, the first
     * included.
     */
    public final ArrayList<Option> getSpecializations() {
        ArrayList<Option> list = new ArrayList<>();

        String[] projection = {"specialization_id", "specialization", "canShow"};
        String[] selectionArgs = {"1"};

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query("doctor_specialization", projection, "canShow = ?", selectionArgs, null, null, "specialization ASC");

        while (cursor.moveToNext()) {
            Option specialization = new Option();

            specialization.key = cursor.getString(0);
            specialization.value = cursor.getString(1);

            list.add(specialization);
        }

        cursor.close();
        return list;
    }

    /**
     * Deletes imaging reports by the ids kept in ClinicalRecord.createdById, the field that
     * saveImagingReports writes to patient_radiology_report_id. The list must not be empty.
     */
    public final void deleteImagingReports(ArrayList<ClinicalRecord> reportModels, long patientId) {
        String whereClause = "patient_id = " + patientId + " and patient_radiology_report_id IN (";
        for (int i = 0; i < reportModels.size(); i++) {
            whereClause += reportModels.get(i).createdById;
            if (i < reportModels.size() - 1) {
                whereClause += ",";
            } else {
                whereClause += ")";
            }
        }
        deleteRows("PatientImagingReport", whereClause);
    }

    /**
     * Makes sure the file exists, then opens it directly with the password. A new handle is
     * returned on every call and never cached, so the caller must close it; openOrCreateDatabase
     * opens it for writing as well.
     */
    @Override
    public SQLiteDatabase getReadableDatabase(String password) {
        synchronized (readLock) {
            ensureDatabaseExists(password);

            File fileName = this.context.getDatabasePath(ENCRYPTED_DB_NAME);

            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(fileName.getPath(), password, null);

            return database;
        }
    }

    /**
     * Works like getReadableDatabase, but under writeLock and the instance monitor. It returns a
     * new handle on every call; getDatabase is the method that keeps one for reuse.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        synchronized (writeLock) {
            ensureDatabaseExists(password);

            File fileName = this.context.getDatabasePath(ENCRYPTED_DB_NAME);

            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(fileName.getPath(), password, null);

            return database;
        }
    }

    /**
     * Returns the first mlov id with the given code in any type, or an empty string when no row
     * has that code.
     */
    public final String getMlovIdByCode(String mlovCode) {
        String mlovId = "";
        String query = "SELECT mlov_id from mlov where code= " + sqlQuote(mlovCode);

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            mlovId = cursor.getString(0);
        }

        cursor.close();
        return mlovId;
    }

    public final ArrayList<Report> getQuestions() {
        ArrayList<Report> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery("select questions_id,question from questions where isDeleted=0", null);

        if (cursor.moveToFirst()) {
            do {
                // name holds the question id and code the question text.
                Report question = new Report();
                question.name = cursor.getString(0);
                question.code = cursor.getString(1);
                list.add(question);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Loads the alarm times of one reminder; duration is filled from reminder_id, matching
     * saveReminderTime.
     */
    public final ArrayList<ReminderTime> getReminderTimes(long reminderId) {
        ArrayList<ReminderTime> list = new ArrayList<>();
        String query = "select * from ReminderTime where reminder_id = " + reminderId;

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ReminderTime time = new ReminderTime();
                time.id = cursor.getLong(cursor.getColumnIndex("reminder_time_id"));
                time.duration = cursor.getLong(cursor.getColumnIndex("reminder_id"));
                time.triggerTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                time.requestCode = cursor.getInt(cursor.getColumnIndex("alarm_request_id"));
                list.add(time);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes a patient's documents by file_id. The list must not be empty.
     */
    public final void deleteDocuments(ArrayList<Document2> docModels, long patientId) {
        String whereClause = "patient_id = " + patientId + " and file_id IN (";
        for (int i = 0; i < docModels.size(); i++) {
            whereClause += docModels.get(i).fileId;
            if (i < docModels.size() - 1) {
                whereClause += ",";
            } else {
                whereClause += ")";
            }
        }

        deleteRows("PatientDocument", whereClause);
    }

    /**
     * Returns the code of an mlov id, or an empty string when there is no such row.
     */
    public final String getMlovCode(String mlovId) {
        String mlovCode = "";
        String query = "SELECT code from mlov where mlov_id= " + sqlQuote(mlovId);

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            mlovCode = cursor.getString(0);
        }

        cursor.close();
        return mlovCode;
    }

    /**
     * Returns only the active locations whose recent_search equals the newest value in the table.
     * If every recent_search is NULL, MAX is NULL, nothing matches and the list is empty.
     */
    public final ArrayList<LocationItem> getAllLocations() {
        String query = "select * from Location where isDeleted=0 and recent_search=(select MAX(recent_search) from Location)";
        return getLocationsByQuery(query);
    }

    /**
     * Returns the non-deleted appointments of a patient that have reminders enabled, mapped like
     * getAppointment, without doctor_person_id.
     */
    public final ArrayList<Appointment> getAppointmentsWithReminder(long patientId) {
        ArrayList<Appointment> models = new ArrayList<>();
        String query = "select * from PatientAppointment where person_id = " + patientId
                + " and is_deleted = 0 and is_reminder_enabled= 1";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Appointment empModel = new Appointment();

                empModel.personId = cursor.getLong(cursor.getColumnIndex("person_id"));
                empModel.appointmentId = cursor.getLong(cursor.getColumnIndex("appointment_id"));
                empModel.doctorId = cursor.getLong(cursor.getColumnIndex("doctor_id"));
                empModel.doctorName = cursor.getString(cursor.getColumnIndex("doctor_name"));
                empModel.locationId = cursor.getLong(cursor.getColumnIndex("location_id"));
                empModel.appointmentDate = cursor.getString(cursor.getColumnIndex("appointment_date"));
                empModel.chiefComplaint = cursor.getString(cursor.getColumnIndex("chief_complaint"));
                empModel.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                empModel.clinicAddress = cursor.getString(cursor.getColumnIndex("clinic_address"));
                empModel.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 0 ? false : true;
                empModel.isCancelled = cursor.getInt(cursor.getColumnIndex("is_cancelled")) == 0 ? false : true;
                empModel.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
                empModel.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 0 ? false : true;
                empModel.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1 ? true : false;
                empModel.doctorNumber = cursor.getString(cursor.getColumnIndex("doctor_number"));
                models.add(empModel);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return models;
    }

    /**
     * Upserts pending reports with Observation as the carrier: name is the order group number,
     * which is also the update key, and unit is the lab. code holds the recommended date, category
     * the test, referenceRange the status and value the price. description holds the display
     * timestamp, which is converted to stored form.
     */
    public final void savePendingReports(ArrayList<Observation> pendingReportModels, long patientId) {
        ContentValues values = new ContentValues();
        for (Observation report : pendingReportModels) {

            values.put("patient_id", patientId);
            values.put("order_group_number", report.name);
            values.put("lab_name", report.unit);
            values.put("recommended_date", report.code);
            values.put("test_name", report.category);
            values.put("status", report.referenceRange);
            values.put("price", report.value);
            String date = report.description;
            if (date != null) {
                date = toDbTimestamp(date);
            }

            values.put("last_timestamp", date);

            long rId = insertRow("PatientPendingReport", values);
            if (rId == -1) {
                updateRows("PatientPendingReport", values, "order_group_number = " + sqlQuote(report.name), null);
            }
        }
    }

    /**
     * Returns the value of an mlov id, or an empty string when no row has that id. The medication
     * readers call it once per id field.
     */
    public final String getMlovValueById(String mlovId) {
        String mlovValue = "";
        String query = "SELECT value from mlov where mlov_id= " + sqlQuote(mlovId);

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            mlovValue = cursor.getString(0);
        }

        cursor.close();
        return mlovValue;
    }

    /**
     * Returns all active primary locations, sorted by city.
     */
    public final ArrayList<LocationItem> getPrimaryLocations() {
        String query = "select * from Location where isDeleted=0 and isPrimary=(select mlov_id from mlov where code='"
                + AppConstants.primaryCode + "') order by city asc";
        return getLocationsByQuery(query);
    }

    /**
     * Returns the non-deleted imaging rows of a patient that have reminders enabled, mapped the
     * same way as getImaging.
     */
    public final ArrayList<Prescription> getImagingWithReminder(long imagingPatientId) {
        ArrayList<Prescription> imagingList = new ArrayList<>();
        String query = "select * from PatientImaging where patient_id = " + imagingPatientId
                + " and is_deleted = 0 and is_reminder_enabled= 1";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Prescription mImagingModel = new Prescription();
                mImagingModel.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
                mImagingModel.codeId = cursor.getLong(cursor.getColumnIndex("code_id"));
                mImagingModel.code = cursor.getLong(cursor.getColumnIndex("code"));
                mImagingModel.codeTypeId = cursor.getLong(cursor.getColumnIndex("code_type_id"));
                mImagingModel.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                mImagingModel.description = cursor.getString(cursor.getColumnIndex("description"));
                mImagingModel.title = cursor.getString(cursor.getColumnIndex("title"));
                mImagingModel.scoreValue = cursor.getLong(cursor.getColumnIndex("score_value"));
                mImagingModel.patientRadiologyId = cursor.getLong(cursor.getColumnIndex("patient_radiology_id"));
                mImagingModel.patientRadiologyReportId = cursor.getLong(cursor.getColumnIndex("patient_radiology_report_id"));
                mImagingModel.patientRadiologyStatusId = cursor.getLong(cursor.getColumnIndex("patient_radiology_status_id"));
                mImagingModel.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 0 ? false : true;
                mImagingModel.isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 0 ? false : true;
                mImagingModel.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));
                mImagingModel.onDate = cursor.getString(cursor.getColumnIndex("ondate"));
                mImagingModel.recommendedBy = cursor.getString(cursor.getColumnIndex("recommended_by"));
                mImagingModel.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 0 ? false : true;
                mImagingModel.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1 ? true : false;

                imagingList.add(mImagingModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return imagingList;
    }

    /**
     * Upserts a patient's documents, matching on the patient and file_id. lastTimestamp is
     * converted from display form to stored form.
     */
    public final void saveDocuments(ArrayList<Document2> docModels, long patientId) {
        ContentValues values = new ContentValues();
        for (Document2 doc : docModels) {
            values.put("patient_id", patientId);
            values.put("parent_id", doc.parentId);
            values.put("file_id", doc.fileId);
            values.put("file_hash", doc.fileHash);
            values.put("file_name", doc.fileName);
            values.put("file_title", doc.fileTitle);
            values.put("file_type", doc.fileType);
            values.put("account_id", doc.accountId);
            values.put("file_size", doc.fileSize);
            values.put("user_id", doc.userId);
            values.put("creation_date", doc.creationDate);
            values.put("comment", doc.comment);
            values.put("is_deleted", doc.isDeleted);
            values.put("is_private", doc.isPrivate);
            values.put("is_directory", doc.isDirectory);
            String date = doc.lastTimestamp;
            if (date != null) {
                date = toDbTimestamp(date);
            }
            values.put("last_timestamp", date);

            long id = insertRow("PatientDocument", values);
            if (id == -1) {
                updateRows("PatientDocument", values, "patient_id = " + patientId + " and file_id = " + doc.fileId, null);
            }
            Logger.debug("TAG", "DOCUMENT, database result = " + id);
        }
    }

    /**
     * Returns the id of a non-deleted mlov type, or an empty string when no type matches.
     */
    public final String getMlovTypeId(String mlovType) {
        String query = "select mlov_type_id from mlov_type where mlov_type =" + sqlQuote(mlovType) + " and isDeleted = 0";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        String mlovTypeId = cursor.moveToFirst() ? cursor.getString(0) : "";

        cursor.close();
        return mlovTypeId;
    }

    /**
     * Returns the non-deleted lab tests of a patient that have reminders enabled, mapped like
     * getLabtests, including the mlov status lookup for each row.
     */
    public final ArrayList<LabTest> getLabtestsWithReminder(long patientId) {
        ArrayList<LabTest> labtestList = new ArrayList<>();
        String query = "select * from PatientLabtest where patient_id = " + patientId
                + " and is_deleted = 0 and is_reminder_enabled= 1";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                LabTest labtest = new LabTest();
                labtest.patientLabtestId = cursor.getLong(cursor.getColumnIndex("patient_labtest_id"));
                labtest.codeId = cursor.getString(cursor.getColumnIndex("code_id"));
                labtest.description = cursor.getString(cursor.getColumnIndex("description"));
                labtest.recommendedDate = cursor.getString(cursor.getColumnIndex("recommended_date"));
                labtest.isAbnormal = cursor.getInt(cursor.getColumnIndex("is_abnormal")) == 1;
                labtest.labStatusId = cursor.getString(cursor.getColumnIndex("lab_status_id"));
                labtest.lastTimestamp = cursor.getString(cursor.getColumnIndex("last_timestamp"));

                labtest.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                labtest.notes = cursor.getString(cursor.getColumnIndex("notes"));
                labtest.isReminderEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) == 1;
                labtest.canDisplayReminder = cursor.getInt(cursor.getColumnIndex("can_display_reminder")) == 1;
                labtest.recommendedBy = cursor.getString(cursor.getColumnIndex("recommended_by"));

                LabTest.ResultStatus status = LabTest.ResultStatus.valueOf(getMlovCode(labtest.labStatusId));
                labtest.orderGroupNumber = cursor.getString(cursor.getColumnIndex("order_group_number"));
                labtest.vendorCode = cursor.getString(cursor.getColumnIndex("vendor_code"));
                labtest.status = status;
                labtestList.add(labtest);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return labtestList;
    }

    /**
     * Upserts imaging rows; the update matches patient_radiology_id alone, without the patient.
     */
    public final void saveImaging(ArrayList<Prescription> imagingModels, long patientId) {
        ContentValues values = new ContentValues();
        for (Prescription prescription : imagingModels) {
            values.put("patient_id", patientId);
            values.put("user_id", prescription.userId);
            values.put("patient_radiology_id", prescription.patientRadiologyId);
            values.put("patient_radiology_report_id", prescription.patientRadiologyReportId);
            values.put("patient_radiology_status_id", prescription.patientRadiologyStatusId);
            values.put("last_timestamp", prescription.lastTimestamp);
            values.put("ondate", prescription.onDate);
            values.put("recommended_by", prescription.recommendedBy);
            values.put("code_id", prescription.codeId);
            values.put("code_type_id", prescription.codeTypeId);
            values.put("is_deleted", prescription.isDeleted);
            values.put("code", prescription.code);
            values.put("is_favorite", prescription.isFavorite);
            values.put("score_value", prescription.scoreValue);
            values.put("description", prescription.description);
            values.put("title", prescription.title);
            values.put("comment", prescription.comment);
            values.put("is_reminder_enabled", prescription.isReminderEnabled);
            values.put("can_display_reminder", prescription.canDisplayReminder);

            long id = insertRow("PatientImaging", values);
            if (id == -1) {
                updateRows("PatientImaging", values, "patient_radiology_id = " + prescription.patientRadiologyId, null);
            }
            Logger.debug("TAG", "IMAGING, database result = " + id);
        }
    }

    /**
     * Returns the non-deleted medications of a patient that have reminders enabled, mapped like
     * getMedication, with six mlov text lookups per row.
     */
    public final ArrayList<Medication> getMedicationsWithReminder(long patientId) {
        ArrayList<Medication> list = new ArrayList<>();
        String query = "select * from PatientMedication where patient_id = " + patientId
                + " and is_deleted = 0 and is_reminder_enabled= 1";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Medication medication = new Medication();
                medication.patientId = cursor.getLong(cursor.getColumnIndex("patient_id"));
                medication.patientMedicationId = cursor.getLong(cursor.getColumnIndex("patient_medication_id"));
                medication.drugId = cursor.getLong(cursor.getColumnIndex("drug_id"));
                medication.remarkId = cursor.getLong(cursor.getColumnIndex("remark_id"));
                medication.remarkText = getMlovValueById("" + medication.remarkId);
                medication.doseUnitId = cursor.getLong(cursor.getColumnIndex("dose_unit_id"));
                medication.doseUnitName = getMlovValueById("" + medication.doseUnitId);
                medication.frequencyId = cursor.getLong(cursor.getColumnIndex("frequency_id"));
                medication.frequencyText = getMlovValueById("" + medication.frequencyId);
                medication.durationId = cursor.getLong(cursor.getColumnIndex("duration_id"));
                medication.durationText = getMlovValueById("" + medication.durationId);
                medication.doseId = cursor.getLong(cursor.getColumnIndex("dose_id"));
                medication.doseText = getMlovValueById("" + medication.doseId);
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
                medication.statusText = getMlovValueById("" + medication.statusId);
                Logger.debug("TAG", "DB, patientId = " + medication.patientId);
                Logger.debug("TAG", "DB, isDeleted = " + medication.isDeleted);
                Logger.debug("TAG", "DB, isReminderEnabled = " + cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")));
                medication.remindersEnabled = cursor.getInt(cursor.getColumnIndex("is_reminder_enabled")) != 0;
                medication.lastTimestamp = formatTimestamp(cursor.getString(cursor.getColumnIndex("last_timestamp")));
                if (!cursor.isNull(cursor.getColumnIndex("image"))) {
                    medication.attachment = cursor.getBlob(cursor.getColumnIndex("image"));
                }
                list.add(medication);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * getMlovTypeId returns an empty string rather than null for an unknown type, so getMlovItems
     * is still called with it.
     */
    public final ArrayList<SearchParams> getMlovItemsByType(String mlovType) {
        String mlovTypeId = getMlovTypeId(mlovType);
        return mlovTypeId != null ? getMlovItems(mlovTypeId) : null;
    }

    /**
     * Upserts imaging reports with ClinicalRecord as the carrier: patientId holds the radiology
     * id, and createdById the report id, which is also the update key. comment holds the
     * timestamp, isActive the deleted flag and code the extension. updatedAt holds the file name,
     * type the title and name the comment.
     */
    public final void saveImagingReports(ArrayList<ClinicalRecord> reportModels, long patientId) {
        ContentValues values = new ContentValues();
        for (ClinicalRecord report : reportModels) {
            values.put("patient_id", patientId);
            values.put("patient_radiology_id", report.patientId);
            values.put("patient_radiology_report_id", report.createdById);
            values.put("last_timestamp", report.comment);
            values.put("is_deleted", report.isActive);
            values.put("report_extension", report.code);
            values.put("report_name", report.updatedAt);
            values.put("report_title", report.type);
            values.put("comment", report.name);

            long id = insertRow("PatientImagingReport", values);
            if (id == -1) {
                updateRows("PatientImagingReport", values, "patient_radiology_report_id = " + report.createdById, null);
            }
            Logger.debug("TAG", "IMAGING REPORT, database result = " + id);
        }
    }

    /**
     * Runs a query built by the caller, which must return every column read below by name, from
     * doctor_id through degree.
     */
    public final ArrayList<UserProfile> getDoctors(String query) {
        ArrayList<UserProfile> list = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                UserProfile doc = new UserProfile();
                doc.doctorId = cursor.getString(cursor.getColumnIndex("doctor_id"));
                doc.firstName = cursor.getString(cursor.getColumnIndex("fname"));
                doc.lastName = cursor.getString(cursor.getColumnIndex("lname"));
                doc.specializationId = cursor.getString(cursor.getColumnIndex("specialization_id"));
                doc.specialization = cursor.getString(cursor.getColumnIndex("specialization"));
                doc.code = cursor.getString(cursor.getColumnIndex("code"));
                doc.userId = cursor.getString(cursor.getColumnIndex("user_id"));

                doc.cellPhone = cursor.getString(cursor.getColumnIndex("cellphone"));
                doc.workPhone = cursor.getString(cursor.getColumnIndex("workphone"));
                doc.email = cursor.getString(cursor.getColumnIndex("email"));
                doc.degree = cursor.getString(cursor.getColumnIndex("degree"));

                list.add(doc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Shared row mapper for getLocations, getAllLocations and getPrimaryLocations. recent_search
     * is read only when the query returns that column; every other column is required. distance is
     * set to -1 rather than read from the row.
     */
    public final ArrayList<LocationItem> getLocationsByQuery(String query) {
        ArrayList<LocationItem> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {

                LocationItem locationModel = new LocationItem();
                locationModel.locationId = cursor.getString(cursor.getColumnIndex("location_id"));
                locationModel.locationName = cursor.getString(cursor.getColumnIndex("location_name"));
                locationModel.street = cursor.getString(cursor.getColumnIndex("street"));
                locationModel.area = cursor.getString(cursor.getColumnIndex("area"));

                locationModel.city = cursor.getString(cursor.getColumnIndex("city"));
                locationModel.state = cursor.getString(cursor.getColumnIndex("state"));
                locationModel.country = cursor.getString(cursor.getColumnIndex("country"));
                locationModel.zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));

                locationModel.url = cursor.getString(cursor.getColumnIndex("url"));

                locationModel.primaryNumber = cursor.getString(cursor.getColumnIndex("primary_number"));
                locationModel.locationEmail = cursor.getString(cursor.getColumnIndex("location_email"));
                // urlBytes stays null when the blob is NULL.
                if (!cursor.isNull(cursor.getColumnIndex("urlByte"))) {
                    locationModel.urlBytes = cursor.getBlob(cursor.getColumnIndex("urlByte"));
                }

                locationModel.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                locationModel.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                locationModel.distance = -1;

                locationModel.isPrimary = cursor.getString(cursor.getColumnIndex("isPrimary"));
                locationModel.cityId = cursor.getInt(cursor.getColumnIndex("city_id"));

                // getColumnIndex returns -1 for a column the query does not return, so a query
                // without recent_search passes this check without reading it.
                if (cursor.getColumnIndex("recent_search") != -1) {
                    locationModel.recentSearch = cursor.getString(cursor.getColumnIndex("recent_search"));
                }
                locationModel.locationType = cursor.getString(cursor.getColumnIndex("locationType"));
                locationModel.faxNumber = cursor.getString(cursor.getColumnIndex("fax_number"));
                locationModel.secondaryNumber = cursor.getString(cursor.getColumnIndex("secondary_number"));
                list.add(locationModel);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Runs a query built by the caller, which must return the account columns read below by name.
     */
    public final ArrayList<Account2> getAccounts(String query) {
        ArrayList<Account2> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Account2 service = new Account2();
                service.accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                service.accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                service.street = cursor.getString(cursor.getColumnIndex("street"));
                service.area = cursor.getString(cursor.getColumnIndex("area"));
                service.contactWork = cursor.getString(cursor.getColumnIndex("contact_work"));
                service.email = cursor.getString(cursor.getColumnIndex("email"));

                service.country = cursor.getString(cursor.getColumnIndex("country"));
                service.state = cursor.getString(cursor.getColumnIndex("state"));
                service.city = cursor.getString(cursor.getColumnIndex("city"));
                service.zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
                service.code = cursor.getString(cursor.getColumnIndex("code"));

                list.add(service);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema ships prebuilt in the assets database.
    }

    /**
     * Applies schema steps chosen first by package name, then by the version being upgraded from.
     * Each step sits in its own try block, so a failing statement, such as adding a column that
     * already exists, is logged and later steps still run. Within one block, the statements after
     * a failing one are skipped. Other package names change nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase qdb, int fromVersion, int toVersion) {

        // Steps for the first package name: the version-2 and version-3 column sets, plus a
        // doctor_number column that is tried on every upgrade.
        if (context.getPackageName().equals("com.selsadex.xtremum")) {
            // Steps for versions below 2. They add columns to service_feature, questions,
            // Location, account_configuration and other tables, and create the PatientVital table
            // that saveVitals and getUnsyncedVitals use.
            if (fromVersion < 2) {
                try {
                    qdb.execSQL("Alter table service_feature Add sequence_number integer");
                    qdb.execSQL(" Alter table service_feature Add parent_service_feature_id integer");
                    qdb.execSQL("create table if not exists PatientVital(patient_vital_id integer PRIMARY KEY,vital_id integer,patient_id integer,group_id integer,vital_code text,comment text,updated_date text,vital_value float,is_abnormal integer(1),is_deleted integer(1),last_timestamp text)");
                    qdb.execSQL("Alter table questions Add answer_from_id Integer");
                    qdb.execSQL("Alter table questions Add answer_mode_id Integer");
                    qdb.execSQL("Alter table questions Add hasExplaination Text");
                    qdb.execSQL("Alter table Location Add city_id INTEGER");
                    qdb.execSQL("Alter table Location Add locationType Text");
                    qdb.execSQL("Alter table Location Add isPrimary Text");
                    qdb.execSQL("Alter table Location Add recent_search DateTime");
                    qdb.execSQL("Alter table Location Add latitude Double");
                    qdb.execSQL("Alter table Location Add longitude Double");
                    qdb.execSQL("Alter table account_configuration Add account_id integer");
                    qdb.execSQL("Alter table doctor Add profile_image BLOB");
                    qdb.execSQL("Alter table account_services Add code Text");
                    qdb.execSQL("Alter table PatientLabTest Add  order_group_number Text");
                    qdb.execSQL("Alter table PatientLabTest Add  vendor_code Text");
                    qdb.execSQL("Alter table PatientLabTestResult Add  ondate TIMESTAMP");
                    qdb.execSQL("Alter table account Add  code Text");
                    // After those statements, a stored TOKEN preference sets ONUPGRADE to true and
                    // commits it.
                    prefs = AppPreferences.getInstance(context.getApplicationContext());
                    String token = prefs.getString("TOKEN");
                    if (token != null && token.trim().length() > 0) {
                        prefs.putBoolean("ONUPGRADE", true);
                        prefs.commit();
                    }
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage());
                }
            }
            if (fromVersion < 3) {
                try {
                    qdb.execSQL("alter table PatientMedication add column can_display_reminder integer default 0");
                    qdb.execSQL("alter table PatientLabtest add column can_display_reminder integer default 0");
                    qdb.execSQL("alter table PatientAppointment add column can_display_reminder integer default 0");
                    qdb.execSQL("alter table PatientImaging add column can_display_reminder integer default 0");
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage());
                }
            }
            // Runs on every upgrade for this package; once doctor_number exists, the statement
            // fails and is only logged.
            try {
                qdb.execSQL("Alter table PatientAppointment add column doctor_number Text");
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage());
            }
        } else if (context.getPackageName().equals("com.selsadex.metropolis")) {
            if (toVersion == 3) {
                try {
                    // Creates the feed table only when upgrading exactly to version 3, with the
                    // column order that getFacebookFeeds reads by position.
                    qdb.execSQL("create table if not exists facebook_feed(feed_id text PRIMARY KEY,message text,picture_url text,createdTime timestamp,imageByte blob,status  integer(1))");
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage());
                }
            }
            if (fromVersion < 4) {
                try {
                    qdb.execSQL(doseMigrationSql);
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage());
                }
            }

            if (fromVersion < 5) {

                // getDatabase is reentrant here. When getDatabase is the caller, its database
                // field already holds the open handle, so this call returns that same handle,
                // still inside the migration transaction.
                SQLiteDatabase db = getDatabase();
                try {
                    db.execSQL("Alter table account_configuration Add enterprise_id integer");
                    db.execSQL(" ALTER TABLE account ADD enterprise_id integer");
                    db.execSQL(" ALTER TABLE account ADD account_care_type_id integer");
                    // Adds the enterprise_id column that importTableData fills from an eighth
                    // configuration field, and creates the Enterprise table.
                    db.execSQL("create table if not exists Enterprise(enterprise_id integer PRIMARY KEY,enterprise_code text,enterprise_name text,contact_work text,email text,website text,is_active integer,last_timestamp timestamp)");
                } catch (Exception e) {
                    Logger.error(logTag, e.getMessage());
                }
            }

            if (fromVersion < 6) {
                Logger.debug("TAG", "DB_UPGRADE, applyMetroDB6Changes");
                try {
                    // Adds a locale row to android_metadata; an SQLite error is logged at debug
                    // level only.
                    getDatabase().execSQL("INSERT INTO android_metadata VALUES ('en_US')");
                } catch (SQLiteException s) {
                    Logger.debug("TAG", "DB_UPGRADE, error in applying changes db 4");
                }
            }
            if (fromVersion < 7) {
                Logger.debug("TAG", "DB_UPGRADE, applyMetroDB6Changes");
                try {
                    SQLiteDatabase db = getDatabase();
                    // Adds patient_id to the three tables that saveLabtestReports,
                    // saveLabtestResults and savePackageReports write it to.
                    db.execSQL("ALTER TABLE PatientLabtestReport ADD COLUMN patient_id INTEGER");
                    db.execSQL("ALTER TABLE PatientLabtestResult ADD COLUMN patient_id INTEGER");
                    db.execSQL("ALTER TABLE PatientTestPackageReport ADD COLUMN patient_id INTEGER");
                } catch (SQLiteException s) {
                    Logger.debug("TAG", "DB_UPGRADE, error in applying changes db 7");
                }
            }
        } else {
            context.getPackageName().equals("com.selsadex.manipal");
        }
    }

    /**
     * Lists the active mlov entries of one type: status is the mlov_id parsed as an int, label the
     * code and query the value. A NULL or non-numeric id makes Integer.parseInt throw
     * NumberFormatException.
     */
    public final ArrayList<SearchParams> getMlovItems(String mlovTypeId) {
        ArrayList<SearchParams> list = new ArrayList<>();
        String query = "SELECT mlov_id,code,value from mlov where mlov_type_id =" + sqlQuote(mlovTypeId) + "  AND isDeleted = 0";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                SearchParams item = new SearchParams();
                item.status = Integer.parseInt(cursor.getString(0));
                item.label = cursor.getString(1);
                item.query = cursor.getString(2);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public final String getAccountConfigValueByCode(String code) {
        // LIKE with a leading % matches any code that ends with the given text, so TIMEOUT also
        // matches APP_TIMEOUT; a % or _ inside code also acts as a wildcard. The first match in
        // database order is returned, or an empty string when nothing matches.
        String query = "select value from account_configuration where code like " + sqlQuote("%" + code) + " and isDeleted = 0 ";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);

        String value = cursor.moveToFirst() ? cursor.getString(0) : "";

        cursor.close();
        return value;
    }

    /**
     * Returns the distinct active working hours ordered by weekday, for one location or, when
     * locationId is null, for all locations.
     */
    @SuppressLint("NewApi")
    public final ArrayList<ValueRecord> getWorkingHours(String locationId) {
        String query = "select distinct user_location_working_hours_id, weekday, from_time, to_time from user_location_working_hours"
                + (locationId != null ? " where is_deleted = 0 and location_id = " + sqlQuote(locationId) : " where is_deleted = 0")
                + " order by weekday asc";

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<ValueRecord> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                // title is the row id, subtitle the weekday, code and detail the from and to times.
                ValueRecord hours = new ValueRecord();
                hours.title = cursor.getString(0);
                hours.subtitle = cursor.getString(1);
                hours.code = cursor.getString(2);
                hours.detail = cursor.getString(3);
                list.add(hours);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Takes a comma-separated list of labtest ids, quoted one by one, but reads only the first
     * matching report, so the list holds zero or one item.
     */
    public final ArrayList<Attachment2> getLabtestReport(String labtestId) {
        ArrayList<Attachment2> reports = new ArrayList<>();
        // sqlQuoteList turns "3,8" into '3','8' inside the IN list.
        String query = "select * from PatientLabtestReport where patient_labtest_id in (" + sqlQuoteList(labtestId) + ")and is_deleted = 0";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            Attachment2 report = new Attachment2();

            report.id = cursor.getLong(cursor.getColumnIndex("patient_labtest_report_id"));
            report.timestamp = cursor.getLong(cursor.getColumnIndex("patient_labtest_id"));
            report.mimeType = cursor.getString(cursor.getColumnIndex("lab_report_name"));
            report.size = cursor.getInt(cursor.getColumnIndex("file_size"));
            report.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
            report.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
            report.description = cursor.getString(cursor.getColumnIndex("comment"));
            report.checksum = cursor.getString(cursor.getColumnIndex("last_timestamp"));
            report.content = cursor.getBlob(cursor.getColumnIndex("file_data"));
            report.path = cursor.getString(cursor.getColumnIndex("file_extension"));

            reports.add(report);
        }

        cursor.close();
        return reports;
    }

    /**
     * Runs a query over test packages built by the caller. PatientRecord fields carry the columns:
     * recordId the id, count and size the age range, rating the price, note the timestamp, code
     * the description and order the city id. active comes from Boolean.parseBoolean on is_deleted,
     * which is true only for the text true in any case, so a stored 1 gives false.
     */
    public final ArrayList<PatientRecord> getTestPackages(String query) {
        ArrayList<PatientRecord> testPackages = new ArrayList<>();

        SQLiteDatabase db = getDatabase();

        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            do {
                PatientRecord testPackage = new PatientRecord();

                testPackage.recordId = c.getInt(c.getColumnIndex("test_package_id"));
                testPackage.title = c.getString(c.getColumnIndex("package_name"));
                testPackage.subtitle = c.getString(c.getColumnIndex("code"));
                testPackage.count = c.getInt(c.getColumnIndex("from_age"));
                testPackage.size = c.getInt(c.getColumnIndex("to_age"));
                testPackage.rating = c.getFloat(c.getColumnIndex("price"));
                testPackage.active = Boolean.parseBoolean(c.getString(c.getColumnIndex("is_deleted")));
                testPackage.note = c.getString(c.getColumnIndex("last_timestamp"));
                testPackage.code = c.getString(c.getColumnIndex("description"));
                testPackage.order = c.getInt(c.getColumnIndex("city_id"));
                testPackages.add(testPackage);
            } while (c.moveToNext());
        }
        c.close();

        return testPackages;
    }

    /**
     * Read-status constants for news and recognition rows. The stored status is the constant minus
     * one, as both the default in RECOGNITION_STATUS_MIGRATION_SQL and the filter in
     * getUnreadRecognitionIds show.
     */
    public static final class RecordStatus {

        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;

        /** A news or recognition row not yet opened (stored as UNREAD - 1, the column default). */
        public static final int UNREAD = FIRST;
        /** A news or recognition row the user has opened. */
        public static final int READ = SECOND;
        /** The feed has no rows at all. */
        public static final int EMPTY = THIRD;

        private static final int[] VALUES = {
                FIRST, SECOND, THIRD,
        };

        protected RecordStatus() {
        }
    }
}
