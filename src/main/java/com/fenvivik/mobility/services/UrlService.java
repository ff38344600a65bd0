/*
 * Builds the server endpoint URLs for login, course lists, approvals, devices and eligibility,
 * starting from either a full URL or a bare domain name.
 */
package com.fenvivik.mobility.services;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlService {
	
	private static final String TAG = "UrlService";
	
	@Inject
	Preferences preferences;

	public String getAuthenticationUrl(String domain) {
		return buildFor(domain) + "/user";
	}

	/**
	 * A non-negative regId asks for that one course and skips the type filters. Otherwise type
	 * parameters are added: for example, mobileCourseSupport false and docSupport true give
	 * "/learning?type=Mobile+Course&type=Document". Every branch starts the query string with "?",
	 * so the language parameter is joined with "&".
	 */
	public String getAvailableCoursesUrl(String domain, boolean mobileCourseSupport, boolean docSupport, boolean langSupport, long regId) {
		String url = getResultsUrl(domain);
		if (regId >= 0) {
			url += "?courseID="+regId;
		} else {
			if (mobileCourseSupport) {
				url += "?type=SCORM";
			} else {
				url += "?type=Mobile+Course";
			}
			if (docSupport) {
				url += "&type=Document";
			}
		}
		if (langSupport) {
			url += "&lang="+ Globals.getLangCode();
		}
		Logx.d(TAG, "getAvailableCoursesUrl: " +url);
		return url;
	}

	public String getApprovalsUrl(String domain, boolean langSupport) {
		String url = buildFor(domain) + "/approvals";
		if (langSupport) {
			url += "?lang="+Globals.getLangCode();
		}
		Logx.d(TAG, "getApprovalsUrl: " +url);
		return url;
	}
	
	public String getApprovalsPostUrl(String domain) {
		String url = buildFor(domain) + "/approvals";
		Logx.d(TAG, "getApprovalsPostUrl: " +url);
		return url;
	}
	
	public String getDevicesPostUrl(String domain) {
		String url = buildFor(domain) + "/devices";
		Logx.d(TAG, "getDevicesPostUrl: " +url);
		return url;
	}
	
	public String getEligiblityUrl(String domain, String courseGuid) {
		return buildFor(domain) + "/eligibility/"+courseGuid;
	}

	public String getResultsUrl(String domain) {
		return buildFor(domain) + "/learning";
	}

	protected String buildFor(String domain) {
		if(isUrl(domain)) {
			return cleanUrl(domain);
		} else {
			return String.format("%s/%s", preferences.getBaseEnvironmentUrl(), domain);
		}
	}
	
	private String cleanUrl(String url) {
		return url.replaceAll("[\\/]*$", "");
	}

	/**
	 * The URL constructor rejects strings that have no protocol or an unknown one, so bare domain
	 * names return false.
	 */
	public static boolean isUrl(String domain) {
		try {
			new URL(domain);
		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}

}
