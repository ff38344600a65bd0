package com.fenvivik.mobility.models;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.GeoDateFormat;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration implements Serializable, Comparable<Registration> {
  private static final long serialVersionUID = 1L;

  private static final String TAG = "Registration";
  public static final double SCORE_UNSET = -9999;

  public Long registrationId;
  public Double score = SCORE_UNSET;
  public String status;
  // options:  New, In Progress, Completed
  public String suspendData;
  public Float totalTime;
  public Date completionDate;
  public boolean needsSynced;
  public User user;
  public Course course;
  public String domain;
  
  // Return whether two registrations are equals
  @Override
  public boolean equals(Object other) {
	// Return if same class
	if (!(other instanceof Registration))
		return false;
	
	Registration another = (Registration) other;
    
	// Return whether equivalent
	return this.registrationId.equals(another.registrationId);    
  }

  public String getDisplayStatus() {
	  String displayStatus = "";
	  
	  if     (this.status.equalsIgnoreCase("Completed"))           { displayStatus = Localizer.getMessage(R.string.status_completed);   }
	  else if (this.status.equalsIgnoreCase("In Progress"))          { displayStatus = Localizer.getMessage(R.string.status_in_progress); }
	  else {
	  	// New
	    displayStatus = Localizer.getMessage(R.string.status_new);
	  }
	  
	  return displayStatus;
  }


  // Convert a Registrations JSON response into a list of registrations
  // for a particular user
  public static List<Registration> fromJson(User user, String courseResponse) throws JSONException { 
	List<Registration> result = new ArrayList<Registration>();
	
	JSONArray courseArray = new JSONArray();
	
	try {
		courseArray = new JSONArray(courseResponse);
	}
	catch (JSONException e) {
		Logx.e(TAG, "Error creating courseArray from response: " + e.toString());
		throw e;
	}
	
	for (int i = 0; i < courseArray.length(); i++) {
		JSONObject jsonRegistration = courseArray.getJSONObject(i);
		JSONObject jsonCourse = jsonRegistration.getJSONObject("course");
		Course newCourse = new Course();
		newCourse.courseId = jsonCourse.getString("id");  // course ID
		newCourse.name = jsonCourse.getString("name");
		newCourse.description = jsonCourse.getString("description");
		newCourse.courseType = jsonCourse.getString("type");
		
		if (jsonCourse.has("subtype")) {
			newCourse.courseSubtype = jsonCourse.getString("subtype");
		}
		else { 
			newCourse.courseSubtype = "";    // sometimes there isn't a subtype, so set to empty string
		}
		
		if (jsonCourse.has("tracking")) {
			newCourse.courseTracking = jsonCourse.getString("tracking");
		}
		else {
			newCourse.courseTracking = "tracked";    // sometimes there isn't a tracking, so set to "tracked"
		}
		
		if (jsonCourse.has("notifyOnDownload")) {
			newCourse.courseNotifyOnDownload = jsonCourse.getBoolean("notifyOnDownload");
		}
		else {
			newCourse.courseNotifyOnDownload = false;    // for when the property is not returned from the API call
		}
		
		if (jsonCourse.has("checkEligibility")) {
			newCourse.courseCheckEligibility = jsonCourse.getBoolean("checkEligibility");
		}
		else {
			newCourse.courseCheckEligibility = false;     // for when the property is not returned from the API call
		}
		
		if (jsonCourse.has("docFilename")) {
			newCourse.docFilename = jsonCourse.getString("docFilename");
		}
		else {
			newCourse.docFilename = "";    // for when the property is not returned from the API call
		}
		
		if (jsonCourse.has("dateAssigned")) {
			newCourse.dateAssigned = jsonCourse.getString("dateAssigned");
		}
		else {
			newCourse.dateAssigned = "";    // for when the property is not returned from the API call
		}
		
		JSONObject courseContentLinksObject = jsonCourse.getJSONObject("contentLinks");
		newCourse.contentUrl = courseContentLinksObject.getString("content");  // the URL for downloading the course's content
		
		Registration registration = new Registration();
		registration.registrationId = jsonRegistration.getLong("id");  // registration ID
		registration.status = "New";
		registration.totalTime = 0.0f;
		registration.course = newCourse; 
		registration.user = user;
		
		result.add(registration);
	}
	
    Collections.sort(result);
    return result;
  }

  @Override
  public int compareTo(Registration another) {
    return this.course.name.toLowerCase().compareTo(another.course.name.toLowerCase());
  }
  
  public String getFormattedCompletionDate() {
	return GeoDateFormat.format(completionDate);
  }
  
  // Status checking
	public boolean isNotAttempted() { return status != null && status.equals("New"); }
	public boolean isInProgress() { return status != null && status.equals("In Progress"); }
	public boolean isComplete() { return status != null && status.equals("Completed"); }
}
