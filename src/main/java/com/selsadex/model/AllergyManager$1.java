package com.selsadex.model;

import com.selsadex.controller.ApiRequestThread;

/**
 * Passes the raw response on through handleResponse, because parseAllergies is private.
 */
public final class AllergyManager$1 implements ApiRequestThread.ResponseCallback {

	final AllergyManager manager;

	public AllergyManager$1(AllergyManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onResponse(String result) {
		AllergyManager.handleResponse(manager, result);
	}
}
