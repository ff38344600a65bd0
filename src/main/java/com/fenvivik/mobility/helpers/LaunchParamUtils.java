/*
 * Turns an incoming push-notification Intent or a launch URL into a string map of launch
 * parameters, and reads or removes single entries of the map stored in Globals.
 * parseNotificationIntent and parseUri only build maps; the caller stores one with
 * Globals.setLaunchParams, after which the get and clear methods act on it. The clear methods
 * return the removed value, so an entry can be read and consumed in one call.
 */
package com.fenvivik.mobility.helpers;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

public class LaunchParamUtils {

	public static final String COMMAND_SOURCE = "command_source";
	public static final String COMMAND_SOURCE_NOTIFICATION = "command_source_notification";
	public static final String COMMAND_SOURCE_URL = "command_source_url";
	public static final String COMMAND = "command";
	public static final String COMMAND_GETCOURSE = "getcourse";
	public static final String COMMAND_CONFIGURE = "configure";
	public static final String COMMAND_LAUNCHCOURSE = "launchcourse";
	public static final String COMMAND_DOWNLOADCOURSE = "downloadcourse";
	
	public static final String DOMAIN = "domain";
	public static final String ENVIRONMENT = "environment";
	public static final String COURSE_ID = "id";
	public static final String USERNAME = "username";
	public static final String TOKEN = "token";
	public static final String RETURNURL = "returnurl";
	
	// Used with push notifications
	public static HashMap<String, String> parseNotificationIntent(Intent intent) {
		HashMap<String, String> launchParams = new HashMap<String, String>();
		// A notification always becomes a getcourse command with a notification source. Missing
		// extras are stored as null values, which HashMap allows.
		launchParams.put(COMMAND, COMMAND_GETCOURSE);
		launchParams.put(COMMAND_SOURCE, COMMAND_SOURCE_NOTIFICATION);
		launchParams.put(COURSE_ID, intent.getStringExtra("regID"));
        launchParams.put(USERNAME, intent.getStringExtra("uName"));
        return launchParams;
	}
	
	// Used with direct URL
	public static HashMap<String, String> parseUri(Uri inputUri) {
		HashMap<String, String> launchParams = new HashMap<String, String>();
		if (inputUri != null) {
			String query = inputUri.getEncodedQuery();
			// Replaces the empty map made above; a null Uri keeps that empty map and gets only the
			// source entry.
			launchParams = getParametersFromQuery(query);
			String host = inputUri.getHost();
			if (host != null) {
				launchParams.put(COMMAND, host);
			};
		};
		// Put last, so it overrides any command_source key given in the query.
		launchParams.put(COMMAND_SOURCE, COMMAND_SOURCE_URL);
		return launchParams;
	}
	private static HashMap<String, String> getParametersFromQuery(String query) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (query != null) {		
			// split query string into key/value pairs
			String[] nameValuePairs = query.split("&");
			for (String item : nameValuePairs) {
				try {
					// attempt to split each item value pair & decode both name &
					// value
					String[] pair = item.split("=");
					// Keys are lowercased with the English locale and values keep their case. For
					// a=b=c only b is stored, and a repeated key keeps its last value.
					for (int i = 0; i < pair.length; i++) {
						pair[i] = Uri.decode(pair[i]);
					};
					// add pair to map
					params.put(pair[0].toLowerCase(Locale.ENGLISH), pair[1]);
				} catch (Exception e) {
			        // Reached when an item has no '=' (for example flag, or an empty query), since
			        // pair[1] is then out of range. That item is dropped and the loop goes on.
			        System.out.println("No value for parameter");
				}
			};
		};
		return params;
	};
	
	public static String getCommand() {
		String value = Globals.getLaunchParams().get(COMMAND);
		// Returns "" rather than null when no command is set, so callers can compare it without a
		// null check.
		return (value != null ? value : "");
	}
	public static String clearCommand() {
		// Returns the removed value, or null if no command was present.
		return Globals.getLaunchParams().remove(COMMAND);
	}
	
	public static String getDomain() {
		return Globals.getLaunchParams().get(DOMAIN);
	}
	public static String clearDomain() {
		return Globals.getLaunchParams().remove(DOMAIN);
	}
	
	public static String getEnvironment() {
		return Globals.getLaunchParams().get(ENVIRONMENT);
	}
	public static String clearEnvironment() {
		return Globals.getLaunchParams().remove(ENVIRONMENT);
	}
	
	/**
	 * A course id is a number: any other value names no course and gives null.
	 */
	public static String getId() {
		String value = Globals.getLaunchParams().get(COURSE_ID);
		return (value != null && value.matches("[0-9]+") ? value : null);
	}
	public static String clearId() {
		return Globals.getLaunchParams().remove(COURSE_ID);
	}
	
	public static String getUsername() {
		return Globals.getLaunchParams().get(USERNAME);
	}
	public static String clearUsername() {
		return Globals.getLaunchParams().remove(USERNAME);
	}
	
	public static String getToken() {
		return Globals.getLaunchParams().get(TOKEN);
	}
	public static String clearToken() {
		return Globals.getLaunchParams().remove(TOKEN);
	}
	
	public static String getReturnURL() {
		return Globals.getLaunchParams().get(RETURNURL);
	}
	public static String clearReturnURL() {
		return Globals.getLaunchParams().remove(RETURNURL);
	}
	
	public static String getCommandSource() {
		return Globals.getLaunchParams().get(COMMAND_SOURCE);
	}
	public static String clearCommandSource() {
		return Globals.getLaunchParams().remove(COMMAND_SOURCE);
	}
	
	public static void put(String key, String value) {
		// Writes into the shared map, so a map must already be set.
		Globals.getLaunchParams().put(key, value);
	}
	
	public static void clearAll() {
		// Swaps in a new empty map rather than emptying the old one, so a reference taken earlier
		// from getLaunchParams keeps its entries.
		Globals.setLaunchParams(new HashMap<String, String>());
	}

}
