/*
 * Hosts the tabbed home screen. It builds a My Courses tab and an Available Courses tab, and adds
 * an Approvals tab only for approver users; each tab runs its own child activity. Tabs are built
 * from the current user held in Globals, both on create and when a login hands over a new user,
 * and with no user the login screen is requested instead. Launch parameters from LaunchParamUtils
 * can pick the starting tab, depending on whether the named course is already downloaded. Menu
 * creation picks a menu by the current tab's tag, while menu preparation and item selection are
 * passed on to that tab's child activity.
 */
package com.fenvivik.mobility.controllers;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.BadgeTabManager;
import com.fenvivik.mobility.helpers.BadgeTabWidget;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.LaunchParamUtils;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.RegistrationRepository;

public class HomeActivity extends TabActivity {
	private static final String TAG = "HomeActivity";
	
	/**
	 * Tags given to each tab when it is built, and compared against the current tab tag in
	 * onCreateOptionsMenu; approvalsTabTag stays null until an approver's tabs are built.
	 */
	private String myCoursesTabTag;
	private String availableCoursesTabTag;
	private String approvalsTabTag;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        initializeForNewUser();
    }
    
    /**
     * Called from onCreate and again from onNewIntent after clearAllTabs, so it assumes the
     * TabHost starts empty and adds tabs in a fixed order: 0, 1, then 2 for approvers.
     */
    private void initializeForNewUser() {
        User user = Globals.getCurrentUser();
        
        // With no current user, for example when the activity is recreated after a logout, no tabs
        // are built and the login screen is requested through the loginScreen extra.
        if (user == null) {
        	Logx.e(TAG, "User no longer exists, but something tried to create this Activity anyway (recent app button, etc.)");
        	
            Intent intent = new Intent(this, SumTotalActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("loginScreen", true);
            startActivity(intent);
        } else {
            Resources res = getResources(); // Resource object to get Drawables
            TabHost tabHost = getTabHost();  // The activity TabHost
            TabHost.TabSpec spec;  // Reusable TabSpec for each tab
            Intent intent;  // Reusable Intent for each tab
            
            // Add Intent for the My Courses tab to the spec to add to the TabHost
            intent = new Intent().setClass(this, MyCoursesActivity.class);
            // The tag is the string form of a random double, such as "0.7312...", rather than a
            // fixed name.
            myCoursesTabTag = Double.valueOf(Math.random()).toString(); //Use generated Ids as Tabs
            spec = tabHost.newTabSpec(myCoursesTabTag).setIndicator(getString(R.string.my_courses_tab_text), res.getDrawable(R.drawable.my_tab)).setContent(intent);
            tabHost.addTab(spec);

			// Child index 0 is this tab only because it was added first; these indexes must follow
			// the order of addTab.
			TextView myCoursesTitle = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
			myCoursesTitle.setTextSize(11.0f);
			myCoursesTitle.setTypeface(Typeface.DEFAULT);	
			myCoursesTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			myCoursesTitle.setGravity(Gravity.CENTER_VERTICAL);
            
            // Add Intent for the next tab to the spec to add to the TabHost
            intent = new Intent().setClass(this, AvailableCoursesActivity.class);
            availableCoursesTabTag = Double.valueOf(Math.random()).toString();   //Use generated Ids as Tabs
            spec = tabHost.newTabSpec(availableCoursesTabTag).setIndicator(getString(R.string.available_courses_tab_text), res.getDrawable(R.drawable.available_tab)).setContent(intent);
            tabHost.addTab(spec);
            
			TextView availableCoursesTitle = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
			availableCoursesTitle.setTextSize(11.0f);
			availableCoursesTitle.setTypeface(Typeface.DEFAULT);
			availableCoursesTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			availableCoursesTitle.setGravity(Gravity.CENTER_VERTICAL);
            
			// BadgeTabManager has to be initialized with the layout's BadgeTabWidget before any
			// setBadgeAtIndex call, either the one below or the one in updateApprovalCount.
			BadgeTabWidget tabWidget = (BadgeTabWidget) this.findViewById(android.R.id.tabs);
			BadgeTabManager.init(tabWidget);
			
            // add this tab only to their approver
            if (user.isApprover) {
                intent = new Intent().setClass(this, ApprovalsActivity.class);
                approvalsTabTag = Double.valueOf(Math.random()).toString(); //Use generated Ids as Tabs
                spec = tabHost.newTabSpec(approvalsTabTag).setIndicator(getString(R.string.approvals_tab_text), res.getDrawable(R.drawable.approvals_tab)).setContent(intent);
                tabHost.addTab(spec);
                
    			// Index 2 is the Approvals tab because it is the third one added, and the badge
    			// calls use that same index.
    			TextView approvalsTitle = (TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
    			approvalsTitle.setTextSize(11.0f);
    			approvalsTitle.setTypeface(Typeface.DEFAULT);
    			approvalsTitle.setGravity(Gravity.CENTER_HORIZONTAL);
    			approvalsTitle.setGravity(Gravity.CENTER_VERTICAL);
               
                // A badge is set only for a positive count, so a count of zero shows none.
                if (user.numApprovals > 0) {
                    BadgeTabManager.getInstance().setBadgeAtIndex(user.numApprovals, 2);
                }
            }
            
            // Clears any pending finished-course sync and flags the child activities to reload
            // available courses and approval requests when they next resume.
            Globals.setRegistrationToSyncForFinishedCourse(null);
            Globals.setReloadAvailableCoursesOnNextResume(true);
            Globals.setReloadApprovalRequestsOnNextResume(true);
            
            // My Courses is the default tab; launchParamDirectTab may then switch it.
            tabHost.setCurrentTab(0);
            
            // Only these three launch commands redirect the tab, and any other command keeps tab
            // 0. getCommand() has to return non-null here, since equals is called on its result.
            if(LaunchParamUtils.getCommand().equals("downloadcourse") 
            		|| LaunchParamUtils.getCommand().equals("launchcourse") 
            		|| LaunchParamUtils.getCommand().equals("getcourse"))
            	launchParamDirectTab(tabHost);
        }
    }
    
    /**
     * With a launch course id, a downloaded course opens My Courses (tab 0); otherwise Available
     * Courses (tab 1) opens with a reload flagged. For example, id "42" is parsed to 42L and, if
     * not downloaded, selects tab 1. A null id leaves the tab unchanged, and a non-numeric id
     * makes parseLong throw NumberFormatException.
     */
    private void launchParamDirectTab(TabHost tabHost) {
    	String courseIdString = LaunchParamUtils.getId();
    	
    	if(courseIdString != null) {
    		long courseId = Long.parseLong(courseIdString);
    		
    		if(RegistrationRepository.courseIsDownloaded(courseId))
    			tabHost.setCurrentTab(0);
    		else {
            	Globals.setReloadAvailableCoursesOnNextResume(true);
            	tabHost.setCurrentTab(1);
    		}
    	}    	
    }

	/**
	 * Updates the badge on tab index 2, and relies on BadgeTabManager having been initialized in
	 * initializeForNewUser.
	 */
	public void updateApprovalCount(int approvalCount) {
		BadgeTabManager.getInstance().setBadgeAtIndex(approvalCount, 2);
    }
	
    /**
     * Shows or hides the tabs' container.
     */
    public void hideTabs(boolean value) {
        // GONE removes the tab bar from the layout, so the content takes its space instead of
        // leaving a blank area.
        if (value) {
        	getTabWidget().setVisibility(View.GONE);
        } else {
        	getTabWidget().setVisibility(View.VISIBLE); 
        }
    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// If there's a new user after logging in, go back to the first tab
		// This needs to happen in onNewIntent because an intent is being
		// passed to the activity from the login screen.
		if(intent.hasExtra("newUser") && intent.getBooleanExtra("newUser", false) == true) {
			TabHost tabHost = getTabHost();
			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();
			initializeForNewUser();
		} else {
    		// Without a new user, only the launch-parameter tab choice is applied again.
    		TabHost tabHost = getTabHost();
    		
            if(LaunchParamUtils.getCommand().equals("downloadcourse") 
            		|| LaunchParamUtils.getCommand().equals("launchcourse") 
            		|| LaunchParamUtils.getCommand().equals("getcourse"))
            	launchParamDirectTab(tabHost);
		}
	}

	/**
	 * Inflate the menu that belongs to the current tab.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		// Tags are compared with ==, a reference comparison against the stored tag strings. An
		// unmatched tag logs an error and leaves the menu empty, but the method still returns
		// true.
		String currTab = getTabHost().getCurrentTabTag();
		if (currTab == myCoursesTabTag) {
			inflater.inflate(R.menu.my_courses_menu, menu);
		} else if (currTab == availableCoursesTabTag) {
			inflater.inflate(R.menu.available_courses_menu, menu);
		} else if (currTab == approvalsTabTag) {
			inflater.inflate(R.menu.approvals_menu, menu);
		} else {
			Logx.e(TAG,"Unexpected childActivity, options menu cannot create properly");
		}
		return true;
	}
	
	/**
	 * Have the currently active activity prepare its menu for showing.
	 */	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
	    String currTab = getTabHost().getCurrentTabTag();
	    // Child activities are looked up by their tab tag. If the child doesn't exist yet, true is
	    // returned so the menu can still show.
	    Activity currActivity = getLocalActivityManager().getActivity(currTab);
	    if (currActivity != null) {
	    	return currActivity.onPrepareOptionsMenu(menu);
	    } else {
	    	return true;
	    }
	}
	
	/**
	 * Handles item selections by passing them to the currently active child activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		// Get the currently active activity
	    String currTab = getTabHost().getCurrentTabTag();
	    // The child's return value becomes the result, and the return value of super is ignored.
	    Activity currActivity = getLocalActivityManager().getActivity(currTab);
		return currActivity.onOptionsItemSelected(item);
	}
}
