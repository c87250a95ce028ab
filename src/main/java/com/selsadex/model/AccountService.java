package com.selsadex.model;

/**
 * A service (test or health package) offered at a location (the account_services table). code is
 * the package code.
 */
public class AccountService {
	public String accountServiceId;
	public String serviceId;
	public String serviceName;
	public String serviceTypeId;
	public String description;
	public String notes;
	public String url;
	public String locationId;
	public String qosTypeId;
	public String lastTimestamp;
	public String sequenceNumber;
	public String isDeleted;
	public String code;
}
