/*
 * Fetches the registrations for one course id through APIAdapter on a background thread, with a
 * progress dialog showing meanwhile. Callers set the context, adapter, course id, URL command and
 * the public handler field before running the task. A non-empty result adds its first registration
 * to the adapter's downloading section and posts it to the handler along with the URL command. An
 * empty result or a connection failure shows an alert instead.
 */
package com.fenvivik.mobility.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.controllers.AvailableCoursesAdapter;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.Registration;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import roboguice.util.RoboAsyncTask;

public class RetrieveSpecificCourseTask extends RoboAsyncTask<List<Registration>> {

	private static final String TAG = "RetrieveSpecificCourseTask";
	@Inject public APIAdapter api;
	private Context context;
	private AvailableCoursesAdapter availableCoursesAdapter;
	private long courseId;
	public Handler handler;
	private String urlCommand;
	private ProgressDialog progressDialog;
	
	/**
	 * Needs context to be set beforehand; the indeterminate dialog opened here is dismissed on the
	 * success, empty and exception paths below.
	 */
	@Override
	protected void onPreExecute() {
		String retrievingDataMessage = context.getResources().getString(R.string.retrieving_data_msg);
		progressDialog = ProgressDialog.show(context, "", retrievingDataMessage, true);
	}
	
	@Override
	public List<Registration> call() throws Exception {
		return api.getSpecificCourse(courseId);
	}

	/**
	 * Only the first registration in the list is used; any further entries are ignored.
	 */
	@Override
	protected void onSuccess(List<Registration> registrations) throws Exception {
		if (!registrations.isEmpty()) {
		    availableCoursesAdapter.addNewRegistrationToDownloadingSection(registrations.get(0));
			progressDialog.dismiss();
			Message message = new Message();
			// Receivers of handler identify this message by arg1 being 2 and read obj as a
			// RetrieveSpecificCourseHandlerMessage.
			message.arg1 = 2;
			message.obj = new RetrieveSpecificCourseHandlerMessage(urlCommand, registrations.get(0));
			handler.sendMessage(message);
		} else {
			System.out.println("registration not found");
			progressDialog.dismiss();
			DialogHelper.getAlertDialogOK(context, Localizer.getMessage(R.string.processing_error_title), Localizer.getMessage(R.string.course_not_found_error_msg)).show();
		}
	}
	
	@Override
	protected void onException(Exception e) throws RuntimeException {
	    Logx.e(TAG, "Exception: " + e.toString());
		progressDialog.dismiss();
		// Classes are compared exactly, so subclasses of these four exceptions do not match; any
		// other exception is only logged after the dialog closes.
		if (e.getClass().equals(SocketTimeoutException.class) || e.getClass().equals(ConnectTimeoutException.class) || 
				e.getClass().equals(HttpHostConnectException.class) || e.getClass().equals(UnknownHostException.class)) {
            DialogHelper.getAlertForNoServerConnection(context).show();
		}
	}


	public void setAPI(APIAdapter api) {
		this.api = api;
	}
	
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setAvailableCoursesAdapter(AvailableCoursesAdapter availableCoursesAdapter) {
	    this.availableCoursesAdapter = availableCoursesAdapter;
	}
	
	/**
	 * Non-static inner class that pairs the URL command with the found registration for
	 * message.obj, so each instance also holds a reference to its task.
	 */
	public class RetrieveSpecificCourseHandlerMessage {
		
		public Registration registration;
		public String urlCommand;
		
		public RetrieveSpecificCourseHandlerMessage(String urlCommand, Registration registration) {
			this.urlCommand = urlCommand;
			this.registration = registration;
		}
	}


	public void setCourseId(long courseId) {
		this.courseId = courseId;
	}


	public void setURLCommand(String urlCommand) {
		this.urlCommand = urlCommand;
	}
}
