/*
 * Stand-in for SQLCipher's SQLiteOpenHelper (net.sqlcipher.database), served only as an AAR. Opens the
 * named database in the context's database directory through the stand-in SQLiteDatabase (password
 * ignored), runs onCreate or onUpgrade in a transaction when the stored version differs, and keeps the
 * handle until close().
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final CursorFactory factory;
	private final int version;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return open(password);
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return open(password);
	}

	private SQLiteDatabase open(String password) {
		if (database != null && database.isOpen()) {
			return database;
		}
		File file = context.getDatabasePath(name);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, factory);
		int current = db.getVersion();
		if (current > version) {
			db.close();
			throw new SQLiteException("Can't downgrade database from version " + current + " to " + version);
		}
		if (current != version) {
			db.beginTransaction();
			try {
				if (current == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, current, version);
				}
				db.setVersion(version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		database = db;
		return db;
	}

	public synchronized void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
		database = null;
	}
}
