package com.fenvivik.mobility.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.LaunchParamUtils;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.DownloadThreadManager;
import com.fenvivik.mobility.models.LocalFileAdapter;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.services.RegistrationRepository;
import com.fenvivik.mobility.services.SyncService;
import com.fenvivik.mobility.services.UserService;
import com.fenvivik.mobility.tasks.LoginActionTask;

import java.util.HashMap;
import java.util.Locale;

import roboguice.activity.RoboActivity;

public class SumTotalActivity extends RoboActivity implements LoginTaskParent {

	private static final String TAG = "SumTotalActivity";

	@Inject
	public Preferences userPreferences;
	@Inject
	public DownloadThreadManager downloadManager;
	@Inject
	public LocalFileAdapter localFileAdapter;
	@Inject
	public UserService userService;
	@Inject
	public SyncService syncService;
	@Inject
	public RegistrationRepository registrationRepository;
	@Inject
	public MetricsService metrics;

	private boolean intentHandled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		intentHandled = true;
		
		if (!Globals.isInitialized()) {
			initialize();
			if (isFinishing()) return;
			Globals.setIsInitialized(true);
		}
		
		if (Globals.courseIsRunning()) {
			// Course is running. Proceed to CourseLaunchActivity.
			Intent intent = new Intent(this, CourseLaunchActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Course is not running, clearing all saved values is okay
			LaunchParamUtils.clearAll();
			userPreferences.setDomainFromUrl(null);
			userPreferences.setEnvironmentUrlFromUrl(null);
			
			// Once activity is initialized, check for launch parameters
			// otherwise, go to the login screen
			checkLaunchInfo(getIntent());
		}
	}

