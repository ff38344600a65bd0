/*
 * Shows the user's course registrations in a list backed by the shared ObservableList. Tapping a
 * row launches its course, and long-pressing offers delete, plus mark-as-completed for in-progress
 * document courses. Status updates go out through SyncService on background threads, either for
 * one registration or for all pending ones. Each thread then reloads the list through
 * RetrieveMyCoursesTask on the UI thread. Flags kept in Globals and commands in LaunchParamUtils
 * decide what onResume does. The registration field holds the row chosen last and is read by the
 * dialog listeners and by SendOneStatusUpdateThread.
 */
package com.fenvivik.mobility.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.LaunchParamUtils;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.ConnectionService;
import com.fenvivik.mobility.services.CourseService;
import com.fenvivik.mobility.services.RegistrationRepository;
import com.fenvivik.mobility.services.SyncService;
import com.fenvivik.mobility.tasks.CourseDeleteTask;
import com.fenvivik.mobility.tasks.RetrieveMyCoursesTask;

import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class MyCoursesActivity extends TabChildActivity {
	private static final String TAG = "MyCoursesActivity";
	@Inject public CourseService courseService;
	@Inject public ConnectionService connectionService;
	@Inject public SyncService syncService;
	@Inject public Localizer localizer;
	@Inject public RegistrationRepository registrationRepository;
    @InjectView(R.id.main_no_my_courses) TextView noMyCoursesView;

	private MyCoursesAdapter adapter;
	/**
	 * Shared by both sync threads; each new show() replaces the reference, so a thread dismisses
	 * whichever dialog was shown last.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by a tap, by a long-press or from Globals for a finished course; it must be set before
	 * the confirmation listeners or SendOneStatusUpdateThread run.
	 */
	private Registration registration;
	/**
	 * True while the sync started in onCreate is running, so onResume skips its plain reload;
	 * SendAllStatusUpdatesThread clears it after reloading.
	 */
	private boolean syncingUponLogin;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_courses);
		// The adapter wraps the process-wide ObservableList, so changes made to that list
		// elsewhere also refresh this screen.
		adapter = new MyCoursesAdapter(this, R.layout.available_courses_row, ObservableList.getInstance());
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
            	// Remembered so the menu and its confirmation dialogs know which registration to
            	// act on.
            	registration = adapter.getItem(position);
                displayContextMenu();
                return true;
            }
        });
 
		// Status changes still queued from before are sent at start, behind an indeterminate
		// progress dialog that the sync thread dismisses.
		if (registrationRepository.getRegistrationsToBeSynced().size() > 0) {
			syncingUponLogin = true;
			Logx.d(TAG, "There were courses left unsynced! Attempting to send status updates now...");
			progressDialog = ProgressDialog.show(this, "", getString(R.string.sending_status_updates_msg), true);
			SendAllStatusUpdatesThread t = new SendAllStatusUpdatesThread();
			t.start();
		} else {
			syncingUponLogin = false;
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		listHasChanged();
		// Checked in order and exclusive: offline-login notice, then a finished course to sync,
		// then a requested reload; each flag is cleared once handled so it acts only once.
		if (!Globals.getOfflineLoginReason().equals("")) {
			// alert the user that working offline succeeded
			if (Globals.getOfflineLoginReason().equals("NoNetworkConnection")) {
				DialogHelper.getAlertForNoNetworkConnectionOfflineSucceeded(MyCoursesActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						loadData();
					}
				}).show();
			} else {
				DialogHelper.getAlertForNoServerConnectionOfflineSucceeded(MyCoursesActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						loadData();
					}
				}).show();
			}
			Globals.setOfflineLoginReason("");
		} else if (Globals.getRegistrationToSyncForFinishedCourse() != null) {
			// With a network, the finished course is synced first and the thread reloads
			// afterwards; without one, the list reloads at once with no sync.
			if (connectionService.isNetworkAvailable()) {
				adapter.notifyDataSetChanged();
				registration = Globals.getRegistrationToSyncForFinishedCourse();
				progressDialog = ProgressDialog.show(this, "", getString(R.string.sending_status_update_msg), true);
				SendOneStatusUpdateThread t = new SendOneStatusUpdateThread();
				t.start();
			} else {
				adapter.notifyDataSetChanged();
				loadData();
			}
			Globals.setRegistrationToSyncForFinishedCourse(null);
			// Also cleared because both paths above already reload the list.
			Globals.setReloadMyCoursesOnNextResume(false);
		} else if (Globals.isReloadMyCoursesOnNextResume()) {
			Globals.setReloadMyCoursesOnNextResume(false);
			// Skipped while the login sync runs, since that thread reloads when it finishes.
			if (!syncingUponLogin) {
				adapter.notifyDataSetChanged();
				loadData();
			}
		}
		// Only these three commands trigger the lookup; any other command stays set.
		if (LaunchParamUtils.getCommand().equals("downloadcourse") ||
				LaunchParamUtils.getCommand().equals("launchcourse") ||
				LaunchParamUtils.getCommand().equals("getcourse")){
			executeURLCommand();
		}
	}

	/**
	 * The empty-list message is hidden while loading; the task gets the adapter and repository so
	 * it can refill the shared list.
	 */
	private void loadData() {
		Logx.d(TAG, "Reloading my courses list");
		noMyCoursesView.setVisibility(View.GONE);
		RetrieveMyCoursesTask coursesTask = new RetrieveMyCoursesTask();
		coursesTask.setContext(this);
		coursesTask.setMyCoursesAdapter(adapter);
		coursesTask.setRegistrationRepository(registrationRepository);
		coursesTask.execute();
	}

	private void executeURLCommand(){
		String courseIdString = LaunchParamUtils.getId();
		if (courseIdString != null) {
			long courseId = Long.parseLong(courseIdString);
			List<Registration> myCourses = ObservableList.getInstance();		
			Registration registration = null;
			int position = -1;
			// Linear search comparing the id with registrationId; the first match wins, e.g. id
			// "42" selects the row whose registrationId is 42.
			for(int i = 0; i < myCourses.size(); ++i) {
				if(myCourses.get(i).registrationId == courseId) {
					registration = myCourses.get(i);			
					position = i;
					break;
				}
			}
			if(registration != null) {
				// Select course
				ListView lv = getListView();
				lv.setSelection(position);
				// Launch the course if the command asks for it
				if(LaunchParamUtils.getCommand().equals("launchcourse")) {
					launchCourse(registration);
				}
			}
			// Cleared whether or not a row matched, so the next onResume does not repeat the
			// command.
			LaunchParamUtils.clearCommand();
			LaunchParamUtils.clearId();
		} else {
			Logx.e(TAG, "courseIdString is null");
			LaunchParamUtils.clearCommand();
		}
      	return;
	}
	/**
	 * Called by the adapter after every refresh; visibility is only changed and logged when it
	 * actually switches.
	 */
	public void listHasChanged() {
		if (adapter.getCount() == 0) {
			if (noMyCoursesView.getVisibility() == View.GONE) {
				noMyCoursesView.setVisibility(View.VISIBLE);
				Logx.d(TAG, "Showing 'no courses' message");
			}
		} else {
			if (noMyCoursesView.getVisibility() == View.VISIBLE) {
				noMyCoursesView.setVisibility(View.GONE);
				Logx.d(TAG, "Hiding 'no courses' message");
			}
		}
	}

	/**
	 * Deletes the registration chosen last for the current user; the task gets the adapter and
	 * course service to update the list.
	 */
	private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			User user = Globals.getCurrentUser();
			CourseDeleteTask task = new CourseDeleteTask(user);
			task.coursesAdapter = adapter;
			task.courseService = courseService;
			task.execute(registration);
		}
	};

	private DialogInterface.OnClickListener completeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// Marked completed locally with a score of 100 and the current time before any sync is
			// attempted.
			registration.status = "Completed";
			registration.score = 100.0;
			registration.completionDate = new Date();

			if (connectionService.isNetworkAvailable()) {
				progressDialog = ProgressDialog.show(MyCoursesActivity.this, "", getString(R.string.sending_status_update_msg), true);
				SendOneStatusUpdateThread t = new SendOneStatusUpdateThread();
				t.start();
			} else {
				// Without a network the change is flagged and stored, so the onCreate sync or the
				// sync menu item sends it later.
				registration.needsSynced = true;
				registrationRepository.updateRegistration(registration);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private void displayContextMenu() {
		// Mark-as-completed is offered only for in-progress courses of type "document"; item 0 is
		// complete and item 1 delete here, while the other menu has only delete at 0.
		if (registration.isInProgress() && registration.course.courseType.equalsIgnoreCase("document")) {
			CharSequence[] items = {Localizer.getMessage(R.string.mark_as_completed_button_text), Localizer.getMessage(R.string.delete_button_text)};
		
			AlertDialog alert=new AlertDialog.Builder(this).setTitle(registration.course.name).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						displayCompleteConfirmationDialog();
					} else if (item == 1) {
						displayDeleteConfirmationDialog();
					} else {
						Logx.d(TAG, "Button " + item + " out of bounds");
					}
				}
			}).setIcon(0).create();

			alert.show();
		} else {
			CharSequence[] items = {Localizer.getMessage(R.string.delete_button_text)};
		
			AlertDialog alert=new AlertDialog.Builder(this).setTitle(registration.course.name).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						displayDeleteConfirmationDialog();
					} else {
						Logx.d(TAG, "Button " + item + " out of bounds");
					}
				}
			}).setIcon(0).create();
	
			alert.show();
		}
	}

	private void displayCompleteConfirmationDialog() {
		AlertDialog alert=new AlertDialog.Builder(this).setTitle(Localizer.getMessage(R.string.mark_as_completed_label)).setMessage(registration.course.name).setCancelable(false).setPositiveButton(Localizer
				.getMessage(R.string.yes_button_text), completeListener).setNegativeButton(Localizer
				.getMessage(R.string.no_button_text), DialogHelper.getButtonListenerDismiss()).setIcon(0).create();
		alert.show();
	}

    private void displayDeleteConfirmationDialog() {
		// No dialog is shown if this registration's deletion is already under way.
		if (!adapter.alreadyDeleting(registration)) {
	        AlertDialog alert=new AlertDialog.Builder(this).setTitle(Localizer.getMessage(R.string.delete_course_label)).setMessage(registration.course.name).setCancelable(false).setPositiveButton(Localizer
	                .getMessage(R.string.yes_button_text), deleteListener).setNegativeButton(Localizer
	                .getMessage(R.string.no_button_text), DialogHelper.getButtonListenerDismiss()).setIcon(0).create();
			alert.show();
		}
	}
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	registration = adapter.getItem(position);
		launchCourse(registration);
    }

    private void launchCourse(Registration registration) {
		// Launching is blocked while the registration is being deleted; the registration travels
		// to CourseLaunchActivity as the "registration" extra.
		if (!adapter.alreadyDeleting(registration)) {
    		Intent intent = new Intent(this, CourseLaunchActivity.class);
    		intent.putExtra("registration", registration);
    		startActivity(intent);
		}
	}

	@Override
	public boolean setupOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Logx.d(TAG, "Preparing MyCoursesActivity menu");
		boolean enabled = false;
		// The first menu item is enabled only with a network and at least one row flagged
		// needsSynced; e.g. three rows with one pending enables it.
		if (!adapter.isEmpty() && connectionService.isNetworkAvailable()) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Registration reg = adapter.getItem(i);
				if (reg.needsSynced) {
					enabled = true;
				}
			}
		}

		menu.getItem(0).setEnabled(enabled);

		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Logx.d(TAG, "onOptionsItemSelected in MyCoursesActivity menu");

    	switch (item.getItemId()) {
    		// Sends every pending registration, the same way as the login sync; other item ids
    		// return false as unhandled.
    		case R.id.sync_my_courses: {
    			progressDialog = ProgressDialog.show(this, "", getString(R.string.sending_status_updates_msg), true);
    			SendAllStatusUpdatesThread t = new SendAllStatusUpdatesThread();
    			t.start();
    			break;
    		}
	   		default:
    			return false;
    	}

    	return true;
	}

    /**
     * Runs off the UI thread and syncs each pending registration in turn, refreshing the list
     * after each one, then reloads and clears syncingUponLogin on the UI thread.
     */
    private class SendAllStatusUpdatesThread extends Thread {
    	public void run() {
    		List<Registration> registrationsToBeSynced = registrationRepository.getRegistrationsToBeSynced();
    		for (Registration reg : registrationsToBeSynced) {
    			syncService.sync(reg);
    			runOnUiThread(new Runnable() {
    				public void run() {
    					adapter.notifyDataSetChanged();
    				}
    			});
    		}
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				loadData();
    				syncingUponLogin = false;
    			}
    		});
    	}
    }

    /**
     * Syncs the registration field off the UI thread, then dismisses the dialog and reloads the
     * list on the UI thread.
     */
    private class SendOneStatusUpdateThread extends Thread {
    	public void run() {
    		syncService.sync(registration);
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				progressDialog.dismiss();
    				loadData();
    			}
    		});
    	}
    }

}
