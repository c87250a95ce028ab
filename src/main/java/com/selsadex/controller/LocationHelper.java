/*
 * Resolves addresses and coordinates in three ways: reverse geocoding a device location with the
 * platform Geocoder, querying the Places autocomplete service, and fetching place details by
 * reference. GeocodeTask runs either lookup off the main thread. Its constructor casts the Context
 * to LocationCallback and stores it in the outer helper's listener field. reverseGeocode and
 * fetchPlaceDetails use that field to report parsed parts before onPostExecute reports the
 * returned string through onAddressResolved. The static helpers format stored preference values,
 * build a location request and check Play services availability.
 */
package com.selsadex.controller;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.selsadex.Logger;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NameValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationHelper
{
  /**
   * Written by every GeocodeTask constructor; because it lives on the outer helper, a second task
   * made from the same helper replaces the callback the first one reports to.
   */
  LocationCallback listener;
  
  public final class GeocodeTask extends AsyncTask<Void, Integer, String>
  {
    private Context context;
    private Location location;
    private boolean useLocation;
    private String reference;
    private boolean useReference;
    
    public GeocodeTask(Context context, Location location)
    {
      this.context = context;
      this.location = location;
      this.useLocation = true;
      // Throws ClassCastException unless the Context implements LocationCallback.
      listener = (LocationCallback) this.context;
    }
    
    public GeocodeTask(Context context, String reference)
    {
      this.context = context;
      this.reference = reference;
      this.useReference = true;
      listener = (LocationCallback) this.context;
    }
    
    @Override 
    protected final String doInBackground(Void... params) 
    {   
      // Runs on the AsyncTask worker thread, so onLocationResolved is called there; the reference
      // constructor leaves useLocation false, which selects fetchPlaceDetails.
      return (this.useLocation) ? reverseGeocode(context, location) : fetchPlaceDetails(reference);
    }
    
    @Override
    protected final void onPostExecute(final String result)
    {
      super.onPostExecute(result);
      // Runs on the main thread after doInBackground, so it always follows any onLocationResolved
      // call; the string is the address for a location lookup or "lat,lng" for a reference lookup,
      // and is empty after a network failure.
      listener.onAddressResolved(result);
    }
  }
  
  /**
   * @return a high accuracy request with a 5 s interval and a 1 s fastest interval
   */
  public static LocationRequest createLocationRequest() 
  {
    LocationRequest request = LocationRequest.create();
    request.setInterval(5000);
    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // The fastest interval caps how often updates are delivered when other requests produce
    // locations sooner than every 5 s.
    request.setFastestInterval(1000);
    return request;
  }
  
  /**
   * Joins the stored area, city and state; falls back to the stored address.
   * 
   * @param pref
   * @return formatted address
   */
  public static String formatAddress(final AppPreferences pref)
  {
    String formatted = "";
    final String area = pref.getString("AREA");
    final String city = pref.getString("CITY");
    final String state = pref.getString("STATE");
    
    if (area != null)
    {
      formatted += area + ", ";
    }
    
    if (city != null)
    {
      formatted += city + ", ";
    }
    
    if (state != null)
    {
      formatted += state;
    }
    
    // drop a trailing separator
    if (formatted.trim().length() > 0 && formatted.trim().lastIndexOf(",") == formatted.trim().length() - 1)
    {
      // Example: area "A" with no city or state gives "A, "; the trimmed text ends with a comma,
      // so it is cut at the last comma to "A". When state is present it ends the string and
      // nothing is cut.
      formatted = formatted.substring(0, formatted.lastIndexOf(","));
    }
    
    // formatted is never null here; this falls back to ADDRESS when the parts are missing or only
    // whitespace, returning that value as stored.
    if (formatted != null && formatted.trim().length() == 0)
    {
      formatted = pref.getString("ADDRESS");
    }
    
    return formatted;
  }
  
  /**
   * Queries the Places autocomplete service.
   * 
   * @param query
   * @return the predictions, or null if the request or the response could not be processed
   */
  public static ArrayList<NameValue> fetchPlacePredictions(final String query)
  {
    HttpsURLConnection connection = null;
    StringBuilder jsonResults = new StringBuilder();
   
    try 
    {
      String input;
      final String key = AppConstants.emptyTextC;

      // URLEncoder percent-encodes the query, e.g. "park street" becomes "park+street";
      // UnsupportedEncodingException is an IOException, so the catch below covers it.
      input = "&input=" + URLEncoder.encode(query, "utf8");
      final String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?sensor=false&key=" + key + "&components=country:in" + input;
      URL googlePlaces = new URL(url);
      connection = (HttpsURLConnection)googlePlaces.openConnection();
      
      final SSLContext sslContext = createTlsContext();
      if (sslContext != null)
      {
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
      }
      
      // getInputStream sends the request and throws IOException on an HTTP error status, so only
      // successful bodies are read.
      InputStreamReader in = new InputStreamReader(connection.getInputStream());
      int read;
      char[] buff = new char[1024];
      
      while ((read = in.read(buff)) != -1) 
      {
        jsonResults.append(buff, 0, read);
      }
    } 
    catch (MalformedURLException e) 
    {
      Logger.log("UserLocationUtil", "Error processing Places API URL");
      return null;
    } 
    catch (IOException e) 
    {
      Logger.log("UserLocationUtil", "Error connecting to Places API");
      return null;
    } 
    finally 
    {
      // The finally also runs on the early returns, so the connection is released on every path.
      if (connection != null)
      {
        connection.disconnect();
      }
    }
    
    // Null is returned when the body is not JSON or has no predictions array; if an element lacks
    // description or reference, the items added before it are kept, e.g. a failure on the third
    // element returns a list of two.
    ArrayList<NameValue> resultList = null;
    
    try 
    {
      JSONObject jsonObj = new JSONObject(jsonResults.toString());
      JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
      
      resultList = new ArrayList<NameValue>(predsJsonArray.length());
      
      for (int i = 0; i < predsJsonArray.length(); i++) 
      {
        NameValue nameValue = new NameValue();
        // key holds the text to show; value holds the reference that fetchPlaceDetails accepts.
        nameValue.key = predsJsonArray.getJSONObject(i).getString("description");
        nameValue.value = predsJsonArray.getJSONObject(i).getString("reference");
        resultList.add(nameValue);
      }
    } 
    catch (JSONException e) 
    {
      Logger.log("UserLocationUtil", "Cannot process JSON results");
    }
    
    return resultList;
  }
  
  /**
   * 
   * @param activity
   * @return true if play services is available, false otherwise
   */
  public static boolean isPlayServicesAvailable(final Activity activity)
  {
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    return (status == ConnectionResult.SUCCESS);
  }
  
  /**
   * 
   * @param pref
   * @return city, else state, else the stored address
   */
  public static String formatCityOrState(final AppPreferences pref)
  {
    String formatted = "";
    final String city = pref.getString("CITY");
    final String state = pref.getString("STATE");
    
    // City takes precedence even when it is "", which then leads to the ADDRESS fallback below
    // instead of using the state.
    if (city != null)
    {
      formatted += city;
    }
    else if (state != null)
    {
      formatted += state;
    }
    
    if (formatted != null && formatted.trim().length() == 0)
    {
      formatted = pref.getString("ADDRESS");
    }
    
    return formatted;
  }
  
  /**
   * @return a TLS context using the app's trust managers, or null if it could not be set up
   */
  private static SSLContext createTlsContext()
  {
    TrustManager[] trustManagers = AppUtils.getTrustManagers();
    
    try 
    {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key managers and a null random source let the installed providers supply defaults; on
      // failure null is returned and callers keep the connection's default socket factory.
      sslContext.init(null, trustManagers, null);
      return sslContext;
    } 
    catch (NoSuchAlgorithmException e) 
    {
      e.printStackTrace();
    } 
    catch (KeyManagementException e) 
    {
      e.printStackTrace();
    }
    
    return null;
  }
  
  /**
   * @return the non-null parts joined with ", "
   */
  private static String joinParts(final String... parts)
  {
    StringBuilder sb = new StringBuilder();
    
    for (String part : parts)
    {
      if (part != null)
      {
        // The separator goes before every kept part but the first, so nulls never leave doubled or
        // trailing commas: ("A", null, "C") gives "A, C".
        if (sb.length() > 0)
        {
          sb.append(", ");
        }
        sb.append(part);
      }
    }
    
    return sb.toString();
  }
  
  /**
   * 
   * @param context
   * @param location
   * @return address
   */
  public final String reverseGeocode(Context context, Location location)
  {
    String address = "";
    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
    
    double lat = location.getLatitude();
    double lng = location.getLongitude(); 
     
    List<Address> addresses = null;
    
    try 
    {
      // Asks for at most one result; latitude outside -90..90 or longitude outside -180..180
      // raises IllegalArgumentException, and a backend failure raises IOException; both return ""
      // without calling the listener.
      addresses = geocoder.getFromLocation(lat, lng, 1);
    } 
    catch (IOException ex) 
    {
      return address;
    }
    catch (IllegalArgumentException ex)
    {
      return address;
    }
    
    if (addresses != null && addresses.size() > 0) 
    {
        
      Address addr = addresses.get(0);
        
      // A maximum index above 0 means several address lines, so the parts are joined; with a
      // single line that line is used whole.
      if (addr.getMaxAddressLineIndex() > 0)
      {
        address = joinParts(addr.getSubLocality(), addr.getLocality(), addr.getAdminArea());
      }
      else
      {
        address = addr.getAddressLine(0);
      }
      
      if (listener != null)
      {
        // Coordinates come from the returned Address rather than the input Location and are sent
        // as text; true marks a reverse geocode.
        listener.onLocationResolved(address, addr.getSubLocality(), addr.getLocality(), addr.getAdminArea(), "" + addr.getLatitude(), "" + addr.getLongitude(), true);
      }
    }
    
    return address;
  }
  
  /**
   * Looks up a place by its reference.
   * 
   * @param reference
   * @return "lat,lng" of the place, or an empty string
   */
  public final String fetchPlaceDetails(final String reference)
  {
    HttpsURLConnection connection = null;
    StringBuilder jsonResults = new StringBuilder();
    
    try 
    {
      final String apiKey = AppConstants.emptyTextC;
      StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/details/json?");
      sb.append("reference=" + reference);
      sb.append("&sensor=true");
      sb.append("&key=" + apiKey);
      URL url = new URL(sb.toString());
      connection = (HttpsURLConnection)url.openConnection();
      
      final SSLContext sslContext = createTlsContext();
      
      if (sslContext != null)
      {
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
      }
      
      InputStreamReader in = new InputStreamReader(connection.getInputStream());
      int read;
      char[] buff = new char[1024];
      
      while ((read = in.read(buff)) != -1) 
      {
        jsonResults.append(buff, 0, read);
      }
    } 
    catch (MalformedURLException e) 
    {
      Logger.log("UserLocationUtil", "Error processing Places API URL");
      // Network and URL failures return "" without calling the listener, unlike JSON failures
      // below, which still report what was parsed.
      return "";
    } 
    catch (IOException e) 
    {
      Logger.log("UserLocationUtil", "Error connecting to Places API");
      return "";
    } 
    finally 
    {
      if (connection != null) 
      {
        connection.disconnect();
      }
    }
    
    // These are what the listener gets for any field the response lacks.
    String lat = "", lng = "", coordinates = "";
    String formattedAddress = null, subLocality = null, locality = null, administrativeArea = null;
    
    try 
    {
      JSONObject jsonObj = new JSONObject(jsonResults.toString());
      String status = jsonObj.getString("status");
      
      // A status other than OK skips parsing, so the listener gets the defaults and "" is
      // returned; a missing status throws and is caught below with the same outcome.
      if (status != null && status.equalsIgnoreCase("OK") && jsonObj.has("result")) 
      {
        JSONObject responseObj = jsonObj.getJSONObject("result");
        
        if (responseObj.has("geometry")) 
        {
          final JSONObject geometryObj = responseObj.getJSONObject("geometry");
          final JSONObject locationObj = geometryObj.getJSONObject("location");
          // toString keeps the numbers as JSON gives them, e.g. lat 12.97 and lng 77.59 give
          // "12.97,77.59"; a geometry without location throws and skips the remaining fields.
          lng = locationObj.get("lng").toString();
          lat = locationObj.get("lat").toString();
          coordinates = lat + "," + lng;
        }
        
        if (responseObj.has("formatted_address")) 
        {
          formattedAddress = responseObj.getString("formatted_address");
        }
       
        if (responseObj.has("address_components")) 
        {
          final JSONArray addressElemsArr = responseObj.getJSONArray("address_components");
          boolean isSubLocalityLookupComplete = false;
          
          for (int i = 0; i < addressElemsArr.length(); i++) 
          {
            JSONObject addressComponentObj = addressElemsArr.getJSONObject(i);
            // Only the first entry of each component's types array is examined.
            String type = addressComponentObj.getJSONArray("types").getString(0);
            String val = addressComponentObj.getString("long_name");
            
            // a "sublocality_level_*" entry wins over a plain "sublocality"
            if (!isSubLocalityLookupComplete)
            {
              // Trace: components sublocality "A", sublocality_level_1 "B", sublocality "C" give
              // "B": "A" is held until the level entry locks the value, and "C" is then ignored.
              if (type.contains("sublocality_level"))
              {
                subLocality = val;
                isSubLocalityLookupComplete = true;
              }
              else if (type.equalsIgnoreCase("sublocality"))
              {
                subLocality = val;
              }
            }
            
            // The first locality or administrative_area_level_2 in the array wins, while the last
            // administrative_area_level_1 wins for the area.
            if (type.equalsIgnoreCase("locality") || type.equalsIgnoreCase("administrative_area_level_2")) 
            {
              if (locality == null)
              {
                locality = val;
              }
            }
            else if (type.equalsIgnoreCase("administrative_area_level_1")) 
            {
              administrativeArea = val;
            }
          }
        }
      }
    } 
    catch (JSONException e) 
    {
      Logger.log("UserLocationUtil", "Cannot process JSON results");
    }
    
    if (listener != null)
    {
      // Also called after a JSON failure, with whatever was parsed before it; false marks a place
      // lookup.
      listener.onLocationResolved(formattedAddress, subLocality, locality, administrativeArea, lat, lng, false);
    }
    
    return coordinates;
  }
}
