/*
 * Stores and reads user rows in the local SQLite "users" table through the injected
 * DatabaseContext, and decides whether a login uses a stored token or a password. Rows are keyed
 * by user id and domain, plus the preference's base environment URL when UrlService.isUrl says the
 * domain is not a URL; every query and update here picks between these two key shapes the same
 * way. saveUser asks existsUser and then inserts or updates, while getUser tries a token row
 * first, falls back to a password-hash match and then sets RestAuthorization. Each method that
 * opens a handle closes it in its finally block; the private lookup helpers use a handle their
 * caller opened. parseDatabase copies cursor columns into a User, putting defaults in place of
 * nulls.
 */
package com.fenvivik.mobility.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.DateFormatHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.helpers.Sha1Helper;
import com.fenvivik.mobility.models.RestAuthorization;
import com.fenvivik.mobility.models.User;

import java.util.Date;

public class UserRepository {
	private static final String TAG = "UserRepository" ;

	@Inject
	public DatabaseContext context;

	@Inject
	public Preferences userPreferences;

	/**
	 * existsUser opens and closes its own handle, then insertUser or updateUser opens another, so
	 * the check and the write run on separate connections.
	 */
	public void saveUser(User user) {
		if (existsUser(user.userId, user.domain)) {
			updateUser(user);
		} else {
			insertUser(user);
		}
	}

