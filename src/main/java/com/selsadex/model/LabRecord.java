package com.selsadex.model;

/**
 * A service type (the service_type table): its name, description and images.
 */
public class LabRecord {
	public int serviceTypeId;
	public String serviceTypeName;
	public String description;
	public String backgroundImage;
	public String foregroundImage;
	public String url;
	public int isStdService;
	public String lastTimestamp;
	public int isDeleted;
}
