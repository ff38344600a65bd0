/*
 * Creates the initial USERS and REGISTRATIONS tables that every later migration alters. It assumes
 * neither table exists yet, since a plain CREATE TABLE fails otherwise.
 */
package com.fenvivik.mobility.services.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.helpers.Logx;

public class BaseSchema implements Migration {

    @Override
    public void apply(SQLiteDatabase sqLiteDatabase) {
        Logx.d("BaseSchema", "apply(" + sqLiteDatabase.getPath() + ")");
        createUserTable(sqLiteDatabase);
        createRegistrationTable(sqLiteDatabase);
    }

    /**
     * create users table in database
     */
    private void createUserTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted user rows.
        String sql = "CREATE TABLE USERS (id INTEGER PRIMARY KEY AUTOINCREMENT,userid TEXT,name"
                + " TEXT,domain TEXT,environment TEXT,password TEXT);";
        db.execSQL(sql);
    }

    /**
     * create registrations table in database
     */
    private void createRegistrationTable(SQLiteDatabase db) {
        // SQLite has no real BOOLEAN type, so needsSynced holds integer values under numeric
        // affinity.
        String sql = "CREATE TABLE REGISTRATIONS (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,"
                + "registrationId INTEGER,courseId TEXT,contentPath TEXT,initialLaunchPage TEXT,"
                + "userId TEXT,status TEXT,score REAL,needsSynced BOOLEAN,completionDate TEXT,"
                + "suspend_data TEXT,description TEXT);";
        db.execSQL(sql);
    }
}
