/*
 * Converts dates to and from strings. format and parse use a UTC pattern with no zone suffix,
 * while the display helpers use the default time zone. Every method builds a fresh
 * SimpleDateFormat per call, and the formatting methods return null for a null date. isSameDay and
 * authenticationDurationHasExpired build on these for comparisons.
 */
package com.fenvivik.mobility.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatHelper {
	
    public static final String nonScormDateFormat = "yyyy-MM-dd'T'HH:mm:ss";
    
    public static String format(java.util.Date date) {
    	return (date != null) ? getDateFormat().format(date) : null;
    }
    
    /**
     * Any exception from parsing is printed and null is returned, so callers must check for null.
     */
    public static Date parse(String date) {
        Date parsedDate = null;
	    try {
	        SimpleDateFormat df = getDateFormat();
	    	parsedDate = df.parse(date);
	    } catch(Exception e) {
	    	System.out.println("parse error: " + e.toString());
	    }
	    return parsedDate;
	}

	private static SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(nonScormDateFormat);
        // The pattern has no zone designator, so UTC is set explicitly for both formatting and
        // parsing.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
	}
	
	public static String formatShortDate(java.util.Date date) {
		
		String formattedDate = null;
		
		if (date != null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
			formattedDate = dateFormat.format(date);
		}
		
		return formattedDate;
	}

	public static String formatMediumDate(java.util.Date date) {
		
		String formattedDate = null;
		
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
			formattedDate = dateFormat.format(date);
		}
		
		return formattedDate;
	}
	
	public static String formatLongDate(java.util.Date date) {
		
		String formattedDate = null;
		
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy");
			formattedDate = dateFormat.format(date);
		}
		
		return formattedDate;
	}
	
	public static String formatTime(java.util.Date date) {
		
		String formattedDate = null;
		
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
			formattedDate = dateFormat.format(date);
		}
		
		return formattedDate;
	}
	
    public static boolean isSameDay (java.util.Date date1, java.util.Date date2) {
    	
    	boolean isSameDay = false;
    	
    	// The dates are compared as M/d/yyyy strings in the default time zone, so different times
    	// within one local day match; a null on either side gives false.
    	if (date1 != null && date2 != null) {
    		
    		String date1String = formatShortDate(date1);
    		String date2String = formatShortDate(date2);

    		if (date1String.equals(date2String)) {
    			isSameDay = true;
    		}
    	}
   	
    	return isSameDay;    	
    }

    /**
     * Compares the hours elapsed since responseDate with authenticationDuration: 90 minutes gives
     * 1.5, so a duration of 1 has expired, while equal values have not. A null date or a
     * non-positive duration counts as expired.
     */
    public static boolean authenticationDurationHasExpired (java.util.Date responseDate, int authenticationDuration) {
    	
    	boolean hasExpired = true;
    	
    	if (responseDate != null && authenticationDuration > 0) {
    		
    		long startTime = responseDate.getTime();
    		long endTime = new Date().getTime();
    		double duration = (double)(endTime - startTime) / 1000.0 / 60.0 / 60.0;
    		
    		if (duration > authenticationDuration) {
    			hasExpired = true;
    		} else {
    			hasExpired = false;
    		}
    	}
   	
    	return hasExpired;    	
    }

}
