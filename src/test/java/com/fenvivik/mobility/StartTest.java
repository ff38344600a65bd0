package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.InvalidConfigurationActivity;
import com.fenvivik.mobility.controllers.SumTotalActivity;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.host.AppTestCase;
import com.fenvivik.mobility.services.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** J1: the app's start. */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartSetsDefaultsAndShowsLogin() {
		start();
		Preferences preferences = new Preferences();
		assertEquals("local", preferences.getBaseEnvironmentUrlKey());
		assertEquals("en-us", Globals.getLangCode());
		assertTrue(Globals.isInitialized());
	}

	@Test
	public void storageThatIsNotWritableShowsInvalidConfiguration() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(SumTotalActivity.class).setup();
		nextStarted(InvalidConfigurationActivity.class);
	}

	@Test
	public void startSignsInWithStoredTokenWhenServerNeedsNoPassword() {
		Preferences preferences = new Preferences();
		preferences.setDomain(domain());
		preferences.setLastToken("tok-approver");
		preferences.setUserAuthRequired(false);

		Robolectric.buildActivity(SumTotalActivity.class).setup();

		Intent home = nextStarted(HomeActivity.class);
		assertTrue(home.getBooleanExtra("newUser", false));
		assertEquals("approver", Globals.getCurrentUser().userId);
	}
}
