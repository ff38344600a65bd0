/*
 * Converts Dates to and from UTC text in the fixed ISO_8601_FORMAT pattern, returning null instead
 * of throwing.
 */
package com.fenvivik.mobility.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper class to format/parse Date objects.  For now, it's just using the
 * static ISO-8601 format.
 */
public class GeoDateFormat {

    public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    
    public static String format(Date date) {
    	return (date != null ? getDateFormat().format(date) : null);
    }
    
    public static Date parse(String strDate) {
    	Date result = null;
    	try {
    		// A null or non-matching string makes parse throw; the empty catch turns that into a
    		// null result.
    		result = getDateFormat().parse(strDate);
    	} catch (Exception e) {}
    	return result;
    }
    
    private static SimpleDateFormat getDateFormat() {
    	SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_8601_FORMAT);
    	// Without this, times would be written in the device's default zone while still ending in
    	// the literal Z.
    	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return dateFormat;
    }
}
