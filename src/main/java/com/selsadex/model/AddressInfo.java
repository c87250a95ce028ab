package com.selsadex.model;

import java.io.Serializable;

/**
 * Postal address of a family member: the street and the ids and names of city, state, zip code
 * and country. Serializable, as part of PatientRegistration.
 */
public class AddressInfo implements Serializable {
	public String street;
	public String cityId;
	public String cityName;
	public String stateId;
	public String stateName;
	public String zipcodeId;
	public String zipcodeName;
	public String countryId;
	public String countryName;
}
