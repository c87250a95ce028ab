/*
 * Part of the stand-in for the apps' web service (stubs/server): a handler's refusal, answered as
 * an envelope carrying its code.
 */
package com.selsadex.stubserver;

/**
 * Thrown by a handler to answer {"msgToClient": code, "reply": ""}.
 */
public final class Fault extends RuntimeException {
	public final String code;

	public Fault(String code, String message) {
		super(message);
		this.code = code;
	}
}
