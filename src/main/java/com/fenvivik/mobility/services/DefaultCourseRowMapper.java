/*
 * Turns a cursor whose rows hold both course and registration columns into Registration objects.
 * Each Registration gets a new Course and the user given to the constructor. map reads from the
 * cursor's current position to its end, closes the cursor, and in all cases closes the database
 * passed in, so a caller must not use either afterwards.
 */
package com.fenvivik.mobility.services;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.GeoDateFormat;
import com.fenvivik.mobility.models.Course;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.models.User;

import java.util.ArrayList;
import java.util.List;

public class DefaultCourseRowMapper {

    /**
     * The same User instance is attached to every registration this mapper produces.
     */
    private User user;

    public DefaultCourseRowMapper(User user) {
        this.user = user;
    }

    /**
     * The database is closed in the finally block even when a row fails to map, but the cursor is
     * closed only when the loop finishes; an empty cursor gives an empty list.
     */
    public List<Registration> map(SQLiteDatabase db, Cursor cursor) {
        List<Registration> items = new ArrayList<Registration>();

        try {
            // moveToNext advances from the cursor's current position, so a fresh cursor, which
            // starts before the first row, has every row read.
            while (cursor.moveToNext()) {
                Course course = new Course();
                course.name = cursor.getString(cursor.getColumnIndex("name"));
                course.courseId = cursor.getString(cursor.getColumnIndex("courseId"));
                course.description = cursor.getString(cursor.getColumnIndex("description"));
                course.contentUrl = cursor.getString(cursor.getColumnIndex("contentUrl"));
                course.contentPath = cursor.getString(cursor.getColumnIndex("contentPath"));
                course.initialLaunchPage = cursor.getString(cursor.getColumnIndex("initialLaunchPage"));
                course.courseType = cursor.getString(cursor.getColumnIndex("courseType"));
                course.courseSubtype = cursor.getString(cursor.getColumnIndex("courseSubtype"));
                course.courseTracking = cursor.getString(cursor.getColumnIndex("courseTracking"));
                // Boolean flags are stored as integers: here any value above 0 is true, for
                // example 1 gives true and 0 gives false.
                course.courseNotifyOnDownload = (cursor.getInt(cursor.getColumnIndex("courseNotifyOnDownload")) > 0);
                course.courseCheckEligibility = (cursor.getInt(cursor.getColumnIndex("courseCheckEligibility")) > 0);
                course.docFilename = cursor.getString(cursor.getColumnIndex("docFilename"));
                course.dateAssigned = cursor.getString(cursor.getColumnIndex("dateAssigned"));

                Registration registration = new Registration();
                registration.status = cursor.getString(cursor.getColumnIndex("status"));
                registration.score = cursor.getDouble(cursor.getColumnIndex("score"));
                registration.totalTime = cursor.getFloat(cursor.getColumnIndex("totalTime"));
                registration.registrationId = cursor.getLong(cursor.getColumnIndex("registrationId"));
                // This column is named with an underscore, unlike the camel-case columns around
                // it.
                registration.suspendData = cursor.getString(cursor.getColumnIndex("suspend_data"));
                int needSynced = cursor.getInt(cursor.getColumnIndex("needsSynced"));
                // needsSynced counts any non-zero value as true.
                registration.needsSynced = needSynced != 0;
                registration.completionDate =  GeoDateFormat.parse(cursor.getString(cursor.getColumnIndex("completionDate")));

                registration.user = user;
                registration.course = course;

                items.add(registration);
            }
            cursor.close();

        } finally {
            // A null database is allowed and is simply not closed.
            if (db != null)
                db.close();
        }

        return items;
    }

}
