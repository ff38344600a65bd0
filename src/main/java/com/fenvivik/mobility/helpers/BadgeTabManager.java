package com.fenvivik.mobility.helpers;

/**
 * Gives the screens access to the badges of the tab widget HomeActivity registered.
 */
public class BadgeTabManager {

	private static BadgeTabManager instance;
	private BadgeTabWidget tabWidget;

	private BadgeTabManager(BadgeTabWidget tabWidget) {
		this.tabWidget = tabWidget;
	}

	/**
	 * Called each time HomeActivity builds its tabs; later calls replace the earlier widget.
	 */
	public static void init(BadgeTabWidget tabWidget) {
		instance = new BadgeTabManager(tabWidget);
	}

	public static BadgeTabManager getInstance() {
		return instance;
	}

	public void setBadgeAtIndex(int count, int index) {
		tabWidget.setBadgeAtIndex(count, index);
	}
}
