/*
 * Exercises the login screen through the app's real start. Each test launches SumTotalActivity,
 * builds the LoginActivity from the intent it starts, types into the fields and presses the login
 * button, then follows the intents the app starts next: Home, Settings or the launcher again. The
 * sumTotal field keeps the launcher's controller from launch() so that leave() and the back test
 * can deliver later intents to that same instance. The waits inherited from AppTestCase let
 * sign-in finish on background threads before any check. Offline cases either stop a server so its
 * URL refuses connections or clear the active network.
 */
package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;

import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.LoginActivity;
import com.fenvivik.mobility.controllers.MyCoursesActivity;
import com.fenvivik.mobility.controllers.SettingsActivity;
import com.fenvivik.mobility.controllers.SumTotalActivity;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.host.AppTestCase;
import com.fenvivik.mobility.services.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import lms.StubLmsServer;

/** Signing in online and offline, settings, the debug table viewer, leaving. */
public class LoginTest extends AppTestCase {

	/**
	 * Set by launch(), so every test must call launch() before leave() or newIntent use it.
	 */
	private ActivityController<SumTotalActivity> sumTotal;

	@Test
	public void signInOnlineOpensHomeAndRemembersTheDomain() {
		LoginActivity login = launch();
		// A username of only a space counts as empty, and focus stays on the username field; with
		// a username but no domain, focus moves to the domain field instead.
		typeAndLogin(login, " ", "learn123", "");
		assertTrue(login.findViewById(R.id.txtUserName).isFocused());
		typeAndLogin(login, " Learner", "learn123", "");
		assertTrue(login.findViewById(R.id.txtDomain).isFocused());

		// Typed with a leading space and a capital, the username is later shown as "learner", so
		// it is stored trimmed and lower-cased.
		typeAndLogin(login, " Learner", "learn123", domain());
		HomeActivity home = home().get();

		assertEquals(MyCoursesActivity.class, home.getCurrentActivity().getClass());
		assertEquals("Lena", Globals.getCurrentUser().firstName);
		// A fresh login screen after a successful online sign-in shows the remembered username and
		// hides the domain row.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertText("learner", next, R.id.txtUserName);
		assertEquals(View.GONE, next.findViewById(R.id.domainRow).getVisibility());
	}

	@Test
	public void signInErrorsShowTheirDialogs() throws Exception {
		LoginActivity login = launch();
		typeAndLogin(login, "learner", "wrong", domain());
		alertShowing(text(R.string.login_invalid_credentials_msg)).dismiss();
		assertNull(Globals.getCurrentUser());

		// Starting on port 0 and stopping at once leaves a URL nobody listens on. The connection
		// fails, and with no stored user for that domain the offline attempt fails too, so both
		// messages appear, joined by a blank line.
		StubLmsServer gone = StubLmsServer.start(0);
		gone.stop();
		typeAndLogin(login, "learner", "learn123", gone.url() + "/acme");
		alertShowing(text(R.string.connection_unable_to_connect_msg) + "\n\n" + text(R.string.login_offline_failed_msg));
	}

	@Test
	public void offlineSignInUsesTheStoredUser() throws Exception {
		// The server answers the first sign-in, which stores the user for this domain; stopping it
		// afterwards makes the later attempts fall back to the stored user.
		StubLmsServer gone = StubLmsServer.start(0);
		String domain = gone.url() + "/acme";
		LoginActivity login = launch();
		typeAndLogin(login, "learner", "learn123", domain);
		login = leave(home().get());
		gone.stop();

		// Refused connection plus matching stored credentials: Home opens and the alert says it
		// continues offline; its OK button is pressed before leaving.
		typeAndLogin(login, "learner", "learn123", domain);
		HomeActivity home = home().get();
		alertShowing(text(R.string.connection_unable_to_connect_msg) + "\n\n" + text(R.string.login_continuing_offline_msg))
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		login = leave(home);
		// With no active network the message changes to the no-network text, and the wrong
		// password learn124 shows that the stored password is still checked offline.
		networkDown();
		typeAndLogin(login, "learner", "learn124", domain);
		alertShowing(text(R.string.connection_no_network_msg) + "\n\n" + text(R.string.login_offline_failed_msg)).dismiss();
		typeAndLogin(login, "learner", "learn123", domain);
		home().get();

		alertShowing(text(R.string.connection_no_network_msg) + "\n\n" + text(R.string.login_continuing_offline_msg));
		assertEquals("learner", Globals.getCurrentUser().userId);
	}

