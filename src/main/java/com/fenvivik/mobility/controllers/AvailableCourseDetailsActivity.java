/*
 * Shows one registration's course name, display type and description, taken from a serialized
 * intent extra when present, and gates the download button on a server eligibility check when the
 * course asks for one. The check runs on a worker thread that stores the result code in a field,
 * dismisses the progress dialog and posts updateEligibility to the UI thread, which enables the
 * button only for "eligible" and otherwise shows a warning row. Clicking download starts the
 * download through the shared thread manager, using the list adapter published in Globals by the
 * available-courses screen, moves the registration into the downloading section and returns to the
 * list.
 */
package com.fenvivik.mobility.controllers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.DownloadThreadManager;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.services.ConnectionService;
import com.fenvivik.mobility.services.CourseService;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.tasks.DownloadContentTask;

import java.io.IOException;

import org.json.JSONException;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/** 
 * A screen which displays available course details
 * 
 */

public class AvailableCourseDetailsActivity extends RoboActivity {
	private static final String TAG = "AvailableCourseDetailsActivity";
	@InjectView(R.id.course_title_clicked) TextView courseTitle;
    @InjectView(R.id.course_type_clicked) TextView courseType;
    @InjectView(R.id.course_desc_clicked) TextView courseDescription;
    @InjectView(R.id.eligibilityRow) LinearLayout eligibilityRow;
    @InjectView(R.id.course_eligible) TextView courseEligibility;
    @InjectView(R.id.courseDownloadButton) Button courseDownloadButton;
    
    @Inject public APIAdapter api;
    @Inject public ConnectionService connectionService;
    @Inject public MetricsService metricsService;
    @Inject public DownloadThreadManager downloadThreadManager;
    @Inject public CourseService courseService;
  
    public Long registrationId;
    
    /**
     * Created only when an eligibility check starts; the worker thread closes it once the server
     * call ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Result code from the eligibility call: "" until the worker thread stores the server's
     * answer; any value other than the four handled codes is shown as an invalid result.
     */
    private String eligResultCode;
    
