/*
 * Application subclass that registers GeoGuiceModule with RoboGuice and keeps itself in a static
 * field. Code without a Context can then reach the application Context through getContext.
 */
package com.fenvivik.mobility.helpers;

import android.content.Context;

import com.google.inject.Module;

import java.util.List;

import roboguice.application.RoboApplication;

public class GeoGuiceApplication extends RoboApplication {

	private static GeoGuiceApplication instance;
	
	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	
	public GeoGuiceApplication() {
		instance = this;
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------
	
	@Override
	protected void addApplicationModules(List<Module> modules) {
		modules.add(new GeoGuiceModule());
	}

	public static Context getContext() {
		// Null until Android constructs the application object, so callers that run earlier get
		// null.
		return instance;
	}
	
}
