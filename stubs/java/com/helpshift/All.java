/*
 * Stand-in for the Helpshift SDK (com.helpshift), which has no plain jar and needs Helpshift's help desk.
 * A plain stand-in: All is the token for "all Helpshift features" handed to Core.init.
 */
package com.helpshift;

public final class All {

	private static final All INSTANCE = new All();

	private All() {
	}

	public static All getInstance() {
		return INSTANCE;
	}
}
