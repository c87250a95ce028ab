/*
 * Part of the stand-in for the apps' web service (stubs/server): one call of the web service.
 */
package com.selsadex.stubserver;

/**
 * Serves one method name. Runs while the store is locked; throws Fault for a refusal (and
 * org.json's JSONException for a missing required field, answered 1400).
 */
public interface Handler {
	Reply handle(Call call) throws Exception;
}
