package com.selsadex.model;

import com.selsadex.controller.ApiRequestThread;

/**
 * Forwards each response body to the parser of the cache given at construction.
 */
public final class LabTestCache$1 implements ApiRequestThread.ResponseCallback {
    final LabTestCache cache;

    public LabTestCache$1(LabTestCache cache) {
        this.cache = cache;
    }

    @Override
    public final void onResponse(String jsonStr) {
        LabTestCache.access$3000(cache, jsonStr);
    }
}
