/*
 * Stand-in for SQLCipher's SQLiteStatement (net.sqlcipher.database), served only as an AAR. Hands on
 * to android.database.sqlite.SQLiteStatement, translating its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	/** The first column of the first row, or null when that value is SQL NULL. */
	public String simpleQueryForString() {
		try {
			return statement.simpleQueryForString();
		} catch (android.database.SQLException e) {
			throw SQLiteDatabase.translate(e);
		}
	}

	public void close() {
		statement.close();
	}
}
