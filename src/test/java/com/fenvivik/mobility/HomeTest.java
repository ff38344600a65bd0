/*
 * Robolectric tests of HomeActivity's tabs for each role: the approver gets a third tab with a
 * badge, the options menu follows the current tab, and a second user signing in through the
 * running Home gets tabs built for them.
 */
package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.LoginActivity;
import com.fenvivik.mobility.controllers.MyCoursesActivity;
import com.fenvivik.mobility.controllers.SumTotalActivity;
import com.fenvivik.mobility.helpers.BadgeTabWidget;
import com.fenvivik.mobility.host.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Home and its tabs. */
public class HomeTest extends AppTestCase {

	@Test
	public void approverGetsApprovalsTabWithBadge() {
		HomeActivity home = signIn("approver", "appr123");
		assertEquals(3, home.getTabWidget().getTabCount());
		// The badge on the third tab (index 2) reads 3.
		assertEquals(3, ((BadgeTabWidget) home.getTabWidget()).getBadgeNumAtIndex(2));
		assertEquals(MyCoursesActivity.class, home.getCurrentActivity().getClass());
	}

	@Test
	public void optionsMenuBelongsToCurrentTab() {
		HomeActivity home = signIn("approver", "appr123");

		RoboMenu menu = menu(home);
		assertEquals(R.id.sync_my_courses, menu.getItem(0).getItemId());
		// My Courses prepares it: nothing waits to be synced.
		assertFalse(menu.getItem(0).isEnabled());
		home.getTabHost().setCurrentTab(1);
		assertEquals(R.id.refresh_available_courses, menu(home).getItem(0).getItemId());
		home.getTabHost().setCurrentTab(2);
		// The batch mode item is third in the third tab's menu.
		assertEquals(R.id.batch_mode, menu(home).getItem(2).getItemId());
	}

	@Test
	public void learnerGetsNoApprovalsTabAndTheNextUserTabsOfTheirOwn() {
		HomeActivity home = signIn("learner", "learn123");
		assertEquals(2, home.getTabWidget().getTabCount());
		home.getTabHost().setCurrentTab(1);

		// Back from a tab leads through SumTotalActivity to the login screen; each is built from
		// the intent the previous one started.
		home.getCurrentActivity().onBackPressed();
		Robolectric.buildActivity(SumTotalActivity.class, nextStarted(SumTotalActivity.class)).setup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup().get();

		typeAndLogin(login, "approver", "appr123", domain());
		Intent newUser = nextStarted(HomeActivity.class);
		// The running Home gets the intent, as a singleTop activity would.
		ReflectionHelpers.callInstanceMethod(home, "onNewIntent", ClassParameter.from(Intent.class, newUser));

		assertEquals(3, home.getTabWidget().getTabCount());
		assertEquals(3, ((BadgeTabWidget) home.getTabWidget()).getBadgeNumAtIndex(2));
		// The new user starts on the first tab.
		assertEquals(0, home.getTabHost().getCurrentTab());
	}
}
