/*
 * Wraps one backend call as a Volley request whose reply is parsed into a JSON object. The body is
 * either the JSON text as given or, when a media part is attached, a multipart form built from
 * that media and the JSON's top-level fields. The caller sets authToken, mediaPart and
 * isMultipart, then calls buildMultipart before the request is queued, because getBody and
 * getBodyContentType read the entity that call fills. getHeaders picks the Content-Type from the
 * same isMultipart flag, so the flag and the built entity must agree.
 */
package com.selsadex.controller;

import com.android.volley.VolleyLog;
import com.selsadex.callback.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest extends com.android.volley.toolbox.JsonRequest {

    public com.android.volley.Request.Priority priority;
    String authToken = "";
    String jsonBody = "";
    private String boundary = "examplecorp";
    /**
     * The entity shares the boundary field with the Content-Type header built in getHeaders; if
     * the two differed, the server could not split the parts.
     */
    private MultipartEntity multipartBody = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE , boundary, Charset.forName("UTF-8"));
    /**
     * Read on every call to getHeaders, getBodyContentType and getBody, so it must be set before
     * the request is queued.
     */
    boolean isMultipart = false;
    DataSource mediaPart = null;
    private com.android.volley.Response.Listener<JSONObject> responseListener;

    public ApiRequest(int httpMethod, String url, JSONObject json, com.android.volley.Response.Listener<JSONObject> listener, com.android.volley.Response.ErrorListener errorListener) {
        // A null JSON object is passed on as a null body instead of calling toString on it.
        super(httpMethod, url, json == null ? (String) null : json.toString(), listener, errorListener);
        this.responseListener = listener;
        if(json != null){
            // The body text is kept so buildMultipart can parse the fields again later.
            jsonBody = json.toString();
        }
        // Thirty-second timeout with zero retries; ApiRequests.sendRequest replaces this policy
        // after construction.
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    protected com.android.volley.Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
    	com.android.volley.Response result;
        try {
            // Decodes the bytes with the charset named in the response headers, or Volley's
            // default when none is given.
            String e = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
            // The cache entry comes from the response headers, so Volley's normal caching rules
            // apply to these replies.
            result = com.android.volley.Response.success(new JSONObject(e), com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException ex) {
            result = com.android.volley.Response.error(new com.android.volley.ParseError(ex));
        } catch (JSONException ex) {
            result = com.android.volley.Response.error(new com.android.volley.ParseError(ex));
        }
        return result;
    }

    public Map<String, String> getHeaders() {
        HashMap headers = new HashMap();
        headers.put("clientType", "apa");

        if(!isMultipart){
            headers.put("Content-Type", "application/json");
        } else {
            headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);
        }
        
        // A null, empty or blank token adds no Authorization header; a token is sent as is, with
        // no scheme prefix.
        if (authToken != null && authToken.trim().length() > 0) {
            headers.put("Authorization", authToken);
        }
        
        return headers;
    }

	protected void deliverResponse(Object object) {
    	JSONObject response = (JSONObject) object;
       	// The cast holds because parseNetworkResponse only produces JSONObject results on success.
       	responseListener.onResponse(response);
	}

    public String getBodyContentType() {
        // The multipart entity reports its own type including the boundary; otherwise the parent's
        // JSON type is used.
        return isMultipart ? multipartBody.getContentType().getValue() : super.getBodyContentType();
    }

    public byte[] getBody() {
        byte[] result;
        if(isMultipart){
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        try {
	            // Writes each added part with its boundaries into memory; on IOException only a
	            // log line is written and the bytes written so far are sent.
	            multipartBody.writeTo(bos);
	        } catch (IOException e) {
	            VolleyLog.e("IOException writing to ByteArrayOutputStream");
	        }
	        result = bos.toByteArray();
        } else {
        	result = super.getBody();
        }
        return result;
    }
    

    public com.android.volley.Request.Priority getPriority() {
        // Falls back to NORMAL so a request created without a priority still has one when Volley
        // orders its queue.
        if (priority == null) priority = com.android.volley.Request.Priority.NORMAL;
        return priority;
    }

    public void buildMultipart(){
        // mediaPart must be non-null here; its bytes and name form the file part, and its MIME
        // type string is used as the part's field name.
        ByteArrayBody byteArrayBody = new ByteArrayBody(mediaPart.getData(), mediaPart.getName());
        multipartBody.addPart(mediaPart.getMimeType(),byteArrayBody);
        try {
            // Each top-level JSON field becomes a UTF-8 text part; values that are not strings are
            // sent in their text form.
            JSONObject jsonObject = new JSONObject(jsonBody);
            Iterator<String> keys = jsonObject.keys();

            while( keys.hasNext() ){
                String key = keys.next();
                String value = jsonObject.getString(key);

                multipartBody.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
            }
        } catch (UnsupportedEncodingException e) {
            VolleyLog.e("UnsupportedEncodingException");
        } catch(Exception ex){}
    }
    
}
