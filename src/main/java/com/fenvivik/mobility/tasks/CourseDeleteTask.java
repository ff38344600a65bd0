/*
 * Deletes one course registration off the UI thread. The background step marks the registration as
 * deleting in the adapter and publishes progress so the list redraws, then asks the course service
 * to delete it for the given user. When the task finishes, the adapter drops the row and available
 * courses are flagged for reload. Both public fields must be set before execute.
 */
package com.fenvivik.mobility.tasks;

import android.os.AsyncTask;

import com.fenvivik.mobility.controllers.MyCoursesAdapter;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.CourseService;

public class CourseDeleteTask extends AsyncTask<Registration, Void, Registration> {
    public CourseService courseService;
    public MyCoursesAdapter coursesAdapter;

    public User user;

    public CourseDeleteTask(User user) {
        this.user = user;
    }

    @Override
    protected Registration doInBackground(Registration... params) {
        // Only the first argument is handled, and calling execute with no argument throws here.
        Registration registration = params[0];
        coursesAdapter.deleting(registration.registrationId);
        publishProgress();
        courseService.deleteRegistration(registration, user);
        return registration;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        coursesAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Registration registration) {
        coursesAdapter.remove(registration);
        //we need to refresh Available courses
        Globals.setReloadAvailableCoursesOnNextResume(true);
    }
}
