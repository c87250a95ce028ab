package com.selsadex;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Hook run when the plain database is created: after the key is applied, files written by an
 * older SQLCipher format are migrated so they open with the current one.
 */
public final class DatabaseSetup$1 implements SQLiteDatabaseHook {

	final DatabaseSetup setup;

	public DatabaseSetup$1(DatabaseSetup setup) {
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
