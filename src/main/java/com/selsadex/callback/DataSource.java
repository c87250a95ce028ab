package com.selsadex.callback;

/**
 * Supplies a named block of bytes together with its MIME type.
 */
public interface DataSource {

    /**
     *
     * Get name of data source
     *
     */
    String getName();

    /**
     *
     * Get bytes of data source
     *
     */
    byte[] getData();

    /**
     *
     * Get mime type of data source
     *
     */
    String getMimeType();
}
