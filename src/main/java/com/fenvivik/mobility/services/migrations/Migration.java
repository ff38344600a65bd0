/*
 * One ordered schema step, run against an open SQLite database.
 */
package com.fenvivik.mobility.services.migrations;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {

    void apply(SQLiteDatabase sqLiteDatabase);
}
