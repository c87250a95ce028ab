/*
 * Checks whether the app store lists a different version of this app. VersionFetchTask downloads
 * the store listing page in the background and hands the HTML to the context, which must implement
 * StringListener. isUpdateAvailable then finds the version text in that HTML and compares it with
 * the installed version name. Any difference counts as an update, not only a higher number, and
 * any failure counts as no update.
 */
package com.selsadex.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.selsadex.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateChecker  {
    Context context;
	private final String methodName = "getForceUpdate";

    public UpdateChecker(Context context) {
        this.context = context;
    }
    
    public final class VersionFetchTask extends AsyncTask<String, Void, String> {
    	
    	   private StringListener listener;
    	   
    	   
		   @Override
		   protected String doInBackground(String... params) {
			   // params[0] is the application id; the page text, or an empty string after a
			   // failure, goes to onPostExecute.
			   return fetchPage("https://play.google.com/store/apps/details?id=" + params[0]);
		   }

		   @Override
		   protected void onPostExecute(String page) {
			   listener.onResult(page);
		   }

		   @Override
		   protected void onPreExecute() {
			   super.onPreExecute();
			   // The listener is taken from the context before the download starts, so a context
			   // that is not a StringListener throws ClassCastException there.
			   listener = ((StringListener)context);
		   }
    }
    
    static String fetchPage(String urlString) {
		String line = "";
		BufferedReader in = null;
		try {
		    URL url = new URL(urlString);

		    URLConnection urlconnection = url.openConnection();
		    urlconnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
		    in = new BufferedReader(new InputStreamReader(urlconnection.getInputStream()));
			String nextLine = null;
			do {
				nextLine = in.readLine();
				if (nextLine != null) {
					// Lines are joined without any line breaks between them.
					line = line + nextLine;
	    		} else {
	    			break;
	    		}
			} while(true);
		
		} catch (Exception e) {
			// Errors are only logged, and whatever text was read so far is returned.
			Logger.error("TAG", "Error in checking = " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
        return line;
	}
    
    public Boolean isUpdateAvailable(String appId, String response) {
    	
    	String remoteVersion = "",localVersion = "";
    	boolean needs2Update = false;
    
    	try
    	   {
    	       // The URL is only logged; the page text comes from the response argument.
    	       String url = "https://play.google.com/store/apps/details?id=" + appId;
    	       Logger.info("URl", url);
    	       String U = response;
    	       // Captures the text from softwareVersion"> up to the next <; for
    	       // softwareVersion">2.1.0</div the substring between > and < is 2.1.0.
    	       Pattern patternTBL = Pattern.compile("softwareVersion\">[^<]*</d");
    	       Matcher matcherTBL = patternTBL.matcher(U);
    	       // If nothing matches, group(0) throws and the catch returns false.
    	       matcherTBL.find();
    	       remoteVersion = matcherTBL.group(0).substring(matcherTBL.group(0).indexOf(">") + 1 , matcherTBL.group(0).indexOf("<"));
    	       Logger.info("VersionAvailble", remoteVersion);

    	       localVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    	       Logger.info("VersionActual", localVersion);

    	       // Only the remote text is trimmed; remote 2.1.0 against an installed 2.0.9 or 2.2
    	       // returns true either way.
    	       if(!remoteVersion.trim().equals(localVersion))
    	    	   needs2Update = true;
    	   }
    	   catch (Exception e) {
    	      needs2Update = false;
    	   }
    	   
    	return needs2Update;
    }
    
}
