/*
 * Stand-in for the Facebook Android SDK 3.x Response (com.facebook), served only as AARs. The reply to
 * a stand-in Request; it carries nothing the callers read.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
