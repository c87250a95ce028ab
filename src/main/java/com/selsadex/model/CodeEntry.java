/*
 * Plain holder pairing a label and detail with a code and a level.
 */
package com.selsadex.model;

public final class CodeEntry {
    public String label;
    public String detail;
    public int code;
    public int level;
}
