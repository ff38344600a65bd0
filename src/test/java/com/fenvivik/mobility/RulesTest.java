/*
 * Checks the rules under the app's jobs directly, without screens, using the instances from the
 * app's RoboGuice injector: SCORM time parsing and formatting in API, what APIPostProcessor writes
 * into a Registration after a session, upgrading a version-2 database to the current schema, and
 * how long UserService accepts a stored token offline. Tests that rely on a signed-in user set
 * Globals' current user before calling the code under test.
 */
package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.DateFormatHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.host.AppTestCase;
import com.fenvivik.mobility.models.API;
import com.fenvivik.mobility.models.APIPostProcessor;
import com.fenvivik.mobility.models.Course;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.DatabaseContext;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.services.RegistrationRepository;
import com.fenvivik.mobility.services.UserService;
import com.fenvivik.mobility.services.migrations.MigrationRepository;
import com.fenvivik.mobility.services.migrations.Migration;

import org.junit.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/** The rules the jobs rest on: SCORM time and status, schema migrations, token expiry. */
public class RulesTest extends AppTestCase {

	@Test
	public void scormTimeIsParsedAndFormatted() {
		// Two-digit minutes and seconds are required, while the hours may have more than two
		// digits. 01:30:05.5 gives 3600 + 1800 + 5 + 0.5 = 5405.5, and 1000 hours give 3,600,000.
		// A one-digit part or three decimals returns -1.
		assertEquals(5405.5f, API.timeToSec("01:30:05.5"), 0.001f);
		assertEquals(3600f * 1000, API.timeToSec("1000:00:00"), 0.001f);
		assertEquals(-1f, API.timeToSec("1:30:05"), 0f);
		assertEquals(-1f, API.timeToSec("01:3:05"), 0f);
		assertEquals(-1f, API.timeToSec("01:30:05.123"), 0f);
		// 3725 seconds is 1 h 2 min 5 s. A fraction is written with two decimals, and a negative
		// time prints as zero.
		assertEquals("01:02:05", API.formatFloatTime(3725));
		assertEquals("01:30:05.50", API.formatFloatTime(5405.5f));
		assertEquals("00:00:00", API.formatTime(-3));
	}

	@Test
	public void finishedSessionSetsStatusScoreAndAddsTime() {
		// Expected results: "passed" becomes Completed, the raw score 75 is copied, and the
		// session time of 65 s is added to the stored 60 s, giving 125. The registration is also
		// marked for syncing, gets a completion date and stores the data as JSON in suspendData.
		Globals.setCurrentUser(new User("learner", "learn123", domain()));
		Registration registration = new Registration();
		registration.registrationId = 1001L;
		registration.status = "In Progress";
		registration.totalTime = 60f;
		registration.user = Globals.getCurrentUser();
		registration.course = new Course();
		registration.course.courseType = "SCORM";
		Map<String, String> data = new HashMap<String, String>();
		data.put(API.CMI_CORE_LESSON_STATUS, "passed");
		data.put(API.CMI_CORE_SCORE_RAW, "75");
		data.put(API.CMI_CORE_SESSION_TIME, "00:01:05");

		get(APIPostProcessor.class).process(registration, data);

		assertEquals("Completed", registration.status);
		assertEquals(75.0, registration.score, 0);
		assertEquals(125f, registration.totalTime, 0);
		assertTrue(registration.needsSynced);
		assertTrue(registration.completionDate != null);
		assertTrue(registration.suspendData.contains("\"cmi.core.score.raw\":\"75\""));

		// A session time of another shape (SCORM 2004's here) adds nothing.
		data.put(API.CMI_CORE_SESSION_TIME, "PT1M5S");
		get(APIPostProcessor.class).process(registration, data);
		assertEquals(125f, registration.totalTime, 0);

		// A document keeps its own status whatever the page reports; "browsed" would be In Progress.
		registration.course.courseType = "Document";
		registration.status = "New";
		data.put(API.CMI_CORE_LESSON_STATUS, "browsed");
		get(APIPostProcessor.class).process(registration, data);
		assertEquals("New", registration.status);
	}

	@Test
	public void upgradeFromVersionTwoKeepsRowsWithDefaults() {
		// Builds an old database by hand. It applies migrations 0 to 2 to the app's maestro.db
		// file and inserts a row using only version-2 columns. The row's hashedDomain matches the
		// current user's. Then it sets version 2 and closes the file, so the repository's first
		// open runs the remaining migrations.
		User user = new User("learner", "learn123", domain());
		Globals.setCurrentUser(user);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("maestro.db"), null);
		for (Migration migration : new MigrationRepository().getMigrationsBetweenVersions(0, 2)) {
			migration.apply(old);
		}
		old.execSQL("insert into registrations (name, registrationId, userId, status, score, needsSynced, hashedDomain)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", new Object[] {"Old Course", 77, "learner", "In Progress", 50.0, 0, user.hashedDomain()});
		old.setVersion(2);
		old.close();

		List<Registration> registrations = get(RegistrationRepository.class).getRegistrations();

		// After the upgrade, version 6 is expected.
		assertEquals(6, get(DatabaseContext.class).getReadableDatabase().getVersion());
		assertEquals(1, registrations.size());
		Registration upgraded = registrations.get(0);
		assertEquals("Old Course", upgraded.course.name);
		// Columns added after version 2 take their defaults: course type "Mobile Course", tracking
		// "tracked", an empty dateAssigned and a totalTime of -1; the old status is kept.
		assertEquals("Mobile Course", upgraded.course.courseType);
		assertEquals("tracked", upgraded.course.courseTracking);
		assertEquals("", upgraded.course.dateAssigned);
		assertEquals(-1f, upgraded.totalTime, 0);
		assertEquals("In Progress", upgraded.status);
	}

	@Test
	public void offlineTokenWorksUntilItExpiresThenThePasswordIsNeeded() throws Exception {
		start();
		UserService users = get(UserService.class);
		// A password sign-in stores the user. Then, with the domain saved in preferences, an empty
		// username and the token sign in by token.
		users.authorize("approver", "appr123", domain());
		new Preferences().setDomain(domain());
		users.authorize("", "tok-approver", domain());
		networkDown();

		// authenticationDuration is 24 hours: within it the stored token signs in, password or not.
		assertEquals("approver", users.authorize("approver", "not-the-password", domain()).userId);

		// Back-dating responseDate by 25 hours puts it one hour past the 24-hour duration; the two
		// direct checks below show each side of that limit.
		SQLiteDatabase db = get(DatabaseContext.class).getWritableDatabase();
		db.execSQL("update users set responseDate = ? where userid = ?",
				new Object[] {DateFormatHelper.format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L)), "approver"});
		db.close();
		assertTrue(DateFormatHelper.authenticationDurationHasExpired(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L), 24));
		assertFalse(DateFormatHelper.authenticationDurationHasExpired(new Date(), 24));
		// Past the limit and with no network, the token is refused with a RuntimeException whose
		// message contains "User not found".
		try {
			users.authorize("approver", "not-the-password", domain());
			fail("an expired token signed in");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("User not found"));
		}
		// The expired token is forgotten and the server's sign-in is required again.
		User user = users.authorize("approver", "appr123", domain());
		// The fresh online sign-in reports that the password is required and holds an empty token.
		assertTrue(user.userAuthRequired);
		assertEquals("", user.token);
	}
}
