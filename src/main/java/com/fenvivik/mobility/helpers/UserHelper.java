/*
 * Holds one shared User built once when the class loads, and hands out that same instance on every
 * call.
 */
package com.fenvivik.mobility.helpers;

import com.fenvivik.mobility.models.User;

/**
 * User support methods
 */
public class UserHelper {

	public static User DEFAULT_USER = null;

	static
	{
		DEFAULT_USER = new User("userid", "Password1!", "user name", "some-domain", "some-environment");
	}

	public static User getDefaultUser()
	{
		return DEFAULT_USER;
	}
}
