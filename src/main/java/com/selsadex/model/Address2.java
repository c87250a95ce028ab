/*
 * Plain data holder for two address lines, a note and an integer kind.
 */
package com.selsadex.model;

public final class Address2 {
  public String line1;
  public String line2;
  public String note;
  public int kind;
}
