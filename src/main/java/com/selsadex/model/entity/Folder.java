package com.selsadex.model.entity;

/**
 * A blood bank found by the master search.
 */
public class Folder extends Element2 {
}
