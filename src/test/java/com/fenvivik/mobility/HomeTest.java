package com.fenvivik.mobility;

import static org.junit.Assert.assertEquals;

import com.fenvivik.mobility.controllers.HomeActivity;
import com.fenvivik.mobility.controllers.MyCoursesActivity;
import com.fenvivik.mobility.helpers.BadgeTabWidget;
import com.fenvivik.mobility.host.AppTestCase;

import org.junit.Test;

/** J5: Home and its tabs. */
public class HomeTest extends AppTestCase {

	@Test
	public void approverGetsApprovalsTabWithBadge() {
		HomeActivity home = signIn("approver", "appr123");
		assertEquals(3, home.getTabWidget().getTabCount());
		assertEquals(3, ((BadgeTabWidget) home.getTabWidget()).getBadgeNumAtIndex(2));
		assertEquals(MyCoursesActivity.class, home.getCurrentActivity().getClass());
	}
}
