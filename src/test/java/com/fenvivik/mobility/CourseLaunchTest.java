/*
 * Robolectric tests of launching downloaded courses. Each test signs in as the learner, which sets
 * home. download goes through Available Courses and the details Download button, then returns to
 * the My Courses tab; launch clicks the course there and builds CourseLaunchActivity from a
 * parcelled copy of the started Intent while Home is paused. SCORM tests call the API object the
 * page exposes to JavaScript, as course content would; document tests check the viewer Intent the
 * launch screen starts. Results are read from the test server by registration id, for example 1001
 * for the SCORM course, and row waits on the shared ObservableList before reading My Courses.
 */
package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenvivik.mobility.controllers.AvailableCourseDetailsActivity;
import com.fenvivik.mobility.controllers.AvailableCoursesActivity;
import com.fenvivik.mobility.controllers.CourseLaunchActivity;
import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.MyCoursesActivity;
import com.fenvivik.mobility.host.AppTestCase;
import com.fenvivik.mobility.models.API;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.services.RegistrationRepository;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Taking a downloaded SCORM course and opening a document course. */
public class CourseLaunchTest extends AppTestCase {

	/**
	 * Set by signInLearner; download, launch and row all read it, so each test signs in first.
	 */
	private ActivityController<HomeActivity> home;

	@Test
	public void finishedScormCourseIsRecordedAndSynced() {
		signInLearner();
		download("Safety Basics");

		ActivityController<CourseLaunchActivity> launch = launch("Safety Basics");
		// The page is loaded as HTML data that points at the course's launch page, index.html.
		assertTrue(shadowOf(page(launch)).getLastLoadDataWithBaseURL().data.contains("/index.html\""));
		// Launching alone sends In Progress, before the course makes any API call.
		waitUntil("In Progress sent", () -> "In Progress".equals(result(1001, "status")));
		API api = api(launch);
		assertEquals("true", api.LMSInitialize(""));
		// The student name is given last name first, separated by a comma.
		assertEquals("Lerner, Lena", api.LMSGetValue("cmi.core.student_name"));
		api.LMSSetValue("cmi.core.lesson_status", "completed");
		api.LMSSetValue("cmi.core.score.raw", "90");
		api.LMSSetValue("cmi.core.session_time", "00:01:05");
		// LMSFinish after setting status, score and session time closes the launch screen.
		api.LMSFinish("");
		assertTrue(launch.get().isFinishing());

		// Resuming Home reloads My Courses; the 65-second session is sent as "00:01:05" and shown
		// in the row as the one_minute text, and the score as "90.0".
		home.resume();
		View row = row("Safety Basics", "Completed");
		assertEquals("Completed", result(1001, "status"));
		assertEquals(90.0, ((Number) result(1001, "score")).doubleValue(), 0);
		assertEquals("00:01:05", result(1001, "totalTime"));
		assertEquals(text(R.string.status_completed), rowText(row, R.id.my_courses_status));
		assertEquals("90.0", rowText(row, R.id.my_courses_score));
		assertEquals(text(R.string.one_minute), rowText(row, R.id.my_courses_time));
	}

	@Test
	public void courseStartsFreshThenResumesWhatLeavingOfflineKept() {
		signInLearner();
		download("Safety Basics");
		ActivityController<CourseLaunchActivity> launch = launch("Safety Basics");
		API api = api(launch);
		// A first launch reports not attempted, an ab-initio entry, credit mode and the user name
		// as student id.
		assertEquals("not attempted", api.LMSGetValue("cmi.core.lesson_status"));
		assertEquals("ab-initio", api.LMSGetValue("cmi.core.entry"));
		assertEquals("credit", api.LMSGetValue("cmi.core.credit"));
		assertEquals("learner", api.LMSGetValue("cmi.core.student_id"));
		waitUntil("In Progress sent", () -> "In Progress".equals(result(1001, "status")));

		// Back without LMSFinish still records what the course set; offline it waits to be sent.
		networkDown();
		api.LMSSetValue("cmi.core.lesson_status", "incomplete");
		api.LMSSetValue("cmi.core.session_time", "00:00:30");
		api.LMSSetValue("cmi.suspend_data", "page=3");
		launch.get().onBackPressed();
		// Idling lets the work posted by Back run before the screen is checked as finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(launch.get().isFinishing());
		home.resume();
		View row = row("Safety Basics", "In Progress");
		// The sync indicator marks a result still waiting to be sent; the 30-second session shows
		// as "30 seconds" while the server has no totalTime yet.
		assertEquals(View.VISIBLE, row.findViewById(R.id.my_courses_sync_indicator).getVisibility());
		assertEquals("30 seconds", rowText(row, R.id.my_courses_time));
		assertNull("nothing sent since the launch", result(1001, "totalTime"));

		launch = launch("Safety Basics");
		api = api(launch);
		// The second launch resumes: entry is resume, and the status, suspend data and total time
		// kept from the first session come back.
		assertEquals("resume", api.LMSGetValue("cmi.core.entry"));
		assertEquals("incomplete", api.LMSGetValue("cmi.core.lesson_status"));
		assertEquals("page=3", api.LMSGetValue("cmi.suspend_data"));
		assertEquals("00:00:30", api.LMSGetValue("cmi.core.total_time"));

		// Leaving again without a new session time adds nothing to the total.
		launch.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The stored totalTime is in seconds: "00:00:30" gives 30.
		assertEquals(30f, get(RegistrationRepository.class).getRegistrations().get(0).totalTime, 0);
	}

