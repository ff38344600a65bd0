/*
 * Keeps one process-wide user id and password in a lazily created instance and turns them into
 * HTTP Basic Authorization values. If setAuthorization has not been called first, both fields are
 * null and getAuthorization encodes "null:null".
 */
package com.fenvivik.mobility.models;

import org.apache.commons.codec.binary.Base64;

public class RestAuthorization {

	protected RestAuthorization(){
	
	}
	
	private static RestAuthorization instance = null;
	private String userId;
	private String password;

	private static RestAuthorization singleton() {
		if (instance == null) {
			instance = new RestAuthorization();
		}

		return instance;	
	}
	
	public static void setAuthorization(String userId, String password) {
		singleton().userId = userId;
		singleton().password = password;
	}
	
	public static String getAuthorization() {
		return "Basic " + encode(singleton().userId, singleton().password);
	}
	
	public static String encode(String userId, String password) {
		// Joins the id and password with a colon and Base64-encodes the bytes in the platform
		// default charset, so "a" and "b" give "YTpi".
		return new String(Base64.encodeBase64((userId + ":" + password).getBytes())); 
	}
}
