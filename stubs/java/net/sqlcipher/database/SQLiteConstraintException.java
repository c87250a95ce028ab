/*
 * Stand-in for SQLCipher's SQLiteConstraintException (net.sqlcipher.database), served only as an AAR.
 * Thrown by the stand-in in place of android.database.sqlite.SQLiteConstraintException.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {

	public SQLiteConstraintException(String message) {
		super(message);
	}
}
