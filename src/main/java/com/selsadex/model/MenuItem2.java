/*
 * Plain holder for one menu entry: a label, subtitle, icon, path, tag, url and an untyped payload.
 */
package com.selsadex.model;

import android.graphics.drawable.Drawable;

public final class MenuItem2 {
    public String label;
    public String path;
    public String tag;
    public String subtitle;
    public Drawable icon;
    public String url;
    public Object payload;
}
