package com.selsadex.model;

import com.selsadex.controller.ApiRequestThread;

/**
 * Passes the raw response on through handleResponse, because parseDocuments is private.
 */
public final class DocumentManager$1 implements ApiRequestThread.ResponseCallback {
	final DocumentManager manager;

	public DocumentManager$1(DocumentManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onResponse(String s) {
		DocumentManager.handleResponse(manager, s);
	}
}
