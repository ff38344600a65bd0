/*
 * Fills a reused approval-error row view with a student name, a course name and a localized
 * message chosen from the error text.
 */
package com.fenvivik.mobility.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.models.ApprovalError;
import com.fenvivik.mobility.services.Preferences;

public class ApprovalErrorRowBuilder {
    private View view;
    ApprovalError approvalError = new ApprovalError();
    private TextView studentName;
    private TextView courseName;
    private TextView approvalsErrorMsg;
    @Inject Preferences preferences;
    
    /**
     * Looks up the three text views once, so each buildWith call only sets text on them.
     */
    public ApprovalErrorRowBuilder(Context context, View view) {
        this.view = view;
        studentName = (TextView) view.findViewById(R.id.approvals_error_toptext);
        courseName = (TextView) view.findViewById(R.id.approvals_error_course);
        approvalsErrorMsg = (TextView) view.findViewById(R.id.error_message);
    }
    
    public View buildWith(ApprovalError approvalError) {
        studentName.setText(approvalError.studentDisplayName);
        courseName.setText(approvalError.courseName);
        // Matching ignores case, so "Approved" and "APPROVED" both pick the already-approved
        // message; any value other than the three listed, such as "expired", falls to the
        // unknown-error message.
        if(approvalError.error.equalsIgnoreCase("approved")) {
            approvalsErrorMsg.setText(R.string.approval_already_approved_error_msg);
        } else if(approvalError.error.equalsIgnoreCase("denied")) {
            approvalsErrorMsg.setText(R.string.approval_already_denied_error_msg);
        } else if(approvalError.error.equalsIgnoreCase("unavailable")) {
            approvalsErrorMsg.setText(R.string.approval_unavailable_error_msg);
        } else {
            approvalsErrorMsg.setText(R.string.approval_unknown_error_msg);            
        }
        return view;
    }

}
