/*
 * Maps raw status strings onto the three labels that parse can return; DOWNLOADED is defined here,
 * but parse never returns it.
 */
package com.fenvivik.mobility.models;

public class RegistrationStatus {

	public static final String  NEW    = "New";
	public static final String  COMPLETE       = "Completed";
	public static final String  IN_PROGRESS   = "In Progress";
	public static final String  DOWNLOADED = "Downloaded";
	
	/**
	 * Case is ignored, so "PASSED" and "Failed" give COMPLETE and "browsed" gives IN_PROGRESS,
	 * while null or any other value falls back to NEW.
	 */
	public static String parse(String rawStatus) {
		String result = NEW;
	    if (rawStatus == null) {
	    	return result;
	    }
	    
	    String status = rawStatus.toLowerCase();
	    
	    if (status.equals("passed") ||
	        status.equals("completed") ||
	        status.equals("failed")) {
	      result = COMPLETE;
	    } else if (status.equals("incomplete") ||
	        status.equals("browsed")) {
	      result = IN_PROGRESS;
	    }  	    
	    
	    return result;
	}
}
