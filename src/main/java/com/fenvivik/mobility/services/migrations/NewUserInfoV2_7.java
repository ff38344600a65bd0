/*
 * Adds a real-valued totalTime column to REGISTRATIONS and sets it to -1.0 in every existing row.
 */
package com.fenvivik.mobility.services.migrations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.Logx;

public class NewUserInfoV2_7 implements Migration {

    @Override
    public void apply(SQLiteDatabase db) {
        Logx.d("NewUserInfoV2_7", "apply(" + db.getPath() + ")");
        editRegistrationsTableV2_7(db);
        setRegistrationDefaultsV2_7(db);
    }

    private void editRegistrationsTableV2_7(SQLiteDatabase db) {
        String sql = "ALTER TABLE REGISTRATIONS ADD COLUMN totalTime REAL;";
        db.execSQL(sql);
    }

    private void setRegistrationDefaultsV2_7(SQLiteDatabase db) {
        ContentValues updatedValues = new ContentValues();
        // Rows from before the upgrade get -1.0 rather than the NULL the ALTER leaves; this update
        // does not touch rows inserted later.
        updatedValues.put("totalTime", -1.0);
        db.update("registrations", updatedValues, null, null);
    }
}
