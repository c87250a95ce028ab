package com.selsadex;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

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

	/**
	 * Hook run when the plain database is created: after the key is applied, files written by an
	 * older SQLCipher format are migrated so they open with the current one.
	 */
	public static final class CipherMigrateHook implements SQLiteDatabaseHook {

		final DatabaseSetup setup;

		public CipherMigrateHook(DatabaseSetup setup) {
			this.setup = setup;
		}

		@Override
		public void preKey(SQLiteDatabase database) {
		}

		@Override
		public void postKey(SQLiteDatabase database) {
			Logger.debug("DatabaseSetup", "Migrating " + setup.databaseFile);
			database.rawExecSQL("PRAGMA cipher_migrate;");
		}
	}
}
