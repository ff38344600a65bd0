/*
 * Binds a registration to a row in the user's course list, showing name, status, score, a
 * needs-sync marker, total time and a course-type icon. A registration whose id is in the supplied
 * deleted-ids list shows a deleting message in place of its status and progress fields. Total
 * time, taken as seconds, is split into whole hours and remaining minutes and shown through
 * plural-specific string resources.
 */
package com.fenvivik.mobility.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.models.Registration;

import java.util.List;

public class MyCoursesRowBuilder
{
	private final Context context;
	private TextView courseName;
	private TextView courseStatus;
	private TextView courseScore;
	private TextView courseTime;
	private ImageView docImage;
	private View view;
	private ImageView needsSyncImage;

	public MyCoursesRowBuilder(Context context, View view)
	{
		this.context = context;
		this.view = view;
		courseName = (TextView) view.findViewById(R.id.my_courses_name);
		courseStatus = (TextView) view.findViewById(R.id.my_courses_status);
		courseScore = (TextView) view.findViewById(R.id.my_courses_score);
		courseTime = (TextView) view.findViewById(R.id.my_courses_time);
		docImage = (ImageView) view.findViewById(R.id.my_courses_doc_image);
		needsSyncImage = (ImageView) view.findViewById(R.id.my_courses_sync_indicator);
	}
	
	public View buildWith(Registration registration, List<Long> deletedRegistrationIds) {
		courseName.setText(registration.course.name);
		// In the deleting branch the score, sync marker and time are not written, so they keep
		// whatever text and visibility the view already held; the icon below is still set.
		if (deletedRegistrationIds.contains(registration.registrationId)) {
		    String deletingMessage = context.getResources().getString(R.string.deleting_msg);
		    courseStatus.setText(deletingMessage);
		} else {
	        // A tracking mode of "none", in any case, shows a not-applicable status in place of
	        // the registration's display status.
	        if (registration.course.courseTracking.equalsIgnoreCase("none")) {
                courseStatus.setText(context.getString(R.string.status_n_a));
            } else {
                courseStatus.setText(registration.getDisplayStatus());
            }
	        
	        // The score shows only for complete, non-Document courses whose score differs from
	        // SCORE_UNSET; otherwise it is cleared so the row does not keep an earlier score.
	        if (registration.isComplete() && !registration.course.courseType.equalsIgnoreCase("Document")
	                && registration.score.doubleValue() != Registration.SCORE_UNSET) {
	            courseScore.setText(registration.score.toString());
	        } else {
	            courseScore.setText("");
	        }
            
            if(registration.needsSynced) {
                needsSyncImage.setVisibility(View.VISIBLE);
            }
            else {
                needsSyncImage.setVisibility(View.GONE);
            }
	        
	        // show time when non-zero value exists
	        if (registration.totalTime > 0) {
	            displayTotalTime(registration);
	        } else {
	            courseTime.setText("");
	        }
		}
		
		// Set the course type image
		if (registration.course.courseType.equalsIgnoreCase("Document")) {
            // Only the "Document" type uses subtype icons, unlike the available-courses row, which
            // maps subtypes for every type other than SCORM and Mobile Course; unlisted subtypes
            // get the generic icon.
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
		} else {
		    // Every non-Document type, not only SCORM, gets the scorm icon.
		    docImage.setImageResource(R.drawable.course_scorm);
		}
		return view;
	}

	private void displayTotalTime(Registration registration) {
		// intValue drops any fractional part; if that leaves 0, none of the branches below runs
		// and courseTime keeps its previous text.
		int totalSeconds = registration.totalTime.intValue();
		// Hours are whole hours and minutes are the remainder, e.g. 3725 seconds gives 1 hour and
		// 62 - 60 = 2 minutes; leftover seconds are dropped once a full minute is reached.
		int totalHours = (totalSeconds / 60) / 60;
		int totalMinutes = (totalSeconds / 60) - (totalHours * 60);
		// Zero minutes still use the multiple-minutes resources, e.g. 7200 seconds formats 2 hours
		// with "0" minutes, and 3600 seconds formats one hour with "0".
		if (totalHours > 1) {
			if (totalMinutes == 1) {
				courseTime.setText(String.format(
						context.getString(R.string.multiple_hours_one_minute),
						String.valueOf(totalHours)));
			} else {
				courseTime.setText(String.format(
						context.getString(R.string.multiple_hours_multiple_minutes),
						String.valueOf(totalHours), String.valueOf(totalMinutes)));
			}
		} else if (totalHours == 1) {
			if (totalMinutes == 1) {
				courseTime.setText(context.getString(R.string.one_hour_one_minute));
			} else {
				courseTime.setText(String.format(
						context.getString(R.string.one_hour_multiple_minutes),
						String.valueOf(totalMinutes)));
			}
		} else if (totalMinutes == 1) {
			courseTime.setText(context.getString(R.string.one_minute));
		} else if (totalMinutes > 1) {
			courseTime.setText(String.format(
					context.getString(R.string.multiple_minutes),
					String.valueOf(totalMinutes)));
		} else if (totalSeconds > 1) {
			// Reached only below 60 seconds, e.g. 45 seconds uses the multiple-seconds resource.
			courseTime.setText(String.format(
					context.getString(R.string.multiple_seconds),
					String.valueOf(totalSeconds)));
		} else if (totalSeconds == 1) {
			courseTime.setText(context.getString(R.string.one_second));
		}
	}

}
