package com.fenvivik.mobility.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.DeviceRegistration;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectorProvider;

/**
 * Registers this device for push notifications with the server after a sign-in whose server
 * enables them. The server is told only when the device's registration id differs from the one
 * last sent; the new id is stored once the server took it.
 */
public class GcmRegistrationService {
	private static final String TAG = "GcmRegistrationService";
	private static final String REGISTRATION_ID = "gcmRegistrationId";

	@Inject
	public APIAdapter api;

	private Activity activity;

	public GcmRegistrationService(Activity activity) {
		this.activity = activity;
		((InjectorProvider) activity.getApplication()).getInjector().injectMembers(this);
	}

	public void verifyGCMRegistration() {
		final String newDeviceId = GCMRegistrar.getRegistrationId(activity);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		final String oldDeviceId = preferences.getString(REGISTRATION_ID, null);

		if (newDeviceId.equals(oldDeviceId)) {
			Logx.d(TAG, "Device registration is up to date");
			return;
		}

		final DeviceRegistration registration = new DeviceRegistration(oldDeviceId == null ? "register" : "update",
				oldDeviceId, newDeviceId, Globals.getLangCode());

		// The server is called off the UI thread.
		new Thread() {
			public void run() {
				if (api.updateDeviceRegistration(toJson(registration))) {
					preferences.edit().putString(REGISTRATION_ID, newDeviceId).commit();
				} else {
					Logx.e(TAG, "Device registration failed");
				}
			}
		}.start();
	}

	private String toJson(DeviceRegistration registration) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", registration.action);
			json.put("platform", registration.platform);
			json.put("oldDeviceID", registration.oldDeviceID);
			json.put("newDeviceID", registration.newDeviceID);
			json.put("lang", registration.lang);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json.toString();
	}
}
