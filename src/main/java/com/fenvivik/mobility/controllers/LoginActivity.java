/*
 * Login screen that collects a username, password and domain, prefilling the username and hiding
 * the domain row when Preferences already holds them. Submitting normalizes the username, checks
 * for empty fields and runs LoginActionTask, which reports back through the LoginTaskParent
 * callbacks. On success it starts GlobalRetrieveMyCoursesTask and, when requested, GCM
 * registration. Once courses are retrieved it opens HomeActivity with a newUser extra and
 * finishes. Error codes, whether from a failed login or an incoming errorCode extra, show matching
 * alert dialogs, and resuming this screen clears the current user and cancels all downloads.
 */
package com.fenvivik.mobility.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DebugHelper;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.DownloadThreadManager;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.DatabaseContext;
import com.fenvivik.mobility.services.GcmRegistrationService;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.services.RegistrationRepository;
import com.fenvivik.mobility.services.SyncService;
import com.fenvivik.mobility.services.UserService;
import com.fenvivik.mobility.tasks.GlobalRetrieveMyCoursesTask;
import com.fenvivik.mobility.tasks.LoginActionTask;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * User login
 */
public class LoginActivity extends RoboActivity implements LoginTaskParent {
	private static final String TAG = "LoginActivity";
	/**
	 * Being static, this is shared by all instances; onLogin passes context.get() to
	 * LoginActionTask.
	 */
	@Inject private static Provider<Context> context;
	@Inject public DownloadThreadManager downloadManager;
	@Inject public UserService userService;
	@Inject public SyncService syncService;
	@Inject public Preferences userPreferences;
	@Inject public MetricsService metrics;
	@Inject public RegistrationRepository registrationRepository;
	@Inject public DatabaseContext databaseContext;
	@InjectView(R.id.txtUserName) TextView name;
	@InjectView(R.id.txtPassword) TextView password;
	@InjectView(R.id.txtDomain) TextView domain;
	@InjectView(R.id.domainRow) TableRow domainRow;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		// Keeps the soft keyboard visible as soon as the window opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Show an error passed in by the starting intent, if any.
		checkIntentForErrorCode(getIntent());
		
