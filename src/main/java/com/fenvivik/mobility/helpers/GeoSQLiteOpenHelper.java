package com.fenvivik.mobility.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The repositories open the database and close it again on every call, from the UI thread and
 * from background threads at once. Each caller therefore gets its own reference to the one shared
 * connection, and its close() only gives that reference back, so one caller's close never closes
 * the database under another.
 */
public abstract class GeoSQLiteOpenHelper extends SQLiteOpenHelper {

	public GeoSQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = super.getWritableDatabase();
		database.acquireReference();
		return database;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase database = super.getReadableDatabase();
		database.acquireReference();
		return database;
	}
}
