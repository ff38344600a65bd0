/*
 * Resolves string resource ids through a Context provider that GeoGuiceModule fills by static
 * injection.
 */
package com.fenvivik.mobility.helpers;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class Localizer {
	
	@Inject private static Provider<Context> context;
	
	public static String getMessage(int id) {
		return context.get().getString(id);
	}
}
