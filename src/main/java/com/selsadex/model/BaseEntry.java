package com.selsadex.model;

public class BaseEntry implements java.io.Serializable {
 public BaseEntry(String s){}
}
