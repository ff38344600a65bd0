/*
 * Robolectric tests that drive the course screens through HomeActivity's tabs against the stub
 * server in `server`, and compare what a user would read in each list row. Each test seeds the
 * app's database with registration() and save(), signs in, switches tabs, then polls with
 * waitUntil, since lists fill and downloads finish off the main thread. rows() walks each row
 * view's visible texts and joins them with " | ", and titles() keeps the first part, so assertions
 * compare plain strings. Network loss comes from networkDown() and is undone by putting the saved
 * NetworkInfo back on the ConnectivityManager shadow.
 */
package com.fenvivik.mobility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivik.mobility.controllers.AvailableCourseDetailsActivity;
import com.fenvivik.mobility.controllers.AvailableCoursesActivity;
import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.MyCoursesActivity;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.host.AppTestCase;
import com.fenvivik.mobility.models.Course;
import com.fenvivik.mobility.models.LocalFileAdapter;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.RestAuthorization;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.RegistrationRepository;
import com.fenvivik.mobility.tasks.DownloadContentTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;


/** My Courses, Available Courses, course details, downloads, long-press menu, sync. */
public class CoursesTest extends AppTestCase {

	@Test
	public void myCoursesListsStoredCoursesWithStatusScoreAndTime() {
		// A completed row also shows score and time: 3725 seconds is 1 h 2 min 5 s, shown as "1
		// hour 2 minutes" with the seconds dropped.
		Registration safety = registration(1001, "Safety Basics", "SCORM", "Completed");
		safety.score = 90.0;
		safety.totalTime = 3725f;
		save(safety);
		save(registration(1004, "Employee Handbook", "pdf", "In Progress"));
		Registration portal = registration(1006, "Benefits Portal", "url", "New");
		// With tracking "none" the row shows N/A instead of its status "New".
		portal.course.courseTracking = "none";
		save(portal);

		// The 3 makes myCourses() wait until all three stored rows are listed.
		MyCoursesActivity myCourses = myCourses(signIn("learner", "learn123"), 3);

		// Rows come out in name order, not in the order they were saved.
		assertEquals(Arrays.asList("Benefits Portal | N/A", "Employee Handbook | In Progress",
				"Safety Basics | Completed | 90.0 | 1 hour 2 minutes"), rows(myCourses.getListView()));
	}

	@Test
	public void myCoursesSaysSoWhenNothingIsDownloaded() {
		MyCoursesActivity myCourses = myCourses(signIn("learner", "learn123"), 0);

		// The message appears only once the empty list has loaded, so its visibility is awaited
		// before its text is read.
		waitUntil("the message", () -> myCourses.findViewById(R.id.main_no_my_courses).getVisibility() == View.VISIBLE);
		assertText(text(R.string.no_my_courses_msg), myCourses, R.id.main_no_my_courses);
	}

	@Test
	public void availableCoursesComeInSectionsByAssignedDate() {
		// Stored for the learner (id below 2000), Code of Conduct must be left out of Available
		// Courses.
		save(registration(1005, "Code of Conduct", "doc", "New"));

		ListView list = available(signIn("learner", "learn123")).getListView();

		// Each section header is a row of its own, with courses listed under it by name.
		assertEquals(Arrays.asList("Recently Assigned", "Employee Handbook", "Read Me First", "Safety Basics",
				"Also Available", "Advanced Rigging", "Benefits Portal", "Broken Package", "Forklift Refresher",
				"Hazmat Handling", "Leadership Summit", "Retired Course"), titles(list));
		// Index 3 is the third course under "Recently Assigned"; a course row shows its name, then
		// its description.
		assertEquals("Safety Basics | Workplace safety essentials in ten minutes.", rows(list).get(3));
	}

