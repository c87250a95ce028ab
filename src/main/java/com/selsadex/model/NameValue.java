/*
 * Plain pair of key and value strings, with no logic.
 */
package com.selsadex.model;

public final class NameValue {
    public String key;
    public String value;
}
