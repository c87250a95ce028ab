/*
 * Receives lookup results: a single address, or parsed parts with coordinates.
 */
package com.selsadex.controller;

public interface LocationCallback
{
  public void onAddressResolved(String address);
  public void onLocationResolved(String formattedAddress, String area, String city, String state, String lat, String lng, boolean isReverseGeocoded);
}
