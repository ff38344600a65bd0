/*
 * Shows the details of one approval request (student, course, dates, cost, fees, currency) and
 * lets the user approve or deny it, with optional notes. onCreate fills the views from the
 * Approval in the launching intent. Each button's listener records the decision, shows a progress
 * dialog and sends the approval through ApprovalService on a background thread. The result comes
 * back on the UI thread. There the processed item is removed from the shared list adapter in
 * Globals, and a dialog reports success or the specific error. The fields progressDialog and
 * approvalError are shared by the listener, the worker thread and the UI callback; pressing OK on
 * any result dialog returns to the previous screen.
 */
package com.fenvivik.mobility.controllers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DateFormatHelper;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.Approval;
import com.fenvivik.mobility.models.ApprovalError;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.ApprovalService;
import com.fenvivik.mobility.services.ConnectionService;

import java.util.ArrayList;
import java.util.Date;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class ApprovalDetailsActivity extends RoboActivity {
	
	private final static String TAG = "ApprovalDetailsActivity";
	
	@InjectView(R.id.approvalForLabel) 
	TextView approvalForView;
	
	@InjectView(R.id.classInfo) 
	TextView classView;
	
	@InjectView(R.id.dateInfo) 
	TextView dateView;
	
	@InjectView(R.id.costInfo) 
	TextView costView;
	
	@InjectView(R.id.cancellationFeeInfo) 
	TextView cancellationFeeView;
	
	@InjectView(R.id.lateCancellationFeeInfo) 
	TextView lateCancellationFeeView;
	
	@InjectView(R.id.noShowCostInfo) 
	TextView noShowCostView;
	
	@InjectView(R.id.currencyInfo) 
	TextView currencyView;
	
	@InjectView(R.id.approverNotesEntry) 
	TextView approverNotesView;
	
	@InjectView(R.id.denyButton) 
	Button denyButton;
	
	@InjectView(R.id.approveButton) 
	Button approveButton;
	
	private ProgressDialog progressDialog;
	
	@Inject
	public ApprovalService approvalService;
	
	@Inject
	public ConnectionService connectionService;

	@Inject
	public Approval selectedApproval;
	
	private ApprovalError approvalError;
	
	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approval_details);
        
        // Sets the Globals reload-on-next-resume flag to false when this screen is created.
        Globals.setReloadApprovalRequestsOnNextResume(false);
        
        Intent receivedIntent = getIntent();
        // Without a "ser_approval" extra, the injected selectedApproval is used unchanged.
        if (receivedIntent.hasExtra("ser_approval")) {
        	selectedApproval = (Approval)receivedIntent.getSerializableExtra("ser_approval");
		}
        
        String studentName = selectedApproval.studentFirstName + " " + selectedApproval.studentLastName;
		String courseName = selectedApproval.courseName;
		Date courseStartDate = selectedApproval.courseStartDate;
		Date courseEndDate = selectedApproval.courseEndDate;
		String courseTimeZone = selectedApproval.courseTimeZone;
		float courseCost = selectedApproval.courseCost;
		float cancellationFee = selectedApproval.courseCancelCost;
		float lateCancellationFee = selectedApproval.courseLateCancelCost;
		float noShowCost = selectedApproval.courseNoShowCost;
		String currency = selectedApproval.courseCurrency;
				
		approvalForView.setText(String.format(Localizer.getMessage(R.string.approval_for_label), studentName));
		classView.setText(courseName);
		
		// A missing start date shows "Unscheduled". A start and a distinct end on the same day
		// show the medium date, then the time range, then the time zone. Distinct days show only a
		// short date range with no time zone. A missing end, or one equal to the start, shows the
		// medium date and the start time, then the time zone. An empty time zone string adds no
		// line.
		String dateString;
		if (courseStartDate == null) {
			dateString = "Unscheduled";
		} else if (courseEndDate != null && courseStartDate.compareTo(courseEndDate) != 0) {
			if (DateFormatHelper.isSameDay(courseStartDate, courseEndDate)) {
				dateString = DateFormatHelper.formatMediumDate(courseStartDate) + "\n" + DateFormatHelper.formatTime(courseStartDate) + " - " + DateFormatHelper.formatTime(courseEndDate);
				if (!courseTimeZone.equals("")) dateString += "\n" + courseTimeZone;
			} else {
				dateString = DateFormatHelper.formatShortDate(courseStartDate) + " - " + DateFormatHelper.formatShortDate(courseEndDate);
			}
		} else {
			dateString = DateFormatHelper.formatMediumDate(courseStartDate) + " " + DateFormatHelper.formatTime(courseStartDate);
			if (!courseTimeZone.equals("")) dateString += "\n" + courseTimeZone;
		}
		
		dateView.setText(dateString);
		// Amounts are always shown with two decimals, e.g. 1234.5 becomes "1234.50".
		costView.setText(String.format("%.2f", courseCost));
		
		// Each fee line is hidden only when its value is exactly 0. Otherwise it is formatted to
		// two decimals and inserted into its localized template, e.g. 25 becomes "25.00".
		if (cancellationFee == 0) {
			cancellationFeeView.setVisibility(View.GONE);
		} else {
			String cancellationFeeString = String.format("%.2f", cancellationFee);
			cancellationFeeView.setText(String.format(Localizer.getMessage(R.string.cancellation_fee_text), cancellationFeeString));
			cancellationFeeView.setVisibility(View.VISIBLE);
		}
		
		if (lateCancellationFee == 0) {
			lateCancellationFeeView.setVisibility(View.GONE);
		} else {
			String lateCancellationFeeString = String.format("%.2f", lateCancellationFee);
			lateCancellationFeeView.setText(String.format(Localizer.getMessage(R.string.late_cancellation_fee_text), lateCancellationFeeString));
			lateCancellationFeeView.setVisibility(View.VISIBLE);
		}
		
		if (noShowCost == 0) {
			noShowCostView.setVisibility(View.GONE);
		} else {
			String noShowCostString = String.format("%.2f", noShowCost);
			noShowCostView.setText(String.format(Localizer.getMessage(R.string.no_show_cost_text), noShowCostString));
			noShowCostView.setVisibility(View.VISIBLE);
		}
		
		currencyView.setText(currency);
		
		// The same user flag decides here whether the notes field is visible and, on click,
		// whether the notes are read and sent.
		if (notesAreSupported()) {
			approverNotesView.setVisibility(View.VISIBLE);
		} else {
			approverNotesView.setVisibility(View.GONE);
		}
		
		// Both buttons use the same listener factory; the Boolean only sets the approved value
		// that gets sent.
		approveButton.setOnClickListener(getApprovalOnClickListener(true));
		denyButton.setOnClickListener(getApprovalOnClickListener(false));
	}
	
	private View.OnClickListener getApprovalOnClickListener(final Boolean approve) {
		return new View.OnClickListener() {

			public void onClick(View v) {
				// With no network, only an alert is shown and selectedApproval is left untouched.
				if (!connectionService.isNetworkAvailable()) {
					DialogHelper.getAlertForNoNetworkConnection(ApprovalDetailsActivity.this).show();
				} else {
					if (notesAreSupported()) {
						String approverNotes = approverNotesView.getText().toString();
						selectedApproval.notes = approverNotes;
						// The length check keeps an empty note from passing -1 to setSelection.
						// For "ok" the cursor is placed at index 1.
						int noteslength = approverNotes.length();
						if (noteslength > 0) {
							EditText notesText = (EditText)findViewById(R.id.approverNotesEntry);
							notesText.setSelection(noteslength - 1);
						}
						
					}
					// The decision must be stored on selectedApproval before the thread starts,
					// because the thread sends that same object.
					selectedApproval.approved = approve;
					// The dialog is indeterminate, has an empty title and is kept in a field so
					// the UI-thread callback can dismiss it.
					progressDialog = ProgressDialog.show(ApprovalDetailsActivity.this, "", getString(R.string.sending_approval_request_response_msg), true);
					// This value is overwritten by the service's result once the background thread
					// finishes.
					approvalError = new ApprovalError();
					SendApprovalResponseThread sendApprovalResponseThread = new SendApprovalResponseThread();
					sendApprovalResponseThread.start();
				}
			}
			
			// The network call runs off the UI thread. Its result is posted back with
			// runOnUiThread because the dialog and adapter must only be touched on the UI thread.
			class SendApprovalResponseThread extends Thread {
				@Override
				public void run() {
					approvalError = approvalService.processApproval(selectedApproval);
		        	runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							finishedSendingApprovalResponse();
						}
		        	});
				}
	        }
			
			// A null result is reported as a connection error and the list is left unchanged. A
			// non-null result with no regID counts as success. A non-null result with a regID
			// carries an error code. In both non-null cases the item is removed from the list
			// first.
			private void finishedSendingApprovalResponse() {
				if (approvalError == null) {
					displayResponseDialog(Localizer.getMessage(R.string.connection_error_connecting_msg), Localizer.getMessage(R.string.processing_error_title));
					Logx.d(TAG, "processApproval returned null");
				} else {
					// Drop the processed approval from the shared list
					ApprovalsAdapter adapter = Globals.getApprovalListAdapter();
					// Copies every item whose registrationId differs from the processed one, then
					// clears and refills the adapter. This keeps the remaining order and drops
					// every entry with that id.
					ArrayList<Approval> tempList = new ArrayList<Approval>();
					for(int x = 0; x < adapter.getCount(); x++) {
						if (!adapter.getItem(x).registrationId.equals(selectedApproval.registrationId)) {
							tempList.add(adapter.getItem(x));
						}
					}
					adapter.clear();
					for(int x = 0; x < tempList.size(); x++) {
						adapter.add(tempList.get(x));
					}
					// The open-next flag is only set when items remain; an empty list leaves it
					// unchanged.
					if (!adapter.isEmpty()) {
						Globals.setNextApprovalShouldOpen(true);
					} 
					adapter.listHasReloadedOrRemovedItems();
					if (approvalError.regID == null) {
						if (approve) {
							displayResponseDialog(Localizer.getMessage(R.string.approve_successful_msg), Localizer.getMessage(R.string.approval_successful_title));
						} else {
							displayResponseDialog(Localizer.getMessage(R.string.deny_successful_msg), Localizer.getMessage(R.string.approval_successful_title));
						}
					} else {
						Logx.v(TAG, approvalError.regID + " - " + approvalError.error);
						
						// Error codes are matched case-insensitively against "approved", "denied"
						// and "unavailable"; any other code gets the generic unknown-error
						// message.
						if (approvalError.error.equalsIgnoreCase("approved")) {
							displayResponseDialog(Localizer.getMessage(R.string.approval_already_approved_error_msg), Localizer.getMessage(R.string.processing_error_title));
						} else if (approvalError.error.equalsIgnoreCase("denied")) {
							displayResponseDialog(Localizer.getMessage(R.string.approval_already_denied_error_msg), Localizer.getMessage(R.string.processing_error_title));
						} else if (approvalError.error.equalsIgnoreCase("unavailable")) {
							displayResponseDialog(Localizer.getMessage(R.string.approval_unavailable_error_msg), Localizer.getMessage(R.string.processing_error_title));
						} else {
							displayResponseDialog(Localizer.getMessage(R.string.approval_unknown_error_msg), Localizer.getMessage(R.string.processing_error_title));
						}
					}
				}
			}
		};
	}
	
	/**
	 * All response dialogs share this listener, so after any outcome, including a connection
	 * error, OK closes this screen.
	 */
	private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
	        dialog.dismiss();
	        ApprovalDetailsActivity.this.onBackPressed();
		}
	};
	
	/**
	 * Takes the message before the title, while DialogHelper.getAlertDialog takes the title first.
	 */
	private void displayResponseDialog(String message, String title) {
		DialogHelper.getAlertDialog(ApprovalDetailsActivity.this, title, message, Localizer.getMessage(R.string.ok_button_text), okListener).show();
	}
	
	private boolean notesAreSupported() {
		// Requires Globals to hold a current user when this is called.
		User user = Globals.getCurrentUser();
		return user.approvalNotes;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
