/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook (net.sqlcipher.database), served only as an AAR.
 * SQLiteDatabase.openOrCreateDatabase calls preKey and then postKey on the opened database.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
