/*
 * Runs one course registration, which arrives as the "registration" intent extra, and records its
 * progress. Document courses are handed to another app through an ACTION_VIEW intent. Their
 * completion is settled when the activity resumes after that app, where a tracked course asks the
 * user whether to mark it complete. Other courses load in a GeoWebView that exposes the built API
 * object to JavaScript as "API". They end through the courseProgress callback, which the course
 * may call itself; otherwise exitCourse forces it one second after blanking the page. The
 * courseProgressFinishedLock flag makes sure that end-of-course work runs only once.
 */
package com.fenvivik.mobility.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.CourseFrameHtml;
import com.fenvivik.mobility.helpers.GeoGuiceApplication;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.MimeTypeUtils;
import com.fenvivik.mobility.models.API;
import com.fenvivik.mobility.models.APIBuilder;
import com.fenvivik.mobility.models.APIPostProcessor;
import com.fenvivik.mobility.models.Course;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.ConnectionService;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.services.RegistrationRepository;
import com.fenvivik.mobility.services.SyncService;
import com.fenvivik.mobility.views.GeoWebView;

import java.io.File;
import java.util.Date;
import java.util.Map;

import roboguice.activity.RoboActivity;

/**
 * Enabling JavaScript is required because web courses talk to the app only through the injected
 * API object.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CourseLaunchActivity extends RoboActivity {

	@Inject
	public APIBuilder apiBuilder;
	@Inject
	public APIPostProcessor postProcessor;
	@Inject
	public RegistrationRepository registrationRepository;
	@Inject
	public ConnectionService connectionService;
	@Inject
	public SyncService syncService;
	@Inject
	public MetricsService metricsService;

	private GeoWebView geoWebView;
	private MediaPlayer mediaPlayer;
	/**
	 * Set by onRestart and read, then cleared, by onResume to detect a return from the external
	 * document viewer.
	 */
	private boolean onRestartFired;
	private boolean isAttachedToWindow;
	/**
	 * Read by the onJsAlert override; cleared while the course is exiting or finishing, and set
	 * again on every resume.
	 */
	private boolean allowPopups;

	// Set for audio courses on the Amazon Kindle Fire, so that the
	// attached-to-window state does not trigger the course finish logic.
	private boolean ignoreIsAttachedToWindow;

	/**
	 * Built in onCreate and exposed to the page; its data map is what exitCourse passes to
	 * finished when the course never reported on its own.
	 */
	public API api;
	public Registration registration;

	// Guards against finished() being handled more than once.
	private boolean courseProgressFinishedLock;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every later step dereferences registration and its course, so the launching intent must
		// carry this extra.
		registration = (Registration) getIntent().getSerializableExtra("registration");

		metricsService.sendCourseLaunchedEvent(registration.registrationId);

		Globals.setCourseIsRunning(true);

		onRestartFired = false;

		isAttachedToWindow = false;
		ignoreIsAttachedToWindow = false;
		allowPopups = true;

		// All three checks must match, case-insensitively, for the attached-window path in
		// onResume to be skipped.
		if (registration.course.courseSubtype.equalsIgnoreCase("audio") && Build.MANUFACTURER.equalsIgnoreCase("Amazon")
				&& Build.MODEL.equalsIgnoreCase("Kindle Fire")) {
			ignoreIsAttachedToWindow = true;
		}

		User user = Globals.getCurrentUser();
		// courseProgress is a field initializer, so it is already non-null here even though it is
		// declared further down.
		api = apiBuilder.build(this, user, registration, courseProgress);

		Course course = registration.course;
		// The document path never creates geoWebView; exitCourse's document branch is the only
		// exit path that runs for these courses, so it never touches the null view.
		if (course.courseType.equalsIgnoreCase("Document")) {
			Intent intent;
			// A "url" subtype opens contentUrl directly; any other subtype opens the local file
			// contentPath/docFilename with a MIME type taken from its extension.
			if (course.courseSubtype.equalsIgnoreCase("url")) {
				intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(course.contentUrl));
			}
			else {
				try {
					String mimeType = MimeTypeUtils.getMimeType(course.docFilename);
					File docFile = new File(course.contentPath, course.docFilename);
					intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(docFile), mimeType);
				}
				catch (MimeTypeUtils.NoExtensionException ex) {
					// A filename without an extension ends onCreate here with no status change;
					// the dialog's OK button leaves through onBackPressed.
					String noLaunchNoExtensionErrorMsg = Localizer.getMessage(R.string.no_launch_no_extension_msg);
					displayResponseDialogOK(noLaunchNoExtensionErrorMsg);
					return;
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
				// The status update runs only after startActivity succeeds, so a missing viewer
				// app leaves the registration untouched.
				updateStatusAfterCourseLaunch();
			}
			catch (ActivityNotFoundException e) {
				String noAppAvailableErrorMsg = Localizer.getMessage(R.string.no_app_available_msg);
				displayResponseDialogOK(noAppAvailableErrorMsg);
			}
		}
		else {
			geoWebView = new GeoWebView(this);

			geoWebView.getSettings().setJavaScriptEnabled(true);

			geoWebView.getSettings().setAllowFileAccess(true);

			// Each setting is gated on the API level where the WebSettings method first exists, so
			// older devices skip calls they lack.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				geoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				geoWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Needed for autoplay video/audio.
				geoWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}

			geoWebView.getSettings().setBuiltInZoomControls(true);
			geoWebView.getSettings().setSupportZoom(true);

			geoWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					boolean handledJsAlert;

					// With popups disabled, the alert is cancelled and true is returned, which
					// tells the WebView the alert was handled and none is shown.
					if (allowPopups) {
						handledJsAlert = super.onJsAlert(view, url, message, result);
					}
					else {
						// Suppress the popup.
						result.cancel();
						handledJsAlert = true;
					}

					return handledJsAlert;
				}
			});

			geoWebView.setWebViewClient(webViewClient);

			// Clearing cache, history and form data first makes each launch start from a fresh
			// page state.
			geoWebView.clearCache(true);
			geoWebView.clearHistory();
			geoWebView.clearFormData();

			// addJavascriptInterface only takes effect on the next page load, so it has to run
			// before loadDataWithBaseURL.
			injectJavascript(api, geoWebView);

			geoWebView.loadDataWithBaseURL("file://" + course.contentPath, CourseFrameHtml.asFrame(course), "text/html",
					"UTF-8", null);

			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(geoWebView);

			updateStatusAfterCourseLaunch();
		}
	}

	/**
	 * Initialized with the instance, before onCreate runs, so the setWebViewClient call in
	 * onCreate receives a non-null client.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Returning true stops the WebView from loading the URL itself. The checks run in
			// order: external URL, supported video, supported audio, then a MIME type that
			// GeoWebView wants launched externally.
			boolean handledUrl = false;

			GeoWebView geoWebView = (GeoWebView) webView;

			// External urls and supported media are handed to native viewers;
			// everything else is left to the web view.
			if (geoWebView.isExternalUrl(url)) {
				launchUrl(webView, url);
				handledUrl = true;
			}
			else if (geoWebView.isUrlForSupportedVideo(url)) {
				playVideo(webView, url, geoWebView);
				handledUrl = true;
			}
			else if (geoWebView.isUrlForSupportedAudio(url)) {
				playAudio(url);
				handledUrl = true;
			}
			else {
				try {
					// A URL without an extension throws here, so handledUrl stays false and the
					// web view loads it.
					String mimetype = MimeTypeUtils.getMimeType(url);

					if (geoWebView.shouldLaunchExternally(mimetype)) {
						launchExternally(webView, url, mimetype);
						handledUrl = true;
					}
				}
				catch (MimeTypeUtils.NoExtensionException nee) {
					// Continue, allowing GeoWebView to handle the url.
				}
			}

			return handledUrl;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			String message = "SSL Certificate error.";
			// Error codes outside these four keep the generic text; the dialog then lets the user
			// proceed or cancel the load.
			switch (error.getPrimaryError()) {
				case SslError.SSL_UNTRUSTED:
					message = "The certificate authority is not trusted.";
					break;
				case SslError.SSL_EXPIRED:
					message = "The certificate has expired.";
					break;
				case SslError.SSL_IDMISMATCH:
					message = "The certificate Hostname mismatch.";
					break;
				case SslError.SSL_NOTYETVALID:
					message = "The certificate is not yet valid.";
					break;
			}
			message += " Do you want to continue anyway?";

			builder.setTitle("SSL Certificate Error");
			builder.setMessage(message);
			builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Ignore SSL certificate errors
					handler.proceed();
				}
			});
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			builder.create().show();
		}

	};

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttachedToWindow = true;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttachedToWindow = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		onRestartFired = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resets popups because exitCourse may have disabled them before the user came back.
		allowPopups = true;

		// The flag is cleared before use, so a single restart produces at most one finish prompt.
		// Non-document courses only have the flag reset here.
		if (onRestartFired) {
			// "Close" event, or re-launch.
			onRestartFired = false;
			if (registration.course.courseType.equalsIgnoreCase("Document")) {
				updateStatusAfterCourseFinish();
			}
		}
		else if (isAttachedToWindow && !ignoreIsAttachedToWindow
				&& registration.course.courseType.equalsIgnoreCase("Document")) {
			// "Close" event, or re-launch.
			updateStatusAfterCourseFinish();
		}
	}

	/**
	 * Because the dialog is not cancelable, the user has to press OK, which leaves the course
	 * through onBackPressed.
	 */
	private void displayResponseDialogOK(String message) {
		new AlertDialog.Builder(this).setMessage(message).setIcon(0).setCancelable(false)
				.setNegativeButton(Localizer.getMessage(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onBackPressed();
					}
				}).create().show();
	}

	/**
	 * Document courses that are tracked and not attempted become "In Progress". Immediate-tracked
	 * courses that are not complete become "Completed" with a score of 100. Courses with tracking
	 * "none" are completed locally without needsSynced. Any other case changes nothing.
	 */
	private void updateStatusAfterCourseLaunch() {
		if (registration.course.courseType.equalsIgnoreCase("Document")) {
			if (registration.isNotAttempted() && registration.course.courseTracking.equalsIgnoreCase("tracked")) {

				registration.status = "In Progress";
				registration.needsSynced = true;

				// When online, the sync runs on a background thread and My Courses reloads. When
				// offline, the change is saved locally and parked in Globals for a later sync.
				if (connectionService.isNetworkAvailable()) {
					SendOneStatusUpdateThread sendOneStatusUpdateThread = new SendOneStatusUpdateThread();
					sendOneStatusUpdateThread.start();
					Globals.setReloadMyCoursesOnNextResume(true);
				}
				else {
					registrationRepository.updateRegistration(registration);
					Globals.setRegistrationToSyncForFinishedCourse(registration);
				}
			}
			else if (!registration.isComplete() && registration.course.courseTracking.equalsIgnoreCase("immediate")) {
				registration.status = "Completed";
				registration.score = 100.00;
				registration.completionDate = new Date();
				registration.needsSynced = true;

				if (connectionService.isNetworkAvailable()) {
					SendOneStatusUpdateThread sendOneStatusUpdateThread = new SendOneStatusUpdateThread();
					sendOneStatusUpdateThread.start();
					Globals.setReloadMyCoursesOnNextResume(true);
				}
				else {
					registrationRepository.updateRegistration(registration);
					Globals.setRegistrationToSyncForFinishedCourse(registration);
				}
			}
			else if (!registration.isComplete() && registration.course.courseTracking.equalsIgnoreCase("none")) {
				registration.status = "Completed";
				registration.score = 100.00;
				registration.completionDate = new Date();
				registrationRepository.updateRegistration(registration);
				Globals.setReloadMyCoursesOnNextResume(true);
			}
		}
		// SCORM/TIN.
		else {
			// Only update status for un-started courses, not completed or
			// in-progress ones.
			if (registration.isNotAttempted()) {
				registration.status = "In Progress";
				registration.needsSynced = true;

				if (connectionService.isNetworkAvailable()) {
					SendOneStatusUpdateThread sendOneStatusUpdateThread = new SendOneStatusUpdateThread();
					sendOneStatusUpdateThread.start();
					Globals.setReloadMyCoursesOnNextResume(true);
				}
				else {
					registrationRepository.updateRegistration(registration);
					Globals.setRegistrationToSyncForFinishedCourse(registration);
				}
			}
		}
	}

	/**
	 * Runs the network sync off the UI thread; it reads the activity's shared registration field
	 * at the moment it runs.
	 */
	private class SendOneStatusUpdateThread extends Thread {
		public void run() {
			syncService.sync(registration);
		}
	}

	private void updateStatusAfterCourseFinish() {
		// Only tracked, incomplete courses ask the user; every other course returns straight away.
		if (!registration.isComplete() && registration.course.courseTracking.equalsIgnoreCase("tracked")) {
			String markAsCompletedMsg = Localizer.getMessage(R.string.mark_as_completed_label);
			new AlertDialog.Builder(this).setTitle(markAsCompletedMsg).setMessage(registration.course.name)
					.setCancelable(false)
					.setPositiveButton(Localizer.getMessage(R.string.yes_button_text), markAsCompleteYesListener)
					.setNegativeButton(Localizer.getMessage(R.string.no_button_text), markAsCompleteNoListener)
					.setIcon(0).create().show();
		}
		else {
			onBackPressed();
		}
	}

	/**
	 * Completes the course with a score of 100 and parks it for sync whatever the network state;
	 * the sync itself happens elsewhere.
	 */
	private DialogInterface.OnClickListener markAsCompleteYesListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			registration.status = "Completed";
			registration.score = 100.00;
			registration.completionDate = new Date();
			registration.needsSynced = true;

			registrationRepository.updateRegistration(registration);
			Globals.setRegistrationToSyncForFinishedCourse(registration);

			onBackPressed();
		}
	};

	private DialogInterface.OnClickListener markAsCompleteNoListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// A course still not attempted is saved as "In Progress". It is parked for sync only
			// when some earlier step set needsSynced.
			if (registration.isNotAttempted()) {
				registration.status = "In Progress";
				registration.needsSynced = true;
				registrationRepository.updateRegistration(registration);
			}
			if (registration.needsSynced) {
				Globals.setRegistrationToSyncForFinishedCourse(registration);
			}
			onBackPressed();
		}
	};

	@Override
	public void onBackPressed() {
		exitCourse();
	}

	/**
	 * This calls super.onBackPressed rather than onBackPressed, because onBackPressed calls back
	 * into this method.
	 */
	public void exitCourse() {
		// Documents: flag My Courses for reload and leave.
		if (registration.course.courseType.equalsIgnoreCase("document")) {
			Globals.setReloadMyCoursesOnNextResume(true);
			super.onBackPressed();
		}
		else {
			// Kill any JS popups.
			allowPopups = false;

			runOnUiThread(new Runnable() {
				public void run() {
					geoWebView.clearView();
					geoWebView.loadUrl("about:blank");
				}
			});

			// Shutdown for SCORM.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {

					if (!courseProgress.hasFinished()) {

						// If course progress has not been reported by the
						// course, force a finish with the current API data.
						courseProgress.finished(api.data, false);

					}
				}
			}, 1000);
		}
	}

	@Override
	public void onDestroy() {
		// Hiding the window before teardown; the media player is released and the global running
		// flag cleared after the superclass call.
		setVisible(false);
		super.onDestroy();
		cleanupMediaPlayer();

		Globals.setCourseIsRunning(false);
	}

	private void injectJavascript(API api, GeoWebView webView) {
		// "API" becomes the global name the course JavaScript uses to reach the api object.
		webView.addJavascriptInterface(api, "API");
	}

	/**
	 * getMediaPlayerForUrl releases any earlier player first, so at most one clip plays at a time.
	 */
	private void playAudio(String url) {
		MediaPlayer player = getMediaPlayerForUrl(url);
		// Null when the device cannot prepare the media.
		if (player != null) player.start();
	}

	private void playVideo(WebView webView, String url, GeoWebView geoWebView) {
		launchExternally(webView, url, geoWebView.contentTypeForMedia(url));
	}

	/**
	 * When no app handles the intent, the dialog only dismisses and the course stays open, unlike
	 * displayResponseDialogOK, which also leaves.
	 */
	private void launchExternally(WebView view, String url, String mimetype) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		try {
			view.getContext().startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			String noAppAvailableErrorMsg = Localizer.getMessage(R.string.no_app_available_msg);
			new AlertDialog.Builder(this).setMessage(noAppAvailableErrorMsg).setIcon(0).setCancelable(false)
					.setNegativeButton(Localizer.getMessage(R.string.ok_button_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	private void launchUrl(WebView webView, String url) {
		// No MIME type is set here, so the system picks a handler from the URL alone.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		webView.getContext().startActivity(intent);
	}

	private MediaPlayer getMediaPlayerForUrl(String url) {
		cleanupMediaPlayer();
		mediaPlayer = MediaPlayer.create(GeoGuiceApplication.getContext(), Uri.parse(url));
		return mediaPlayer;
	}

	/**
	 * The player is stopped only while it is playing or looping; it is always released and its
	 * reference cleared so it is not reused.
	 */
	private void cleanupMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying() || mediaPlayer.isLooping()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * The callback contract handed to the API through APIBuilder: finished delivers the course's
	 * final data map, and aboutBlank asks for the page to be blanked.
	 */
	public interface CourseProgress {
		void finished(Map<String, String> data, boolean aboutBlank);

		void setHasFinished(boolean hasFinished);

		boolean hasFinished();
	}

	private CourseProgress courseProgress = new CourseProgress() {
		@Override
		public void finished(Map<String, String> data, boolean aboutBlank) {
			// Only allow once.
			if (!hasFinished()) {
				setHasFinished(true);

				// Kill any JS popups.
				allowPopups = false;

				cleanupMediaPlayer();

				// The post-processor folds the course data into the registration, and its
				// needsSynced value decides the saving below.
				postProcessor.process(registration, data);

				if (registration.needsSynced) {
					// Online, the registration is parked for sync; offline, it is only saved, and
					// the later sync depends on that stored copy.
					if (connectionService.isNetworkAvailable()) {
						Globals.setRegistrationToSyncForFinishedCourse(registration);
					}

					// Update registration either way.
					registrationRepository.updateRegistration(registration);
				}
				Globals.setReloadMyCoursesOnNextResume(true);

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);

				if (aboutBlank) {
					// runOnUiThread posts the WebView calls to the UI thread, so they also work
					// when finished is called from another thread.
					runOnUiThread(new Runnable() {
						public void run() {
							geoWebView.clearView();
							geoWebView.loadUrl("about:blank");
						}
					});
				}

				finish();
			}
		}

		@Override
		public void setHasFinished(boolean hasFinished) {
			// The flag lives on the activity rather than in this anonymous object, so the state
			// belongs to the activity instance.
			courseProgressFinishedLock = hasFinished;
		}

		@Override
		public boolean hasFinished() {
			return courseProgressFinishedLock;
		}
	};

}
