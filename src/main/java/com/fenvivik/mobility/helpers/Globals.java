/*
 * Holds login, navigation and launch state that activities share for the life of the process.
 * Every static accessor goes through singleton(), which lazily creates one Globals instance, so
 * reads and writes from any class see the same fields. Nothing here saves or restores the values.
 * Flags such as the reload-on-resume ones are set by one screen and read by another, so the order
 * of set and read calls decides the outcome.
 */
package com.fenvivik.mobility.helpers;

import com.fenvivik.mobility.controllers.ApprovalsAdapter;
import com.fenvivik.mobility.controllers.AvailableCoursesAdapter;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;

import java.util.HashMap;

public class Globals {

	// ------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------
	private final int LOGIN_HTTP_TIMEOUT = 10000;
	/**
	 * Both timeouts are instance constants, read only through getLoginHttpTimeout and
	 * getGenericHttpTimeout, and each is 10000.
	 */
	private final int GENERIC_HTTP_TIMEOUT = 10000;
	
	/**
	 * Created on the first accessor call and reused after that.
	 */
	private static Globals globals = null;
	private boolean isInitialized = false;
	/**
	 * Held statically, these adapter references stay reachable until they are replaced or set to
	 * null.
	 */
	private AvailableCoursesAdapter availableCoursesListAdapter;
	private ApprovalsAdapter approvalListAdapter;
	private User currentUser;
	private boolean onlineAutomaticLogin = false;
	private boolean courseIsRunning = false;
	private boolean backSkipsLoginScreen = false;
	/**
	 * The three reload flags start true, so the first check on each screen asks for a load until
	 * something sets them false.
	 */
	private boolean reloadMyCoursesOnNextResume = true;
	private boolean reloadAvailableCoursesOnNextResume = true;
	private boolean reloadApprovalRequestsOnNextResume = true;
	private boolean nextApprovalShouldOpen = false;
	/**
	 * Empty rather than null until a setter runs, so reads before login return "".
	 */
	private String langCode = "";
	private String approvalsIndicatorDays = "";
	/**
	 * Null until setRegistrationToSyncForFinishedCourse runs.
	 */
	private Registration registrationToSyncForFinishedCourse;	
	private boolean shouldIgnoreSSLError = false;
	private String offlineLoginReason = "";
	/**
	 * Null until setLaunchParams runs. The LaunchParamUtils accessors read it directly and throw
	 * NullPointerException until LaunchParamUtils.clearAll or setLaunchParams gives it a map.
	 */
	private HashMap<String, String> launchParams;
	
