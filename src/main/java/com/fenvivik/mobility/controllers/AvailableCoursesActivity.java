/*
 * Lists courses available to the user through AvailableCoursesAdapter, which it also puts into
 * Globals for the details screen. Loading is asynchronous: reloadData and loadSpecificCourse start
 * tasks that report back through one Handler, with arg1 1 for the full list and 2 for a single
 * fetched course plus its URL command. After a full reload, a pending launch command from
 * LaunchParamUtils is run: a course already in the list is downloaded or opened, otherwise it is
 * fetched from the server, and the command is then cleared. Tapping a row opens the details
 * screen, or offers to cancel a running download; the registration field carries that row to the
 * cancel listener.
 */
package com.fenvivik.mobility.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.LaunchParamUtils;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.DownloadThreadManager;
import com.fenvivik.mobility.models.IndexPath;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.services.ConnectionService;
import com.fenvivik.mobility.services.CourseService;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.tasks.DownloadContentTask;
import com.fenvivik.mobility.tasks.RetrieveAvailableCoursesTask;
import com.fenvivik.mobility.tasks.RetrieveSpecificCourseTask;

import roboguice.inject.InjectView;

public class AvailableCoursesActivity extends TabChildActivity {
	private static final String TAG = "AvailableCoursesActivity";
	
	@InjectView(R.id.main_no_available_courses) TextView noAvailableCoursesView;
	
	@Inject public APIAdapter api;
	@Inject public Localizer localizer;
	@Inject public ConnectionService connectionService;
	@Inject public MetricsService metricsService;
	@Inject public DownloadThreadManager downloadThreadManager;
	@Inject public CourseService courseService;
	
	/**
	 * Created in onCreate and shared through Globals with the details screen and the download
	 * tasks.
	 */
	private AvailableCoursesAdapter availableCoursesListAdapter;
	
	/**
	 * Set by openDetailsPage and read by cancelDownloadListener, which has no other way to know
	 * which registration the dialog is about.
	 */
	private Registration registration;  // The current registration we're handling.
	
