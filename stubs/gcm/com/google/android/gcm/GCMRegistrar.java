package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's push (GCM) registration service, which can't be had here. It hands out
 * this device's registration id: made once, then the same on every call on this device.
 */
public final class GCMRegistrar {

	private static final String FILE = "gcm_stand_in";
	private static final String REGISTRATION_ID = "registrationId";

	private GCMRegistrar() {
	}

	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		String registrationId = preferences.getString(REGISTRATION_ID, null);
		if (registrationId == null) {
			registrationId = "device-" + UUID.randomUUID();
			preferences.edit().putString(REGISTRATION_ID, registrationId).commit();
		}
		return registrationId;
	}
}