	@Test
	public void settingsChooseTheEnvironmentOfAPlainDomain() throws Exception {
		StubLmsServer environment = StubLmsServer.start(8642);
		try {
			LoginActivity login = launch();
			RoboMenu menu = new RoboMenu(login);
			login.onCreateOptionsMenu(menu);
			login.onOptionsItemSelected(menu.findItem(R.id.settings));
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
					nextStarted(SettingsActivity.class)).setup().get();
			// Item 0 of the settings list opens the environment choices; clicking item 1 picks the
			// environment checked at the end.
			shadowOf(settings.getListView()).performItemClick(0);
			AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(choices).clickOnItem(1);
			// The list posts its dismissal to a window the host never attaches.
			choices.dismiss();
			settings.finish();

			// A plain domain, not a URL, is resolved against the chosen environment, while the
			// user's domain stays exactly "acme".
			typeAndLogin(login, "learner", "learn123", "acme");
			home().get();

			assertEquals("http://localhost:8642", new Preferences().getBaseEnvironmentUrl());
			assertEquals("acme", Globals.getCurrentUser().domain);
		} finally {
			environment.stop();
		}
	}

	@Test
	public void debugUserNameShowsALocalTable() {
		// Marks the app debuggable, which the "*db/" usernames below depend on.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		LoginActivity login = launch();
		typeAndLogin(login, "learner", "learn123", domain());
		login = leave(home().get());

		// Counts dialogs already shown so that the next check only detects a new one.
		int shown = ShadowDialog.getShownDialogs().size();
		typeAndLogin(login, "*db/nothing", "", domain());
		// Idling the main looper first lets any posted dialog appear before the count is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		typeAndLogin(login, "*db/users", "", domain());
		// The users table lists the row stored by the earlier sign-in, with its userid and full
		// domain.
		AlertDialog table = alertShowing("- userid: \"learner\"\n- domain: \"" + domain() + "\"");
		assertEquals("Users Table", shadowOf(table).getTitle());
	}

	@Test
	public void backSignsOutThenClosesTheApp() {
		LoginActivity login = launch();
		typeAndLogin(login, "learner", "learn123", domain());
		// The current tab's parent is Home through the RealParentActivity shadow, which returns
		// the real parent field.
		Activity tab = home().get().getCurrentActivity();

		// Back on a tab signs out, finishes the tab and returns to a login screen that still shows
		// the username.
		login = leave((HomeActivity) tab.getParent());
		assertNull(Globals.getCurrentUser());
		assertTrue(tab.isFinishing());
		assertText("learner", login, R.id.txtUserName);

		// Back on the login screen sends an intent to the launcher; after newIntent both the login
		// screen and the launcher are finishing.
		login.onBackPressed();
		sumTotal.newIntent(nextStarted(SumTotalActivity.class));
		assertTrue(login.isFinishing());
		assertTrue(sumTotal.get().isFinishing());
	}

	/** The app's start, kept so that later intents reach it as they would on a device. */
	private LoginActivity launch() {
		// Builds the launcher, then the login screen from the first LoginActivity intent it
		// starts.
		sumTotal = Robolectric.buildActivity(SumTotalActivity.class).setup();
		return login(nextStarted(LoginActivity.class));
	}

	private LoginActivity login(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Back on the current tab, then the login screen the app's start opens. */
	private LoginActivity leave(HomeActivity home) {
		// Back on the current tab; the launcher receives the intent this starts and then starts a
		// new login screen.
		home.getCurrentActivity().onBackPressed();
		sumTotal.newIntent(nextStarted(SumTotalActivity.class));
		return login(nextStarted(LoginActivity.class));
	}
}
