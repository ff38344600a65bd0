/*
 * Checks what launching SumTotalActivity does in three starting states: a first start, external
 * storage that is not mounted, and a stored token with no password required. Results are read from
 * the intents the launcher starts and from Preferences and Globals.
 */
package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's start. */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartSetsDefaultsAndShowsLogin() {
		// start() only returns once a LoginActivity intent has been started, so reaching the
		// checks shows the login screen.
		start();
		Preferences preferences = new Preferences();
		assertEquals("local", preferences.getBaseEnvironmentUrlKey());
		assertEquals("en-us", Globals.getLangCode());
		assertTrue(Globals.isInitialized());
	}

	@Test
	public void storageThatIsNotWritableShowsOnlyInvalidConfigurationUntilMountedAgain() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(SumTotalActivity.class).setup();
		ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStartedActivity takes the first intent, and a null peek afterwards shows that no
		// other activity was started.
		assertEquals(InvalidConfigurationActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
		assertNull(started.peekNextStartedActivity());

		// The next start checks the storage again and sets the defaults.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		assertEquals("local", new Preferences().getBaseEnvironmentUrlKey());
	}

	@Test
	public void startSignsInWithStoredTokenWhenServerNeedsNoPassword() {
		Preferences preferences = new Preferences();
		preferences.setDomain(domain());
		// A stored domain, a last token and userAuthRequired false let the launcher sign in and
		// open Home marked as a new user.
		preferences.setLastToken("tok-approver");
		preferences.setUserAuthRequired(false);

		Robolectric.buildActivity(SumTotalActivity.class).setup();

		Intent home = nextStarted(HomeActivity.class);
		assertTrue(home.getBooleanExtra("newUser", false));
		assertEquals("approver", Globals.getCurrentUser().userId);
	}
}
