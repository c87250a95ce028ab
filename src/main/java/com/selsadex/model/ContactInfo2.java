/*
 * Plain holder of a contact's name, phone, email, address and notes text.
 */
package com.selsadex.model;

public class ContactInfo2 {
	public String name, phone, email, address, notes;
}
