/*
 * Part of the stand-in for the apps' web service (stubs/server): method name to handler table.
 */
package com.selsadex.stubserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Method names and their handlers. open() calls need no session; auth() calls answer
 * sessionTimedOut unless the token names a live session. A name registered twice is an error.
 */
public final class Routes {

	static final class Route {
		final boolean auth;
		final Handler handler;

		Route(boolean auth, Handler handler) {
			this.auth = auth;
			this.handler = handler;
		}
	}

	final Map<String, Route> map = new HashMap<String, Route>();

	/** Registers a call that the apps send without a token. */
	public void open(String method, Handler handler) {
		add(method, new Route(false, handler));
	}

	/** Registers a call that needs the caller's session. */
	public void auth(String method, Handler handler) {
		add(method, new Route(true, handler));
	}

	private void add(String method, Route route) {
		if (map.put(method, route) != null) {
			throw new IllegalStateException("method registered twice: " + method);
		}
	}
}
