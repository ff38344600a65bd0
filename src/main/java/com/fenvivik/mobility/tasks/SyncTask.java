/*
 * Runs SyncService.syncPendingRegistrations once on RoboAsyncTask's background thread, producing
 * no result; the service comes in through the constructor.
 */
package com.fenvivik.mobility.tasks;

import com.fenvivik.mobility.services.SyncService;

import roboguice.util.RoboAsyncTask;

public class SyncTask extends RoboAsyncTask<Void> {
	
    private SyncService syncService;
	
    public SyncTask(SyncService syncService) {
        this.syncService = syncService;
    }
    
    @Override
    public Void call() throws Exception {
        syncService.syncPendingRegistrations();
        return null;
    }
}
