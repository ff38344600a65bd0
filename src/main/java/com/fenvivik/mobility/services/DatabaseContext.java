/*
 * Singleton SQLite helper for the "maestro.db" database, whose version number is taken from the
 * MigrationRepository. A new database has all migrations applied in the order the repository lists
 * them. An upgrade applies only the list the repository returns for the old and new versions.
 * Which migrations run, and in what order, is therefore decided wholly by those repository lists.
 */
package com.fenvivik.mobility.services;

import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.fenvivik.mobility.helpers.GeoGuiceApplication;
import com.fenvivik.mobility.helpers.GeoSQLiteOpenHelper;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.services.migrations.Migration;
import com.fenvivik.mobility.services.migrations.MigrationRepository;

import java.util.List;

@Singleton
public class DatabaseContext extends GeoSQLiteOpenHelper {

    MigrationRepository migrationRepository;

    @Inject
    public DatabaseContext(MigrationRepository migrationRepository) {
        // The version passed to the helper is the repository's current version, so raising it is
        // what makes existing databases go through onUpgrade.
        super(GeoGuiceApplication.getContext(), "maestro.db", null, migrationRepository.getCurrentVersion());
        this.migrationRepository = migrationRepository;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Logx.d("DatabaseContext", "onCreate(" + database.getPath() + ")");

        List<Migration> migrations = migrationRepository.getAllMigrations();
        apply(migrations, database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logx.d("DatabaseContext", "onUpgrade(" + database.getPath() + ", " + oldVersion + ", " + newVersion + ")");

        List<Migration> migrations;
        migrations = migrationRepository.getMigrationsBetweenVersions(oldVersion, newVersion);
        apply(migrations, database);
    }

    /**
     * Runs the migrations one by one in list order against the given database; an empty list only
     * logs a count of 0.
     */
    private void apply(List<Migration> migrations, SQLiteDatabase database){
        Logx.d("DatabaseContext", "apply : " + migrations.size() + " migrations");
        for(Migration migration : migrations) {
            migration.apply(database);
        }
    }
}
