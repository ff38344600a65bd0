/*
 * Turns a JSON array of approval entries into Approval records. Each entry holds registration,
 * course and student objects. Absent optional fields become empty strings, zero costs or null
 * dates. The list is then sorted with compareTo, by course start date and then student display
 * name. Instances are Serializable, and all fields are public and mutable.
 */
package com.fenvivik.mobility.models;

import com.fenvivik.mobility.helpers.DateFormatHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural order puts earlier course start dates first and null dates last. Ties are broken by
 * display name, case-insensitively, with null names last.
 */
public class Approval implements Serializable, Comparable<Approval> {
	private static final long serialVersionUID = 1L;
    // A wrapper for various approval data. The attributes in here
    // are not 100% related, only approval/registration related.
    // The rest of the data was just stuffed in for convenience.
    
    public Long registrationId;
    /**
     * Null when the registration object has no date.
     */
    public Date registrationDate;
    public String registrationDesiredStatus;
    /**
     * Null when responseDeadline is absent.
     */
    public Date registrationResponseDeadline;

    public String courseId;
    
    public String courseName;
    public Date courseStartDate;
    public Date courseEndDate;
    public String courseTimeZoneCode;
    public String courseTimeZone;
    /**
     * The four cost fields default to 0 when absent, and the JSON double is narrowed to float.
     */
    public Float courseCost;
    public Float courseCancelCost;
    public Float courseLateCancelCost;
    public Float courseNoShowCost;
    
    public String courseCurrencyCode;
    public String courseCurrency;
    
    public String studentId;
    public String studentFirstName;
    public String studentLastName;
    public String studentMiddleName;
    public String studentEmail;

    /**
     * Derived in fromJson from first and last name, not read from the JSON.
     */
    public String studentDisplayName;
    
    public String notes;
    
    /**
     * fromJson never sets notes or approved, so both stay null until assigned elsewhere.
     */
    public Boolean approved;

    
    public Approval () {
    }
    
    /**
     * Only the id is set, and every other field is left null.
     */
    public Approval (Long regId) {
    	this.registrationId = regId;
    }

