/*
 * Adds authentication columns (required flag, duration, token, response date) to USERS and fills
 * them in for existing rows.
 */
package com.fenvivik.mobility.services.migrations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.Logx;

public class NewUserInfoV2_5 implements Migration {

    @Override
    public void apply(SQLiteDatabase db) {
        Logx.d("NewUserInfoV2_5", "apply(" + db.getPath() + ")");
        // Columns come first, then defaults, since the update names the new columns.
        editUsersTableV2_5(db);
        setUserDefaultsV2_5(db);
    }

    private void editUsersTableV2_5(SQLiteDatabase db) {
        String sql = "ALTER TABLE USERS ADD COLUMN userAuthRequired BOOLEAN;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN authenticationDuration INTEGER;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN token TEXT;";
        db.execSQL(sql);
        sql = "ALTER TABLE USERS ADD COLUMN responseDate TEXT;";
        db.execSQL(sql);
    }

    private void setUserDefaultsV2_5(SQLiteDatabase db) {
        ContentValues updatedValues = new ContentValues();
        // Every user already stored is marked as requiring authentication, with a zero duration,
        // an empty token and no response date.
        updatedValues.put("userAuthRequired", true);
        updatedValues.put("authenticationDuration", 0);
        updatedValues.put("token", "");
        updatedValues.put("responseDate", "");
        // The null where clause covers all rows.
        db.update("users", updatedValues, null, null);
    }
}
