/*
 * Serializable holder for a device registration request that carries an action, the old and new
 * device IDs and a language, with the platform always set to "android" by the constructor.
 */
package com.fenvivik.mobility.models;

import java.io.Serializable;

public class DeviceRegistration implements Serializable{

	private static final long serialVersionUID = -6858248757160494326L;
	public String action;
	public String platform;
	public String oldDeviceID;
	public String newDeviceID;
	public String lang;

	public DeviceRegistration(String action, String oldDeviceID, String newDeviceID,String lang) {	
		this.action = action;
		this.platform = "android";
		this.oldDeviceID = oldDeviceID;
		this.newDeviceID = newDeviceID;
		this.lang=lang;
	}
}
