/*
 * Plain holder pairing a name with a long length.
 */
package com.selsadex.model;

public final class TimedValue {
    public String name;
    public long length;
}