	// ------------------------------------------------------------------------
	// Constructor (protected)
	// ------------------------------------------------------------------------
	protected Globals() {	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	private static Globals singleton() {
		if (globals == null) {
			globals = new Globals();
		}
		return globals;
	}
	
	public static int getLoginHttpTimeout() {
		// Read through the instance because the field is not static.
		return singleton().LOGIN_HTTP_TIMEOUT;
	}
	
	public static int getGenericHttpTimeout() {
		return singleton().GENERIC_HTTP_TIMEOUT;
	}

	public static boolean isInitialized() {
		return singleton().isInitialized;
	}

	public static void setIsInitialized(boolean isInitialized) {
		singleton().isInitialized = isInitialized;
	}
	
	public static boolean onlineAutomaticLogin() {
		return singleton().onlineAutomaticLogin;
	}
	
	public static void setOnlineAutomaticLogin(boolean onlineAutomaticLogin) {
		singleton().onlineAutomaticLogin = onlineAutomaticLogin;
	}
	
	public static boolean courseIsRunning() {
		return singleton().courseIsRunning;
	}

	public static void setCourseIsRunning(boolean courseIsRunning) {
		singleton().courseIsRunning = courseIsRunning;
	}

	public static boolean backSkipsLoginScreen() {
		return singleton().backSkipsLoginScreen;
	}

	public static void setBackSkipsLoginScreen(boolean backSkipsLoginScreen) {
		singleton().backSkipsLoginScreen = backSkipsLoginScreen;
	}

	public static boolean isReloadMyCoursesOnNextResume() {
		return singleton().reloadMyCoursesOnNextResume;
	}

	public static void setReloadMyCoursesOnNextResume(
			boolean reloadMyCoursesOnNextResume) {
		singleton().reloadMyCoursesOnNextResume = reloadMyCoursesOnNextResume;
	}

	public static boolean isReloadAvailableCoursesOnNextResume() {
		return singleton().reloadAvailableCoursesOnNextResume;
	}

	public static void setReloadAvailableCoursesOnNextResume(
			boolean reloadAvailableCoursesOnNextResume) {
		singleton().reloadAvailableCoursesOnNextResume = reloadAvailableCoursesOnNextResume;
	}

	public static boolean isReloadApprovalRequestsOnNextResume() {
		return singleton().reloadApprovalRequestsOnNextResume;
	}

	public static void setReloadApprovalRequestsOnNextResume(boolean reloadApprovalRequestsOnNextResume) {
		singleton().reloadApprovalRequestsOnNextResume = reloadApprovalRequestsOnNextResume;
	}

	public static boolean isNextApprovalShouldOpen() {
		return singleton().nextApprovalShouldOpen;
	}

	public static void setNextApprovalShouldOpen(boolean nextApprovalShouldOpen) {
		singleton().nextApprovalShouldOpen = nextApprovalShouldOpen;
	}

	public static AvailableCoursesAdapter getAvailableCoursesListAdapter() {
		return singleton().availableCoursesListAdapter;
	}

	public static void setAvailableCoursesListAdapter(
			AvailableCoursesAdapter availableCoursesListAdapter) {
		singleton().availableCoursesListAdapter = availableCoursesListAdapter;
	}

	public static ApprovalsAdapter getApprovalListAdapter() {
		return singleton().approvalListAdapter;
	}

	public static void setApprovalListAdapter(
			ApprovalsAdapter approvalListAdapter) {
		singleton().approvalListAdapter = approvalListAdapter;
	}

	public static String getLangCode() {
		return singleton().langCode;
	}

	public static void setLangCode(String langCode) {
		singleton().langCode = langCode;
	}

	public static String getApprovalsIndicatorDays() {
		return singleton().approvalsIndicatorDays;
	}

	public static void setApprovalsIndicatorDays(String approvalsIndicatorDays) {
		singleton().approvalsIndicatorDays = approvalsIndicatorDays;
	}

	public static boolean isShouldIgnoreSSLError() {
		return singleton().shouldIgnoreSSLError;
	}

	public static void setShouldIgnoreSSLError(boolean shouldIgnoreSSLError) {
		singleton().shouldIgnoreSSLError = shouldIgnoreSSLError;
	}

	public static String getOfflineLoginReason() {
		return singleton().offlineLoginReason;
	}

	public static void setOfflineLoginReason(String offlineLoginReason) {
		singleton().offlineLoginReason = offlineLoginReason;
	}

	public static User getCurrentUser() {
		return singleton().currentUser;
	}

	public static void setCurrentUser(User currentUser) {
		// Stores the reference itself, so later changes to that User object are seen by every
		// reader.
		singleton().currentUser = currentUser;
	}
	
	public static Registration getRegistrationToSyncForFinishedCourse() {
		return singleton().registrationToSyncForFinishedCourse;
	}

	public static void setRegistrationToSyncForFinishedCourse(
			Registration registrationToSyncForFinishedCourse) {
		singleton().registrationToSyncForFinishedCourse = registrationToSyncForFinishedCourse;
	}
	
	public static HashMap<String, String> getLaunchParams() {
		return singleton().launchParams;
	}
	
	public static void setLaunchParams(HashMap<String, String> launchParams) {
		// Keeps the given map itself, so later LaunchParamUtils put and clear calls change that
		// same map.
		singleton().launchParams = launchParams;
	}
}
