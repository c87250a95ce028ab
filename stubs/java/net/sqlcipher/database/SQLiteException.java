/*
 * Stand-in for SQLCipher's SQLiteException (net.sqlcipher.database), served only as an AAR. Thrown by
 * the stand-in in place of android.database.sqlite.SQLiteException.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

	public SQLiteException(String message) {
		super(message);
	}
}
