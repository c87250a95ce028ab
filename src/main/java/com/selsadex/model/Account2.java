package com.selsadex.model;

/**
 * A lab or clinic account (the account table): name, address and contact.
 */
public class Account2 {
	public int accountId;
	public String accountName;
	public String street;
	public String area;
	/** The work phone number. */
	public String contactWork;
	public String email;
	public String website;
	public String isActive;
	public String country;
	public String state;
	public String city;
	public String zipcode;
	public String updatedDate;
	public String code;
	public long enterpriseId;
	public long accountCareTypeId;
	/** The code of the doctor's account an MRN belongs to, from the server. */
	public String doctorAccountCode;
}
