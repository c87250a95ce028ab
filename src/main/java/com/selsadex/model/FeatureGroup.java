package com.selsadex.model;

/**
 * A top-level feature of a health package: the heading its feature lines are grouped under.
 */
public class FeatureGroup {
	public String serviceFeatureId;
	public String keyFeature;
}
