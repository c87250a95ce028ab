/*
 * Maps server error-code strings to messages for the user, falling back to a generic
 * server-communication message for any code not listed. getErrorMessage is static, so callers
 * reach it without the instance that getInstance creates lazily on its first call.
 */
package com.selsadex.model;

/**
 * Handles interpreting error code in server response. 
 */
public final class ServerErrorMapper {

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ServerErrorMapper(){
      
    }
	private static ServerErrorMapper instance = null;
	
	/**
	 * Singleton object creation.
	 * @return instance of ServerErrorMapper class
	 */
	public static ServerErrorMapper getInstance() {
		if (null == instance) {
			instance = new ServerErrorMapper();
		}
		return instance;
	}
	
	
	/**
	 * Gets the error message for the error code received from server.
	 * @param err - error received from server
	 * @return String - error message
	 */
	public static String getErrorMessage(String err) {
		// Returned for every code that matches no branch below.
		String errStr = "Error communicating with server. Please try after some time.";
		// err must not be null. Codes match exactly, so "1406 " with a trailing space gets the
		// fallback message.
		if (err.equals("1406")) {
			errStr = "An error occured. Please try again in a while.";
		}else if (err.equals("1500")) {
			errStr = "An error occured. Please try again in a while.";	
		}else if (err.equals("1418")) {
			errStr = "Insufficent data.";	
		}else if (err.equals("1400")) {
			errStr = "";	
		}else if (err.equals("1401")) {
			errStr = "Please enter correct password.";
		}else if (err.equals("1716")) {
			errStr = "Already user exist.";	
		}else if (err.equals("1418")) {
			errStr = "Insufficent data.";	
		}else if (err.equals("1402")) {
			errStr = "User does not exist.";	
		}else if (err.equals("1702")) {
			errStr = "Account does not exist.";
		}else if (err.equals("1204")) {
			errStr = "There is no data to display.";
		}else if (err.equals("1713")) {
			errStr = "Already logged in.";
		}else if (err.equals("1718")) {
			errStr = "User name already exists. Please select a different user name.";
		}else if (err.equals("1404")) {
			errStr = "Method not found.";
		}else if (err.equals("1730")) {
			errStr = "User Already Exist.";
		}
		else if (err.equals("1403")) {
			errStr = "Please select correct user to import this information ";
		}
		else if (err.equals("1111")) {
			errStr = "Record Already Exist.";
		}
		
		return errStr;
	}

}
