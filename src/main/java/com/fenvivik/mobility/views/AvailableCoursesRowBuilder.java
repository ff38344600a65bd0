/*
 * Renders a registration as a row in the available-courses list, picking an icon from the course
 * type and subtype and then showing download progress from an optional DownloadStatus. With no
 * status the row shows the course description. Otherwise the operation string selects a progress
 * bar, a status message and a transparent or red background. The constructor finds the child views
 * once and keeps them with the view, so buildWith can rebind the same row repeatedly.
 */
package com.fenvivik.mobility.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.models.DownloadStatus;
import com.fenvivik.mobility.models.Registration;

public class AvailableCoursesRowBuilder {
    private final Context context;
    private View view;
    private TextView courseTitle;
    private TextView courseDescription;
    private ProgressBar progressBar;
    private ImageView docImage;
    
    /**
     * Context is kept to read the string resources used for the status messages.
     */
    public AvailableCoursesRowBuilder(Context context, View view) {
        this.context = context;
        this.view = view;
        courseTitle = (TextView) view.findViewById(R.id.toptext);
        courseDescription = (TextView) view.findViewById(R.id.bottomtext);
        progressBar = (ProgressBar) view.findViewById(R.id.UpdateProgress);
        docImage = (ImageView) view.findViewById(R.id.doc_image); 
    }

    public View buildWith(Registration registration, DownloadStatus statusInfo) {
        courseTitle.setText(registration.course.name);
        
        // Set the course type image
		if (registration.course.courseType.equalsIgnoreCase("SCORM") ||
			registration.course.courseType.equalsIgnoreCase("Mobile Course")) {
			// Type matching ignores case; "SCORM" and "Mobile Course" share one icon, while every
			// other type is mapped by its subtype.
			docImage.setImageResource(R.drawable.course_scorm);
		} else {
			// Subtypes are compared case-insensitively, e.g. "PDF" gets the pdf icon; an unlisted
			// subtype such as "zip" gets the generic document icon.
			if (registration.course.courseSubtype.equalsIgnoreCase("doc")) { 
				docImage.setImageResource(R.drawable.course_doc_word); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("xls")) { 
				docImage.setImageResource(R.drawable.course_doc_excel); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("ppt")) {
				docImage.setImageResource(R.drawable.course_doc_ppt); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("pdf")) { 
				docImage.setImageResource(R.drawable.course_doc_pdf); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("html")) { 
				docImage.setImageResource(R.drawable.course_doc_html); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("txt")) { 
				docImage.setImageResource(R.drawable.course_doc_text); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("url")) { 
				docImage.setImageResource(R.drawable.course_doc_url); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("video")) { 
				docImage.setImageResource(R.drawable.course_doc_video); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("audio")) {
				docImage.setImageResource(R.drawable.course_doc_audio); 
			} else if (registration.course.courseSubtype.equalsIgnoreCase("image")) {
				docImage.setImageResource(R.drawable.course_doc_image); 
			} else { 
				docImage.setImageResource(R.drawable.course_doc_generic); 
			}
		}
        
        // With no status the row returns to its idle look: progress bar hidden, transparent
        // background and the course description.
        if (statusInfo == null) {
            progressBar.setVisibility(View.GONE);
            view.setBackgroundColor(Color.TRANSPARENT);
            courseDescription.setText(registration.course.description);
        } else if (statusInfo.currentOperation.equals("downloading")) {
            view.setBackgroundColor(Color.TRANSPARENT);
            progressBar.setVisibility(View.VISIBLE);
            // -1 marks an unknown percentage, so the bar spins indeterminately under a generic
            // retrieving message; any other value, e.g. 45, is set as the progress and substituted
            // into the downloaded-percent format string.
            if (statusInfo.percentDownloaded == -1) {
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
                String communicatingMessage = context.getResources().getString(R.string.retrieving_data_msg);
                courseDescription.setText(communicatingMessage);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(statusInfo.percentDownloaded);
                String downloadedMessage = context.getResources().getString(R.string.downloaded_percent_msg);
                courseDescription.setText(String.format(downloadedMessage, statusInfo.percentDownloaded));
            }
        } else if (statusInfo.currentOperation.equals("unzipping")) {
            String preparingCourseMessage = context.getResources().getString(R.string.preparing_course_msg);
            view.setBackgroundColor(Color.TRANSPARENT);
            progressBar.setVisibility(View.GONE);
            courseDescription.setText(preparingCourseMessage);
        } else if (statusInfo.currentOperation.equals("error")) {
            String errorRetrievingCourse = context.getResources().getString(R.string.error_retrieving_course_msg);
            // A positive HTTP status is prefixed to the message, e.g. 404 gives "(404) " followed
            // by the localized error text; zero or below shows the text alone.
            if (statusInfo.httpResponseStatusCode > 0) {
                errorRetrievingCourse = "(" + statusInfo.httpResponseStatusCode + ") " + errorRetrievingCourse;
            }
            view.setBackgroundColor(Color.RED);
            progressBar.setVisibility(View.GONE);
            courseDescription.setText(errorRetrievingCourse);
        } else if (statusInfo.currentOperation.equals("insufficient space")) {
            view.setBackgroundColor(Color.RED);
            progressBar.setVisibility(View.GONE);
            courseDescription.setText(context.getResources().getString(R.string.insufficient_space_msg));
        } else if (statusInfo.currentOperation.equals("missing manifest")) {
            view.setBackgroundColor(Color.RED);
            progressBar.setVisibility(View.GONE);
            courseDescription.setText(context.getResources().getString(R.string.missing_manifest_text));
        }
        
        return view;
    }

}
