package com.fenvivik.mobility.services;

import com.fenvivik.mobility.models.API;
import com.fenvivik.mobility.models.Registration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body that APIAdapter.syncRegistration posts to the results URL: the registration id
 * with its status, score, completion date and total time. An unset score, a missing completion
 * date and a missing total time are left out.
 */
public class RegistrationJSONBuilder {

	public String convertToJSON(Registration registration) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", registration.registrationId);
			json.put("status", registration.status);
			if (registration.score != null && registration.score != Registration.SCORE_UNSET) {
				json.put("score", registration.score);
			}
			json.put("completionDate", registration.getFormattedCompletionDate());
			if (registration.totalTime != null && registration.totalTime > 0) {
				// SCORM time, e.g. 3725 seconds give "01:02:05".
				json.put("totalTime", API.formatFloatTime(registration.totalTime));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json.toString();
	}
}
