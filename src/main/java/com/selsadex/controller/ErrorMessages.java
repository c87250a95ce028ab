/*
 * Turns a Volley error into text for the user. Timeouts give an empty string, server and auth
 * failures take the error field from the response body, network failures give a fixed connectivity
 * message, and any other VolleyError has its message treated as a server message code.
 * messageForCode maps such codes to fixed messages with a generic fallback, and extractError reads
 * the body only for statuses 401, 404 and 422.
 */
package com.selsadex.controller;

import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Map;

public final class ErrorMessages {
    /**
     * error must be a TimeoutError, ServerError, AuthFailureError, NetworkError, NoConnectionError
     * or other VolleyError. Any other type fails the cast in the last branch. A null also reaches that branch and throws NullPointerException at getMessage.
     */
    public static String errorMessage(Object error) {
		String errorMsg = "";

		if (error instanceof TimeoutError) {
			// A timeout yields an empty string, the same result as an unhandled status in
			// extractError.
			errorMsg = "";
		} else if ((error instanceof ServerError) || (error instanceof com.android.volley.AuthFailureError)) {
			errorMsg = extractError(error);
		} else if ((error instanceof com.android.volley.NetworkError) || (error instanceof com.android.volley.NoConnectionError)) {
			// In Volley NoConnectionError extends NetworkError, so both reach this branch through
			// the first test.
			errorMsg = "No internet connectivity available";
		} else {
			// Server msgToClient codes arrive here as the message of a VolleyError created by the response
			// listeners.
			VolleyError exception = (VolleyError) error;
			errorMsg = messageForCode(exception.getMessage());
		}
		
		return errorMsg;
	}

	public static String messageForCode(String errorCode) {
		// Null and unmatched codes both keep this default; matching is on the whole string, so
		// "1400" gives the valid-data message while "9999" or " 1400" gives this text.
		String errorMsg = "An error occurred. Please try again in a while.";
		
		 if(errorCode != null) {
				if(errorCode.equals("1406")) { 
					errorMsg = "An error occured. Please try again in a while."; 
				} else if(errorCode.equals("1500")) { 
					errorMsg = "An error occured. Please try again in a while."; 
				} else if(errorCode.equals("1418")) {
					// This code maps to an empty string, so no message text results.
					errorMsg = "";  
				} else if(errorCode.equals("1400")) { 
					errorMsg = "Please enter valid data"; 
				} else if(errorCode.equals("1401")) { 
					errorMsg = "Please enter correct password."; 
				}  else if(errorCode.equals("1716")) { 
					errorMsg = "Already user exist."; 
				} else if(errorCode.equals("1406")) { 
					errorMsg = "Error in parsing data."; 
				} else if(errorCode.equals("1418")) { 
					errorMsg = "Insufficent data."; 
				} else if(errorCode.equals("1402")) { 
					errorMsg = "User does not exist."; 
				} else if(errorCode.equals("1702")) { 
					errorMsg = "Account does not exist."; 
				} else if(errorCode.equals("1204")) { 
					errorMsg = "There is no data to display."; 
				} else if(errorCode.equals("1713")) { 
					errorMsg = "Already logged in."; 
				} else if(errorCode.equals("1718")) { 
					errorMsg = "User name already exists. Please select a different user name."; 
				} else if(errorCode.equals("1404")) { 
					errorMsg = "Method not found."; 
				} else if(errorCode.equals("1730")) { 
					errorMsg = "User Already Exist."; 
				} else if(errorCode.equals("1403")) { 
					errorMsg = "Please select correct user to import this "; 
				} else if(errorCode.equals("1719")) { 
					errorMsg = "Please check user name and password"; 
				} else if(errorCode.equals("1743")) { 
					errorMsg = "Can not import health profile as patient's mobile number does not match with registered mobile in hospital"; 
				} else if(errorCode.equals("1744")) { 
					errorMsg = "Data already imported & updated in patient's profile"; 
				}
			}
		return errorMsg;
	}
    
    private static String extractError(Object error) {
    	 String errorMessage = "";
    	 // The cast holds because errorMessage calls this only for ServerError and
    	 // AuthFailureError.
    	 VolleyError volleyError = (VolleyError) error;
    	 com.android.volley.NetworkResponse response = volleyError.networkResponse;
		    
		 if(response != null) {
			 // 401 and 404 fall through to the 422 case, so all three read the body; any other
			 // status, or a missing response, gives an empty string.
			 switch(response.statusCode) {
			 	
			 	case 401:
			 	
			 	case 404:
			 
			 	case 422:
			 		
			 		try {
                        // The body is decoded with the platform default charset and parsed as a
                        // flat string map; a body that cannot be parsed lands in the catch, which
                        // uses the error's own message.
                        Map<String, String> result = new com.google.gson.Gson().fromJson(new String(response.data), new com.google.gson.reflect.TypeToken<Map<String, String>>() {
                        	
                        }.getType());
                            
                        // A parsed body without an error field, or a null result from an empty
                        // body, also falls back to the Volley message, which may be null.
                        if(result != null && result.containsKey("error")) {
                            errorMessage = result.get("error");
                        } else {
                            errorMessage = volleyError.getMessage();
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                        errorMessage = volleyError.getMessage();
                    }
                    break;
                default:
                    errorMessage = "";
                    break;
                }
        }
		
		return errorMessage;
    }	

}
