/*
 * Sends usage events through the injected APIAdapter's sendMetrics, each as one string naming the
 * event.
 */
package com.fenvivik.mobility.services;

import com.google.inject.Inject;
import com.fenvivik.mobility.models.APIAdapter;

/**
 * Usage events, each handed on to the server adapter's sendMetrics.
 */
public class MetricsService {

	@Inject
	public APIAdapter api;

	/**
	 * String concatenation turns a null id into "courseDownloaded:null" rather than failing.
	 */
	public void sendCourseDownloadedEvent(Long registrationId) {
		api.sendMetrics("courseDownloaded:" + registrationId);
	}

	public void sendCourseLaunchedEvent(Long registrationId) {
		api.sendMetrics("courseLaunched:" + registrationId);
	}

	public void sendAuthenticatedUserEvent() {
		api.sendMetrics("authenticatedUser");
	}
}
