package com.fenvivik.mobility.helpers;

import com.fenvivik.mobility.models.Registration;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class for creating registrations
 */
public class RegistrationHelper {


	/**
	 * Creates a list of Registrations with assigned ids and users.
	 *
	 * @param int len - number of registrations to create
	 * @return List<Registration> - list of registrations
	 */
	public static List<Registration> createArrayOfRegistrations(int len)
	{
		List<Registration> arr = new ArrayList<Registration>();

		for(long i = 0; i < len; i++) {
			arr.add(createRegistration(i));
		}

		return arr;
	}

	/**
	 * Creates a Registration with an assigned id and assigned user.
	 *
	 * @param Long id - id of new object
	 * @return Registration - new object
	 */
	public static Registration createRegistration(Long id)
	{
		Registration reg = new Registration();

		reg.registrationId = id;
		reg.user = UserHelper.getDefaultUser();

		return reg;
	}

}
