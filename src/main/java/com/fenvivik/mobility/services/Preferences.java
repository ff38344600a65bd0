package com.fenvivik.mobility.services;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.GeoGuiceApplication;

import java.util.Arrays;
import java.util.List;

/**
 * The user's settings, kept in the app's default SharedPreferences so that the preference screens
 * (settings, settings_for_approvals) read and write the same values. A null value removes its key.
 */
public class Preferences {

	private static final String USERNAME = "username";
	private static final String DOMAIN = "domain";
	private static final String DOMAIN_FROM_URL = "domainFromUrl";
	private static final String ENVIRONMENT_URL_FROM_URL = "environmentUrlFromUrl";
	// The key of the chosen environment; the preference screen settings.xml edits it.
	private static final String ENVIRONMENT = "environment";
	private static final String LAST_TOKEN = "lastToken";
	private static final String USER_AUTH_REQUIRED = "userAuthRequired";
	private static final String AUTHENTICATION_DURATION = "authenticationDuration";
	private static final String LAST_RESPONSE_DATE = "lastResponseDate";
	private static final String LMS_NAME = "lmsName";
	private static final String LMS_VERSION = "lmsVersion";
	// settings_for_approvals.xml edits the same key.
	private static final String APPROVALS_INDICATOR_DAYS = "approvalsIndicatorDays";

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(GeoGuiceApplication.getContext());
	}

	private Resources resources() {
		return GeoGuiceApplication.getContext().getResources();
	}

	private List<String> environmentKeys() {
		return Arrays.asList(resources().getStringArray(R.array.environment_keys));
	}

	private String getString(String key) {
		return preferences().getString(key, null);
	}

	private boolean hasString(String key) {
		String value = getString(key);
		return value != null && value.length() > 0;
	}

	private void putString(String key, String value) {
		if (value == null) {
			preferences().edit().remove(key).commit();
		} else {
			preferences().edit().putString(key, value).commit();
		}
	}

	public boolean hasUsername() {
		return hasString(USERNAME);
	}

	public String getUsername() {
		return getString(USERNAME);
	}

	public void setUsername(String username) {
		putString(USERNAME, username);
	}

	public boolean hasDomain() {
		return hasString(DOMAIN);
	}

	public String getDomain() {
		return getString(DOMAIN);
	}

	public void setDomain(String domain) {
		putString(DOMAIN, domain);
	}

	public String getDomainFromUrl() {
		return getString(DOMAIN_FROM_URL);
	}

	public void setDomainFromUrl(String domain) {
		putString(DOMAIN_FROM_URL, domain);
	}

	public String getEnvironmentUrlFromUrl() {
		return getString(ENVIRONMENT_URL_FROM_URL);
	}

	public void setEnvironmentUrlFromUrl(String environmentUrl) {
		putString(ENVIRONMENT_URL_FROM_URL, environmentUrl);
	}

	/**
	 * The base URL of the chosen environment, from the environment_keys and environment_urls
	 * resources; null when no known environment is chosen.
	 */
	public String getBaseEnvironmentUrl() {
		int index = environmentKeys().indexOf(getBaseEnvironmentUrlKey());
		return index < 0 ? null : resources().getStringArray(R.array.environment_urls)[index];
	}

	public String getBaseEnvironmentUrlKey() {
		return getString(ENVIRONMENT);
	}

	/**
	 * Chooses the environment that the key names. A key that names no environment changes nothing.
	 */
	public void setBaseEnvironmentURLByKey(String key) {
		if (environmentKeys().contains(key)) {
			putString(ENVIRONMENT, key);
		}
	}

	public String getLastToken() {
		return getString(LAST_TOKEN);
	}

	public void setLastToken(String token) {
		putString(LAST_TOKEN, token);
	}

	/**
	 * True until a server says otherwise, so a first start asks for the password.
	 */
	public boolean getUserAuthRequired() {
		return preferences().getBoolean(USER_AUTH_REQUIRED, true);
	}

	public void setUserAuthRequired(Boolean userAuthRequired) {
		preferences().edit().putBoolean(USER_AUTH_REQUIRED, userAuthRequired).commit();
	}

	public void setAuthenticationDuration(Integer authenticationDuration) {
		preferences().edit().putInt(AUTHENTICATION_DURATION, authenticationDuration).commit();
	}

	public void setLastResponseDate(String lastResponseDate) {
		putString(LAST_RESPONSE_DATE, lastResponseDate);
	}

	public void setLmsName(String lmsName) {
		putString(LMS_NAME, lmsName);
	}

	public void setLmsVersion(String lmsVersion) {
		putString(LMS_VERSION, lmsVersion);
	}

	public boolean hasApprovalsIndicatorDays() {
		return hasString(APPROVALS_INDICATOR_DAYS);
	}

	public String getApprovalsIndicatorDays() {
		return getString(APPROVALS_INDICATOR_DAYS);
	}

	public void setApprovalsIndicatorDays(String days) {
		putString(APPROVALS_INDICATOR_DAYS, days);
	}

	/**
	 * On the first start no environment is chosen yet: the first one in environment_keys is.
	 */
	public void setDefaults() {
		if (!hasString(ENVIRONMENT)) {
			putString(ENVIRONMENT, environmentKeys().get(0));
		}
	}

	/**
	 * Forgets the token and asks for credentials again, so the next start goes to the login screen.
	 */
	public void resetAuthentication() {
		setLastToken(null);
		setUserAuthRequired(true);
	}
}
