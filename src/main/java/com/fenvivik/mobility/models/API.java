/*
 * Serves a SCORM 1.2 style runtime to JavaScript through the @JavascriptInterface methods, all
 * backed by one string map that the caller supplies and that is updated in place. LMSGetValue and
 * LMSSetValue read and write that map. LMSFinish hands the same map, with every value the course
 * set, to courseProgress.finished. The initialize, commit and error calls only log and return
 * fixed answers. The static helpers convert between HH:MM:SS[.ff] strings and seconds, and are
 * used when total and session times are built or added up.
 */
package com.fenvivik.mobility.models;

import android.webkit.JavascriptInterface;

import com.fenvivik.mobility.controllers.CourseLaunchActivity;
import com.fenvivik.mobility.helpers.Logx;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class API {

	//courseProgress will be called when LMSFinish is triggered
	private CourseLaunchActivity.CourseProgress courseProgress;
	private CourseLaunchActivity parent;
	
	/**
	 * The same map object the constructor receives, so whoever built the API sees every write the
	 * course makes.
	 */
	public Map<String, String> data;
	
	public static final String CMI_CORE_ENTRY = "cmi.core.entry";
	
	public static final String CMI_CORE_LESSON_MODE = "cmi.core.lesson_mode";
	
	public static final String CMI_CORE_CREDIT = "cmi.core.credit";
	
	public static final String CMI_CORE_LESSON_STATUS = "cmi.core.lesson_status";
	
	public static final String CMI_CORE_SCORE_RAW = "cmi.core.score.raw";
	
	public static final String CMI_CORE_SESSION_TIME = "cmi.core.session_time";
	
	public static final String CMI_CORE_TOTAL_TIME = "cmi.core.total_time";
	
	public static final String CMI_CORE_STUDENT_ID = "cmi.core.student_id";
	
	public static final String CMI_CORE_STUDENT_NAME = "cmi.core.student_name";
	
	public API(CourseLaunchActivity parent, Map<String, String> data, 
			CourseLaunchActivity.CourseProgress courseProgress) {
		
		this.parent = parent;
		this.data = data;
		this.courseProgress = courseProgress;
	}
	
	//used when coming back out of the course
	@JavascriptInterface
	public void triggerExitCourse()
	{
		parent.exitCourse();
	}
	
	@JavascriptInterface
	public String LMSInitialize(String initialize) {
		Logx.d("API", "API LMSInitialize(" + initialize + ") => true*");
		// The call always succeeds, and no state is set up or checked.
		return "true";
	}

	@JavascriptInterface
	public String LMSGetValue(String key) {
		// A key that is not in the map yields an empty string rather than null.
		String value = "";
		if (data.get(key) != null) {
			value = data.get(key);
		}
		
		// The _count keys are always computed from the keys present, so any stored value for them
		// is ignored. For example, keys cmi.interactions.0.id and cmi.interactions.2.result give
		// "3".
		if(key.equals("cmi.interactions._count")){
			value = Integer.toString(getInteractionsOrObjectivesCount("interactions"));
		} else if(key.equals("cmi.objectives._count")) {
			value = Integer.toString(getInteractionsOrObjectivesCount("objectives"));
		} else {
			Logx.d("API", "API LMSGetValue(" + key + ") => " + value);
		}
		
		return value;
	}
	
	/**
	 * Splits each key on dots and picks the keys whose second segment equals section. It returns
	 * the highest number found in their third segment plus one, or 0 when none match. Every key
	 * needs a second segment, and each matching key needs an integer third segment, or the split
	 * or parse throws.
	 */
	private int getInteractionsOrObjectivesCount(String section){
		
		int i = -1;
		int max = -1;
		
		Set<String> keyset = data.keySet();

		Iterator<String> iterator = keyset.iterator();
		
		while (iterator.hasNext()) {
			
			String key = iterator.next();
			String[] parts = key.split("\\.");
			
			if(parts[1].equals(section)){
				i = Integer.parseInt(parts[2]);
				max = Math.max(i, max);
			}
		}
		
		return max + 1;
		
	}

	@JavascriptInterface
	public String LMSSetValue(String key, String value) {
		Logx.d("API", "API LMSSetValue(" + key + ", " + value + ")");
		// There is no validation, and an existing key is overwritten.
		data.put(key, value);
		return "true";
	}

	@JavascriptInterface
	public String LMSCommit(String input) {
		Logx.d("API", "API LMSCommit(" + input + ") => true*");
		return "true";
	}
	
	@JavascriptInterface
	public String LMSFinish(String input) {
		Logx.d("API", "API LMSFinish(" + input + ") / data: " + data.toString());
		
		// The flag passed is always true, and the map is passed as is.
		courseProgress.finished(data, true);
		return "true";
	}

	@JavascriptInterface
	public String LMSGetLastError() {
		Logx.d("API", "API LMSGetLastError() => 0*");
		// All three error calls report "0" regardless of input.
		return "0";
	}

	@JavascriptInterface
	public String LMSGetErrorString(String input) {
		Logx.d("API", "API LMSGetErrorString() => 0*");
		return "0";
	}

	@JavascriptInterface
	public String LMSGetDiagnostic(String input) {
		Logx.d("API", "API LMSGetDiagnostic() => 0*");
		return "0";
	}
	
	/**
	 * Accepts hours of 2 to 4 digits, 2-digit minutes, and 2-digit seconds with at most two
	 * decimals, and returns -1 for any other shape. For example, "0001:30:05.5" gives 3600 + 1800
	 * + 5.5 = 5405.5.
	 */
	public static float timeToSec(String time) {

		int pos = time.indexOf(":");
		float sec = -1;
		if (pos != -1) {
			String hrs = time.substring(0, pos);
			if (hrs.length() <= 4 && hrs.length() >= 2) {
				float secs = Integer.parseInt(stripLeadingZeros(hrs)) * 3600;

				String s = time.substring(pos + 1);
				pos = s.indexOf(":");
				if (pos != -1) {
					String min = s.substring(0, pos);
					if (min.length() == 2) {
						secs += Integer.parseInt(stripLeadingZeros(min)) * 60;

						String s1 = s.substring(pos + 1);
						int decpos = s1.indexOf(".");
						if (decpos > -1) {
							String tens = s1.substring(0, decpos);
							if (tens.length() != 2) {
								return -1;
							}
							String fractional = s1.substring(decpos+1);
							if (fractional.length() >2) {
								return -1;
							}
							// Parses the whole seconds text including its fraction. "00.5" is
							// stripped to ".5", which Float.parseFloat reads as 0.5.
							secs += Float.parseFloat(stripLeadingZeros(s1));
						}
						else if (s1.length() == 2) {
							secs += Integer.parseInt(stripLeadingZeros(s1));
						}
						else {
							return -1;
						}
						sec = secs;
					}
				}
			}
		}
		return sec;
	}

	/**
	 * Removes leading '0' characters one at a time by recursion. It returns "0" for an empty or
	 * all-zero string, so the parse calls never receive "". For example, "007" gives "7" and "00"
	 * gives "0".
	 */
	public static String stripLeadingZeros(String numericStr) {
		if (numericStr.length() == 0) {
			numericStr = "0";
		} else if (numericStr.startsWith("0")) {
			numericStr = stripLeadingZeros(numericStr.substring(1));
		}
		return numericStr;
	}
	
	public static String formatFloatTime(float sec)
	{
		String time = formatTime(sec);
		// hundredths of a second
		Float hunds = (sec % 1) * 100;
		if (hunds != 0){
			// Hundredths are truncated and padded to two digits. For example, 5405.5 gives
			// "01:30:05" plus ".50", and a whole number of seconds gets no suffix.
			time += "." + (hunds < 10 ? "0" : "") + hunds.intValue();
		}
		
		return time;
	}

	/**
	 * Zero or negative input yields "00:00:00". Hours are not capped, so they may take more than
	 * two digits. For example, 5405.5 gives hrs 1, min floor(1805.5 / 60) = 30 and s 5, which is
	 * "01:30:05".
	 */
	public static String formatTime(float secs){
		String time = "00:00:00";
		
		if (secs > 0) {
			
			int hrs = Double.valueOf(Math.floor(secs / 3600)).intValue();
			int min = Double.valueOf(Math.floor((secs % 3600) / 60)).intValue();
			int s = Double.valueOf(Math.floor(secs % 60)).intValue();

			time = (hrs < 10 ? "0" : "") + hrs + ":";
			time += (min < 10 ? "0" : "") + min + ":";
			time += (s < 10 ? "0" : "") + s;
		}
		
		return time;
	}
	
	
}
