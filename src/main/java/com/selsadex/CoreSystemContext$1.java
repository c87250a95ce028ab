package com.selsadex;

/**
 * Holds a reference to the application object given at construction.
 */
public final class CoreSystemContext$1 {
    final CoreSystemContext context;

    public CoreSystemContext$1(CoreSystemContext context) {
        this.context = context;
    }
}
