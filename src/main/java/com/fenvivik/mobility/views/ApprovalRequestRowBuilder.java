/*
 * Binds an approval request to a row view: student, course, formatted start date, localized cost,
 * an urgency indicator and an optional read-only check box. The indicator appears when the course
 * starts within the configured number of days from today.
 */
package com.fenvivik.mobility.views;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DateFormatHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.models.Approval;
import com.fenvivik.mobility.services.Preferences;

import java.util.Calendar;

public class ApprovalRequestRowBuilder {
	private View view;
	Approval approval = new Approval();
	private TextView studentName;
	private TextView courseName;
	private TextView approvalDate;
	private TextView courseCost;
	private ImageView indicator;
	private CheckBox checkBox;
	@Inject Preferences preferences;

	public ApprovalRequestRowBuilder(Context context, View view) {
		this.view = view;
		studentName = (TextView) view.findViewById(R.id.approvals_toptext);
		courseName = (TextView) view.findViewById(R.id.approvals_course);
		approvalDate = (TextView) view.findViewById(R.id.approvals_date);
		courseCost = (TextView) view.findViewById(R.id.approvals_cost);
		indicator = (ImageView)view.findViewById(R.id.indicator);
		checkBox = (CheckBox)view.findViewById(R.id.checkBox);
	}

	public View buildWith(Approval approval, Boolean isChecked) {
		if (approval.courseStartDate != null) {
			// Integer.parseInt throws NumberFormatException if the configured day count is not an
			// integer string.
			int pendingIndicatorDays = Integer.parseInt(Globals.getApprovalsIndicatorDays());
	        Calendar pendingLimitCal = Calendar.getInstance();
	        pendingLimitCal.add(Calendar.DAY_OF_MONTH, pendingIndicatorDays);
	        // The limit is the last millisecond of the day N days from now: with N = 3 on Monday
	        // at 10:00 it is Thursday 23:59:59.999, so a course starting Thursday 08:00 shows the
	        // indicator and one starting Friday 00:00 does not.
	        pendingLimitCal.set(Calendar.HOUR_OF_DAY, 23);
	        pendingLimitCal.set(Calendar.MINUTE, 59);
	        pendingLimitCal.set(Calendar.SECOND, 59);
	        pendingLimitCal.set(Calendar.MILLISECOND, 999);
	        
	        Calendar courseStartCal = Calendar.getInstance();
	        courseStartCal.setTime(approval.courseStartDate);
	        
	        if (courseStartCal.compareTo(pendingLimitCal) < 0) {
	            indicator.setVisibility(View.VISIBLE);
	        } else {
	            indicator.setVisibility(View.GONE);
	        }
	        approvalDate.setText(DateFormatHelper.formatMediumDate(approval.courseStartDate));
		} else {
		    // A null start date hides the indicator and shows the literal text "Unscheduled".
		    indicator.setVisibility(View.GONE);
		    approvalDate.setText("Unscheduled");
		}
		studentName.setText(approval.studentDisplayName);
		courseName.setText(approval.courseName);
		// Rounds to two decimals in the default locale, e.g. 12.5 becomes "12.50", which the
		// localized cost resource then wraps.
		String floatString = String.format("%.2f", approval.courseCost);
		String displayCost = String.format(Localizer.getMessage(R.string.cost_formatted_text), floatString);
		courseCost.setText(displayCost);
		
		// A null flag hides the check box; otherwise the box mirrors the flag and is made
		// unclickable, so it only displays state.
		if (isChecked == null) {
		    checkBox.setVisibility(View.GONE);
		} else {
		    checkBox.setVisibility(View.VISIBLE);
		    checkBox.setChecked(isChecked);
		    checkBox.setClickable(false);
		}
		return view;
	}
	
}
