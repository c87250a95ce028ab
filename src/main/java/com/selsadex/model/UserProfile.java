package com.selsadex.model;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures user details.
 */
public final class UserProfile {
   /**
    * Null until set.
    */
   public byte[] photo;

  public String email;
  public String maritalStatus;
  public String relation;
  public String gender;
  public String bloodGroup;
  public String firstName;
  public String lastName;
  public String middleName;
  public String cellPhone;
  String homePhone;
  public String street;
  public String city;
  public String state;
  public String zipCode;
  public String country;
  boolean registered;
  boolean active;
  /** The doctor has a photo on the server. */
  boolean dirty;
  /** Doctor fields of the doctor table, as read by MetropolisDatabase.getDoctors. */
  public String doctorId;
  public String userId;
  public String specializationId;
  public String specialization;
  public String code;
  public String workPhone;
  public String degree;

  /**
   * Starts empty. Nothing in this class adds to the list or notifies its entries.
   */
  private List<PropertyChangeListener> propertyListeners = new ArrayList<PropertyChangeListener>();

}