		Button button = (Button) findViewById(R.id.loginButton);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onLogin(v);
			}
		});
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		checkIntentForErrorCode(intent);
	}
	
	/**
	 * A missing code defaults to 0, which matches no code in displayErrorMessage, so no dialog is
	 * shown.
	 */
	private void checkIntentForErrorCode(Intent intent) {
		if (intent.hasExtra("errorCode")) {
			int errorCode = intent.getIntExtra("errorCode", 0);
			displayErrorMessage(errorCode);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Running this in onStart refreshes the fields, including the cleared password, each time
		// the screen becomes visible again.
		configureViewLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Globals.setBackSkipsLoginScreen(false); // This is login page, back should not skip to the first page
		// Reaching the login screen counts as logging out, so the user reference is dropped and
		// every download is cancelled.
		Globals.setCurrentUser(null); // Assume that you have logged out, so clear out current user reference
		cleanupPendingDownloads();
		Globals.setShouldIgnoreSSLError(false);
	}
	
	private void cleanupPendingDownloads() {
		downloadManager.cancelAllDownloads();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		clearKeyboard();
	}
	
	/**
	 * Hides the soft keyboard for the window token of each of the three fields; onPause calls it.
	 */
	public void clearKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(domain.getWindowToken(), 0);
	}
	
	private void configureViewLayout() {
		// Get the user name that was successfully logged with
		// previously from the shared preferences
		if (userPreferences.hasUsername()) {
			name.setText(userPreferences.getUsername());
			password.requestFocus();
		}
		
		// If domain is available in the shared preferences,
		// Hide the domain view and set the on keyboard listener to password view.
		if (userPreferences.hasDomain()) {
			domainRow.setVisibility(View.GONE);
			domain.setText(userPreferences.getDomain());
			password.setOnEditorActionListener(getOnEditorActionListener());
		} else {
			domainRow.setVisibility(View.VISIBLE);
			domain.setOnEditorActionListener(getOnEditorActionListener());
		}
		
		// The password is always cleared and never kept across visits.
		password.setText("");
	}
	
	private TextView.OnEditorActionListener getOnEditorActionListener() {
		return new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, whatever its actionId, submits the form. The view argument is
				// null, which onLogin doesn't use.
				onLogin(null);
				return true;			// returning true here consumes the keyboard event
			}
		};
	}
	
	public void onLogin(View view) {
		// The username is trimmed, lowercased and written back to the field, so "  UserA " becomes
		// "usera".
		name.setText(name.getText().toString().trim().toLowerCase());
		
		String usernameText = name.getText().toString();
		String passwordText = password.getText().toString();
		String domainText = domain.getText().toString();

		// An empty username gets focus first, then an empty domain; an empty password is not
		// checked here.
		if (usernameText.equals("")) {
			name.requestFocus();
		} else if (domainText.equals("")) {
			domain.requestFocus();
		}
		else if (usernameText.startsWith("*db/")
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			DebugHelper.showTableInfo(this, databaseContext, usernameText);
		} else {
			// The current user is set before the task runs, and onLoginFailed clears it again.
			Globals.setCurrentUser(new User(usernameText, passwordText, domainText));
			LoginActionTask loginAction = new LoginActionTask(context.get(), userService,
					syncService, userPreferences, usernameText, passwordText,domainText, metrics, this);
			loginAction.execute();
		}
	}

	@Override
	public void onLoginSuccess(boolean registerToGCM) {
		handleLoginSuccess(this, this, registrationRepository, registerToGCM);
	}
	
	/**
	 * Static so that other LoginTaskParent implementations can reuse it. When registerToGCM is
	 * true on API 10 (GINGERBREAD_MR1) or later, loginTaskParent must be an Activity, because it
	 * is cast for GcmRegistrationService.
	 */
	public static void handleLoginSuccess(LoginTaskParent loginTaskParent, Context context,
			RegistrationRepository registrationRepository, boolean registerToGCM) {

		Logx.d(TAG, "Login successful");

		// After the successful login, start loading the To Do Courses list
        GlobalRetrieveMyCoursesTask coursesTask = new GlobalRetrieveMyCoursesTask();
        coursesTask.setContext(context);
        coursesTask.setLoginTaskParent(loginTaskParent);
        coursesTask.setRegistrationRepository(registrationRepository);
        coursesTask.execute();
        
        if (registerToGCM) {

            // Get the activity to start the registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                GcmRegistrationService gcmService = new GcmRegistrationService((Activity)loginTaskParent);
                gcmService.verifyGCMRegistration();
            }
        }
	}
	
	@Override
	public void onLoginFailed(int errorCode) {
		password.setText("");
		password.requestFocus();
		Globals.setCurrentUser(null);
		
		displayErrorMessage(errorCode);
	}
	
	private void displayErrorMessage(int errorCode) {
		// Only the three LoginTaskParent codes (1, 2, 3) map to dialogs; any other code shows
		// nothing.
		if (errorCode == ERROR_CODE_SERVER_INVALID_CREDENTIALS_OR_MOBILE_NOT_ENABLED) {
			DialogHelper.getAlertForServerInvalidCredentialsOrMobileNotEnabled(this).show();
		}
		else if (errorCode == ERROR_CODE_NO_NETWORK_CONNECTION_OFFLINE_LOGIN_FAILED) {
			DialogHelper.getAlertForNoNetworkConnectionOfflineFailed(this).show();
		}
		else if (errorCode == ERROR_CODE_NO_SERVER_CONNECTION_OFFLINE_LOGIN_FAILED) {
			DialogHelper.getAlertForNoServerConnectionOfflineFailed(this).show();
		}
	}
	
	@Override
	public void onRetrieveCoursesFinished() {
		Logx.d(TAG, "Retrieve My Courses finished");
		
		Intent coursesIntent = new Intent(this, HomeActivity.class);
		// The newUser extra makes an already-running HomeActivity rebuild its tabs in onNewIntent.
		// finish() then takes the login screen off the back stack.
		coursesIntent.putExtra("newUser", true);
		startActivity(coursesIntent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here, and all other items return false.
        switch (item.getItemId()) {
        case R.id.settings: {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 0);
			return true;
        } 
        }
    	return false;
    }

	@Override
	public void onBackPressed() {
		// Back starts another activity with FLAG_ACTIVITY_CLEAR_TOP and a close extra, then
		// finishes this one instead of simply popping it.
		Intent intent = new Intent(this, SumTotalActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("close", true);
		startActivity(intent);
		finish();
	}
}
