/*
 * Plain search settings. The query constructor sets status to -1, while the no-argument
 * constructor leaves every field at its default.
 */
package com.selsadex.model;

public final class SearchParams {
    public SearchParams() {}

    public SearchParams(String query) {
        this.status = -1;
        this.query = query;
    }

    public String query;
    public int status;
    public int maxResults;
    public int offset;
    public String label;
}
