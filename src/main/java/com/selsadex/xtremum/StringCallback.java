/*
 * Single-method callback through which a result string is delivered to the implementer.
 */
package com.selsadex.xtremum;

public interface StringCallback {
	void onResult(String json);
}