	/**
	 * Created with the activity, so its messages are handled on the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {			
			// Full list loaded: refresh the empty-state text, then run any pending launch command.
			if (msg.arg1 == 1) { // Message sent from RetrieveAvailableCoursesTask (all courses, from the server).
				listHasReloadedOrRemovedItems();

				// If this page has launched with a URL command, it'll need to be executed now that we have the list.
				if (LaunchParamUtils.getCommand().equals("downloadcourse") || 
					LaunchParamUtils.getCommand().equals("launchcourse") ||
					LaunchParamUtils.getCommand().equals("getcourse")) {
					executeURLCommand();
				}
			} else if (msg.arg1 == 2) { // Message sent from RetrieveSpecificCourseTask
				listHasReloadedOrRemovedItems();

				// The task's message object carries both the fetched registration and the command
				// that asked for it.
				RetrieveSpecificCourseTask.RetrieveSpecificCourseHandlerMessage response = (RetrieveSpecificCourseTask.RetrieveSpecificCourseHandlerMessage)msg.obj;
				
				scrollToRegistration(response.registration);
				
				// "downloadcourse" starts a download, "launchcourse" and "getcourse" open the
				// details screen; any other command only scrolls to the course.
				if (response.urlCommand.equals("downloadcourse")) {
					downloadCourse(response.registration);
				} else if (response.urlCommand.equals("launchcourse") || response.urlCommand.equals("getcourse")) {
					openDetailsPage(response.registration);
				}
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.available_courses);
		availableCoursesListAdapter = new AvailableCoursesAdapter(this);
		setListAdapter(availableCoursesListAdapter);
		// AvailableCourseDetailsActivity reads this adapter when its download button is pressed.
		Globals.setAvailableCoursesListAdapter(availableCoursesListAdapter);
	}

	protected void onResume() {
		super.onResume();
		
		// Reload the list if it was flagged for reloading.
		if (Globals.isReloadAvailableCoursesOnNextResume()) {
			// Cleared before reloading so the reload happens once; if there is still no network,
			// reloadData sets it again.
			Globals.setReloadAvailableCoursesOnNextResume(false);
			reloadData();
		}
	}

    /**
     * Positions below 4 scroll to the top instead, for example position 2 selects 0 while position
     * 7 selects 7.
     */
    public void scrollToRegistration(Registration registration) {
    	IndexPath indexPath = new IndexPath("", -1);
		// getRegistrationById fills in the index path passed to it, which is then converted to a
		// flat list position.
		availableCoursesListAdapter.getRegistrationById(registration.registrationId, indexPath);
		final int listPosition = availableCoursesListAdapter.indexPathToListPosition(indexPath);
		
		final ListView lv = getListView();
		lv.clearFocus();
		// Posting defers the selection to a later turn of the UI thread, after the focus has been
		// cleared.
		lv.post(new Runnable() {			
			@Override
			public void run() {
				if (listPosition < 4) {
					lv.setSelection(0); // Near the top of the list, so scroll to the top
				} else {
					lv.setSelection(listPosition);
				}
			}
		});		
	}

	
    /**
     * Runs the pending launch command once the list has loaded; the command and id are cleared in
     * every path that returns.
     */
    private void executeURLCommand() {
    	String courseIdString = LaunchParamUtils.getId();
		// A command without a course id is dropped.
		if (courseIdString == null) {
			LaunchParamUtils.clearCommand();
			LaunchParamUtils.clearId();
			return;
		}
		long courseId = Long.parseLong(courseIdString);
		
    	IndexPath indexPath = new IndexPath("", -1);
		Registration registration = availableCoursesListAdapter.getRegistrationById(courseId, indexPath);
		int listPosition = availableCoursesListAdapter.indexPathToListPosition(indexPath);
		
		// If we're here, we know the list has been loaded.
		// If the course we want is already in the list, let's use it. Otherwise let's ask the server.
		if (registration != null) {
			ListView lv = getListView();

			lv.setSelection(listPosition);
			
		    if (LaunchParamUtils.getCommand().equals("downloadcourse")) {
				downloadCourse(registration); 
		    } else {
				openDetailsPage(registration);
		    }
		} else {
			// The command string is passed now because it is cleared below, before the task
			// reports back through the handler with arg1 2.
			loadSpecificCourse(courseId, LaunchParamUtils.getCommand());
		}
		
		// Clear the command and id, we're done.
		LaunchParamUtils.clearCommand();
		LaunchParamUtils.clearId();
	}

    
	/**
	 * Without a network only the alert is shown and the list is left unchanged; otherwise the
	 * registration moves to the downloading section before its download starts.
	 */
	private void downloadCourse(Registration registration) {
		if (!connectionService.isNetworkAvailable()) {
			DialogHelper.getAlertForNoNetworkConnection(this).show();
		} else {
			metricsService.sendCourseDownloadedEvent(registration.registrationId);
			availableCoursesListAdapter.moveToDownloadingSection(registration);
			
			downloadThreadManager.startDownload(registration,
					new DownloadContentTask(availableCoursesListAdapter,courseService));
		}
	}


	/**
	 * Shows the "no available courses" text exactly when the adapter has no items.
	 */
	public void listHasReloadedOrRemovedItems() {
		if (availableCoursesListAdapter.getCount() == 0) {
			noAvailableCoursesView.setVisibility(View.VISIBLE);
		} else {
			noAvailableCoursesView.setVisibility(View.GONE);
		}
	}
	
	public void reloadData() {
		if (connectionService.isNetworkAvailable()) {
			noAvailableCoursesView.setVisibility(View.GONE);
			
    		RetrieveAvailableCoursesTask task = new RetrieveAvailableCoursesTask();
    		task.setContext(this);
    		task.setAPI(api);
    		task.setAvailableCoursesAdapter(availableCoursesListAdapter);
    		task.handler = this.handler;
    		task.execute();
	    } else {
	    	DialogHelper.getAlertForNoNetworkConnection(this).show();
	    	// With no network the flag makes the next onResume try the reload again.
	    	Globals.setReloadAvailableCoursesOnNextResume(true);
	    }
	}
	
