/*
 * Logs a user in online when possible and otherwise from the locally stored user. authorize
 * chooses password login, token login or the repository lookup. It passes any online result to
 * onlineLoginSuccessful, which saves the user, updates preferences and launch parameters and sets
 * the REST credentials. The offline-login reason in Globals is set when an online attempt cannot
 * connect, and cleared on success or on a certificate error.
 */
package com.fenvivik.mobility.services;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.DateFormatHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.LaunchParamUtils;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.RestAuthorization;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.models.UserAuthRequiredException;

import java.io.IOException;
import java.util.Date;

public class UserServiceImpl implements UserService {

	private static final String TAG = "UserServiceImpl.java";
	
	@Inject 
	public UserRepository userRepo;
	
	@Inject 
	public ConnectionService connectionService;

	@Inject 
	public APIAdapter api;

	@Inject
	public Preferences userPreferences;

	@Override
	public User authorize(String username, String password, String domain) throws UserAuthRequiredException {
		User userCredentials;
		// With no network, only the local repository decides the result.
		if (!connectionService.isNetworkAvailable()) {
			Globals.setOfflineLoginReason("NoNetworkConnection");
			userCredentials = userRepo.getUser(username, password, domain);
			
		} else {		
			userCredentials = null;
			RuntimeException passwordAttemptException = null;
			String authorizedUsername = username;
			String authorizedPassword = password;
			// An empty username means the password argument holds a token; username must not be
			// null, since equals is called on it.
			if (username.equals("")) {
				// network is up and we are logging in with a token
				userCredentials = authorizeOnline(username, password, domain);
				
			} else {
				// network is up and we are logging in with a password
				boolean tryTokenLogin = true;
				try {
					userCredentials = api.authenticateUser(username, password, domain);
					Logx.d(TAG, "Logged in by password");
					tryTokenLogin = false;
					
				} catch (RuntimeException e) {
					// A rejected password is kept so that a stored token can be tried; if that
					// also fails, this is the error the caller sees.
					passwordAttemptException = e;
					
				} catch (IOException e) {
					Logx.w(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
					// A certificate error clears the reason and propagates instead of allowing an
					// offline login.
					if (e.getMessage() != null && e.getMessage().toLowerCase().contains("certificate")) {
						Globals.setOfflineLoginReason("");
						throw new RuntimeException(e);
					}
					Globals.setOfflineLoginReason("UnableToConnectToServer");
					tryTokenLogin = false;
				}
				
				if (tryTokenLogin) {
					String token = userRepo.getToken(username, domain);
					
					// With no stored token, the remembered password failure ends the login.
					if (token == null) {
						if (passwordAttemptException != null) {
							throw passwordAttemptException;
							
						} else {
							throw new RuntimeException();
						}
					}					
					
					authorizedUsername = "";
					authorizedPassword = token;
					
					userCredentials = authorizeOnline("", token, domain);
				}
			}
			
			// Null, from a connection failure or an empty API result, falls back to the stored
			// user with the original username and password.
			if (userCredentials == null) {
				userCredentials = userRepo.getUser(username, password, domain);
				
			} else {
				try {
					onlineLoginSuccessful(userCredentials, authorizedUsername, authorizedPassword, domain);
					
				} catch (UserAuthRequiredException e) {
					// If the password failed but the token login required user authentication, the
					// password error wins.
					if (passwordAttemptException != null) {
						throw passwordAttemptException;
						
					} else {
						throw e;
					}
				}
			}
		}

		return userCredentials;
	}
	
	/**
	 * Returns null after setting the offline reason when the API cannot be reached; certificate
	 * errors are rethrown unchecked.
	 */
	private User authorizeOnline(String username, String password, String domain) {
		User userCredentials = null;
		try {
			userCredentials = api.authenticateUser(username, password, domain);			

			if (username.equals("")) {
				Logx.d(TAG, "Logged in by token");
			} else {
				Logx.d(TAG, "Logged in by password");
			}
			
		} catch (IOException e) {
			Logx.w(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
			
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("certificate")) {				
				Globals.setOfflineLoginReason("");				
				throw new RuntimeException(e);
			}
			
			Globals.setOfflineLoginReason("UnableToConnectToServer");
		}		
		return userCredentials;
	}
	
	/**
	 * saveUser comes first, so the user is stored even when UserAuthRequiredException follows.
	 */
	private void onlineLoginSuccessful(User userCredentials, String authorizedUsername, String authorizedPassword, String domain) throws UserAuthRequiredException{
		userRepo.saveUser(userCredentials);

		// A token login for a user who requires authentication records the token, the flags and
		// the current domain and environment, then throws so that the caller asks for credentials.
		if (userCredentials.userAuthRequired && authorizedUsername.equals("")) {
			userPreferences.setUsername(userCredentials.userId);
			userPreferences.setLastToken(authorizedPassword);
			userPreferences.setUserAuthRequired(userCredentials.userAuthRequired);
			userPreferences.setAuthenticationDuration(userCredentials.authenticationDuration);
			userPreferences.setLastResponseDate(DateFormatHelper.format(new Date()));
			
			userPreferences.setDomainFromUrl(userPreferences.getDomain());
			userPreferences.setEnvironmentUrlFromUrl(userPreferences.getBaseEnvironmentUrl());

			throw new UserAuthRequiredException();
		}
		
		// Notification launches keep their parameters unless they name another user; otherwise,
		// for users requiring authentication, changed credentials drop the launch parameters and
		// the saved token.
		if (LaunchParamUtils.getCommandSource() != null && LaunchParamUtils.getCommandSource().equals(LaunchParamUtils.COMMAND_SOURCE_NOTIFICATION)) {
			if (LaunchParamUtils.getUsername() != null && !LaunchParamUtils.getUsername().equals(userCredentials.userId)) {
				LaunchParamUtils.clearAll();		// launched from a notification meant for a different user
			}
		} else if (userCredentials.userAuthRequired && enteredNewCredentials(userCredentials.userId, domain, userPreferences.getBaseEnvironmentUrl())) {
			LaunchParamUtils.clearAll();
			userPreferences.setLastToken(null);
		}

		// These per-launch values are reset on every completed login, after enteredNewCredentials
		// has read them.
		LaunchParamUtils.clearCommandSource();
		userPreferences.setDomainFromUrl(null);
		userPreferences.setEnvironmentUrlFromUrl(null);

		RestAuthorization.setAuthorization(authorizedUsername, authorizedPassword);
		Globals.setOfflineLoginReason("");
	}
	
	/**
	 * True when no username is stored, it differs, or a recorded domain or environment URL
	 * differs; a null recorded value never counts as a change.
	 */
	private boolean enteredNewCredentials(String username, String domain, String environment) {
		return 
			userPreferences.getUsername() == null || !username.equals(userPreferences.getUsername()) ||
			(userPreferences.getDomainFromUrl() != null && !domain.equals(userPreferences.getDomainFromUrl())) ||
			(userPreferences.getEnvironmentUrlFromUrl() != null && !environment.equals(userPreferences.getEnvironmentUrlFromUrl()));
	}
}
