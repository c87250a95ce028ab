package com.selsadex.model;

/**
 * A feature line of a lab service or health package (the service_feature table). Top-level
 * features have parentServiceFeatureId 0.
 */
public class ServiceFeature {
	public String serviceFeatureId;
	public String serviceId;
	public String keyFeature;
	public String mediaContent;
	public int isMediaContent;
	public String lastTimestamp;
	public int isDeleted;
	public long parentServiceFeatureId;
	public long sequenceNumber;
}
