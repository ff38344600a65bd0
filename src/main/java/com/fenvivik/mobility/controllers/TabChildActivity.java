/*
 * Back navigation for list screens hosted as child activities: a back press clears the current
 * user, sends a clear-top intent to SumTotalActivity and finishes. SumTotalActivity's onNewIntent
 * then backs out on "close" or resets authentication and opens login on "loginScreen". Resuming
 * refreshes the parent's options menu.
 */
package com.fenvivik.mobility.controllers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;

import com.fenvivik.mobility.helpers.Globals;

import roboguice.activity.RoboListActivity;

public class TabChildActivity extends RoboListActivity {
	@Override
	public void onBackPressed() {
		//Clear the current user if backing out of the home screen.
		Globals.setCurrentUser(null);

		// The flag is reset first, so only one back press after a URI launch skips login.
		if (Globals.backSkipsLoginScreen()) {
			Globals.setBackSkipsLoginScreen(false);

			Intent intent = new Intent(this, SumTotalActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("close", true);
			startActivity(intent);

			finish();
		} else {
			Intent intent = new Intent(this, SumTotalActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("loginScreen", true);
			startActivity(intent);

			finish();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume(){
		super.onResume();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getParent().invalidateOptionsMenu();
	}

	public boolean setupOptionsMenu(Menu menu)
	{
		return true;
	}
}
