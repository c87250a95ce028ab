/*
 * Holds one CoreSystemContext, set once at construction, in a final field visible within the
 * package.
 */
package com.selsadex;

public final class ApplicationReference {
    final CoreSystemContext context;

    public ApplicationReference(CoreSystemContext context) {
        this.context = context;
    }
}
