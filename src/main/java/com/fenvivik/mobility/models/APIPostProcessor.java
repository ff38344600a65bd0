package com.fenvivik.mobility.models;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.services.RegistrationRepository;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class APIPostProcessor {

	private static String TAG = APIPostProcessor.class.getSimpleName();
	
	@Inject
	public RegistrationRepository registrationRepository;
	
	/**
	 * The order matters: the fields are updated from the map, then the map less the session time
	 * (already added to the total) becomes the new suspend data so the next launch restores it,
	 * then the registration is persisted.
	 */
	public void process(Registration registration, Map<String, String> data)
	{
		updateRegistrationWithCourseInteraction(registration, data);
		JSONObject suspendData = new JSONObject(data);
		suspendData.remove(API.CMI_CORE_SESSION_TIME);
		registration.suspendData = suspendData.toString();
		registrationRepository.updateRegistration(registration);
	}
	
	private void updateRegistrationWithCourseInteraction(Registration registration, Map<String, String> data)
	{
		String completionStatus = RegistrationStatus.parse(data.get(API.CMI_CORE_LESSON_STATUS));
		// Runs before setCompletionData changes the status, so the sync decision sees the previous
		// status.
		registration.needsSynced = this.shouldSync(registration, completionStatus);
		this.setCompletionData(registration, completionStatus);
		this.setScore(registration, data);
		this.setTotalTime(registration, data);
	}
	
	/**
	 * An absent or empty raw score leaves the previous score in place.
	 */
	private void setScore(Registration registration, Map<String, String> data)
	{
		String score = data.get(API.CMI_CORE_SCORE_RAW);
        if (score != null && score.length() > 0) {
            registration.score = Double.valueOf(score);
        }
	}
	
	private void setTotalTime(Registration registration, Map<String, String> data)
	{
		//a negative total time is left untouched
		if(registration.totalTime >= 0)
		{
			String sessionTime = data.get(API.CMI_CORE_SESSION_TIME);
			
			if(sessionTime != null)
			{
			    // A session time in SCORM 1.2's shape is added to the stored total (one of another
			    // shape, -1 from timeToSec, adds nothing), and the registration is always marked
			    // for sync.
			    float sec = API.timeToSec(sessionTime);
			    if (sec >= 0) {
			        registration.totalTime = registration.totalTime+sec;
			    }
			    registration.needsSynced = true;
			}
			else
			{
				Logx.d(TAG, "Course did not capture " + API.CMI_CORE_SESSION_TIME);
			}
		}
	}
	
	/**
	 * A null or "New" status, or moving from "In Progress" to "Completed", forces a sync.
	 * Otherwise the earlier flag is kept.
	 */
	private boolean shouldSync(Registration registration, String completionStatus)
	{
		boolean needsSynced = true;
		
		if(registration.status == null)
		{
			needsSynced = true;	
		}
		else if(registration.status.equals("New"))
		{
			needsSynced = true;
		}
		else if(registration.status.equals("In Progress") && completionStatus.equals("Completed"))
		{
			needsSynced = true;
		}
		else
		{
			needsSynced = registration.needsSynced;
		}
		
		return needsSynced;
	}
	
	private void setCompletionData(Registration registration, String completionStatus)
	{
		// A course that still reports "New" is recorded as "In Progress".
		if(completionStatus.equals("New"))
		{
			completionStatus = "In Progress";
		}
		//only fill this if it does not exist
		else if(completionStatus.equals("Completed") && registration.completionDate == null)
	    {
			registration.completionDate = new Date();	
		}
		
		/*
		 * the status reported by the course is not applied to documents
		 */
		if(!registration.course.courseType.equalsIgnoreCase("Document"))
		{
		   registration.status = completionStatus;
		}
	}
}
