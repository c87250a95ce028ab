/*
 * Plain data holder of key, value, label and two integer fields.
 */
package com.selsadex.model;

public final class Option {
  public String key;
  public String value;
  public String label;
  public int flags;
  public int position;
}
