/*
 * Robolectric tests of the approvals flow against the test server that AppTestCase provides. Most
 * tests sign in as the approver through openApprovals, which opens tab 2 of HomeActivity and waits
 * for the server's three pending requests, registration ids 3001 to 3003. server.decide records a
 * decision on the server side before the app acts, and server.decisions() and notes() show what
 * the app sent. The helpers build list rows straight from the adapter. Detail and error screens
 * are built by hand from the Intent the app started, since Robolectric only records started
 * activities. The last test checks Approval.fromJson sorting without any UI.
 */
package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvivik.mobility.controllers.ApprovalDetailsActivity;
import com.fenvivik.mobility.controllers.ApprovalErrorsActivity;
import com.fenvivik.mobility.controllers.ApprovalSettingsActivity;
import com.fenvivik.mobility.controllers.ApprovalsActivity;
import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.helpers.BadgeTabWidget;
import com.fenvivik.mobility.host.AppTestCase;
import com.fenvivik.mobility.models.Approval;
import com.fenvivik.mobility.services.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** The approvals list, deciding one request, batch mode. */
public class ApprovalsTest extends AppTestCase {

	/**
	 * Set by openApprovals; chooseMenu and badge read it, so a test must call openApprovals before
	 * either.
	 */
	private ActivityController<HomeActivity> home;

	/** Signs in as the approver and opens the Approvals tab once its requests have loaded. */
	private ApprovalsActivity openApprovals() {
		typeAndLogin(start(), "approver", "appr123", domain());
		home = home();
		// Index 2 is the Approvals tab; badge() reads the badge at the same index, so the two must
		// stay in step.
		home.get().getTabHost().setCurrentTab(2);
		final ApprovalsActivity approvals = (ApprovalsActivity) home.get().getCurrentActivity();
		// The requests load off the test thread, so the count is polled; every test that opens the
		// list starts from these three rows.
		waitUntil("the requests", new Callable<Boolean>() {
			public Boolean call() {
				return approvals.getListAdapter().getCount() == 3;
			}
		});
		return approvals;
	}

	private View row(ApprovalsActivity approvals, int position) {
		// A null convertView makes the adapter build a new row on each call, so the row reflects
		// the adapter's current data, such as a changed indicator setting, without the list being
		// laid out.
		return approvals.getListAdapter().getView(position, null, approvals.getListView());
	}

	private String student(ApprovalsActivity approvals, int position) {
		return ((TextView) row(approvals, position).findViewById(R.id.approvals_toptext)).getText().toString();
	}

