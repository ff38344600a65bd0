/*
 * Adds a hashedDomain text column to REGISTRATIONS, which BaseSchema creates; existing rows get
 * NULL there.
 */
package com.fenvivik.mobility.services.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.Logx;

public class AddDomainToRegistrationTable implements Migration {

    @Override
    public void apply(SQLiteDatabase db) {
        Logx.d("AddDomainToRegistrationTable", "apply(" + db.getPath() + ")");

        String sql = "ALTER TABLE REGISTRATIONS ADD COLUMN hashedDomain TEXT;";
        db.execSQL(sql);
    }
}
