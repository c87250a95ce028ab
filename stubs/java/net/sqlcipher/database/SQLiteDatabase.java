/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase (net.sqlcipher.database), served only as an AAR
 * with native code a JVM cannot load. It hands every call on to android.database.sqlite.SQLiteDatabase
 * and turns the Android exceptions into the net.sqlcipher ones, so the callers' catch blocks run.
 * Encryption is not emulated: passwords and KEY clauses are accepted and ignored, and files are plain
 * SQLite. sqlcipher_export, a function of SQLCipher's own SQLite, is done in Java by rawExecSQL.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

	private static final Pattern EXPORT = Pattern.compile(
			"^\\s*select\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern CREATE = Pattern.compile(
			"^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)", Pattern.CASE_INSENSITIVE);

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; the stand-in has none. */
	public static void loadLibs(Context context) {
	}

	/** Opens or creates the file at path, then calls hook.preKey and hook.postKey. */
	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
			SQLiteDatabaseHook hook) {
		final android.database.sqlite.SQLiteDatabase opened;
		try {
			opened = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory);
		} catch (android.database.SQLException e) {
			throw translate(e);
		}
		SQLiteDatabase database = new SQLiteDatabase(opened);
		if (hook != null) {
			hook.preKey(database);
			hook.postKey(database);
		}
		return database;
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
		return openOrCreateDatabase(path, password, factory, null);
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		return openOrCreateDatabase(file.getPath(), password, factory, null);
	}

	/** The net.sqlcipher exception that stands for an android.database one. */
	static RuntimeException translate(android.database.SQLException e) {
		RuntimeException translated;
		if (e instanceof android.database.sqlite.SQLiteConstraintException) {
			translated = new SQLiteConstraintException(e.getMessage());
		} else if (e instanceof android.database.sqlite.SQLiteException) {
			translated = new SQLiteException(e.getMessage());
		} else {
			translated = new net.sqlcipher.SQLException(e.getMessage());
		}
		translated.initCause(e);
		return translated;
	}

	private static <T> T call(Supplier<T> action) {
		try {
			return action.get();
		} catch (android.database.SQLException e) {
			throw translate(e);
		}
	}

	private static void run(Runnable action) {
		try {
			action.run();
		} catch (android.database.SQLException e) {
			throw translate(e);
		}
	}

	public void execSQL(String sql) {
		run(() -> db.execSQL(sql));
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return call(() -> db.rawQuery(sql, selectionArgs));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return call(() -> db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return call(() -> db.insert(table, nullColumnHack, values));
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return call(() -> db.insertOrThrow(table, nullColumnHack, values));
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return call(() -> db.update(table, values, whereClause, whereArgs));
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return call(() -> db.delete(table, whereClause, whereArgs));
	}

	public SQLiteStatement compileStatement(String sql) {
		return call(() -> new SQLiteStatement(db.compileStatement(sql)));
	}

	public int getVersion() {
		return call(db::getVersion);
	}

	public void setVersion(int version) {
		run(() -> db.setVersion(version));
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public boolean isReadOnly() {
		return db.isReadOnly();
	}

	public void beginTransaction() {
		run(db::beginTransaction);
	}

	public void setTransactionSuccessful() {
		run(db::setTransactionSuccessful);
	}

	public void endTransaction() {
		run(db::endTransaction);
	}

	public void close() {
		db.close();
	}

	/**
	 * Runs one statement whatever its kind. "select sqlcipher_export('db')" copies the main
	 * database's schema, rows and user_version into the attached database db. Other statements
	 * that return rows (SELECT, PRAGMA) are run as queries; the rest through execSQL.
	 */
	public void rawExecSQL(String sql) {
		Matcher export = EXPORT.matcher(sql);
		if (export.matches()) {
			run(() -> exportTo(export.group(1)));
			return;
		}
		String verb = sql.trim().toUpperCase(Locale.ROOT);
		if (verb.startsWith("SELECT") || verb.startsWith("PRAGMA")) {
			run(() -> {
				Cursor cursor = db.rawQuery(sql, null);
				try {
					cursor.getCount();
				} finally {
					cursor.close();
				}
			});
		} else {
			execSQL(sql);
		}
	}

	/** sqlcipher_export: tables first (with their rows), then indexes, views and triggers. */
	private void exportTo(String target) {
		String schema = "\"" + target.replace("\"", "\"\"") + "\".";
		List<String[]> entries = new ArrayList<>();
		Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL"
				+ " AND name NOT LIKE 'sqlite_%' ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END",
				null);
		try {
			while (cursor.moveToNext()) {
				entries.add(new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)});
			}
		} finally {
			cursor.close();
		}
		for (String[] entry : entries) {
			Matcher create = CREATE.matcher(entry[2]);
			if (!create.find()) {
				throw new android.database.sqlite.SQLiteException("Cannot export " + entry[0] + " " + entry[1]);
			}
			db.execSQL(create.group(1) + schema + entry[2].substring(create.end()));
			if ("table".equals(entry[0])) {
				String name = "\"" + entry[1].replace("\"", "\"\"") + "\"";
				db.execSQL("INSERT INTO " + schema + name + " SELECT * FROM main." + name);
			}
		}
		if (DatabaseUtils.longForQuery(db,
				"SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0) {
			db.execSQL("DELETE FROM " + schema + "sqlite_sequence");
			db.execSQL("INSERT INTO " + schema + "sqlite_sequence SELECT * FROM main.sqlite_sequence");
		}
		long version = DatabaseUtils.longForQuery(db, "PRAGMA main.user_version", null);
		db.execSQL("PRAGMA " + schema + "user_version = " + version);
	}
}
