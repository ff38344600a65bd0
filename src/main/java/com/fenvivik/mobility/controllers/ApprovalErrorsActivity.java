/*
 * Lists approval errors from the launching intent's "error_list" extra, one approval_errors_row
 * per ApprovalError, through an ApprovalsErrorAdapter set as the list adapter.
 */
package com.fenvivik.mobility.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.models.ApprovalError;

import java.util.ArrayList;

import roboguice.activity.RoboListActivity;

public class ApprovalErrorsActivity extends RoboListActivity {
	
	private ArrayList<ApprovalError> approvalErrors;
	private ApprovalsErrorAdapter approvalErrorListAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approval_errors);
        
        Intent receivedIntent = getIntent();
        // Without the extra, approvalErrors stays null and the adapter is built with a null list.
        if (receivedIntent.hasExtra("error_list")) {
        	approvalErrors = (ArrayList<ApprovalError>)receivedIntent.getSerializableExtra("error_list");
		}
        
        approvalErrorListAdapter = new ApprovalsErrorAdapter(this, R.layout.approval_errors_row, approvalErrors);
        setListAdapter(approvalErrorListAdapter);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