    /**
     * The injected instance is replaced by the intent extra when one is supplied.
     */
    @Inject public Registration selectedRegistration;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.available_course_details);
        
		// The available-courses list reloads on resume only when this flag is set, so coming back
		// from this screen does not refetch the list unless something sets the flag again.
		Globals.setReloadAvailableCoursesOnNextResume(false);
        
        String title;
        String type;
        String desc;

		Intent receivedIntent = getIntent();
		// Without the extra, the injected Registration is used as is, and its course must be
		// non-null for the lines below.
		if (receivedIntent.hasExtra("ser_registration")) {
			this.selectedRegistration = (Registration) receivedIntent.getSerializableExtra("ser_registration");
		}
        
		// Store these values for display. They won't change while we're on this screen.
		title = this.selectedRegistration.course.name;
        // getDisplayType reads selectedRegistration, so it must run after the extra has been
        // applied.
        type  = this.getDisplayType();
        desc  = this.selectedRegistration.course.description;
        
        // Set the values we know for certain (immutable).
        courseTitle.setText(title);
        courseType.setText(type);
        courseDescription.setText(desc);

        // Hide the warning for now, we'll show it later only if the course isn't eligible.
        eligibilityRow.setVisibility(android.view.View.GONE);
        
        // No eligibility result yet.
        eligResultCode = "";
        
        // Set the Download Button based on the course's eligibility checking.
        if (selectedRegistration.course.courseCheckEligibility) {
        	// Stays disabled until updateEligibility sees "eligible".
        	courseDownloadButton.setEnabled(false);
        	if (!connectionService.isNetworkAvailable()) {
    			DialogHelper.getAlertForNoNetworkConnection(this).show();
    			// eligResultCode is still "" here, so this falls to the invalid-result message and
    			// the button stays disabled for the rest of this visit.
    			updateEligibility();	// Show the eligibility warning
    		} else {
    			progressDialog = ProgressDialog.show(
    				this, "", getString(R.string.eligibility_checking_eligibility_msg), true);
    			// The server call runs off the UI thread; its result reaches the views through
    			// runOnUiThread.
    			CheckEligibilityThread checkEligibilityThread = new CheckEligibilityThread();
    			checkEligibilityThread.start();
    		}
        }
        
        else {	// course does not require eligibilty check 
        	courseDownloadButton.setEnabled(true);
        }
        
        courseDownloadButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Network is checked again on each click, since it may have changed since the
				// screen opened.
				if (!connectionService.isNetworkAvailable()) {
	    			DialogHelper.getAlertForNoNetworkConnection(AvailableCourseDetailsActivity.this).show();
	    		} else {
	    			// Disable Download button once user clicks on "Download"
	    			courseDownloadButton.setEnabled(false);
	    			
	    			metricsService.sendCourseDownloadedEvent(selectedRegistration.registrationId);
	    			
	    			// The adapter is put into Globals by AvailableCoursesActivity.onCreate, so
	    			// that screen must have been created first.
	    			AvailableCoursesAdapter availableCoursesListAdapter = Globals.getAvailableCoursesListAdapter();
	    			
	    			downloadThreadManager.startDownload(selectedRegistration, 
	    					new DownloadContentTask(availableCoursesListAdapter,courseService));
	    			// Updating the list now means the course already shows as downloading when the
	    			// user returns to it.
	    			availableCoursesListAdapter.moveToDownloadingSection(selectedRegistration);
					// Go back to the list, done with this page now.
					onBackPressed();
				}
			}
		});    
    }

    /**
     * Maps the stored result code to the warning row; only "eligible" hides the row and enables
     * download. For example, "approval" shows the approval message and leaves the button disabled.
     * It touches views, so it must run on the UI thread.
     */
    private void updateEligibility() {
		
		if (eligResultCode.equals("eligible")) {
			eligibilityRow.setVisibility(android.view.View.GONE);
			courseDownloadButton.setEnabled(true);
		}
		else if (eligResultCode.equals("prerequisite")) {
			courseEligibility.setText(Localizer.getMessage(R.string.eligibility_prerequisite_msg));
    		eligibilityRow.setVisibility(android.view.View.VISIBLE);
		}
		else if (eligResultCode.equals("approval")) {
			courseEligibility.setText(Localizer.getMessage(R.string.eligibility_approval_msg));
    		eligibilityRow.setVisibility(android.view.View.VISIBLE);
		}
		else if (eligResultCode.equals("other")) {
			courseEligibility.setText(Localizer.getMessage(R.string.eligibility_other_msg));
    		eligibilityRow.setVisibility(android.view.View.VISIBLE);
		}
		else {	// no or unknown result
			courseEligibility.setText(Localizer.getMessage(R.string.eligibility_invalid_msg));
    		eligibilityRow.setVisibility(android.view.View.VISIBLE);
    		// The unexpected code, including "" after a failed call, is logged for diagnosis.
    		Logx.v(TAG, "eligResultCode: " + eligResultCode);
		}
		
	}

	/**
      * Get type of the course 
      * 
      */
 	public String getDisplayType() {
 		// Document courses are labelled by subtype, compared without case, so "PDF" and "pdf" both
 		// give the Acrobat label; an unmatched subtype gives the generic document label and any
 		// non-Document type gives the course label.
 		String displayType;
 		
 		if (selectedRegistration.course.courseType.equalsIgnoreCase("Document")) {
 			if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("doc")) {
 				displayType = Localizer.getMessage(R.string.type_word_document_label);
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("xls")) {
 				displayType = Localizer.getMessage(R.string.type_excel_document_label);   
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("ppt")) {
 				displayType = Localizer.getMessage(R.string.type_powerpoint_document_label);   
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("pdf")) {
 				displayType = Localizer.getMessage(R.string.type_adobe_acrobat_label);    
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("html")) {
 				displayType = Localizer.getMessage(R.string.type_web_page_label);
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("txt")) {
 				displayType = Localizer.getMessage(R.string.type_text_document_label);  
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("url")) {
 				displayType = Localizer.getMessage(R.string.type_web_site_label);  
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("video")) {
 				displayType = Localizer.getMessage(R.string.type_video_label); 
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("audio")) {
 				displayType = Localizer.getMessage(R.string.type_audio_label); 
 			} else if (selectedRegistration.course.courseSubtype.equalsIgnoreCase("image")) {
 				displayType = Localizer.getMessage(R.string.type_image_label); 
 			} else {
 				displayType = Localizer.getMessage(R.string.type_generic_document_label);      				
 			}
 		} else {
 			displayType = Localizer.getMessage(R.string.type_course_label);
 		}
 		return displayType;
 	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} 

    /**
     * Worker that fetches the eligibility code for the selected course and hands the display
     * update back to the UI thread.
     */
    private class CheckEligibilityThread extends Thread {
		@Override
		public void run() {
    		try {
    			// On a JSON or IO failure the field keeps "", so updateEligibility shows the
    			// invalid-result message.
    			eligResultCode = api.getEligibilityForCourseID(selectedRegistration.course.courseId);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}

			// The dialog is closed whether or not the call succeeded, so the screen never stays
			// blocked.
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// run executes on the worker thread, so view updates are posted to the activity's UI
			// thread.
			AvailableCourseDetailsActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateEligibility();
				}
			});
		}
    };

}
