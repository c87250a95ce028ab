package com.selsadex.model;

import com.selsadex.controller.ApiRequestThread;

/**
 * Forwards each response body to the parser of the cache given at construction.
 */
public final class MedicationCache$1 implements ApiRequestThread.ResponseCallback {
    final MedicationCache cache;

    public MedicationCache$1(MedicationCache cache) {
        this.cache = cache;
    }

    @Override
    public final void onResponse(String jsonStr) {
        MedicationCache.access$3000(cache, jsonStr);
    }
}
