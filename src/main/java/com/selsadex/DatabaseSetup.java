package com.selsadex;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * State of the first-launch database preparation in SplashScreen: the plain database file that
 * is filled from the asset and then exported into the encrypted one.
 */
public class DatabaseSetup {

	/** The plain (unencrypted) database file; deleted once the encrypted copy is made. */
	public File databaseFile;

	/**
	 * Closes a database opened during the preparation. Null or already closed handles are left
	 * alone, so it is safe in a finally block.
	 */
	public void releaseDatabase(SQLiteDatabase database) {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}
}
