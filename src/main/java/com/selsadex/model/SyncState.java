package com.selsadex.model;

import java.io.Serializable;

/**
 * The three times are package-private, so only com.selsadex.model code can set or read them.
 */
public final class SyncState implements Serializable {
    public String fileName;
    long accessedAt;
    long createdAt;
    long modifiedAt;
}