    // Takes a JSON string and returns an array of Approval objects
    public static List<Approval> fromJson(User authUser, String jsonString) throws JSONException {
        ArrayList<Approval> results = new ArrayList<Approval>();
        
        // The input must be a JSON array, otherwise JSONException is thrown.
        JSONArray approvalList = new JSONArray(jsonString);
        
        for (int i = 0; i < approvalList.length(); i++) {
            JSONObject approval = approvalList.getJSONObject(i);
            // The registration, course and student objects and the registration id are required.
            // If any is missing, a JSONException aborts the whole parse, and no partial list is
            // returned.
            JSONObject reg = approval.getJSONObject("registration");
            JSONObject course = approval.getJSONObject("course");
            JSONObject student = approval.getJSONObject("student");

            Approval approvalObj = new Approval();
            
            // Registration
            approvalObj.registrationId = reg.getLong("id");
            if (reg.has("date")) {
                approvalObj.registrationDate = parseDateString(reg.getString("date"));
            } else {
                approvalObj.registrationDate = null;
            }
            if (reg.has("desiredStatus")) {
                approvalObj.registrationDesiredStatus = reg.getString("desiredStatus");
            } else {
                // An absent desiredStatus becomes an empty string, not null, as the other text
                // fields do below.
                approvalObj.registrationDesiredStatus = "";
            }
            if (reg.has("responseDeadline")) {
                approvalObj.registrationResponseDeadline = parseDateString(reg.getString("responseDeadline"));
            } else {
                approvalObj.registrationResponseDeadline = null;
            }
            
            // Course
            if (course.has("id")) {
                approvalObj.courseId = course.getString("id");
            } else {
                approvalObj.courseId = "";
            }
            if (course.has("name")) {
                approvalObj.courseName = course.getString("name");
            } else {
                approvalObj.courseName = "";
            }

            if (course.has("startDate")) {
            	approvalObj.courseStartDate = parseDateString(course.getString("startDate"));
            } else {
            	approvalObj.courseStartDate = null;
            }
            if (course.has("endDate")) {
            	approvalObj.courseEndDate = parseDateString(course.getString("endDate"));
            } else {
            	approvalObj.courseEndDate = null;
            }

            if (course.has("timeZoneCode")) {
                approvalObj.courseTimeZoneCode = course.getString("timeZoneCode");
            } else {
                approvalObj.courseTimeZoneCode = "";
            }
            if (course.has("timeZone")) {
                approvalObj.courseTimeZone = course.getString("timeZone");
            } else {
                approvalObj.courseTimeZone = "";
            }
            
            if (course.has("cost")) {
                // Narrowing to float can drop precision for large or very precise amounts.
                approvalObj.courseCost = (float) course.getDouble("cost");
            } else {
            	approvalObj.courseCost = 0F;
            }
            if (course.has("cancelCost")) {
                approvalObj.courseCancelCost = (float) course.getDouble("cancelCost");
            } else {
            	approvalObj.courseCancelCost = 0F;
            }
            if (course.has("lateCancelCost")) {
                approvalObj.courseLateCancelCost = (float) course.getDouble("lateCancelCost");
            } else {
            	approvalObj.courseLateCancelCost = 0F;
            }
            if (course.has("noShowCost")) {
                approvalObj.courseNoShowCost = (float) course.getDouble("noShowCost");
            } else {
            	approvalObj.courseNoShowCost = 0F;
            }

            if (course.has("currencyCode")) {
                approvalObj.courseCurrencyCode = course.getString("currencyCode");
            } else {
                approvalObj.courseCurrencyCode = "";
            }
            if (course.has("currency")) {
                approvalObj.courseCurrency = course.getString("currency");
            } else {
                approvalObj.courseCurrency = "";
            }

            // Student
            if (student.has("id")) {
                approvalObj.studentId = student.getString("id");
            } else {
            	approvalObj.studentId = "";
            }
            if (student.has("firstName")) {
                approvalObj.studentFirstName = student.getString("firstName");
            } else {
            	approvalObj.studentFirstName = "";
            }
            if (student.has("lastName")) {
                approvalObj.studentLastName = student.getString("lastName");
            } else {
            	approvalObj.studentLastName = "";
            }
            if (student.has("middleName")) {
                approvalObj.studentMiddleName = student.getString("middleName");
            } else {
            	approvalObj.studentMiddleName = "";
            }
            if (student.has("email")) {
                approvalObj.studentEmail = student.getString("email");
            } else {
            	approvalObj.studentEmail = "";
            }
            
            // One-offs
            if (approvalObj.studentFirstName.equals("") || approvalObj.studentLastName.equals("")) {
            	if (approvalObj.studentLastName.equals("")) {
            		approvalObj.studentDisplayName = approvalObj.studentFirstName;
            	} else {
            		approvalObj.studentDisplayName = approvalObj.studentLastName;
            	}
            } else {
            	approvalObj.studentDisplayName = approvalObj.studentFirstName + " " + approvalObj.studentLastName;
            }


            results.add(approvalObj);
        }
        
        //now lets sort the array before returning it
        Collections.sort(results);

        return results;
    }

    
    /**
     * Every date field is filled through DateFormatHelper.parse.
     */
    private static Date parseDateString(String dateString) {
        return DateFormatHelper.parse(dateString);
    }

	@Override
	public int compareTo(Approval approval) {
		
		Date myDate = this.courseStartDate;
		Date compDate = approval.courseStartDate;
		String myName = this.studentDisplayName;
		String compName = approval.studentDisplayName;

		int compVal = 0;
        
		// First do the dates if we can.
		if (myDate != null && compDate != null) {
        	// A nonzero date result decides the order. Equal dates fall through to the name
        	// comparison.
        	compVal = myDate.compareTo(compDate);
        	if (compVal != 0) {
        		return compVal;
        	}
		} else if (myDate == null && compDate != null) {
			// A missing start date sorts after any set date.
			return 1;
		} else if (myDate != null && compDate == null) {
			return -1;
		}
        
		// Next do the student names
		if (myName != null && compName != null) {
			// Both names are lowercased, so "ana" and "Ana" compare equal. Two null names also
			// give 0.
			compVal = myName.toLowerCase().compareTo(compName.toLowerCase());
		} else if (myName == null && compName != null) {
			compVal = 1;
		} else if (myName != null && compName == null) {
			compVal = -1;
		}

		return compVal;
	}
}