	@SuppressLint("NewApi")
	private void initialize(){
		
		// Disable logging
		Logx.loggingEnabled = false;

		Logx.d(TAG, "Initializing variables");
		if (Globals.getLaunchParams() == null){
			Globals.setLaunchParams(new HashMap<String, String>());
		}

		
	
		//Check for storage permission issues from the user's phone
		if(!localFileAdapter.isExternalStorageWritable())
		{
			Intent intent = new Intent(this, InvalidConfigurationActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			localFileAdapter.cleanTempFiles();
			userPreferences.setDefaults();
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				WebView.setWebContentsDebuggingEnabled(true);
			
			
			Logx.d("OS.BUILD", 
				"BOARD = " + Build.BOARD +
				"\nBRAND = " + Build.BRAND +
				"\nCPU_ABI = " + Build.CPU_ABI +
				"\nDEVICE = " + Build.DEVICE +
				"\nDISPLAY = " + Build.DISPLAY +
				"\nFINGERPRINT = " + Build.FINGERPRINT +
				"\nHOST = " + Build.HOST +
				"\nID = " + Build.ID +
				"\nMANUFACTURER = " + Build.MANUFACTURER +
				"\nMODEL = " + Build.MODEL +
				"\nPRODUCT = " + Build.PRODUCT +
				"\nTAGS = " + Build.TAGS +
				"\nTIME = " + Build.TIME +
				"\nUSER = " + Build.USER);

			Logx.d("OS.BUILD.VERSION", 
					"CODENAME = " + Build.VERSION.CODENAME +
					"\nINCREMENTAL = " + Build.VERSION.INCREMENTAL +
					"\nRELEASE = " + Build.VERSION.RELEASE +
					"\nSDK_INT = " + Build.VERSION.SDK_INT);
	    
			cleanupPendingDownloads();
			updateDeviceLangCode(this);
		}
	}
	
	public static void updateDeviceLangCode(final Context ctx) {
		String device_lang_code = Locale.getDefault().toString();
		
		if(device_lang_code.startsWith("de")) {
			// German Language
			Globals.setLangCode("de-de");
		} else if(device_lang_code.startsWith("en")) {
			// English Language
			if (device_lang_code.equalsIgnoreCase("en_GB"))
				Globals.setLangCode("en-gb");
			else
				Globals.setLangCode("en-us");
		} else if(device_lang_code.startsWith("fr")) {
			// French Language
			if(device_lang_code.equalsIgnoreCase("fr_CA"))
				Globals.setLangCode("fr-ca");
			else
				Globals.setLangCode("fr-fr");
		} else if(device_lang_code.startsWith("es")) {
			// Spanish Language
			Globals.setLangCode("es-es");
		} else if(device_lang_code.startsWith("it")) {
			// Italian Language
			Globals.setLangCode("it-it");
		} else if(device_lang_code.startsWith("ja")) {
			// Japanese Language
			Globals.setLangCode("ja-jp");
		} else if(device_lang_code.startsWith("pt")) {
			// Portuguese Language
			Globals.setLangCode("pt-br");
		} else if(device_lang_code.startsWith("zh")) {
			// Chinese Language
			if (device_lang_code.equalsIgnoreCase("zh_TW"))
				Globals.setLangCode("zh-tw");
			else
				Globals.setLangCode("zh-cn");
		} else if(device_lang_code.startsWith("sv")) {
			// Swedish Language
			Globals.setLangCode("sv-se");
		} else if(device_lang_code.startsWith("ko")) {
			// Korean Language
			Globals.setLangCode("ko-kr");
		} else if(device_lang_code.startsWith("vi")) {
			// Vietnamese Language
			Globals.setLangCode("vi-vn");
		} else if(device_lang_code.startsWith("nl")) {
			// Dutch Language
			Globals.setLangCode("nl-nl");
		} else if(device_lang_code.startsWith("th")) {
			// Thai Language
			Globals.setLangCode("th-th");
		} else if(device_lang_code.startsWith("ru")) {
			// Russian Language
			Globals.setLangCode("ru-ru");
		} else if(device_lang_code.startsWith("da")) {
			// Danish Language
			Globals.setLangCode("da-dk");
		} else if(device_lang_code.startsWith("no")) {
			// Norwegian Language
			Globals.setLangCode("no-no");
		} else if(device_lang_code.startsWith("nb") || device_lang_code.startsWith("nn")) {
			// Norwegian Language
			Globals.setLangCode("no-no");
			Resources resources = ctx.getResources();
			Configuration configuration = resources.getConfiguration();
			Locale norwayLocale = new Locale("no", "NO");
			configuration.locale = norwayLocale;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		} else if(device_lang_code.startsWith("cs")) {
			// Czech Language
			Globals.setLangCode("cs-cz");
		} else if(device_lang_code.startsWith("id")) {
			// Indonesian Language
			Globals.setLangCode("id-id");
		} else if(device_lang_code.startsWith("in")) {
			// Indonesian Language
			Globals.setLangCode("id-id");
		} else if(device_lang_code.startsWith("fi")) {
			// Finnish language
			Globals.setLangCode("fi-fi");
		} else if(device_lang_code.startsWith("el")) {
			// Greek Language
			Globals.setLangCode("el-gr");
		} else if(device_lang_code.startsWith("hu")) {
			// Hungarian Language
			Globals.setLangCode("hu-hu");
		} else if(device_lang_code.startsWith("ro")) {
			// Romanian Language
			Globals.setLangCode("ro-ro");
		} else if(device_lang_code.startsWith("sl")) {
			// Slovenian Language
			Globals.setLangCode("sl-sl");
		} else if(device_lang_code.startsWith("tr")) {
			// Turkish Language
			Globals.setLangCode("tr-tr");
		} else if(device_lang_code.startsWith("uk")) {
			// Ukrainian Language
			Globals.setLangCode("uk-ua");
		} else if(device_lang_code.startsWith("pl")) {
			// Polish language
			Globals.setLangCode("pl-pl");
		} else {
			// default is English language
			Globals.setLangCode("en-us");
		}
	}

	@Override
	public void onNewIntent(Intent receivedIntent){ 
		super.onNewIntent(receivedIntent);
		
		intentHandled = true;
		
		if (receivedIntent.hasExtra("close")) {
			this.onBackPressed();
		} else if (receivedIntent.hasExtra("loginScreen")) {
			userPreferences.resetAuthentication();
			redirectToLoginPage();
		} else {
			checkLaunchInfo(receivedIntent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (!intentHandled) {
			redirectToLoginPage();
		}
		intentHandled = false;
	}

	private void cleanupPendingDownloads()
	{
		downloadManager.cancelAllDownloads();
	}

	private void checkLaunchInfo(Intent receivedIntent){
		Uri data = receivedIntent.getData();
		if (receivedIntent.hasExtra("launchedFromNotification")){
			// Handle notification
			Logx.d(TAG, "Checking Notification launch info");
			HashMap<String, String> launchParams = LaunchParamUtils.parseNotificationIntent(receivedIntent);
			Globals.setLaunchParams(launchParams);

			// Get logged in user
			String providedUsername = LaunchParamUtils.getUsername();

			// Check if user is already logged in, if not prompt for login
			if (Globals.getCurrentUser() == null) {
				this.redirectToLoginPage();
			} else if (providedUsername == null || !providedUsername.equals(Globals.getCurrentUser().userId)) {
				// If the currently logged in user is NOT the same as the username requested
				// then clear the launch parameters and
				// simply redirect normally to the home page (as if you were performing a normal launch)
				Logx.d(TAG, "Provided username does not match logged in user: nullify Launch Parameters");
				LaunchParamUtils.clearAll();
				this.proceedToHomeActivity();
			} else {
				// If user is already logged in and is the same as the provided username
				// then simply proceed to the HomeActivity
				this.proceedToHomeActivity();
			}
		} else if (data != null){
			// Handle URI launch
			Logx.d(TAG, "Checking URL launch info");
			HashMap<String, String> launchParams = LaunchParamUtils.parseUri(data);
			Globals.setBackSkipsLoginScreen(true);
			Globals.setLaunchParams(launchParams);
			
			// Check Domain and Env parameters against the session before they replace its own
			boolean authenticationIsRequired = needToAuthenticate(LaunchParamUtils.getDomain(), LaunchParamUtils.getEnvironment(), LaunchParamUtils.getToken());
			String providedDomain = LaunchParamUtils.clearDomain();
			if (providedDomain != null){
				userPreferences.setDomain(providedDomain); 
			}
			String providedEnvironment = LaunchParamUtils.clearEnvironment();
			if (providedEnvironment != null){
				userPreferences.setBaseEnvironmentURLByKey(providedEnvironment);
			}
			String providedToken = LaunchParamUtils.clearToken();
			if(authenticationIsRequired){
				this.authenticate(providedDomain, providedToken, false);
			} else {
				this.proceedToHomeActivity();
			}
		} else {
			// Simple launch icon
			
			// Check if a user is already present
			Logx.d(TAG, "Direct launched");
			if(Globals.getCurrentUser() != null){
				// User already present, skip login screen
				Logx.d(TAG, "User is already present");
				this.proceedToHomeActivity();
			} else if (this.userPreferences.getUserAuthRequired()) {
				// Authentication is required
				this.redirectToLoginPage();
			} else {
				// Try to use the cached token and domain first
				this.authenticate(null, null, true);
			}
		}
	}

	private void authenticate(String providedDomain, String providedToken, boolean directLaunched){
		String token = providedToken == null ? this.userPreferences.getLastToken() : providedToken; 
		String domain = providedDomain == null ? this.userPreferences.getDomain() : providedDomain;

		if(token != null && domain != null){
			Logx.d(TAG, "authenticating from SumTotalActivity");
			if (directLaunched){
				Globals.setOnlineAutomaticLogin(true);
			}
			LoginActionTask loginAction = new LoginActionTask(this, userService, syncService, userPreferences, "", token, domain, metrics, this);
			loginAction.execute();
		} else{
			// Previous domain or token is null, prompt user for password to login
			Logx.d(TAG, "Need to prompt for password");
			this.redirectToLoginPage();
		}
	}

	private boolean needToAuthenticate(String providedDomain, String providedEnvironment, String providedToken){
		boolean authenticationIsRequired = true;
		if(Globals.getCurrentUser() == null){
			// User isn't authenticated
			Logx.d(TAG, "No user value, need to authenticate");
		} else if (providedDomain != null && !providedDomain.equals(this.userPreferences.getDomain())) {
			// Provided domain does not match domain in use
			Logx.d(TAG, "Provided domain does not match domain in use");
		} else if (providedEnvironment != null && !providedEnvironment.equals(this.userPreferences.getBaseEnvironmentUrlKey())) {
			// Provided environment does not match environment in use
			Logx.d(TAG, "Provided environment does not match environment in use");
		} else if (providedToken != null && !providedToken.equals(this.userPreferences.getLastToken())) {
			// Provided Token does not match Token in use, or no token is in use
			Logx.d(TAG, "Provided token does not match token in use, or no token is in use");
		} else {
			// Provided domain, environment, and token matches cached values
			authenticationIsRequired = false;
		}
		
		return authenticationIsRequired;
	}

	private boolean needToAuthenticateNoToken(String providedDomain, String providedEnvironment, String providedUsername){
		boolean authenticationIsRequired = true;
		if(Globals.getCurrentUser() == null){
			// User isn't authenticated
			Logx.d(TAG, "No user value, need to authenticate");
		} else if (providedDomain != null && !providedDomain.equals(this.userPreferences.getDomain())) {
			// Provided domain does not match domain in use
			Logx.d(TAG, "Provided domain does not match domain in use");
		} else if (providedEnvironment != null && !providedEnvironment.equals(this.userPreferences.getBaseEnvironmentUrlKey())) {
			// Provided environment does not match environment in use
			Logx.d(TAG, "Provided environment does not match environment in use");
		} else if (providedUsername != null && !providedUsername.equals(Globals.getCurrentUser().userId)) {
			// Provided Username does not match the user in use (if present)
			Logx.d(TAG, "Provided username does not match logged in user");
		} else {
			// Provided domain, environment, and username match the current values
			authenticationIsRequired = false;
		}
		
		return authenticationIsRequired;
	}
	
	private void redirectToLoginPage(){
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void redirectToLoginPage(int errorCode){
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("errorCode", errorCode);
		startActivity(intent);
	}
	
	private void proceedToHomeActivity(){
		Intent intent = new Intent(this, HomeActivity.class); 
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * This method is called by the LoginActionTask class in order to continue the login process.
	 */
	@Override
	public void onLoginSuccess(boolean registerToGCM) {
		LoginActivity.handleLoginSuccess(this, this, registrationRepository, registerToGCM);
	}

	/**
	 * This method is called by the LoginActionTask class in order to handle login failure.
	 */
	@Override
	public void onLoginFailed(int errorCode) {
		redirectToLoginPage(errorCode);
	}
	
	/**
	 * This method is called by the LoginActionTask class when retrieve courses background service is done.
	 */
	@Override
	public void onRetrieveCoursesFinished() {
		Logx.d(TAG, "Retrieve My Courses finished");
		
		Intent intent = new Intent(this, HomeActivity.class); 
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("newUser", true);
		startActivity(intent);
	}
}
