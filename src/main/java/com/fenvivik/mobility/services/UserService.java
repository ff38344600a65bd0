/*
 * Contract for authorizing a user by username, password and base URL, which may throw
 * UserAuthRequiredException.
 */
package com.fenvivik.mobility.services;

import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.models.UserAuthRequiredException;

public interface UserService {
    User authorize(String username, String password, String urlBase) throws UserAuthRequiredException;
}
