/*
 * Plain holder for a result's type, its name and an int of flags.
 */
package com.selsadex.model;

public final class ResultInfo {
    public String type;
    public String name;
    public int flags;
}
