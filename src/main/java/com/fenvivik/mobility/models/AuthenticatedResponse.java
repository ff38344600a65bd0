/*
 * Plain holder of public fields for an authenticated user's account, location, language and LMS
 * feature flags. It has no logic, so booleans, counts and strings stay false, 0 or null until
 * assigned.
 */
package com.fenvivik.mobility.models;

public class AuthenticatedResponse {

	public boolean approvals;

	public boolean userAuthRequired;

	public String userId;

	public boolean isApprover;

	public String country;

	public String  lmsLang;

	public String state;

	public String  middleInitial;

	public int authenticationDuration;
	
	public String  firstName;

	public boolean  pushNotifications;

	public String city;

	public String  userLang;

	public boolean  langSupport;

    public String emailAddress;

	public String  lmsName;

    public String  name;

	public boolean  scorm;

	public boolean  documents;

	public String  lms_id;

	public boolean  approvalNotes;
	
	public String lastName;
	
	public int numApprovals;
	
	public String lmsVer;

}
