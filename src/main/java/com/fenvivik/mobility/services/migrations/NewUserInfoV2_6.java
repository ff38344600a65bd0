/*
 * Adds a push-notification flag to USERS and an assignment date to REGISTRATIONS, then sets them
 * to false and an empty string in every existing row.
 */
package com.fenvivik.mobility.services.migrations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.Logx;

public class NewUserInfoV2_6 implements Migration {

    @Override
    public void apply(SQLiteDatabase db) {
        Logx.d("NewUserInfoV2_6", "apply(" + db.getPath() + ")");
        // Both ALTERs run before either update, since each update writes a column that only the
        // matching ALTER creates.
        editUsersTableV2_6(db);
        editRegistrationsTableV2_6(db);
        setUserDefaultsV2_6(db);
        setRegistrationDefaultsV2_6(db);
    }

    private void editUsersTableV2_6(SQLiteDatabase db) {
        String sql = "ALTER TABLE USERS ADD COLUMN pushNotifications BOOLEAN;";
        db.execSQL(sql);
    }

    private void editRegistrationsTableV2_6(SQLiteDatabase db) {
        String sql = "ALTER TABLE REGISTRATIONS ADD COLUMN dateAssigned TEXT;";
        db.execSQL(sql);
    }

    private void setUserDefaultsV2_6(SQLiteDatabase db) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("pushNotifications", false);
        // Without this update, users stored before the upgrade would keep NULL in
        // pushNotifications.
        db.update("users", updatedValues, null, null);
    }

    private void setRegistrationDefaultsV2_6(SQLiteDatabase db) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("dateAssigned", "");
        db.update("registrations", updatedValues, null, null);
    }
}