	/**
	 * Deletes by user id alone, so rows with that id in every domain and environment are removed.
	 */
	public void deleteUser(String userId) {
		SQLiteDatabase db = null;
		try {
			db = context.getWritableDatabase();
			db.delete("users", "userid=?", new String[]{userId});

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Null fields of the passed User are replaced in place with defaults (empty text, false, 0,
	 * "Sumtotal", "en-us") before writing, so the caller's object matches the stored row
	 * afterwards.
	 */
	private void insertUser(User user) {

		SQLiteDatabase db = null;
		try {
			db = context.getWritableDatabase();
			Logx.d(TAG, "Inserting user in database");

			ContentValues initialValues = new ContentValues();
			initialValues.put("lms_id", user.lms_id);

			if (user.userId == null) {
				user.userId = "";
			}
			// Only the Sha1Helper hash is written, the same hash getUserWithPasswordAuthorization
			// compares against; a null password leaves the column out of this insert.
			if (user.password != null) {
				initialValues.put("password", Sha1Helper.hash(user.password));
			}

			initialValues.put("userid", user.userId);
			initialValues.put("domain", user.domain);

			if (user.name == null) {
				user.name = "";
			}
			initialValues.put("name", user.name);

			// A URL-style domain gets an empty environment; any other domain is tied to the
			// current base environment URL, matching the key that lookups use for it.
			if (UrlService.isUrl(user.domain)) {
				initialValues.put("environment", "");
			} else {
				initialValues.put("environment", userPreferences.getBaseEnvironmentUrl());
			}

			if (user.firstName == null) {
				user.firstName = "";
			}
			initialValues.put("firstname", user.firstName);

			if (user.middleInitial == null) {
				user.middleInitial = "";
			}
			initialValues.put("middleInitial", user.middleInitial);

			if (user.lastName == null) {
				user.lastName = "";
			}
			initialValues.put("lastname", user.lastName);

			if (user.emailAddress == null) {
				user.emailAddress = "";
			}
			initialValues.put("emailAddress", user.emailAddress);

			if (user.city == null) {
				user.city = "";
			}
			initialValues.put("city", user.city);

			if (user.state == null) {
				user.state = "";
			}
			initialValues.put("state", user.state);

			if (user.country == null) {
				user.country = "";
			}
			initialValues.put("country", user.country);

			if (user.lmsName == null) {
				user.lmsName = "Sumtotal";
			}
			initialValues.put("lmsName", user.lmsName);

			if (user.lmsVer == null) {
				user.lmsVer = "";
			}
			initialValues.put("lmsVer", user.lmsVer);

			if (user.langSupport == null) {
				user.langSupport = false;
			}
			initialValues.put("langSupport", user.langSupport);

			if (user.lmsLang == null) {
				user.lmsLang = "en-us";
			}
			initialValues.put("lmsLang", user.lmsLang);

			if (user.userLang == null) {
				user.userLang = "en-us";
			}
			initialValues.put("userLang", user.userLang);

			if (user.scorm == null) {
				user.scorm = false;
			}
			initialValues.put("scorm", user.scorm);

			if (user.documents == null) {
				user.documents = false;
			}
			initialValues.put("documents", user.documents);

			if (user.approvals == null) {
				user.approvals = false;
			}
			initialValues.put("approvals", user.approvals);

			if (user.approvalNotes == null) {
				user.approvalNotes = false;
			}
			initialValues.put("approvalNotes", user.approvalNotes);

			if (user.userAuthRequired == null) {
				user.userAuthRequired = false;
			}
			initialValues.put("userAuthRequired", user.userAuthRequired);

			if (user.authenticationDuration == null) {
				user.authenticationDuration = 0;
			}
			initialValues.put("authenticationDuration", user.authenticationDuration);

			if (user.isApprover == null) {
				user.isApprover = false;
			}
			initialValues.put("isApprover", user.isApprover);

			if (user.numApprovals == null) {
				user.numApprovals = 0;
			}
			initialValues.put("numApprovals", user.numApprovals);

			// The token column is only set when a token is present.
			if (user.token != null) {
				initialValues.put("token", user.token);

			}

			// Written with DateFormatHelper.format so parseDatabase can read it back with
			// DateFormatHelper.parse.
			initialValues.put("responseDate", DateFormatHelper.format(user.responseDate));

			if (user.pushNotifications == null) {
				user.pushNotifications = false;
			}
			initialValues.put("pushNotifications", user.pushNotifications);

			db.insert("users", null, initialValues);
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Returns the stored user for these credentials or throws RuntimeException when neither a
	 * usable token row nor a password match exists. Example: a token row whose responseDate is
	 * past authenticationDuration leads to the password lookup, and after the handle closes
	 * resetStoredTokenAuthentication clears that token.
	 */
	public User getUser(String userId, String password, String domain) {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean handleStoredToken = false;
		try {
			db = context.getReadableDatabase();
			User user;

			// The automatic-login flag is set back to false, so it applies to this one call only;
			// the token lookup then uses the username from preferences instead of the userId
			// argument.
			if (Globals.onlineAutomaticLogin())
			{
				Globals.setOnlineAutomaticLogin(false);
				user = getUserWithTokenAuthorization(db, c, userPreferences.getUsername(), domain);
			}
			else
			{
				user = getUserWithTokenAuthorization(db, c, userId, domain);
			}

			boolean usingToken = false;

			// parseDatabase leaves userId null when no row matched, so null here means no row with
			// a non-empty token.
			if (user.userId == null) {
				Logx.d(TAG, "user has no token. Try using password");
				user = getUserWithPasswordAuthorization(db, c, userId, domain, password);
			} else { //Try using the token
				Logx.d(TAG, "user has a token");
				boolean isTokenExpired = DateFormatHelper.authenticationDurationHasExpired(user.responseDate, user.authenticationDuration);

				if (isTokenExpired) { //If token has expired, delete it and use password
					handleStoredToken = true;
					user = getUserWithPasswordAuthorization(db, c, userId, domain, password);
				} else if (user.userAuthRequired) { //If user auth required, use password
					user = getUserWithPasswordAuthorization(db, c, userId, domain, password);
				} else {
					usingToken = true;
				}
			}

			// Reached after the password fallback too, so a wrong password and an unknown user
			// both end here.
			if (user.userId == null) {
				throw new RuntimeException("User not found in local db");
			}

			// The returned user always has numApprovals zero, whatever count was stored.
			user.numApprovals = 0;

			// set default rest authorization params
			if (usingToken) {
				// Token authorization sends an empty user name with the token; password
				// authorization sends the plain password given by the caller, not its hash.
				RestAuthorization.setAuthorization("", user.token);
			} else {
				RestAuthorization.setAuthorization(userId, password);
			}
			return user;

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}

			// Runs after the handle is closed because resetStoredTokenAuthentication opens its own
			// writable one; being in finally, it also runs when the lookup above threw.
			if (handleStoredToken) {
				resetStoredTokenAuthentication(userId, domain);
			}
		}
	}

	/**
	 * Matches only rows with a non-empty token for this id and domain (plus environment for
	 * non-URL domains) and returns a User whose userId is null when none matched.
	 */
	private User getUserWithTokenAuthorization(SQLiteDatabase db, Cursor cursor, String userId, String domain) {

		User user = new User();
		Cursor c = null;

		if (UrlService.isUrl(domain) ) {
			c = db.rawQuery("select * from users where userid = ? and token IS NOT NULL and token <> '' and domain = ?",
					new String[]{userId, domain});
		} else {
			c = db.rawQuery("select * from users where userid = ? and token IS NOT NULL and token <> '' and domain = ? and environment = ?",
					new String[]{userId, domain, userPreferences.getBaseEnvironmentUrl()});
		}
		try {
			parseDatabase(user, c, userId, domain);
		} finally {
			c.close();
		}
		return user;
	}

	/**
	 * Hashes the password with Sha1Helper as insertUser does and matches it against the stored
	 * hash; the plain password is set on the result even when no row matched, so callers test
	 * userId, not password.
	 */
	private User getUserWithPasswordAuthorization(SQLiteDatabase db, Cursor cursor, String userId, String domain, String password) {
		User user = new User();
		Cursor c = null;

		String hashedPassword = Sha1Helper.hash(password);

		if (UrlService.isUrl(domain) ) {
			c = db.rawQuery("select * from users where userid = ? and password = ? and domain = ?",
					new String[]{userId, hashedPassword, domain});
		} else {
			c = db.rawQuery("select * from users where userid = ? and password = ? and domain = ? and environment = ?",
					new String[]{userId, hashedPassword, domain, userPreferences.getBaseEnvironmentUrl()});
		}

		try {
			parseDatabase(user, c, userId, domain);
		} finally {
			c.close();
		}
		user.password = password;
		return user;
	}

	/**
	 * Returns the stored token, or null when no row with a non-empty token matches the key.
	 */
	public String getToken(String userId, String domain) {

		String token = null;

		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = context.getReadableDatabase();
			User user = new User();

			if (UrlService.isUrl(domain)) {
				c = db.rawQuery("select * from users where userid = ? and token IS NOT NULL and token <> '' and domain = ?",
						new String[]{userId, domain});
			} else {
				c = db.rawQuery("select * from users where userid = ? and token IS NOT NULL and token <> '' and domain = ? and environment = ?",
						new String[]{userId, domain, userPreferences.getBaseEnvironmentUrl()});
			}

			parseDatabase(user, c, userId, domain);

			if (user.userId == null) {
				return null;
			}

			token = user.token;

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return token;
	}

	/**
	 * Reads every row, so with several matches the last one wins. userId and domain come from the
	 * arguments, not the cursor, which makes a non-null userId the sign that at least one row was
	 * read. Integer flag columns become booleans by testing against 0.
	 */
	private void parseDatabase(User user, Cursor c, String userId, String domain) {
		while (c.moveToNext()) {
			user.userId = userId;
			user.domain = domain;
			user.name = c.getString(c.getColumnIndex("name"));

			int index = c.getColumnIndexOrThrow("lms_id");
			if (!c.isNull(index)) {
				user.lms_id = c.getString(index);
			} else {
				user.lms_id = "";
			}

			index = c.getColumnIndexOrThrow("environment");
			if (!c.isNull(index)) {
				user.environment = c.getString(index);
			} else {
				user.environment = "";
			}

			index = c.getColumnIndexOrThrow("firstName");
			if (!c.isNull(index)) {
				user.firstName = c.getString(index);
			} else {
				user.firstName = "";
			}

			index = c.getColumnIndexOrThrow("middleInitial");
			if (!c.isNull(index)) {
				user.middleInitial = c.getString(index);
			} else {
				user.middleInitial = "";
			}

			index = c.getColumnIndexOrThrow("lastName");
			if (!c.isNull(index)) {
				user.lastName = c.getString(index);
			} else {
				user.lastName = "";
			}

			index = c.getColumnIndexOrThrow("emailAddress");
			if (!c.isNull(index)) {
				user.emailAddress = c.getString(index);
			} else {
				user.emailAddress = "";
			}

			index = c.getColumnIndexOrThrow("city");
			if (!c.isNull(index)) {
				user.city = c.getString(index);
			} else {
				user.city = "";
			}

			index = c.getColumnIndexOrThrow("state");
			if (!c.isNull(index)) {
				user.state = c.getString(index);
			} else {
				user.state = "";
			}

			index = c.getColumnIndexOrThrow("country");
			if (!c.isNull(index)) {
				user.country = c.getString(index);
			} else {
				user.country = "";
			}

			index = c.getColumnIndexOrThrow("lmsName");
			if (!c.isNull(index)) {
				user.lmsName = c.getString(index);
			} else {
				// Defaults match insertUser's, so a stored null reads back as the value an insert
				// would have written.
				user.lmsName = "Sumtotal";
			}

			index = c.getColumnIndexOrThrow("lmsVer");
			if (!c.isNull(index)) {
				user.lmsVer = c.getString(index);
			} else {
				user.lmsVer = "";
			}

			index = c.getColumnIndexOrThrow("langSupport");
			if (!c.isNull(index)) {
				int langSupport = c.getInt(index);
				user.langSupport = (langSupport != 0);
			} else {
				user.langSupport = false;
			}

			index = c.getColumnIndexOrThrow("lmsLang");
			if (!c.isNull(index)) {
				user.lmsLang = c.getString(index);
			} else {
				user.lmsLang = "en-us";
			}

			index = c.getColumnIndexOrThrow("userLang");
			if (!c.isNull(index)) {
				user.userLang = c.getString(index);
			} else {
				user.userLang = "en-us";
			}

			index = c.getColumnIndexOrThrow("scorm");
			if (!c.isNull(index)) {
				int scorm = c.getInt(index);
				user.scorm = (scorm != 0);
			} else {
				user.scorm = false;
			}

			index = c.getColumnIndexOrThrow("documents");
			if (!c.isNull(index)) {
				int documents = c.getInt(index);
				user.documents = (documents != 0);
			} else {
				user.documents = false;
			}

			index = c.getColumnIndexOrThrow("approvals");
			if (!c.isNull(index)) {
				int approvals = c.getInt(index);
				user.approvals = (approvals != 0);
			} else {
				user.approvals = false;
			}

			index = c.getColumnIndexOrThrow("approvalNotes");
			if (!c.isNull(index)) {
				int approvalNotes = c.getInt(index);
				user.approvalNotes = (approvalNotes != 0);
			} else {
				user.approvalNotes = false;
			}

			index = c.getColumnIndexOrThrow("userAuthRequired");
			if (!c.isNull(index)) {
				int userAuthRequired = c.getInt(index);
				user.userAuthRequired = (userAuthRequired != 0);
			} else {
				user.userAuthRequired = false;
			}

			index = c.getColumnIndexOrThrow("authenticationDuration");
			if (!c.isNull(index)) {
				user.authenticationDuration = c.getInt(index);
			} else {
				user.authenticationDuration = 0;
			}

			index = c.getColumnIndexOrThrow("isApprover");
			if (!c.isNull(index)) {
				int isApprover = c.getInt(index);
				user.isApprover = (isApprover != 0);
			} else {
				user.isApprover = false;
			}

			index = c.getColumnIndexOrThrow("numApprovals");
			if (!c.isNull(index)) {
				user.numApprovals = c.getInt(index);
			} else {
				user.numApprovals = 0;
			}

			// There is no default here: a null token or responseDate leaves the User's field as it
			// was.
			index = c.getColumnIndexOrThrow("token");
			if (!c.isNull(index)) {
				user.token = c.getString(index);
			}

			index = c.getColumnIndexOrThrow("responseDate");
			if (!c.isNull(index)) {
				user.responseDate = DateFormatHelper.parse(c.getString(index));
			}

			index = c.getColumnIndexOrThrow("pushNotifications");
			if (!c.isNull(index)) {
				int pushNotifications = c.getInt(index);
				user.pushNotifications = (pushNotifications != 0);
			} else {
				user.pushNotifications = false;
			}
		}
	}

	/* Resets UserAuthRequired to true and clears the token and last response date */
	public void resetStoredTokenAuthentication(String userId, String domain) {
		SQLiteDatabase db = null;
		try {
			db = context.getWritableDatabase();
			Logx.d(TAG, "Removing user's token in database");

			// An empty token fails the "token <> ''" filter, so the next getUser or getToken
			// treats the user as having no token.
			ContentValues updatedValues = new ContentValues();
			updatedValues.put("token", "");
			updatedValues.put("responseDate", "");
			updatedValues.put("authenticationDuration", 0);
			updatedValues.put("userAuthRequired", true);

			if (UrlService.isUrl(domain)) {
				db.update("users", updatedValues, "userid=? and domain=?", new String[]{userId, domain});
			} else {
				db.update("users", updatedValues, "userid=? and domain=? and environment=?",
						new String[]{userId, domain, userPreferences.getBaseEnvironmentUrl()});
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/* Updates current user's last successful response date */
	public void updateResponseDate() {
		SQLiteDatabase db = null;
		try {
			db = context.getWritableDatabase();
			Logx.d(TAG, "Updating user's last successful response date in database");

			ContentValues updatedValues = new ContentValues();
			// One timestamp is used for both the row and the in-memory current user, so the two
			// agree.
			Date responseDate = new Date();
			updatedValues.put("responseDate", DateFormatHelper.format(responseDate));

			// The row is found from the username and domain in preferences, not from a passed
			// user.
			if (UrlService.isUrl(userPreferences.getDomain())) {
				db.update("users", updatedValues, "userid=? and domain=?",
						new String[]{userPreferences.getUsername(), userPreferences.getDomain()});
			} else {
				db.update("users", updatedValues, "userid=? and domain=? and environment=?",
						new String[]{userPreferences.getUsername(), userPreferences.getDomain(), userPreferences.getBaseEnvironmentUrl()});
			}
			// The current user held by Globals gets the same date so it matches the stored row.
			User user = Globals.getCurrentUser();
			user.responseDate = responseDate;
			Globals.setCurrentUser(user);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Any exception during the query is logged and reported as false, which makes saveUser take
	 * the insert path.
	 */
	private boolean existsUser(String userId, String domain) {
		SQLiteDatabase db = context.getReadableDatabase();
		Cursor c = null;
		try {
			if (UrlService.isUrl(domain)) {
				c = db.rawQuery("select * from users where userid = ? and domain = ?",
						new String[]{userId, domain});
			} else {
				c = db.rawQuery("select * from users where userid = ? and domain = ? and environment = ?",
						new String[]{userId, domain, userPreferences.getBaseEnvironmentUrl()});
			}
			return c.getCount() > 0;

		} catch (Exception e) {
			Logx.e(TAG, e.getMessage());
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Unlike insertUser, most fields are written as given, nulls included; only lmsName, lmsLang
	 * and userLang get defaults, and they also get them when empty.
	 */
	private void updateUser(User user) {
		SQLiteDatabase db = null;
		try {
			db = context.getWritableDatabase();
			Logx.d(TAG, "Updating user in database");

			ContentValues updatedValues = new ContentValues();

			if (user.userId == null) {
				user.userId = "";
			}
			if (user.password != null) {
				updatedValues.put("password", Sha1Helper.hash(user.password));
			}
			// The stored domain comes from preferences, while the row to update is still located
			// by user.domain below.
			updatedValues.put("domain", userPreferences.getDomain());
			updatedValues.put("lms_id", user.lms_id);
			updatedValues.put("name", user.name);

			if (UrlService.isUrl(user.domain)) {
				updatedValues.put("environment", "");
			} else {
				updatedValues.put("environment", userPreferences.getBaseEnvironmentUrl());
			}
			updatedValues.put("firstname", user.firstName);
			updatedValues.put("middleInitial", user.middleInitial);
			updatedValues.put("lastname", user.lastName);
			updatedValues.put("emailAddress", user.emailAddress);
			updatedValues.put("city", user.city);
			updatedValues.put("state", user.state);
			updatedValues.put("country", user.country);

			if (user.lmsName == null || user.lmsName.equals("")) {
				user.lmsName = "Sumtotal";
			}
			updatedValues.put("lmsName", user.lmsName);

			updatedValues.put("lmsVer", user.lmsVer);
			updatedValues.put("langSupport", user.langSupport);

			if (user.lmsLang == null || user.lmsLang.equals("")) {
				user.lmsLang = "en-us";
			}
			updatedValues.put("lmsLang", user.lmsLang);

			if (user.userLang == null || user.userLang.equals("")) {
				user.userLang = "en-us";
			}
			updatedValues.put("userLang", user.userLang);

			updatedValues.put("scorm", user.scorm);
			updatedValues.put("documents", user.documents);
			updatedValues.put("approvals", user.approvals);
			updatedValues.put("approvalNotes", user.approvalNotes);
			updatedValues.put("userAuthRequired", user.userAuthRequired);
			updatedValues.put("authenticationDuration", user.authenticationDuration);
			updatedValues.put("isApprover", user.isApprover);
			updatedValues.put("numApprovals", user.numApprovals);
			updatedValues.put("pushNotifications", user.pushNotifications);

			//Only update token if value is not null or ""
			if (user.token != null && !user.token.equals("")) {
				updatedValues.put("token", user.token);
			}

			// responseDate is always overwritten, with whatever DateFormatHelper.format returns
			// for the user's value.
			updatedValues.put("responseDate", DateFormatHelper.format(user.responseDate));

			if (UrlService.isUrl(user.domain)) {
				db.update("users", updatedValues, "userid=? and domain=?", new String[]{user.userId, user.domain});
			} else {
				db.update("users", updatedValues, "userid=? and domain=? and environment=?",
						new String[]{user.userId, user.domain, userPreferences.getBaseEnvironmentUrl()});
			}

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
