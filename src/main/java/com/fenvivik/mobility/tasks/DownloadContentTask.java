/*
 * Downloads one registration's course content in the background, using the document download or
 * the general download depending on course type. The course service reports progress through the
 * inner notifier, which wraps each report in a DownloadStatus and publishes it to the UI thread
 * for the adapter's row. The notifier also carries cancel and error flags. On success the
 * registration moves from the available-courses adapter into the shared observable list.
 * Cancelling sets the notifier's cancel flag, shows a cancelled status and deletes the
 * registration.
 */
package com.fenvivik.mobility.tasks;

import android.os.AsyncTask;

import com.fenvivik.mobility.controllers.AvailableCoursesAdapter;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.DownloadStatus;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.CourseService;

public class DownloadContentTask extends AsyncTask<Registration, DownloadStatus, Boolean> {

    public interface ProgressUpdater {
        void progress(final String message, final int percent);
        void progress(final String message, final int percent, int queueCount);
        boolean cancelled();
        void setCancelled();
        void setErrorOccured();
        boolean errorOccured();
    }

    private CourseService courseService;
    private User user;
    private Registration registration;
    private AvailableCoursesAdapter adapter;
    /**
     * cancelled is volatile because onCancelled sets it on the UI thread while the worker thread
     * may read it through cancelled(); errorOccured is not marked that way.
     */
    private final ProgressUpdater notifier = new ProgressUpdater() {
        private volatile boolean cancelled;
        private boolean errorOccured;

        public void progress(final String message, final int percent) {
            publishProgress(new DownloadStatus(message, percent));
        }

        public void progress(final String message, final int percent, int queueCount) {
            publishProgress(new DownloadStatus(message, percent, queueCount));
        }

        public boolean cancelled() {
            return cancelled;
        }

        public void setCancelled() {
            cancelled = true;
        }

        public void setErrorOccured(){
            errorOccured = true;
        }

        public boolean errorOccured(){
            return errorOccured;
        }
    };

    public DownloadContentTask(AvailableCoursesAdapter adapter, CourseService courseService) {
        this.adapter = adapter;
        this.courseService = courseService;
        // The user is read once here, so a cancel deletes the registration for whoever was current
        // when the task was built.
        this.user = Globals.getCurrentUser();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancelled before doInBackground: no registration yet, and nothing downloaded.
        if (registration == null) return;
        Logx.d(getClass().getName(), "onCancelled has triggered for regId " + registration.registrationId);
        notifier.setCancelled();
        adapter.updateProgress(registration, new DownloadStatus("cancelled", 0));
        courseService.deleteRegistration(registration, user);
    }

    @Override
    protected Boolean doInBackground(Registration... registrations) {
        // Stored in a field so the progress, post-execute and cancel callbacks know which
        // registration they concern.
        registration = registrations[0];

        // Any course type other than exactly "Document" (case-sensitive) goes to downloadCourse.
        return registration.course.courseType.equals("Document") ?
                courseService.downloadDocumentCourse(registration, notifier) :
                courseService.downloadCourse(registration, notifier);
    }

    @Override
    protected void onProgressUpdate(DownloadStatus... values) {
        adapter.updateProgress(registration, values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A false result leaves both the adapter and the shared list unchanged.
        if (success) {
            adapter.removeRegistration(registration);
            ObservableList.getInstance().add(registration);
        }
    }

    public boolean isPending() {
        return getStatus().equals(AsyncTask.Status.PENDING);
    }

    public boolean isRunning() {
        return getStatus().equals(AsyncTask.Status.RUNNING);
    }

    public boolean isDone() {
        return getStatus().equals(AsyncTask.Status.FINISHED);
    }

    public ProgressUpdater getNotifier() {
        return notifier;
    }
}
