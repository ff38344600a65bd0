package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fenvivik.mobility.controllers.AvailableCourseDetailsActivity;
import com.fenvivik.mobility.controllers.CourseLaunchActivity;
import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.LoginActivity;
import com.fenvivik.mobility.controllers.SumTotalActivity;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.host.AppTestCase;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.services.RegistrationRepository;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launching from a link or a push notification, and push registration. */
public class LaunchTest extends AppTestCase {

	@Test
	public void downloadLinkSignsInByTokenAndDownloads() {
		// The token signs the approver in without the login screen.
		ActivityController<HomeActivity> home = follow(link("downloadcourse", 2001, "tok-approver"));
		assertEquals("approver", Globals.getCurrentUser().userId);
		// A download link opens the Available Courses tab (index 1).
		assertEquals(1, home.get().getTabHost().getCurrentTab());
		waitUntil("Safety Basics downloaded", () -> RegistrationRepository.courseIsDownloaded(2001));

		// After a link launch, Back from a tab closes the app rather than showing the login.
		home.get().getCurrentActivity().onBackPressed();
		// Home asks SumTotalActivity to close, via the "close" extra.
		assertTrue(nextStarted(SumTotalActivity.class).hasExtra("close"));
	}

	@Test
	public void linksOpenTheirCourseAndSignInOnlyWhenNeeded() {
		// The learner's server wants a password even with a token: the link waits for the sign-in.
		ActivityController<HomeActivity> home = signInAfter(link("getcourse", 1004, "tok-learner"), "learner", "learn123");
		// After the sign-in, the stored link command still opens course 1004's details.
		assertEquals(1004, detailsOpened());

		// Same domain and token: no new sign-in; the link reaches the open Home.
		User signedIn = Globals.getCurrentUser();
		home = follow(home, link("downloadcourse", 1001, "tok-learner"));
		waitUntil("Safety Basics downloaded", () -> RegistrationRepository.courseIsDownloaded(1001));
		home = follow(home, link("launchcourse", 1001, "tok-learner"));
		// A launch link switches to My Courses and starts the course player.
		assertEquals(0, home.get().getTabHost().getCurrentTab());
		Registration launched = (Registration) nextStarted(CourseLaunchActivity.class).getSerializableExtra("registration");
		assertEquals(1001, launched.registrationId.longValue());
		// The same User object shows no new sign-in happened.
		assertSame(signedIn, Globals.getCurrentUser());

		follow(home, link("getcourse", 9999, "tok-learner"));
		// An id the server does not know ends in the not-found alert.
		alertShowing(text(R.string.course_not_found_error_msg));
	}

	@Test
	public void anotherLearnerSigningInAfterALinkDropsItsCommandAndToken() {
		ActivityController<HomeActivity> home = signInAfter(link("getcourse", 1004, "tok-learner"), "trainee", "train123");
		assertEquals("trainee", Globals.getCurrentUser().userId);
		// The link's command is dropped: Home stays on the first tab.
		assertEquals(0, home.get().getTabHost().getCurrentTab());
		// The link's token is no longer kept.
		assertNull(new Preferences().getLastToken());

		// The learner's next link asks for the learner's own sign-in again.
		Robolectric.buildActivity(SumTotalActivity.class, link("getcourse", 1004, "tok-learner")).setup();
		nextStarted(LoginActivity.class);
	}

