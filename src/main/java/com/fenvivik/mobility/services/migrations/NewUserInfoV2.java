/*
 * Upgrades the schema by adding user-profile and feature columns to USERS and course metadata
 * columns to REGISTRATIONS, then writes default values into every existing row. The columns must
 * be added before the updates run, because update fails on unknown column names. Together the two
 * steps keep old rows from being left with NULL in the new fields.
 */
package com.fenvivik.mobility.services.migrations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.Logx;

public class NewUserInfoV2 implements Migration {

    @Override
    public void apply(SQLiteDatabase db) {
        Logx.d("NewUserInfoV2", "apply(" + db.getPath() + ")");
        editUsersTableV2(db);
        editRegistrationsTableV2(db);
        setUserDefaultsV2(db);
        setRegistrationDefaultsV2(db);
    }

    /**
     * SQLite adds only one column per ALTER TABLE statement, so each addition is a separate call.
     * Running this twice fails on the first column that already exists.
     */
    private void editUsersTableV2(SQLiteDatabase db) {
        String sql = "ALTER TABLE USERS ADD COLUMN lms_id TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN firstName TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN middleInitial TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN lastName TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN emailAddress TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN city TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN state TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN country TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN lmsName TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN lmsVer TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN langSupport BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN lmsLang TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN userLang TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN scorm BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN documents BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN approvals BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN approvalNotes BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN isApprover BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN numApprovals INTEGER;";
        db.execSQL(sql);
    }

    /**
     * Course metadata columns for registrations, added one per statement like the user columns.
     */
    private void editRegistrationsTableV2(SQLiteDatabase db) {
        String sql = "ALTER TABLE REGISTRATIONS ADD COLUMN contentUrl TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE REGISTRATIONS ADD COLUMN courseType TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE REGISTRATIONS ADD COLUMN courseSubtype TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE REGISTRATIONS ADD COLUMN courseTracking TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE REGISTRATIONS ADD COLUMN courseNotifyOnDownload BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE REGISTRATIONS ADD COLUMN courseCheckEligibility BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE REGISTRATIONS ADD COLUMN docFilename TEXT;";
        db.execSQL(sql);
    }

    /**
     * Keys such as firstname and lastname match the firstName and lastName columns because SQLite
     * column names are case-insensitive, as are the lowercase table names passed to update.
     */
    private void setUserDefaultsV2(SQLiteDatabase db) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("lms_id", "");
        updatedValues.put("firstname", "");
        updatedValues.put("middleInitial", "");
        updatedValues.put("lastname", "");
        updatedValues.put("emailAddress", "");
        updatedValues.put("city", "");
        updatedValues.put("state", "");
        updatedValues.put("country", "");
        // Existing users get a fixed LMS name and English language codes.
        updatedValues.put("lmsName", "SumTotal");
        updatedValues.put("lmsVer", "");
        // Android binds Java booleans as 1 or 0, which is what these BOOLEAN columns end up
        // holding.
        updatedValues.put("langSupport", false);
        updatedValues.put("lmsLang", "en-us");
        updatedValues.put("userLang", "en-us");
        updatedValues.put("scorm", false);
        updatedValues.put("documents", false);
        updatedValues.put("approvals", false);
        updatedValues.put("approvalNotes", false);
        updatedValues.put("isApprover", false);
        updatedValues.put("numApprovals", 0);
        // A null where clause updates every row, so all users present before the upgrade get these
        // defaults; rows inserted later are not touched.
        db.update("users", updatedValues, null, null);
    }

    private void setRegistrationDefaultsV2(SQLiteDatabase db) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("contentUrl", "");
        // Existing registrations are given a fixed course type and tracked status rather than
        // NULL.
        updatedValues.put("courseType", "Mobile Course");
        updatedValues.put("courseSubtype", "");
        updatedValues.put("courseTracking", "tracked");
        updatedValues.put("courseNotifyOnDownload", false);
        updatedValues.put("courseCheckEligibility", false);
        updatedValues.put("docFilename", "");

        // Again this applies to every registration row already in the table.
        db.update("registrations", updatedValues, null, null);
    }
}
