package com.fenvivik.mobility.models;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Server operations for sign-in, course lists, approvals and syncing. Callers handle the IO and
 * JSON failures each method declares.
 */
public interface APIAdapter {

	User authenticateUser(String baseUrl, String userName, String password) throws IOException;
	List<Registration> getAvailableCourses() throws JSONException, IOException;
	List<Registration> getSpecificCourse(long regID) throws JSONException, IOException;
	String getEligibilityForCourseID(String courseID) throws JSONException, IOException;
	void sendMetrics(String ids);
	List<Approval> getCoursesForApproval() throws JSONException, IOException;
	String sendApprovalResponses(String input);
	Boolean syncRegistration(String registrations);
	boolean updateDeviceRegistration(String baseURL);
    }
