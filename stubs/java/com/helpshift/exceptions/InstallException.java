/*
 * Stand-in for the Helpshift SDK's InstallException, which has no plain jar. Thrown by Core.install
 * when the credentials are missing.
 */
package com.helpshift.exceptions;

public class InstallException extends Exception {

	public InstallException(String message) {
		super(message);
	}
}