	@Test
	public void availableCoursesSaySoWhenAllAreDownloaded() {
		// Ids from 2000 up belong to the approver, so both of the approver's courses count as
		// downloaded.
		save(registration(2001, "Safety Basics", "SCORM", "New"));
		save(registration(2002, "Employee Handbook", "pdf", "New"));
		HomeActivity home = signIn("approver", "appr123");

		home.getTabHost().setCurrentTab(1);

		AvailableCoursesActivity available = (AvailableCoursesActivity) home.getCurrentActivity();
		View empty = available.findViewById(R.id.main_no_available_courses);
		waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);
		assertText(text(R.string.no_available_courses_msg), available, R.id.main_no_available_courses);
	}

	@Test
	public void availableCoursesOfflineSayNoNetworkUntilRefreshed() {
		HomeActivity home = signIn("learner", "learn123");
		// Kept so the live network can be restored after networkDown().
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		networkDown();
		home.getTabHost().setCurrentTab(1);

		// Dismissing the no-network alert leaves an empty list, not the "all downloaded" message.
		alertShowing(text(R.string.connection_no_network_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AvailableCoursesActivity available = (AvailableCoursesActivity) home.getCurrentActivity();
		assertEquals(0, available.getListAdapter().getCount());

		shadowOf(connectivity()).setActiveNetworkInfo(network);
		// Refresh runs through Home's options menu, as a user would pick it.
		home.onOptionsItemSelected(menu(home).findItem(R.id.refresh_available_courses));
		// 13 rows: both headers and eleven courses, since nothing is stored in this test.
		waitUntil("the refreshed list", () -> available.getListAdapter().getCount() == 13);
	}

	@Test
	public void availableCoursesTheServerRefusesAreNotShownAsNone() {
		HomeActivity home = signIn("learner", "learn123");
		// As if the password had changed on the server since the sign-in.
		RestAuthorization.setAuthorization("learner", "changed");
		home.getTabHost().setCurrentTab(1);

		View empty = home.getCurrentActivity().findViewById(R.id.main_no_available_courses);
		// The wait ends on whichever comes first; asserting the message stayed hidden then proves
		// the refusal was taken as a failure to reload later.
		waitUntil("the answer", () -> Globals.isReloadAvailableCoursesOnNextResume() || empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void eligibilityDecidesWhetherDetailsOfferDownload() {
		AvailableCoursesActivity available = available(signIn("learner", "learn123"));

		AvailableCourseDetailsActivity forklift = details(available, "Forklift Refresher");
		assertText("Forklift Refresher", forklift, R.id.course_title_clicked);
		assertText(text(R.string.type_course_label), forklift, R.id.course_type_clicked);
		assertText("A yearly refresher for forklift drivers.", forklift, R.id.course_desc_clicked);
		// The download button is enabled only after the eligibility answer arrives.
		waitUntil("Download enabled", () -> forklift.findViewById(R.id.courseDownloadButton).isEnabled());
		assertEquals(View.GONE, forklift.findViewById(R.id.eligibilityRow).getVisibility());

		// Each ineligible course shows the reason for its case and keeps Download disabled.
		assertIneligible(details(available, "Advanced Rigging"), R.string.eligibility_prerequisite_msg);
		AvailableCourseDetailsActivity summit = details(available, "Leadership Summit");
		assertIneligible(summit, R.string.eligibility_approval_msg);
		// Summit's type label is the one for an Adobe Acrobat document.
		assertText(text(R.string.type_adobe_acrobat_label), summit, R.id.course_type_clicked);
		assertIneligible(details(available, "Hazmat Handling"), R.string.eligibility_other_msg);
		networkDown();
		// Offline, eligibility cannot be asked, so after the no-network alert the course is shown
		// as invalid.
		AvailableCourseDetailsActivity offline = details(available, "Forklift Refresher");
		alertShowing(text(R.string.connection_no_network_msg));
		assertIneligible(offline, R.string.eligibility_invalid_msg);
	}

	@Test
	public void downloadedCoursesAreSavedAndMoveToMyCourses() throws Exception {
		HomeActivity home = signIn("learner", "learn123");
		ListView list = available(home).getListView();

		// The stub server answers no request while the test holds it, so the download is seen running.
		synchronized (server) {
			download(list, "Safety Basics");
			String retrieving = text(R.string.retrieving_data_msg);
			// Index 1 is the course's row under the "Downloading" header at index 0; its second
			// text becomes the retrieving message.
			waitUntil("the row downloading", () -> rows(list).get(1).equals("Safety Basics | " + retrieving));
			assertEquals(Arrays.asList("Downloading", "Safety Basics", "Recently Assigned"), titles(list).subList(0, 3));
			assertEquals(View.VISIBLE, row(list, "Safety Basics").findViewById(R.id.UpdateProgress).getVisibility());
		}
		// Started after the lock is released, so this one runs straight through.
		download(list, "Employee Handbook");
		waitUntil("both courses downloaded", () -> ObservableList.getInstance().size() == 2);

		// Both courses leave the list, and the "Downloading" header goes when no download remains.
		assertEquals(Arrays.asList("Recently Assigned", "Read Me First"), titles(list).subList(0, 2));
		assertEquals(Arrays.asList("Employee Handbook | New", "Safety Basics | New"), rows(myCourses(home, 2).getListView()));
		List<Registration> saved = get(RegistrationRepository.class).getRegistrations();
		// Index 0 is the handbook and index 1 Safety Basics, as the assertions below rely on.
		Course handbook = saved.get(0).course;
		assertEquals("handbook.pdf", handbook.initialLaunchPage);
		// The server sends the handbook without a length.
		assertEquals(new File("stubs/server/data/docs/handbook.pdf").length(), new File(handbook.contentPath, "handbook.pdf").length());
		Course safety = saved.get(1).course;
		// Its manifest lists an asset without a SCORM type, then index.html, then a second SCO.
		assertEquals("index.html", safety.initialLaunchPage);
		assertTrue(new File(safety.contentPath, "imsmanifest.xml").isFile());
		// SCORM content is unpacked under external storage.
		assertTrue(safety.contentPath.startsWith(Environment.getExternalStorageDirectory().getPath()));
		// Only Safety Basics asks to be notified on download.
		assertEquals("Downloaded", server.results().get(1001L).getString("status"));
		assertFalse(server.results().containsKey(1004L));
	}

	@Test
	public void failedDownloadsPaintTheirRowRed() {
		AvailableCoursesActivity available = available(signIn("learner", "learn123"));
		ListView list = available.getListView();

		// A folder in the way of the document: it cannot be moved into its place.
		assertTrue(new File(get(LocalFileAdapter.class).getDirectoryToUnzipTo(1004L), "handbook.pdf").mkdirs());

		// Three downloads that each fail differently; all run before any result is checked.
		download(list, "Broken Package");
		download(list, "Retired Course");
		download(list, "Employee Handbook");
		// Waits on ids 1002 to 1004, the registrations behind these three rows.
		waitUntil("the downloads to fail", () -> !available.downloadThreadManager.running(1002)
				&& !available.downloadThreadManager.running(1003) && !available.downloadThreadManager.running(1004));

		// Each failed row gets its own message: missing manifest, the HTTP code 404 before the
		// retrieval error, or the plain retrieval error for the blocked move.
		assertFailed(row(list, "Broken Package"), text(R.string.missing_manifest_text));
		assertFailed(row(list, "Retired Course"), "(404) " + text(R.string.error_retrieving_course_msg));
		assertFailed(row(list, "Employee Handbook"), text(R.string.error_retrieving_course_msg));
		// A failed download stores no registration.
		assertTrue(get(RegistrationRepository.class).getRegistrations().isEmpty());
	}

	@Test
	public void runningDownloadCanBeCancelledFromItsRow() {
		AvailableCoursesActivity available = available(signIn("learner", "learn123"));
		ListView list = available.getListView();
		DownloadContentTask task;

		// Holding the lock keeps the download running until it has been cancelled.
		synchronized (server) {
			download(list, "Safety Basics");
			// Kept to check below that the cancelled task really ends.
			task = available.downloadThreadManager.getDownload(1001L);
			// Tapping a downloading row asks whether to cancel it.
			shadowOf(list).performItemClick(position(list, "Safety Basics"));
			AlertDialog cancel = alertShowing("Safety Basics");
			assertEquals(text(R.string.cancel_download_label), shadowOf(cancel).getTitle().toString());
			cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitUntil("the row back in its section", () -> !titles(list).contains("Downloading"));
		}
		// Once the lock is released the task can run to FINISHED.
		waitUntil("the download to stop", () -> task.getStatus() == AsyncTask.Status.FINISHED);

		// Back at index 3 with its description, as before the download.
		assertEquals("Safety Basics | Workplace safety essentials in ten minutes.", rows(list).get(3));
		assertTrue(ObservableList.getInstance().isEmpty());
		assertTrue(get(RegistrationRepository.class).getRegistrations().isEmpty());
		// Nothing was stored and no result was posted for the cancelled course.
		assertTrue(server.results().isEmpty());

		// A download cancelled before its thread starts goes back to its section too.
		ShadowPausedAsyncTask.overrideExecutor(queued -> { });
		download(list, "Employee Handbook");
		shadowOf(list).performItemClick(position(list, "Employee Handbook"));
		alertShowing("Employee Handbook").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work posted by the cancel before checking the list.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(titles(list).contains("Downloading"));
	}

	@Test
	public void longPressMarksDocumentCompletedOrDeletesCourse() throws Exception {
		save(registration(1004, "Employee Handbook", "pdf", "In Progress"));
		Registration safety = registration(1001, "Safety Basics", "SCORM", "New");
		File content = new File(Environment.getExternalStorageDirectory(), "safety");
		// A real content folder, so deletion can be seen on disk.
		assertTrue(content.mkdirs() && new File(content, "index.html").createNewFile());
		safety.course.contentPath = content.getPath();
		save(safety);
		HomeActivity home = signIn("learner", "learn123");
		ListView list = myCourses(home, 2).getListView();
		ListView availableList = available(home).getListView();
		// A stored course is left out of Available Courses.
		assertFalse(titles(availableList).contains("Safety Basics"));
		// Back on My Courses before the long presses.
		home.getTabHost().setCurrentTab(0);

		AlertDialog menu = longPress(list, "Employee Handbook");
		// A document course offers Mark as Completed and Delete.
		assertArrayEquals(new String[] {text(R.string.mark_as_completed_button_text), text(R.string.delete_button_text)},
				shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(0);
		yes("Employee Handbook");
		waitUntil("the completion sent", () -> server.results().containsKey(1004L)
				&& rows(list).get(0).equals("Employee Handbook | Completed"));
		JSONObject sent = server.results().get(1004L);
		assertEquals("Completed", sent.getString("status"));
		// Marking a document completed sends a score of 100.
		assertEquals(100.0, sent.getDouble("score"), 0);

		menu = longPress(list, "Safety Basics");
		// A SCORM course offers only Delete.
		assertArrayEquals(new String[] {text(R.string.delete_button_text)}, shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(0);
		yes("Safety Basics");
		waitUntil("the course deleted", () -> list.getAdapter().getCount() == 1);
		// Delete removes the course's content folder as well as its row.
		assertFalse(content.exists());
		assertEquals(1, get(RegistrationRepository.class).getRegistrations().size());
		home.getTabHost().setCurrentTab(1);
		// Coming back to the tab reloads the list, so the deleted course is offered again.
		waitUntil("Available Courses reloaded", () -> titles(availableList).contains("Safety Basics"));
	}

	@Test
	public void queuedResultsAreSentWhenMyCoursesStarts() throws Exception {
		// The learner's result kept for another server waits for a sign-in there.
		Registration elsewhere = registration(1005, "Code of Conduct", "doc", "Completed");
		// A domain other than the signed-in server's, so this result must stay unsent.
		elsewhere.user.domain = server.url() + "/other";
		elsewhere.needsSynced = true;
		save(elsewhere);
		Registration safety = registration(1001, "Safety Basics", "SCORM", "Completed");
		safety.score = 90.0;
		safety.totalTime = 3725f;
		// Date(0) is the epoch, sent in UTC as 1970-01-01T00:00:00Z.
		safety.completionDate = new Date(0);
		safety.needsSynced = true;
		save(safety);
		Registration handbook = registration(1004, "Employee Handbook", "pdf", "In Progress");
		handbook.needsSynced = true;
		save(handbook);

		// Only two rows: Code of Conduct belongs to the other domain.
		ListView list = myCourses(signIn("learner", "learn123"), 2).getListView();

		// The sync marks clear only after the list reloads, so both conditions are awaited.
		waitUntil("both sent and the list reloaded", () -> server.results().size() == 2
				&& !rows(list).toString().contains("[sync]"));
		JSONObject sent = server.results().get(1001L);
		assertEquals("Completed", sent.getString("status"));
		assertEquals(90.0, sent.getDouble("score"), 0);
		// 3725 seconds sent as hours, minutes and seconds: 01:02:05.
		assertEquals("01:02:05", sent.getString("totalTime"));
		assertEquals("1970-01-01T00:00:00Z", sent.getString("completionDate"));
		assertEquals("In Progress", server.results().get(1004L).getString("status"));
		// An unfinished course is sent without a score.
		assertFalse(server.results().get(1004L).has("score"));
		assertFalse(server.results().containsKey(1005L));
	}

	@Test
	public void offlineCompletionWaitsForTheSyncMenu() throws Exception {
		save(registration(1004, "Employee Handbook", "pdf", "In Progress"));
		HomeActivity home = signIn("learner", "learn123");
		ListView list = myCourses(home, 1).getListView();
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		networkDown();

		shadowOf(longPress(list, "Employee Handbook")).clickOnItem(0);
		yes("Employee Handbook");

		// Offline, the completion is kept with its needs-sync mark.
		assertEquals(Arrays.asList("Employee Handbook | Completed | [sync]"), rows(list));
		assertTrue(server.results().isEmpty());
		// Sync stays disabled while there is no network.
		assertFalse(menu(home).findItem(R.id.sync_my_courses).isEnabled());
		shadowOf(connectivity()).setActiveNetworkInfo(network);
		MenuItem sync = menu(home).findItem(R.id.sync_my_courses);
		// menu() is built afresh, so it reflects the restored network.
		assertTrue(sync.isEnabled());
		home.onOptionsItemSelected(sync);
		waitUntil("the completion sent", () -> server.results().containsKey(1004L)
				&& rows(list).equals(Arrays.asList("Employee Handbook | Completed")));
		assertEquals("Completed", server.results().get(1004L).getString("status"));
	}

	/** A downloaded course of the learner (ids below 2000) or the approver; other types are document ones. */
	private Registration registration(long id, String name, String type, String status) {
		// Fills only the fields the screens and the repository use here.
		Registration registration = new Registration();
		registration.registrationId = id;
		registration.status = status;
		registration.user = new User();
		// Ids below 2000 go to the learner, all others to the approver, both on the stub server's
		// domain.
		registration.user.userId = id < 2000 ? "learner" : "approver";
		registration.user.domain = domain();
		Course course = registration.course = new Course();
		course.name = name;
		// "SCORM" is kept as the type; any other value becomes the subtype of a Document course,
		// e.g. "pdf".
		course.courseType = type.equals("SCORM") ? type : "Document";
		course.courseSubtype = type.equals("SCORM") ? "" : type;
		course.courseTracking = "tracked";
		return registration;
	}

	/** Stores the course in the app's database as an earlier session left it. */
	private void save(Registration registration) {
		// Set only around the two calls and cleared after, so the test signs in with no user
		// current.
		Globals.setCurrentUser(registration.user);
		get(RegistrationRepository.class).save(registration);
		get(RegistrationRepository.class).updateRegistration(registration);
		Globals.setCurrentUser(null);
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Waits for an exact count, so too many or too few rows time out.
	 */
	private MyCoursesActivity myCourses(HomeActivity home, int count) {
		home.getTabHost().setCurrentTab(0);
		MyCoursesActivity myCourses = (MyCoursesActivity) home.getCurrentActivity();
		waitUntil(count + " courses in My Courses", () -> myCourses.getListAdapter().getCount() == count);
		return myCourses;
	}

	private AvailableCoursesActivity available(HomeActivity home) {
		home.getTabHost().setCurrentTab(1);
		AvailableCoursesActivity available = (AvailableCoursesActivity) home.getCurrentActivity();
		// Any row at all counts as loaded.
		waitUntil("the available courses", () -> available.getListAdapter().getCount() > 0);
		return available;
	}

	/** Opens a course's details from its row. */
	private AvailableCourseDetailsActivity details(AvailableCoursesActivity available, String name) {
		// The click only records a start intent; the details activity is built from it by hand.
		shadowOf(available.getListView()).performItemClick(position(available.getListView(), name));
		return Robolectric.buildActivity(AvailableCourseDetailsActivity.class,
				nextStarted(AvailableCourseDetailsActivity.class)).setup().get();
	}

	private void download(ListView list, String name) {
		// The list's context is the AvailableCoursesActivity it belongs to.
		details((AvailableCoursesActivity) list.getContext(), name).findViewById(R.id.courseDownloadButton).performClick();
	}

	private void assertIneligible(AvailableCourseDetailsActivity details, int message) {
		// The eligibility row shows only once the answer has arrived.
		waitUntil("the eligibility message", () -> details.findViewById(R.id.eligibilityRow).getVisibility() == View.VISIBLE);
		assertText(text(message), details, R.id.course_eligible);
		assertFalse(details.findViewById(R.id.courseDownloadButton).isEnabled());
	}

	private void assertFailed(View row, String message) {
		// A failed row's background is a ColorDrawable set to red.
		assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(message, ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.UpdateProgress).getVisibility());
	}

	private AlertDialog longPress(ListView list, String name) {
		int position = position(list, name);
		// Calls the listener directly with no view, passing the position as the id as well.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// The menu opened by the long press is the latest dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Answers Yes in the confirmation that names the course. */
	private void yes(String name) {
		alertShowing(name).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the Yes button posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int position(ListView list, String title) {
		int position = titles(list).indexOf(title);
		// A missing title fails here, naming it.
		assertTrue(title + " listed", position >= 0);
		return position;
	}

	private View row(ListView list, String title) {
		// A null convertView makes the adapter build a fresh row view.
		return list.getAdapter().getView(position(list, title), null, list);
	}

	/** The first text of each row: a course name or a section header. */
	private List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows(list)) {
			// The pipe is escaped because split takes a regular expression.
			titles.add(row.split(" \\| ")[0]);
		}
		return titles;
	}

	/** What a user reads in each row: its shown texts and the needs-sync mark. */
	private List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> parts = new ArrayList<String>();
			read(list.getAdapter().getView(i, null, list), parts);
			rows.add(String.join(" | ", parts));
		}
		return rows;
	}

	private void read(View view, List<String> parts) {
		// A hidden view and all its children are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The sync indicator has no text, so it is recorded as "[sync]".
		if (view.getId() == R.id.my_courses_sync_indicator) {
			parts.add("[sync]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			parts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				read(((ViewGroup) view).getChildAt(i), parts);
			}
		}
	}
}