	private boolean indicatorShown(ApprovalsActivity approvals, int position) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
		return row(approvals, position).findViewById(R.id.indicator).getVisibility() == View.VISIBLE;
	}

	private void chooseMenu(int id) {
		// The options menu belongs to HomeActivity, so the item is looked up and dispatched there;
		// asserting it is visible first makes the test fail when the screen has hidden the item.
		MenuItem item = menu(home.get()).findItem(id);
		assertTrue(item.isVisible());
		home.get().onOptionsItemSelected(item);
	}

	private int badge() {
		return ((BadgeTabWidget) home.get().getTabWidget()).getBadgeNumAtIndex(2);
	}

	private ApprovalDetailsActivity openDetails(ApprovalsActivity approvals, int position) {
		// The click only records the Intent; nextStarted takes it, and the details screen is built
		// and set up from it here.
		shadowOf(approvals.getListView()).performItemClick(position);
		Intent intent = nextStarted(ApprovalDetailsActivity.class);
		return Robolectric.buildActivity(ApprovalDetailsActivity.class, intent).setup().get();
	}

	@Test
	public void approverSeesRequestsByStartDateWithPendingIndicator() {
		// Rows come sorted by start date; with the default setting only the first row shows the
		// indicator.
		ApprovalsActivity approvals = openApprovals();
		assertEquals("Pia Nguyen", student(approvals, 0));
		assertEquals("Omar Haddad", student(approvals, 1));
		assertEquals("Bea Stone", student(approvals, 2));
		assertTrue(indicatorShown(approvals, 0));
		assertFalse(indicatorShown(approvals, 1));

		chooseMenu(R.id.settings);
		// The fourth choice of the settings popup stores "14", after which the second row's
		// indicator shows as well while the third's stays hidden; rows are rebuilt from the
		// adapter, so no refresh is needed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("14", new Preferences().getApprovalsIndicatorDays());
		assertTrue(indicatorShown(approvals, 1));
		assertFalse(indicatorShown(approvals, 2));
	}

	@Test
	public void refreshWithNothingPendingShowsTheEmptyMessage() {
		ApprovalsActivity approvals = openApprovals();
		// All three requests are decided on the server, one of them denied; both approved and
		// denied requests drop out of the pending list.
		server.decide(3001, true);
		server.decide(3002, false);
		server.decide(3003, true);
		// Refresh reloads from the server off the test thread, so the empty message is awaited
		// before counting.
		chooseMenu(R.id.refresh);
		final View empty = approvals.findViewById(R.id.main_no_approvals);
		waitUntil("the empty message", new Callable<Boolean>() {
			public Boolean call() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, approvals.getListAdapter().getCount());
		// With no rows the tab badge drops to 0 and batch mode is no longer offered.
		assertEquals(0, badge());
		assertFalse(menu(home.get()).findItem(R.id.batch_mode).isVisible());
	}

	@Test
	public void settingsScreenAndPopupShareTheSetting() {
		ApprovalSettingsActivity settings = Robolectric.buildActivity(ApprovalSettingsActivity.class).setup().get();
		// Runs the work posted while the preference screen was set up, so its list has rows to
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(settings.getListView()).performItemClick(0);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// The second choice stores "3"; the popup on the Approvals screen reads the same key and
		// must show that same position checked.
		shadowOf(choices).clickOnItem(1);
		// Host: the dialog's view never runs the preference's posted dismiss, so dismiss as it would.
		choices.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", new Preferences().getApprovalsIndicatorDays());

		openApprovals();
		chooseMenu(R.id.settings);
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void approveOneRequestWithNotesThenTheNextOpens() {
		ApprovalsActivity approvals = openApprovals();
		ApprovalDetailsActivity details = openDetails(approvals, 0);
		// The details show the first request, 3001; that request has a cancellation fee but no
		// no-show cost, so only the first section is visible.
		assertText(String.format(text(R.string.approval_for_label), "Pia Nguyen"), details, R.id.approvalForLabel);
		assertText("Crane Operation", details, R.id.classInfo);
		assertEquals(View.VISIBLE, details.findViewById(R.id.cancellationFeeInfo).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.noShowCostInfo).getVisibility());
		((TextView) details.findViewById(R.id.approverNotesEntry)).setText("Go ahead, Zoë");
		details.findViewById(R.id.approveButton).performClick();
		// OK on the success dialog finishes the details screen; the approval and its notes are
		// then checked on the server.
		click(alertShowing(text(R.string.approve_successful_msg)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals(Boolean.TRUE, server.decisions().get(3001L));
		assertEquals("Go ahead, Zoë", server.notes(3001));

		// Coming back to Home opens the details of the next pending request, 3002, by itself; the
		// badge counts the two that remain.
		home.pause().resume();
		Approval next = (Approval) nextStarted(ApprovalDetailsActivity.class).getSerializableExtra("ser_approval");
		assertEquals(Long.valueOf(3002), next.registrationId);
		assertEquals(2, badge());
	}

	@Test
	public void turningTheDeviceWhileSendingKeepsTheAnswerOnTheScreen() {
		ApprovalsActivity approvals = openApprovals();
		shadowOf(approvals.getListView()).performItemClick(0);
		// Kept as a controller rather than a bare activity so that configurationChange can be
		// applied to it.
		ActivityController<ApprovalDetailsActivity> details =
				Robolectric.buildActivity(ApprovalDetailsActivity.class, nextStarted(ApprovalDetailsActivity.class)).setup();
		Configuration turned = new Configuration(details.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Both the click and the configuration change run while this thread holds server's
		// monitor; the answer is checked only after it is released, and details.get() then returns
		// the controller's current activity, which must show the dialog and finish.
		synchronized (server) {
			details.get().findViewById(R.id.approveButton).performClick();
			details.configurationChange(turned);
		}
		click(alertShowing(text(R.string.approve_successful_msg)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(details.get().isFinishing());
	}

	@Test
	public void requestAlreadyDecidedElsewhereShowsTheServersError() {
		ApprovalsActivity approvals = openApprovals();
		ApprovalDetailsActivity details = openDetails(approvals, 1);
		// Request 3002 is denied on the server after its details opened, so the approve click
		// meets a request that is no longer pending.
		server.decide(3002, false);
		details.findViewById(R.id.approveButton).performClick();
		// The app shows the server's already-denied message, the server keeps the denial, and the
		// list reloads without 3002.
		alertShowing(text(R.string.approval_already_denied_error_msg));
		assertEquals(Boolean.FALSE, server.decisions().get(3002L));
		assertEquals(2, approvals.getListAdapter().getCount());
	}

	@Test
	public void batchApprovesTheSelectedRows() {
		ApprovalsActivity approvals = openApprovals();
		chooseMenu(R.id.batch_mode);
		// With nothing selected the batch approve button is disabled.
		assertFalse(approvals.findViewById(R.id.batch_approve_button).isEnabled());
		// In batch mode a row click toggles its selection instead of opening details; rows 0 and 2
		// are 3001 and 3003.
		shadowOf(approvals.getListView()).performItemClick(0);
		shadowOf(approvals.getListView()).performItemClick(2);
		approvals.findViewById(R.id.batch_approve_button).performClick();
		// The success message is formatted with the number of approved requests, here 2.
		click(alertShowing(String.format(text(R.string.batch_approve_multiple_successful_msg), 2)), AlertDialog.BUTTON_POSITIVE);

		assertEquals(Boolean.TRUE, server.decisions().get(3001L));
		assertEquals(Boolean.TRUE, server.decisions().get(3003L));
		// Only 3002 remains; the badge follows the count and batch mode has ended after the
		// dialog.
		assertEquals(1, approvals.getListAdapter().getCount());
		assertEquals("Omar Haddad", student(approvals, 0));
		assertEquals(1, badge());
		assertFalse(approvals.batchMode);
	}

	@Test
	public void batchWithOneFailureListsItOnTheErrorsScreen() {
		ApprovalsActivity approvals = openApprovals();
		// 3002 is approved on the server first, so of the three that select-all picks, denying
		// that one fails.
		server.decide(3002, true);
		chooseMenu(R.id.batch_mode);
		approvals.findViewById(R.id.select_all_row).performClick();
		approvals.findViewById(R.id.batch_deny_button).performClick();

		// A batch with a failure opens the errors screen, which lists only the failed request with
		// the server's reason; the other two denials still went through.
		Intent intent = nextStarted(ApprovalErrorsActivity.class);
		ApprovalErrorsActivity errors = Robolectric.buildActivity(ApprovalErrorsActivity.class, intent).setup().get();
		assertEquals(1, errors.getListAdapter().getCount());
		View row = errors.getListAdapter().getView(0, null, errors.getListView());
		assertEquals("Omar Haddad", ((TextView) row.findViewById(R.id.approvals_error_toptext)).getText().toString());
		assertEquals(text(R.string.approval_already_approved_error_msg), ((TextView) row.findViewById(R.id.error_message)).getText().toString());
		assertEquals(Boolean.FALSE, server.decisions().get(3001L));
		assertEquals(Boolean.FALSE, server.decisions().get(3003L));
	}

	@Test
	public void decidingTheLastRowOpensTheFirstAndOfflineNothingIsSent() {
		ApprovalsActivity approvals = openApprovals();
		// Row 2 is 3003; denying it and confirming records false on the server.
		openDetails(approvals, 2).findViewById(R.id.denyButton).performClick();
		click(alertShowing(text(R.string.deny_successful_msg)), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Boolean.FALSE, server.decisions().get(3003L));

		// Nothing follows the last row, so the details opened on resume wrap round to the first
		// row, 3001.
		home.pause().resume();
		Intent next = nextStarted(ApprovalDetailsActivity.class);
		assertEquals(Long.valueOf(3001), ((Approval) next.getSerializableExtra("ser_approval")).registrationId);
		ApprovalDetailsActivity details = Robolectric.buildActivity(ApprovalDetailsActivity.class, next).setup().get();
		// With the network down the approve click only shows the no-network alert, and the server
		// gets no decision for 3001.
		networkDown();
		details.findViewById(R.id.approveButton).performClick();
		alertShowing(text(R.string.connection_no_network_msg));
		assertFalse(server.decisions().containsKey(3001L));
	}

	@Test
	public void batchSelectionDrivesSelectAllAndTheButtons() {
		ApprovalsActivity approvals = openApprovals();
		CheckBox selectAll = (CheckBox) approvals.findViewById(R.id.select_all_check_box);
		View approve = approvals.findViewById(R.id.batch_approve_button);
		chooseMenu(R.id.batch_mode);
		// Batch mode hides Refresh and the tab bar.
		assertFalse(menu(home.get()).findItem(R.id.refresh).isVisible());
		assertEquals(View.GONE, home.get().getTabWidget().getVisibility());

		// The select-all row selects every row and enables the buttons; unselecting one row clears
		// the select-all box, selecting it again sets it, and a second select-all click clears
		// every selection, which disables approve.
		approvals.findViewById(R.id.select_all_row).performClick();
		assertTrue(selectAll.isChecked());
		assertTrue(approve.isEnabled());
		shadowOf(approvals.getListView()).performItemClick(1);
		assertFalse(selectAll.isChecked());
		shadowOf(approvals.getListView()).performItemClick(1);
		assertTrue(selectAll.isChecked());
		approvals.findViewById(R.id.select_all_row).performClick();
		assertFalse(approve.isEnabled());

		// Back leaves batch mode and shows the tab bar again.
		approvals.onBackPressed();
		assertFalse(approvals.batchMode);
		assertEquals(View.VISIBLE, home.get().getTabWidget().getVisibility());

		chooseMenu(R.id.batch_mode);
		shadowOf(approvals.getListView()).performItemClick(1);
		approvals.findViewById(R.id.batch_deny_button).performClick();
		// A single selected request uses the singular success message.
		click(alertShowing(text(R.string.batch_deny_single_successful_msg)), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Boolean.FALSE, server.decisions().get(3002L));
		// With 3002 denied, the former third row moves up to position 1.
		assertEquals("Bea Stone", student(approvals, 1));
	}

	@Test
	public void requestsSortByStartDateThenNameWithUnscheduledLast() throws Exception {
		// fromJson sorts by start date ascending, ties by name, with requests that have no start
		// date last: input ids 1 to 4 come out as 4, 3, 2, 1. Ids 3 and 4 share a date and 4 comes
		// first; its empty last name leaves the display name as just the first name.
		List<Approval> sorted = Approval.fromJson(null, "["
				+ request(1, null, "Zoe", "Adams") + "," + request(2, "2030-05-02T09:00:00", "Al", "Brown") + ","
				+ request(3, "2030-05-01T09:00:00", "Bob", "Young") + "," + request(4, "2030-05-01T09:00:00", "amy", "") + "]");
		assertEquals(Long.valueOf(4), sorted.get(0).registrationId);
		assertEquals("amy", sorted.get(0).studentDisplayName);
		assertEquals(Long.valueOf(3), sorted.get(1).registrationId);
		assertEquals(Long.valueOf(2), sorted.get(2).registrationId);
		assertEquals(Long.valueOf(1), sorted.get(3).registrationId);
	}

	private String request(long id, String start, String first, String last) {
		// A null start leaves the course object empty, so the request has no startDate key at all.
		return "{\"registration\":{\"id\":" + id + "},\"course\":{" + (start == null ? "" : "\"startDate\":\"" + start + "\"")
				+ "},\"student\":{\"firstName\":\"" + first + "\",\"lastName\":\"" + last + "\"}}";
	}
}
