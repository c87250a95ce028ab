/*
 * Plain data holder pairing an integer id with name, code and description.
 */
package com.selsadex.model;

public final class CodeItem {
  public int identifier;
  public String name;
  public String code;
  public String description;
}
