package com.selsadex.controller;

import com.a.a.t;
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

/**
 * A JSON request whose body is either the JSON text or, when isMultipart is set, a multipart form.
 * The form holds the media part plus every top-level JSON field as a text part.
 */
public final class ApiRequest extends com.a.a.a.g {

    public com.a.a.l.a_2 priority;
    String authToken = "";
    String jsonBody = "";
    private String boundary = "examplecorp";
    private MultipartEntity multipartBody = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE , boundary, Charset.forName("UTF-8"));
    boolean isMultipart = false;
    DataSource mediaPart = null;
    private com.a.a.n.b<JSONObject> responseListener;

    public ApiRequest(int httpMethod, String url, JSONObject json, com.a.a.n.b<JSONObject> listener, com.a.a.n.a_2 errorListener) {
        super(httpMethod, url, json == null ? (String) null : json.toString(), listener, errorListener);
        this.responseListener = listener;
        if(json != null){
            jsonBody = json.toString();
        }
        // Default policy is 30000 ms with no retries. sendRequest overrides it.
        j = new com.a.a.d(30000, 0);
    }

    /**
     * A body that is not JSON is returned as an error wrapping the exception, not as a result.
     */
    protected com.a.a.n<JSONObject> a(com.a.a.i response) {
    	com.a.a.n result;
        try {
            String e = new String(response.b, com.a.a.a.d.a(response.c));
            result = com.a.a.n.a(new JSONObject(e), com.a.a.a.d.a(response));
        } catch (UnsupportedEncodingException ex) {
            result = com.a.a.n.a(new com.a.a.k(ex));
        } catch (JSONException ex) {
            result = com.a.a.n.a(new com.a.a.k(ex));
        }
        return result;
    }

    /**
     * The boundary in Content-Type must match the one given to multipartBody. Authorization
     * carries the raw token with no prefix and is omitted when the token is blank.
     */
    public Map<String, String> a() {
        HashMap headers = new HashMap();
        headers.put("clientType", "apa");

        if(!isMultipart){
            headers.put("Content-Type", "application/json");
        } else {
            headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);
        }
        
        if (authToken != null && authToken.trim().length() > 0) {
            headers.put("Authorization", authToken);
        }
        
        return headers;
    }

	protected void a(Object object) {
    	JSONObject response = (JSONObject) object;
       	responseListener.a(response);
	}

    /**
     * In multipart mode the content type comes from the entity itself, so it carries the same
     * boundary.
     */
    public String e() {
        return isMultipart ? multipartBody.getContentType().getValue() : super.e();
    }

    /**
     * On an IOException, only the bytes written before the failure are sent.
     */
    public byte[] f() {
        byte[] result;
        if(isMultipart){
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        try {
	            multipartBody.writeTo(bos);
	        } catch (IOException e) {
	            t.c("IOException writing to ByteArrayOutputStream");
	        }
	        result = bos.toByteArray();
        } else {
        	result = super.f();
        }
        return result;
    }
    

    /**
     * A null priority falls back to NORMAL.
     */
    public com.a.a.l.a_2 g() {
        if (priority == null) priority = com.a.a.l.a_2.NORMAL;
        return priority;
    }

    /**
     * mediaPart must be non-null. The media part is named by its MIME type. If jsonBody does not
     * parse, the error is swallowed and only the media part is sent. Nested values go as their
     * JSON text. Calling this twice adds every part twice.
     */
    public void buildMultipart(){
        ByteArrayBody byteArrayBody = new ByteArrayBody(mediaPart.getData(), mediaPart.getName());
        multipartBody.addPart(mediaPart.getMimeType(),byteArrayBody);
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);
            Iterator<String> keys = jsonObject.keys();

            while( keys.hasNext() ){
                String key = keys.next();
                String value = jsonObject.getString(key);

                multipartBody.addPart(key, new StringBody(value));
            }
        } catch (UnsupportedEncodingException e) {
            t.c("UnsupportedEncodingException");
        } catch(Exception ex){}
    }
    
}
