/*
 * RoboGuice configuration that maps three service interfaces to their implementations and asks the
 * injector to fill the static injected fields of seven classes.
 */
package com.fenvivik.mobility.helpers;

import com.fenvivik.mobility.controllers.LoginActivity;
import com.fenvivik.mobility.controllers.SumTotalActivity;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.MaestroAPIAdapter;
import com.fenvivik.mobility.services.ConnectionService;
import com.fenvivik.mobility.services.DatabaseContext;
import com.fenvivik.mobility.services.DefaultConnectionService;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.services.UserService;
import com.fenvivik.mobility.services.UserServiceImpl;

import roboguice.config.AbstractAndroidModule;

public class GeoGuiceModule extends AbstractAndroidModule {

	/**
	 * Each bind sends injections of the interface to the implementation, which is created anew
	 * each time unless that class declares a scope.
	 */
	@Override
	protected void configure() {
		//interface bindings
		bind(UserService.class).to(UserServiceImpl.class);
		bind(APIAdapter.class).to(MaestroAPIAdapter.class);
		bind(ConnectionService.class).to(DefaultConnectionService.class);
		
		//static injections (for static classes & activities)
		requestStaticInjection(MetricsService.class);
		// Static @Inject fields in these classes, such as Localizer's Context provider, are set
		// when the injector is created and stay null before then.
		requestStaticInjection(DatabaseContext.class);
		requestStaticInjection(Preferences.class);
		requestStaticInjection(DefaultConnectionService.class);
		requestStaticInjection(LoginActivity.class);
		requestStaticInjection(Localizer.class);
		requestStaticInjection(SumTotalActivity.class);
	}

}
