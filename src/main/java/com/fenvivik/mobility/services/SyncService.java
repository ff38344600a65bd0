/*
 * Pushes registrations flagged as unsynced to the server, but only when a network is available.
 * Each one is converted to JSON and sent through the API adapter. It is then written back with
 * needsSynced cleared on success or kept set on failure, so failed ones are picked up again on the
 * next pass.
 */
package com.fenvivik.mobility.services;

import com.google.inject.Inject;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.Registration;

import java.util.List;

public class SyncService {

	@Inject public ConnectionService connectionService;
	@Inject public RegistrationRepository registrationRepository;
	@Inject public APIAdapter apiAdapter;
	@Inject public RegistrationJSONBuilder registrationJSONBuilder;
	
	public void syncPendingRegistrations() {
		if(connectionService.isNetworkAvailable()) {
			List<Registration> registrationsToBeSynced = registrationRepository.getRegistrationsToBeSynced();
			for(Registration registration : registrationsToBeSynced) {
				sync(registration);
			}
		}
	}
	
	public void sync(Registration registration) {
		String json = registrationJSONBuilder.convertToJSON(registration);
		if(apiAdapter.syncRegistration(json)) {
			registration.needsSynced = false;
			registrationRepository.updateRegistration(registration);
		} else {
			registration.needsSynced = true;
			registrationRepository.updateRegistration(registration);
		}
	}
	
}
