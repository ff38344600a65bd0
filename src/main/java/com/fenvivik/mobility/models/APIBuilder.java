/*
 * Builds the API for a course launch. The registration's suspend data, a JSON object, is unpacked
 * into the string map. Student id, name, total time, lesson mode, credit, entry and status are
 * then written over it according to the registration's state.
 */
package com.fenvivik.mobility.models;

import com.fenvivik.mobility.controllers.CourseLaunchActivity;
import com.fenvivik.mobility.helpers.Logx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIBuilder {

	public API build(CourseLaunchActivity parent, User user, Registration registration, 
			CourseLaunchActivity.CourseProgress courseProgress)
	{
		Map<String, String> data = transformToMap(registration.suspendData);
		API api = new API(parent, data, courseProgress);
		// These writes go through LMSSetValue, so they replace same-named keys restored from
		// suspend data, and each one is logged.
		api.LMSSetValue(API.CMI_CORE_STUDENT_ID, user.userId);
		api.LMSSetValue(API.CMI_CORE_STUDENT_NAME, user.name);
		if(registration.totalTime > 0)
		{
			// For example, a totalTime of 5405.5 is stored as "01:30:05.50". A total of zero or
			// less leaves any restored value in place.
			api.LMSSetValue(API.CMI_CORE_TOTAL_TIME, API.formatFloatTime(registration.totalTime));
		}
		
		if (registration.isComplete()) {
			api.LMSSetValue(API.CMI_CORE_LESSON_MODE, "review");
			api.LMSSetValue(API.CMI_CORE_CREDIT, "no-credit");
		} else {
			api.LMSSetValue(API.CMI_CORE_LESSON_MODE, "normal");
			api.LMSSetValue(API.CMI_CORE_CREDIT, "credit");
		}

		if (registration.isNotAttempted()) {
			// Only a not-attempted registration gets a status here, so other registrations keep
			// the status restored from suspend data.
			api.LMSSetValue(API.CMI_CORE_ENTRY, "ab-initio");
			api.LMSSetValue(API.CMI_CORE_LESSON_STATUS, "not attempted");
		} else {
			api.LMSSetValue(API.CMI_CORE_ENTRY, "resume");
		}

		return api;
	}
	
	/**
	 * Each value becomes its String.valueOf text. Null or empty input gives an empty map. A JSON
	 * error is logged, and the keys read before it are kept.
	 */
	private Map<String, String> transformToMap(String suspendData)
	{
		Map<String, String> map = new HashMap<String, String>();
		
		if(suspendData == null || suspendData.length() == 0) { return map; }
		
		try {
			JSONObject jsonObject = new JSONObject(suspendData);
			
			Iterator<String> iterator = jsonObject.keys();
			String key = null;
			while (iterator.hasNext()) {
				key = iterator.next();
				map.put(key, String.valueOf(jsonObject.get(key)));
			}
			
		} catch (JSONException e) {
			Logx.d(this.toString(), "Error", e);
		}
		
		return map;
	}
}
