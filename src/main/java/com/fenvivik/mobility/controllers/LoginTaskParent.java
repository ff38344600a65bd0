package com.fenvivik.mobility.controllers;

/**
 * Callbacks from login tasks. Error codes go to onLoginFailed; 0 matches no constant here.
 */
public interface LoginTaskParent {
	// Login succeeded; start loading the list of courses.
	public void onLoginSuccess(boolean registerWithGCM);
	// Login failed
	public void onLoginFailed(int errorCode);
	// Retrieving all the courses in the user's To Do List is finished
	public void onRetrieveCoursesFinished();
	// Error code for failed.
	public static final int ERROR_CODE_SERVER_INVALID_CREDENTIALS_OR_MOBILE_NOT_ENABLED = 1;
	public static final int ERROR_CODE_NO_NETWORK_CONNECTION_OFFLINE_LOGIN_FAILED = 2;
	public static final int ERROR_CODE_NO_SERVER_CONNECTION_OFFLINE_LOGIN_FAILED = 3;
}
