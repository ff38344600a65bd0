package com.fenvivik.mobility.services.migrations;

import com.fenvivik.mobility.helpers.Logx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All future migrations must be added to the List contructed below
 * <p><p>
 * Order is important!
 */
public class MigrationRepository  {

    /**
     * Index i upgrades from version i to i+1. Append only, because reordering or removing entries
     * shifts every version number.
     */
    private List<Migration> migrations = Arrays.asList(
            new BaseSchema(),
            new AddDomainToRegistrationTable(),
            new NewUserInfoV2(),
            new NewUserInfoV2_5(),
            new NewUserInfoV2_6(),
            new NewUserInfoV2_7()
    );

    /**
     * retrieve latest version for database schema
     */
    public int getCurrentVersion() {
        // The version is the list size, so six entries give version 6.
        Logx.d("MigrationRepository", "db getCurrentVersion() = " + migrations.size());
        return migrations.size();
    }

    /**
     * Retrieves all Migration instances
     *
     * @return List of  Migration instances ordered by oldest to newest.
     */
    public List<Migration> getAllMigrations() {
        return migrations;
    }

    /**
     * Retrieves all Migration instances between oldVersion, and newVersion
     *
     * @param oldVersion The old version of the SQLite DB
     * @param newVersion The new version of the DB
     * @return List of all Migration classes
     */
    public List<Migration> getMigrationsBetweenVersions(int oldVersion, int newVersion) {
        Logx.d("MigrationRepository", "getMigrationsBetweenVersions oldVersion = " + oldVersion + "newVersion = " + newVersion);
        List<Migration> migrations = new ArrayList<>();
        // oldVersion is inclusive and newVersion exclusive, so 2 to 6 returns indexes 2 to 5. If
        // oldVersion >= newVersion the list is empty. A newVersion above the size throws
        // IndexOutOfBoundsException.
        for (int x = oldVersion; x < newVersion; x ++) {
            migrations.add(this.migrations.get(x));
        }
        return migrations;
    }
}
