/*
 * Stores per-user course registrations in the SQLite table "registrations" and reads them back as
 * Registration lists. Reads, updates and deletes are all scoped by a user id and a hashed domain,
 * so the same registration can exist separately per domain. Each method opens its own database
 * handle from the injected context. Write paths close it in finally, while read paths pass the
 * open handle and cursor on to DefaultCourseRowMapper. Sync state lives in the needsSynced column,
 * which SyncService reads and rewrites.
 */
package com.fenvivik.mobility.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.GeoDateFormat;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.Course;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;

import java.util.ArrayList;
import java.util.List;

public class RegistrationRepository {

	@Inject
	public DatabaseContext context;
	
	private static final String TAG = "RegistrationRepository";
	
	/**
	 * Flattens the course fields and the registration state into one row. userId comes from the
	 * registration's user, but hashedDomain comes from the global current user. The row id
	 * returned by insert is written back to course.id, and it is -1 if SQLite rejects the row.
	 */
	public void save(final Registration registration) {
		User user = Globals.getCurrentUser();
		SQLiteDatabase db = context.getWritableDatabase();
		try {
			Course course = registration.course;
			ContentValues initialValues = new ContentValues();
			initialValues.put("name", course.name);
			initialValues.put("courseId", course.courseId);
			initialValues.put("description", course.description);
			initialValues.put("contentUrl", course.contentUrl);
			initialValues.put("contentPath", course.contentPath);
			initialValues.put("initialLaunchPage", course.initialLaunchPage);
			initialValues.put("courseType", course.courseType);
			initialValues.put("courseSubtype", course.courseSubtype);
			initialValues.put("courseTracking", course.courseTracking);
			initialValues.put("courseNotifyOnDownload", course.courseNotifyOnDownload);
			initialValues.put("courseCheckEligibility", course.courseCheckEligibility);
			initialValues.put("docFilename", course.docFilename);
			initialValues.put("dateAssigned", course.dateAssigned);
			initialValues.put("userId", registration.user.userId);
			initialValues.put("status", registration.status);
			initialValues.put("score", registration.score);
			initialValues.put("needsSynced", registration.needsSynced);
			initialValues.put("registrationId", registration.registrationId);
			initialValues.put("hashedDomain", user.hashedDomain());

			course.id = db.insert("registrations", null, initialValues);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Returns the current user's rows sorted case-insensitively by name, with the raw name
	 * breaking ties, so "apple" and "Apple" sit together in a fixed order. If the query throws,
	 * the handle is closed here and an empty list is returned. On success, the still-open handle
	 * goes to the mapper along with the cursor.
	 */
	public List<Registration> getRegistrations() {
		User user = Globals.getCurrentUser();
		SQLiteDatabase db = context.getReadableDatabase();
		Cursor cursor;
		try {
			cursor = db.rawQuery("select * from registrations where userid = ? and hashedDomain = ? order by upper(name), name", new String[] { user.userId, user.hashedDomain() });
		} catch(Exception e) {
			Logx.e(TAG, "Exception", e);
			if (db != null) {
				db.close();
			}
			return new ArrayList<Registration>();
		}
		return new DefaultCourseRowMapper(user).map(db,cursor);
	}

	/**
	 * Error handling matches getRegistrations. The needsSynced boolean written by save and
	 * updateRegistration is stored by SQLite as an integer, hence the string "1" argument.
	 */
	public List<Registration> getRegistrationsToBeSynced() {
		User user = Globals.getCurrentUser();
		SQLiteDatabase db = context.getReadableDatabase();
		Cursor cursor;
		try {
			// needsSynced is matched as 1, for the current user and hashed domain.
			cursor = db.rawQuery("select * from registrations where userid = ? and hashedDomain = ? and needsSynced = ?", new String[] { user.userId, user.hashedDomain(), "1" });
		} catch(Exception e) {
			Logx.e(TAG, "Exception", e);
			if (db != null) {
				db.close();
			}
			return new ArrayList<Registration>();
		}
		return new DefaultCourseRowMapper(user).map(db, cursor);
	}

	/**
	 * Rewrites only the progress fields, and the course details written by save are left as they
	 * were. The row is matched on registration id, the current user's hashed domain and the
	 * registration's own user id. If no row matches, nothing changes.
	 */
	public void updateRegistration(final Registration registration) {
		User user = Globals.getCurrentUser();
		SQLiteDatabase db = context.getWritableDatabase(); 
		try {

			ContentValues initialValues = new ContentValues();
			initialValues.put("status", registration.status);
			initialValues.put("score", registration.score);
			initialValues.put("totalTime", registration.totalTime);
			initialValues.put("needsSynced", registration.needsSynced);
			initialValues.put("suspend_data", registration.suspendData);
			initialValues.put("completionDate", GeoDateFormat.format(registration.completionDate));
			db.update("registrations", initialValues, "registrationId = ? and hashedDomain = ? and userId = ?", new String[] {registration.registrationId.toString(), user.hashedDomain(), registration.user.userId.toString()});

		} finally {
			if (db != null)
				db.close();
		}
	}
	
	public void deleteRegistration(Registration registration, User user) {
		SQLiteDatabase db = context.getWritableDatabase();
		try {
			// Unlike updateRegistration, the hashed domain here comes from the user argument, not
			// from the global current user.
			db.delete("registrations", "registrationId = ? and hashedDomain = ? and userId = ?", new String[] {registration.registrationId.toString(), user.hashedDomain(), registration.user.userId.toString()});
		} finally {
			if (db != null) 
			{
				db.close();
			}
		}

	}

	/**
	 * Checks the shared in-memory list, not the database, using a probe Registration that carries
	 * only the id. The answer therefore depends on how Registration defines equality.
	 */
	public static boolean courseIsDownloaded(final long id) {
		List<Registration> myCourses = ObservableList.getInstance();
		Registration reg = new Registration();
		reg.registrationId = id;
		return myCourses.contains(reg);
	}
}
