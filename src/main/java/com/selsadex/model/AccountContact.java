package com.selsadex.model;

/**
 * A contact (phone number or e-mail address) of an account (the account_contact table). The ids
 * are numeric strings.
 */
public class AccountContact {
	public String accountContactId;
	public String accountId;
	public String locationId;
	public String departmentId;
	public String description;
	public String contact;
	public String isPrimary;
	public String isDeleted;
	public String lastTimestamp;
}
