/*
 * Downloads course content for a registration, installs it in a directory for that registration,
 * records the paths on the course and saves the registration. downloadCourse handles zipped
 * packages: it downloads, unzips and finds the launch page through the manifest parser.
 * downloadDocumentCourse handles a single document: it downloads it, renames it to the course's
 * document filename and moves it into the registration directory, while "url" courses skip the
 * download entirely. Both report their stage through the ProgressUpdater, delete partial files
 * when an exception is caught, and can send a "Downloaded" status sync to the server.
 * deleteRegistration removes the stored registration and then its local files.
 */
package com.fenvivik.mobility.services;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.Course;
import com.fenvivik.mobility.models.CoursewareAdapter;
import com.fenvivik.mobility.models.IMSManifestParser;
import com.fenvivik.mobility.models.LocalFileAdapter;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.tasks.DownloadContentTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CourseService {
    private static final String TAG = "CourseService";
    @Inject
    public CoursewareAdapter coursewareAdapter;

    @Inject
    public IMSManifestParser manifestParser;

    @Inject
    public LocalFileAdapter localFileAdapter;

    @Inject
    public RegistrationRepository registrationRepository;

    @Inject
    public APIAdapter apiAdapter;

    @Inject
    public Localizer localizer;

    /**
     * Returns true only when the package was unpacked and the registration saved. It returns false
     * when the download was cancelled, when the notifier reports an error, or when any exception
     * is thrown. Stages are reported as "downloading" with -1, then "unzipping", or as one of the
     * end states.
     */
    public boolean downloadCourse(Registration registration, DownloadContentTask.ProgressUpdater notifier) {

        boolean ret = false;
        File dest = null;
        File zipFile = null;

        Course course = registration.course;

        notifier.progress("downloading", -1);

        try {
            zipFile = coursewareAdapter.downloadCourse(course.contentUrl, notifier);
            Logx.d(TAG, "zipFile: " + zipFile);

            // Cancellation is checked only after the download call returns; the downloaded zip is
            // then deleted and nothing is saved.
            if (notifier.cancelled()) {
                notifier.progress("cancelled", 0);
                deleteResource(zipFile);

            } else if (!notifier.errorOccured()) {
                notifier.progress("unzipping", 0);
                dest = localFileAdapter.getDirectoryToUnzipTo(registration.registrationId);
                localFileAdapter.unzip(zipFile, dest);
                // The path and launch page are set on the registration's Course before the save,
                // so the stored registration points at the unpacked directory.
                course.contentPath = dest.getPath();
                course.initialLaunchPage = manifestParser.findLaunchPage(dest);

                Logx.d(TAG,"for SCORM: downloadCourse Method");
                Logx.d(TAG,"Course Name: " + course.name);
                Logx.d(TAG,"File Destination: " + dest);
                Logx.d(TAG,"File ContentPath: " + course.contentPath);
                Logx.d(TAG,"File ContentURL: " + course.contentUrl);

                // Saving comes before notifyOnDownload, which changes the status only briefly, so
                // the stored status is not "Downloaded".
                registrationRepository.save(registration);
                if (course.courseNotifyOnDownload)
                    notifyOnDownload(registration);
                ret = true;
            }
        } catch (Exception e) {
            Logx.e(TAG, "Error downloading course", e);
            deleteResource(zipFile);
            deleteResource(dest);

            // The exception's message picks the reported state: "No space left on device" reports
            // "insufficient space", "Missing manifest" reports "missing manifest", and anything
            // else reports "error". zipFile and dest are deleted first, and either may still be
            // null at that point.
            if ("No space left on device".equals(e.getMessage()))
                notifier.progress("insufficient space", 0);
            else if ("Missing manifest".equals(e.getMessage()))
                notifier.progress("missing manifest", 0);
            else
                notifier.progress("error", 0);
        }
        return ret;
    }

    /**
     * Returns true when the document was placed in the registration directory and saved, or at
     * once for "url" courses; on failure, each partial file or directory created so far is
     * deleted. courseSubtype must not be null, since equalsIgnoreCase is called on it.
     */
    public boolean downloadDocumentCourse(Registration registration, DownloadContentTask.ProgressUpdater notifier) {
        boolean ret = false;
        File dest = null;
        File docFile = null;
        File movedFile = null;
        File renamedFile = null;
        Course course = registration.course;

        // A "url" course, in any letter case, has nothing to download: it gets an empty launch
        // page, is saved, and returns true without any progress report or server notification.
        if (course.courseSubtype.equalsIgnoreCase("url")) {
            course.initialLaunchPage = "";
            registrationRepository.save(registration);
            ret = true;
        } else {
            notifier.progress("downloading", -1);

            try {
                docFile = coursewareAdapter.downloadCourse(course.contentUrl, notifier);
                Logx.d(TAG, "docFile: " + docFile);
                if (notifier.cancelled()) {
                    notifier.progress("cancelled", 0);
                    deleteResource(docFile);

                } else if (!notifier.errorOccured()) {
                    notifier.progress("saving", 0);
                    dest = localFileAdapter.getDirectoryToUnzipTo(registration.registrationId);
                    Logx.d(TAG, "destination: " + dest);

                    if (!dest.exists()) {
                        dest.mkdirs();
                        Logx.d(TAG, "***Directory made: " + dest);
                    }

                    Logx.d(TAG, "***Document File name: " + course.docFilename);
                    Logx.d(TAG, "***docFile changed name: " + docFile.getName());
                    String docFilename = course.docFilename;
                    Logx.d(TAG, "*****docFilename: " + docFilename);

                    // Derives the filename from the text after the last "/" of contentUrl; for
                    // example, ".../files/guide.pdf" gives "guide.pdf", and a URL with no slash is
                    // used whole. The derived name is stored on the course so that it is saved
                    // too.
                    if (docFilename == null || docFilename.length() == 0) {
                        int lastSlash = course.contentUrl.lastIndexOf("/");
                        docFilename = course.contentUrl.substring(lastSlash + 1);
                        course.docFilename = docFilename;
                        Logx.d(TAG, "*****docFilename: " + docFilename);
                    }

                    String docFileAbsolutePath = docFile.getAbsolutePath();
                    Logx.d(TAG, "*****docFileAbsolutePath: " + docFileAbsolutePath);

                    // The downloaded file's directory is found by cutting the absolute path at its
                    // last separator.
                    String docDirPath = docFileAbsolutePath.substring(0, docFileAbsolutePath.lastIndexOf(File.separator));
                    Logx.d(TAG, "*****docFilePath: " + docDirPath);

                    // The file is first renamed inside the download directory and then moved into
                    // dest. Either rename failing throws an IOException, which deletes all four
                    // paths in the catch below.
                    renamedFile = resolveInside(new File(docDirPath), docFilename);
                    Logx.d(TAG, "*****renamedFile: " + renamedFile);

                    if (!docFile.renameTo(renamedFile))
                        throw new IOException("Unable to rename " + docFile + " to " + renamedFile);
                    Logx.d(TAG, "*****docFile: " + docFile);

                    movedFile = resolveInside(dest, docFilename);
                    Logx.d(TAG, "*****movedFile: " + movedFile);

                    if (!renamedFile.renameTo(movedFile))
                        throw new IOException("Unable to move " + renamedFile + " to " + movedFile);
                    Logx.d(TAG, "*****renamedFile: " + renamedFile);

                    course.contentPath = dest.getPath();
                    course.initialLaunchPage = docFilename;
                    registrationRepository.save(registration);
                    if (course.courseNotifyOnDownload)
                        notifyOnDownload(registration);
                    ret = true;

                    Logx.d(TAG,"downloadDocumentCourse Method");
                    Logx.d(TAG,"Course Name: "+course.name);
                    Logx.d(TAG,"File Destination: "+dest);
                    Logx.d(TAG,"File ContentPath: "+course.contentPath);
                    Logx.d(TAG,"File ContentURL: "+course.contentUrl);
                }

            } catch (IOException e) {
                // Only IOException is caught here, unlike downloadCourse, which catches Exception;
                // any other exception propagates without cleanup.
                Logx.e(TAG, "Error downloading course", e);
                deleteResource(docFile);
                deleteResource(dest);
                deleteResource(renamedFile);
                deleteResource(movedFile);

                if ("No space left on device".equals(e.getMessage()))
                    notifier.progress("insufficient space", 0);
                else
                    notifier.progress("error", 0);
            }
        }
        return ret;
    }

    /**
     * Builds base/name and throws IOException unless its canonical path lies strictly below base.
     * For example "../x.pdf" is rejected, and so is an empty name, because it resolves to base
     * itself, which lacks the trailing separator.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator))
            throw new IOException("Invalid document file name: " + name);
        return file;
    }

    /**
     * The status is "Downloaded" only while the sync JSON is built and sent, then set to "New"
     * whatever it was before. The sync's outcome is only logged and never changes the download
     * result.
     */
    private void notifyOnDownload(Registration registration) {
        registration.status = "Downloaded";

        RegistrationJSONBuilder jsonBuilder = new RegistrationJSONBuilder();
        String regJSON = jsonBuilder.convertToJSON(registration);

        if (apiAdapter.syncRegistration(regJSON))
            Logx.d(TAG,"Successfully sent Course Download Notification");
        else
            Logx.e(TAG,"Failed to send Course Download Notification");

        registration.status = "New";
    }

    /**
     * A null resource is ignored, so callers can pass locals that were never assigned. Directories
     * are deleted recursively with errors only logged, and files are deleted quietly.
     */
    private void deleteResource(File resource){  // resource may be File Dir or File
        if(resource != null) {
            if(resource.isDirectory()){
                try {
                    FileUtils.deleteDirectory(resource);
                } catch (IOException ioe) {
                    Logx.d(TAG, "Error deleting directory", ioe);
                }
            } else {
                FileUtils.deleteQuietly(resource);
            }
        }
    }

    public void deleteRegistration(Registration registration, User user) {
        try {
            // The repository entry is removed first; if an IOException is thrown, it is only
            // logged, and when the repository call throws, the local files stay on disk.
            registrationRepository.deleteRegistration(registration, user);
            localFileAdapter.delete(registration);
        } catch (IOException e) {
            Logx.e(TAG, "Error downloading course", e);
        }
    }

}
