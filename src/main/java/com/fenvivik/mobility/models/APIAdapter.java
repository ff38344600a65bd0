/*
 * Declares the backend calls the app relies on: user sign-in, fetching available, specific and
 * pending-approval courses, eligibility checks, metrics, approval responses, registration sync and
 * device registration updates.
 */
package com.fenvivik.mobility.models;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public interface APIAdapter {

	User authenticateUser(String userId, String password, String domain) throws IOException;
	List<Registration> getAvailableCourses() throws JSONException, IOException;
	List<Registration> getSpecificCourse(long courseId) throws JSONException, IOException;
	String getEligibilityForCourseID(String courseID) throws JSONException, IOException;
	void sendMetrics(String metricsData);
	List<Approval> getCoursesForApproval() throws JSONException, IOException;
	String sendApprovalResponses(String input);
	Boolean syncRegistration(String registrations);
	boolean updateDeviceRegistration(String regInfo);
    }
