package com.selsadex.model;

/**
 * A contact of an account service (the account_service_contact table).
 */
public class AccountServiceContact {
	public String accountServiceContactId;
	public String contact;
	public String telecomUseCodeId;
	public String telecomEquipmentTypeId;
	public int isPrimary;
	public String accountServiceId;
	public String isDeleted;
	public String lastTimestamp;
}
