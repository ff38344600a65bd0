package com.fenvivik.mobility.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.LoginActivity;
import com.fenvivik.mobility.controllers.SumTotalActivity;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.models.ObservableList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.concurrent.Callable;

import lms.StubLmsServer;
import roboguice.inject.InjectorProvider;

/**
 * Host side of the job tests: a stub LMS server on a free loopback port, external storage mounted
 * as on a device, the app's process-wide state cleared between tests, and the waits and lookups a
 * user's eyes would do.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

	protected StubLmsServer server;

	@Before
	public void startHost() throws Exception {
		Field globals = Globals.class.getDeclaredField("globals");
		globals.setAccessible(true);
		globals.set(null, null);
		Field observable = ObservableList.class.getDeclaredField("observable");
		observable.setAccessible(true);
		((Observable) observable.get(ObservableList.getInstance())).deleteObservers();
		ObservableList.getInstance().clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubLmsServer.start(0);
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** A domain typed as a full URL of the stub server. */
	protected String domain() {
		return server.url() + "/acme";
	}

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected void networkDown() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Lets the main looper and the app's background threads run until the condition holds. */
	protected void waitUntil(String what, Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the next activity the app starts and checks its class. */
	protected Intent nextStarted(final Class<? extends Activity> type) {
		final Intent[] started = new Intent[1];
		waitUntil(type.getSimpleName() + " to start", new Callable<Boolean>() {
			public Boolean call() {
				Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
					intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				}
				started[0] = intent;
				return intent != null;
			}
		});
		return started[0];
	}

	/** The app's start, which goes to the login screen when nobody is signed in. */
	protected LoginActivity start() {
		Robolectric.buildActivity(SumTotalActivity.class).setup();
		return Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup().get();
	}

	protected void typeAndLogin(LoginActivity login, String username, String password, String domain) {
		((TextView) login.findViewById(R.id.txtUserName)).setText(username);
		((TextView) login.findViewById(R.id.txtPassword)).setText(password);
		((TextView) login.findViewById(R.id.txtDomain)).setText(domain);
		login.findViewById(R.id.loginButton).performClick();
	}

	/** The Home the app starts next. */
	protected ActivityController<HomeActivity> home() {
		return Robolectric.buildActivity(HomeActivity.class, nextStarted(HomeActivity.class)).setup();
	}

	/** Signs in from the start screen and opens Home as the app does. */
	protected HomeActivity signIn(String username, String password) {
		typeAndLogin(start(), username, password, domain());
		return home().get();
	}

	/** Home's options menu as the current tab prepares it (target SDK 10 has no action bar). */
	protected RoboMenu menu(HomeActivity home) {
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The app's own instance of the type, from its RoboGuice injector. */
	protected <T> T get(Class<T> type) {
		return ((InjectorProvider) app()).getInjector().getInstance(type);
	}

	/** The shown alert (not a progress dialog) whose message contains the text, or fails. */
	protected AlertDialog alertShowing(final String text) {
		final AlertDialog[] found = new AlertDialog[1];
		waitUntil("an alert saying " + text, new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
							&& String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text)) {
						found[0] = (AlertDialog) dialog;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	protected void click(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(int resource) {
		return app().getString(resource);
	}

	protected void assertText(String expected, Activity activity, int id) {
		assertEquals(expected, ((TextView) activity.findViewById(id)).getText().toString());
	}
}
