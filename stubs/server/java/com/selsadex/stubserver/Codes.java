/*
 * Part of the stand-in for the apps' web service (stubs/server): the msgToClient codes it answers
 * with. The success and session codes equal the apps' string resources of the same name; the
 * numeric ones are those that ErrorMessages and ServerErrorMapper turn into text.
 */
package com.selsadex.stubserver;

/**
 * msgToClient values.
 */
public final class Codes {
	public static final String SUCCESS = "success";
	public static final String SUCCESS_WITH_RESPONSE = "successwithresponse";
	public static final String ADDED = "added";
	public static final String DUPLICATE_ENTRY = "successwithduplicateentry";
	public static final String SESSION_TIMED_OUT = "sessionTimedOut";
	public static final String OTP_MISMATCH = "otp_doesNot_Match_Errorcode";

	/** Record already exists. */
	public static final String RECORD_EXISTS = "1111";
	/** Nothing to return. */
	public static final String NO_DATA = "1204";
	/** Missing or invalid data. */
	public static final String INVALID_DATA = "1400";
	/** Wrong password. */
	public static final String WRONG_PASSWORD = "1401";
	/** Account locked after repeated wrong passwords. */
	public static final String LOCKED = "1402";
	/** The record does not belong to the caller. */
	public static final String NOT_OWNER = "1403";
	/** No such method. */
	public static final String NO_METHOD = "1404";
	/** Parameters are not JSON. */
	public static final String PARSE_ERROR = "1406";
	/** Not enough data for the request. */
	public static final String INSUFFICIENT_DATA = "1418";
	/** Unexpected failure. */
	public static final String SERVER_ERROR = "1500";
	/** No such account. */
	public static final String NO_ACCOUNT = "1702";
	/** User name already taken. */
	public static final String USER_NAME_EXISTS = "1718";
	/** Unknown user name. */
	public static final String CHECK_CREDENTIALS = "1719";
	/** A user with this mobile number already exists. */
	public static final String USER_EXISTS = "1730";
	/** Hospital record's mobile differs from the user's. */
	public static final String MOBILE_MISMATCH = "1743";
	/** Hospital record already imported. */
	public static final String ALREADY_IMPORTED = "1744";

	private Codes() {
	}
}
