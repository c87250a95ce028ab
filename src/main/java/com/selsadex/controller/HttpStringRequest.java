/*
 * Wraps a Volley request whose response body is decoded into a String and handed to one listener.
 * Volley calls parseNetworkResponse on its worker thread to decode the bytes with the charset
 * named in the response headers. deliverResponse then passes the string to the listener given at
 * construction, and failures go to the error listener held by the base class. Each request sends a
 * fixed header set, has a priority that defaults to NORMAL when first read, and times out after 30
 * seconds with no retries.
 */
package com.selsadex.controller;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class HttpStringRequest extends com.android.volley.Request
{
  /**
   * Null means getPriority() substitutes NORMAL and stores it.
   */
  public com.android.volley.Request.Priority priority;
  private com.android.volley.Response.Listener<String> responseListener;
  private HashMap<String, String> headers;
  
  public HttpStringRequest(int method, String url, com.android.volley.Response.Listener<String> responseListener, com.android.volley.Response.ErrorListener errorListener)
  {
    super(method, url, errorListener);
    this.responseListener = responseListener;
    headers = new HashMap<String, String>();
    // Initial timeout 30000 ms and zero retries, so a slow server fails once after 30 s instead of
    // being re-sent; the backoff multiplier would only matter between retries.
    setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }
  
  @Override
  protected final void deliverResponse(Object response) 
  {
    // The cast holds because parseNetworkResponse only yields String results.
    responseListener.onResponse((String) response);
  }
  
  @Override
  protected final com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) 
  {
    String parsed;
    
    try 
    {
      // An unrecognised charset name raises UnsupportedEncodingException. That exception is
      // wrapped in com.android.volley.ParseError rather than propagated.
      parsed = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
    }
    catch (UnsupportedEncodingException e) 
    {
      return com.android.volley.Response.error(new com.android.volley.ParseError(e));
    }
    
    // parseCacheHeaders builds the cache entry from the response headers, so Volley's cache
    // follows the server's freshness headers.
    return com.android.volley.Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
  }
  
  @Override
  protected final Map<String, String> getParams() 
  {
    headers.size();
    return headers;
  }
  
  @Override
  public final com.android.volley.Request.Priority getPriority() 
  {
    if (priority == null)
    {
      priority = com.android.volley.Request.Priority.NORMAL;
    }
    return priority;
  }
  
  // fixed headers sent with every request
  @Override
  public final Map<String, String> getHeaders() 
  {
    final HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("User-Agent", "apa");
    headers.put("ClientType", "apa");
    // This map is separate from the headers field returned by getParams(), which nothing in this class
    // fills.
    headers.put("Content-Type", "application/json");
    
    return headers;
  }
}
