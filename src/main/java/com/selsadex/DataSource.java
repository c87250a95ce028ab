package com.selsadex;

/**
 * Where a list handed to a listener came from; passed and compared as a plain int.
 */
public final class DataSource {

	/** Loaded from the web service. */
	public static final int SERVER = 1;
	/** No network: the list comes from the local database only. */
	public static final int OFFLINE = 2;
	/** The server answered, but has nothing for this patient. */
	public static final int NO_DATA = 3;

	private DataSource() {
	}
}
