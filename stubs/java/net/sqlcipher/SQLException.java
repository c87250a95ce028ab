/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), served only as an AAR with native code. The
 * stand-in hands on to android.database.sqlite; this is the root of the exceptions it throws, made
 * from android.database.SQLException.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

	public SQLException(String message) {
		super(message);
	}
}