	public void loadSpecificCourse(Long courseId, String urlCommand) {
		if (connectionService.isNetworkAvailable()) {
			RetrieveSpecificCourseTask task = new RetrieveSpecificCourseTask();
			task.setContext(this);
			task.setAPI(api);
			task.setAvailableCoursesAdapter(availableCoursesListAdapter);
			task.setCourseId(courseId);
			task.setURLCommand(urlCommand);
			task.handler = this.handler;
			task.execute();
		} else {
			DialogHelper.getAlertForNoNetworkConnection(this).show();
	    	Globals.setReloadAvailableCoursesOnNextResume(true);
		}
	}
	
	@Override
	protected void onListItemClick (ListView listView, View view, int position, long id) {
		// Find the registration based on this item position
		Object object = availableCoursesListAdapter.getItem(position);
		// Items that are not Registration objects are ignored on tap.
		if (object instanceof Registration) {
			openDetailsPage((Registration)object);
		}
	}
	
	// Open the details page, first checking to see if it's currently downloading or not
	private void openDetailsPage(Registration registration) {
		
	    this.registration = registration;

		String currentOperation = availableCoursesListAdapter.getDownloadStatusCurrentOperation(registration.registrationId);
		
		// Taps are ignored while a download is in its unzipping or saving stage.
		if (currentOperation == "unzipping" || currentOperation == "saving") {
			
			// Don't do anything - in the latter stages of download.
			
		} else if (downloadThreadManager.running(registration.registrationId)) {
		
			// A download still in progress is offered for cancellation instead of opening details.
			displayCancelDownloadDialog(registration);
			
		} else {
			Logx.d(TAG, "RegistrationId: " + registration.registrationId);
			Logx.d(TAG, "Course Name: " + registration.course.name);
			Logx.d(TAG, "Course Type: " + registration.course.courseType);
			Logx.d(TAG, "Course Description: " + registration.course.description);
			Logx.d(TAG, "Course Eligibility: " + registration.course.courseCheckEligibility);
	        
			// forward Course details to the new activity for displaying them     
			Intent i = new Intent(this, AvailableCourseDetailsActivity.class);
			// AvailableCourseDetailsActivity reads the registration back from this
			// "ser_registration" extra.
			i.putExtra("ser_registration", registration);
			startActivity(i);
		}
	}
    
    public boolean setupOptionsMenu(Menu menu) {
    	return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
    	Logx.d(TAG, "Preparing AvailableCourses menu");
    	return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	Logx.d(TAG, "onOptionsItemSelected in AvailableCourses menu");
		switch (item.getItemId()) {
			// Only the refresh item is handled here; other items return false.
			case R.id.refresh_available_courses:
		    	this.reloadData();
				return true;
		}
    	return false;
    }
    
    private void displayCancelDownloadDialog(Registration registration) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(Localizer.getMessage(R.string.cancel_download_label));
    	builder.setMessage(registration.course.name);
    	// Not cancelable, so the dialog closes only through Yes or No.
    	builder.setCancelable(false);
    	builder.setPositiveButton(Localizer.getMessage(R.string.yes_button_text), cancelDownloadListener);
    	builder.setNegativeButton(Localizer.getMessage(R.string.no_button_text), DialogHelper.getButtonListenerDismiss());
    	builder.create().show();
    }

    /**
     * Uses the registration field set by openDetailsPage just before the dialog was shown: stops
     * its download and returns it to the sorted list.
     */
    DialogInterface.OnClickListener cancelDownloadListener= new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		downloadThreadManager.cancelDownload(registration);
    		availableCoursesListAdapter.moveToSortedList(registration);
    	}
    };
}