	@Test
	public void mediaTheDeviceCannotPlayLeavesTheCourseOpen() {
		signInLearner();
		download("Safety Basics");
		ActivityController<CourseLaunchActivity> launch = launch("Safety Basics");
		WebView page = page(launch);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A link to audio is taken over by the client (true) instead of loading in the page.
		assertTrue(client.shouldOverrideUrlLoading(page, "file:///course/intro.mp3"));

		// checkActivities(true) makes startActivity throw when no activity can handle the Intent,
		// so the mp4 link finds no player; the client still takes the URL, shows the no-app dialog
		// and keeps the course open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(page, "file:///course/intro.mp4"));
		alertShowing(text(R.string.no_app_available_msg));
		assertFalse(launch.get().isFinishing());
	}

	@Test
	public void trackedDocumentOpensInItsAppAndAsksToMarkCompleted() {
		signInLearner();
		download("Employee Handbook");
		ActivityController<CourseLaunchActivity> launch = launch("Employee Handbook");
		// A tracked PDF starts ACTION_VIEW with the PDF type on a file that exists on the device,
		// and In Progress is sent for 1004.
		Intent view = shadowOf(launch.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("/handbook.pdf"));
		assertTrue(new File(view.getData().getPath()).isFile());
		waitUntil("In Progress sent", () -> "In Progress".equals(result(1004, "status")));

		// Returning to the launch screen after the viewer brings a dialog with the course name; OK
		// finishes it and sends Completed with score 100.
		launch.pause().stop().restart().resume();
		click(alertShowing("Employee Handbook"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(launch.get().isFinishing());
		home.resume();
		View row = row("Employee Handbook", "Completed");
		assertEquals(text(R.string.status_completed), rowText(row, R.id.my_courses_status));
		assertEquals("Completed", result(1004, "status"));
		assertEquals(100.0, ((Number) result(1004, "score")).doubleValue(), 0);
	}

	@Test
	public void documentStatusFollowsItsTracking() {
		signInLearner();
		download("Code of Conduct");
		download("Benefits Portal");

		// immediate: Completed at once and sent
		ActivityController<CourseLaunchActivity> launch = launch("Code of Conduct");
		// The immediate document opens as a Word file and is sent as Completed without waiting for
		// the return; on return the screen simply finishes.
		assertEquals("application/msword", shadowOf(launch.get()).getNextStartedActivity().getType());
		waitUntil("Completed sent", () -> "Completed".equals(result(1005, "status")));
		launch.pause().stop().restart().resume();
		assertTrue(launch.get().isFinishing());
		home.resume();

		// none: the url opens and the course is Completed on the device only
		launch = launch("Benefits Portal");
		// The url document with tracking none opens the server's content URL; its row then shows
		// the n/a status text although the status is Completed, and no result for 1006 reaches the
		// server.
		assertEquals(server.url() + "/acme/content/c-url", shadowOf(launch.get()).getNextStartedActivity().getDataString());
		launch.pause().stop().restart().resume();
		home.resume();
		View row = row("Benefits Portal", "Completed");
		assertEquals(text(R.string.status_n_a), rowText(row, R.id.my_courses_status));
		assertNull(server.results().get(1006L));
		row("Code of Conduct", "Completed");
	}

	@Test
	public void documentWithoutExtensionOrAppShowsItsDialog() {
		signInLearner();
		download("Read Me First");
		download("Employee Handbook");

		ActivityController<CourseLaunchActivity> launch = launch("Read Me First");
		// A document without a file extension shows its dialog, and the negative button closes the
		// launch screen.
		click(alertShowing(text(R.string.no_launch_no_extension_msg)), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(launch.get().isFinishing());

		home.resume();
		// With no app for the PDF, the no-app dialog shows, the course stays New and nothing is
		// sent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		launch = launch("Employee Handbook");
		alertShowing(text(R.string.no_app_available_msg));
		assertEquals("New", myCourse("Employee Handbook").status);
		assertNull(server.results().get(1004L));
	}

	private void signInLearner() {
		typeAndLogin(start(), "learner", "learn123", domain());
		home = home();
	}

	/** Downloads a course the user's way: Available Courses, its row, Download; then back to My Courses. */
	private void download(String name) {
		home.get().getTabHost().setCurrentTab(1);
		AvailableCoursesActivity available = (AvailableCoursesActivity) home.get().getCurrentActivity();
		// A one-element array lets the lambda store the position it finds; if two rows match, the
		// last wins, and items that are not a Registration are skipped.
		int[] row = { -1 };
		waitUntil(name + " listed", () -> {
			for (int i = 0; i < available.getListAdapter().getCount(); i++) {
				Object item = available.getListAdapter().getItem(i);
				if (item instanceof Registration && ((Registration) item).course.name.equals(name)) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		shadowOf(available.getListView()).performItemClick(row[0]);
		AvailableCourseDetailsActivity details = Robolectric.buildActivity(AvailableCourseDetailsActivity.class,
				nextStarted(AvailableCourseDetailsActivity.class)).setup().get();
		details.findViewById(R.id.courseDownloadButton).performClick();
		// The download finishes off the test thread; it is done once the course appears in the
		// shared list.
		waitUntil(name + " in My Courses", () -> myCourse(name) != null);
		// Back to My Courses, the tab that launch and row expect to be current.
		home.get().getTabHost().setCurrentTab(0);
	}

	private Registration myCourse(String name) {
		// Searches the app's own singleton list, so the test sees what the app downloaded; null
		// when no course has that name.
		for (Object registration : ObservableList.getInstance()) {
			if (((Registration) registration).course.name.equals(name)) {
				return (Registration) registration;
			}
		}
		return null;
	}

	/** Picks the course on My Courses and opens what that starts; Home goes to the background. */
	private ActivityController<CourseLaunchActivity> launch(String name) {
		MyCoursesActivity myCourses = (MyCoursesActivity) home.get().getCurrentActivity();
		// The index in ObservableList is used as the list position, so My Courses must show
		// courses in that list's order.
		shadowOf(myCourses.getListView()).performItemClick(ObservableList.getInstance().indexOf(myCourse(name)));
		// On a device the course gets a copy of the registration; Robolectric would hand on the list's own.
		Parcel parcel = Parcel.obtain();
		// Writing and reading back through the parcel gives a separate Intent; setDataPosition(0)
		// rewinds it, since reading would otherwise start where writing stopped.
		nextStarted(CourseLaunchActivity.class).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Home is paused as it would be behind the launch screen; tests resume it to reload My
		// Courses.
		home.pause();
		return Robolectric.buildActivity(CourseLaunchActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
	}

	private API api(ActivityController<CourseLaunchActivity> launch) {
		// "API" is the object name SCORM 1.2 content looks for in the page.
		return (API) shadowOf(page(launch)).getJavascriptInterface("API");
	}

	private WebView page(ActivityController<CourseLaunchActivity> launch) {
		// The launch screen's WebView is the first child of its content view.
		return (WebView) ((ViewGroup) launch.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The course's row on My Courses once the list has reloaded with the status. */
	private View row(String name, String status) {
		MyCoursesActivity myCourses = (MyCoursesActivity) home.get().getCurrentActivity();
		// Polls the model's status rather than the view, then builds a fresh row at the course's
		// list position.
		waitUntil(name + " " + status, () -> myCourse(name) != null && status.equals(myCourse(name).status));
		int position = ObservableList.getInstance().indexOf(myCourse(name));
		return myCourses.getListAdapter().getView(position, null, myCourses.getListView());
	}

	private String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Object result(long registrationId, String key) {
		JSONObject result = server.results().get(registrationId);
		// Null when the server has no result for the id or the result lacks the key, as with
		// totalTime before anything is sent.
		return result == null ? null : result.opt(key);
	}
}
