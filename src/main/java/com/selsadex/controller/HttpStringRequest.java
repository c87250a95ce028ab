package com.selsadex.controller;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class HttpStringRequest extends com.a.a.l
{
  /**
   * Null means g() substitutes NORMAL and stores it.
   */
  public com.a.a.l.a_2 priority;
  private com.a.a.n.b<String> responseListener;
  private HashMap<String, String> headers;
  
  public HttpStringRequest(int method, String url, com.a.a.n.b<String> responseListener, com.a.a.n.a_2 errorListener)
  {
    super(method, url, errorListener);
    this.responseListener = responseListener;
    headers = new HashMap<String, String>();
    j = new com.a.a.d(30000, 0);
  }
  
  @Override
  protected final void a(Object response) 
  {
    // The response handed in must be a String, or the cast throws ClassCastException.
    responseListener.a((String) response);
  }
  
  @Override
  protected final com.a.a.n<String> a(com.a.a.i response) 
  {
    String parsed;
    
    try 
    {
      // An unrecognised charset name raises UnsupportedEncodingException. That exception is
      // wrapped in com.a.a.k rather than propagated.
      parsed = new String(response.b, com.a.a.a.d.a(response.c));
    }
    catch (UnsupportedEncodingException e) 
    {
      return com.a.a.n.a(new com.a.a.k(e));
    }
    
    return com.a.a.n.a(parsed, com.a.a.a.d.a(response));
  }
  
  @Override
  protected final Map<String, String> d() 
  {
    headers.size();
    return headers;
  }
  
  @Override
  public final com.a.a.l.a_2 g() 
  {
    if (priority == null)
    {
      priority = com.a.a.l.a_2.NORMAL;
    }
    return priority;
  }
  
  // fixed headers sent with every request
  @Override
  public final Map<String, String> a() 
  {
    final HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("User-Agent", "apa");
    headers.put("ClientType", "apa");
    // This map is separate from the headers field returned by d(), which nothing in this class
    // fills.
    headers.put("Content-Type", "application/json");
    
    return headers;
  }
}