	@Test
	public void linkWithoutACourseOpensHomeAndOneForAnotherDomainAsksForSignIn() {
		typeAndLogin(start(), "learner", "learn123", domain());
		// An id that is not a number opens Home and nothing else.
		ActivityController<HomeActivity> home = follow(home(), new Intent(Intent.ACTION_VIEW, Uri.parse("fenvivik://getcourse?id=abc")));
		assertEquals(0, home.get().getTabHost().getCurrentTab());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// A link for another domain needs a sign-in there.
		Robolectric.buildActivity(SumTotalActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fenvivik://getcourse?id=1004&domain=other"))).setup();
		nextStarted(LoginActivity.class);
	}

	@Test
	public void notificationAsksForSignInThenOpensTheCourse() {
		HomeActivity home = signInAfter(notification("1004", "learner"), "learner", "learn123").get();
		assertEquals(1, home.getTabHost().getCurrentTab());
		assertEquals(1004, detailsOpened());
	}

	@Test
	public void notificationOpensTheCourseOnlyForTheSignedInUser() {
		typeAndLogin(start(), "learner", "learn123", domain());
		ActivityController<HomeActivity> home = home();

		// A notification for another user is ignored: no tab change, no activity started.
		home = follow(home, notification("1004", "approver"));
		assertEquals(0, home.get().getTabHost().getCurrentTab());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		home = follow(home, notification("1004", "learner"));
		assertEquals(1, home.get().getTabHost().getCurrentTab());
		assertEquals(1004, detailsOpened());
	}

	@Test
	public void signInRegistersTheDeviceForPushOnce() throws Exception {
		HomeActivity home = signIn("learner", "learn123");
		// Registration ends with the id stored in default preferences.
		waitUntil("the device registered", this::deviceIdStored);
		assertEquals(1, server.devices().size());
		JSONObject device = server.devices().get(0);
		assertEquals("register", device.getString("action"));
		assertEquals("android", device.getString("platform"));
		assertEquals(GCMRegistrar.getRegistrationId(app()), device.getString("newDeviceID"));
		// A first registration sends no old id.
		assertFalse(device.has("oldDeviceID"));

		home.getCurrentActivity().onBackPressed();
		signIn("learner", "learn123");
		Thread.sleep(500); // time for a wrong second POST to arrive
		assertEquals(1, server.devices().size());
	}

	@Test
	public void onlyPushServersAndNewDeviceIdsAreSent() throws Exception {
		// The approver's sign-in sends no device registration.
		signIn("approver", "appr123").getCurrentActivity().onBackPressed();
		Thread.sleep(500);
		assertTrue(server.devices().isEmpty());
		signIn("learner", "learn123").getCurrentActivity().onBackPressed();
		waitUntil("the device registered", this::deviceIdStored);
		String first = GCMRegistrar.getRegistrationId(app());
		assertEquals(1, server.devices().size());

		// The push service hands out a new id: the server is told of the change.
		app().getSharedPreferences("gcm_stand_in", 0).edit().clear().commit();
		signIn("learner", "learn123");
		waitUntil("the new id sent", () -> server.devices().size() == 2);
		JSONObject update = server.devices().get(1);
		assertEquals("update", update.getString("action"));
		assertEquals(first, update.getString("oldDeviceID"));
		// The update carries both the old and the new id.
		assertNotEquals(first, update.getString("newDeviceID"));
	}

	private Intent link(String command, long id, String token) {
		// The domain is URL-encoded, as it is itself a URL.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("fenvivik://" + command + "?id=" + id + "&domain="
				+ Uri.encode(domain()) + "&token=" + token));
	}

	private Intent notification(String regId, String user) {
		// Extras as a push notification carries them: the course's registration id and the user
		// name.
		return new Intent(app(), SumTotalActivity.class).putExtra("launchedFromNotification", true)
				.putExtra("regID", regId).putExtra("uName", user);
	}

	/** The app started by the intent, up to its login screen, then signed in there up to Home. */
	private ActivityController<HomeActivity> signInAfter(Intent intent, String username, String password) {
		Robolectric.buildActivity(SumTotalActivity.class, intent).setup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup().get();
		typeAndLogin(login, username, password, domain());
		return home();
	}

	/** The app started by the intent, up to its Home. */
	private ActivityController<HomeActivity> follow(Intent intent) {
		Robolectric.buildActivity(SumTotalActivity.class, intent).setup();
		return home();
	}

	/** The intent reaching the running app: the open Home comes back to the front with it. */
	private ActivityController<HomeActivity> follow(ActivityController<HomeActivity> home, Intent intent) {
		Robolectric.buildActivity(SumTotalActivity.class, intent).setup();
		// The link makes SumTotalActivity start Home again; that intent is handed to the running
		// Home.
		Intent started = nextStarted(HomeActivity.class);
		home.pause();
		home.newIntent(started);
		return home.resume();
	}

	private long detailsOpened() {
		Intent details = nextStarted(AvailableCourseDetailsActivity.class);
		// The details activity gets the registration serialized under "ser_registration".
		return ((Registration) details.getSerializableExtra("ser_registration")).registrationId;
	}

	private boolean deviceIdStored() {
		// Null until an id has been stored.
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("gcmRegistrationId", null) != null;
	}
}
