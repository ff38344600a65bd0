/*
 * Holds a user's credentials, server domain and the account and feature flags copied from the
 * login reply, as public fields that callers read and write directly. Each constructor delegates
 * to a shorter one and adds its own fields, ending at the two-argument constructor, and any field
 * a constructor does not take stays null. Beyond the data it offers a hash of the domain, a "Last,
 * First" name parsed from a JSON reply, and a check on lmsName.
 */
package com.fenvivik.mobility.models;

import com.google.inject.Singleton;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.helpers.Sha1Helper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guice hands out one shared instance only for objects it creates itself; instances made with new,
 * as authenticateUser does, are separate objects.
 */
@Singleton
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Leaves every field null, including the boxed Boolean and Integer flags, so unboxing one of
	 * them before it is set throws NullPointerException.
	 */
	public User() {}

	/**
	 * Takes name before domain, unlike the four-argument constructor, and swaps the two back when
	 * delegating, so callers must keep to each constructor's own order.
	 */
	public User (String userid, String password, String name, String domain, String environment){
		this(userid, password, domain, name);
		this.environment = environment;
	}
	
	public User(String userId, String password, String domain, String name) {
		this(userId, password, domain);
		this.name = name;
	}
	
	public User(String userId, String password, String domain) {
		this(userId, password);
		this.domain = domain;
	}

	public User(String userid, String password) {
		this.userId = userid;
		this.password = password;
	}
	
	/**
	 * Passes the first fields to the five-argument constructor, which places name and domain
	 * correctly, then assigns the rest exactly as given, nulls included.
	 */
	public User (String lms_id, String userid, String password, String name, String domain, String environment, String firstName, String middleInitial, 
			String lastName, String emailAddress, String city, String state, String country, String lmsName, 
			String lmsVer, Boolean langSupport, String lmsLang, String userLang, Boolean scorm, Boolean documents, 
			Boolean approvals, Boolean approvalNotes, Boolean userAuthRequired, Integer authenticationDuration,
			Boolean isApprover, Integer numApprovals, String token, Date responseDate, Boolean pushNotifications) {
		this(userid, password, name, domain, environment);
		this.lms_id = lms_id;
		this.firstName = firstName;
		this.middleInitial = middleInitial;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.city = city;
		this.state = state;
		this.country = country;
		this.lmsName = lmsName;
		this.lmsVer = lmsVer;
		this.langSupport = langSupport;
    	this.lmsLang = lmsLang;
    	this.userLang = userLang;
    	this.scorm = scorm;
    	this.documents = documents;
    	this.approvals = approvals;
    	this.approvalNotes = approvalNotes;
    	this.userAuthRequired = userAuthRequired;
    	this.authenticationDuration = authenticationDuration;
    	this.isApprover = isApprover;
    	this.numApprovals = numApprovals;
    	this.token = token;
    	this.responseDate = responseDate;
    	this.pushNotifications = pushNotifications;
	}

	public String lms_id;
	public String userId;
	public String password;
	public String domain;
	public String name;
	public String environment;
	public String firstName;
	public String middleInitial;
	public String lastName;
	public String emailAddress;
	public String city;
	public String state;
	public String country;
	public String lmsName;
	public String lmsVer;
	public String lmsLang;
	public String userLang;
	public Boolean langSupport;
	public Boolean scorm;
	public Boolean documents;
	public Boolean approvals;
	public Boolean approvalNotes;
	public Boolean userAuthRequired;
	public Integer authenticationDuration;
	public Boolean isApprover;
	public Integer numApprovals;
	public String token;
	public Date responseDate;
	public Boolean pushNotifications;
	
	public String hashedDomain() {
		return Sha1Helper.hash(this.domain);
	}
	
	// Convert authorization response to username
	public static String nameFromJson(String authResponse) {	
		try {
			Logx.d(User.class.toString(), "Response " + authResponse);
			JSONObject jsonObject = new JSONObject(authResponse);
			// JSONObject.get throws when either key is missing, and the catch turns that into a
			// RuntimeException; {"lastName":"B","firstName":"A"} yields "B, A".
			return jsonObject.get("lastName") + ", " + jsonObject.get("firstName");
		} catch (JSONException e) {
			Logx.d(User.class.toString(), "Error getting username from response", e);
			throw new RuntimeException(e);
		}
	}
	
	public boolean isELM() {
		// Calling equalsIgnoreCase on the literal returns false for a null lmsName instead of
		// throwing.
		return ("totallms".equalsIgnoreCase(lmsName));
	}
}
