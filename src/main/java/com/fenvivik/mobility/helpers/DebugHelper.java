/*
 * Builds a readable dump of rows from the local users and registrations tables and shows it in an
 * OK dialog, driven by a slash-separated command string. showTableInfo hands the string to
 * parseUsername, which picks a title, a parameterised SQL query with its arguments, whether to
 * print full records and, for single-record commands, a secondary query into the other table.
 * showTableInfo then runs the query, formats each row into one shared StringBuilder through
 * assembleUsersRecord or assembleRegistrationsRecord, and closes the cursor and database before
 * showing the dialog. Users rows keep a plain domain while registrations keep the value from
 * Sha1Helper.hash, so every link between the two tables hashes the user's domain first.
 */
package com.fenvivik.mobility.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvivik.mobility.services.DatabaseContext;

/**
 * Has only static methods and keeps no state between calls; showTableInfo gets its own database
 * handle and closes it before it returns.
 */
public class DebugHelper {
    /**
     * Shows nothing at all when parseUsername returns null, so an unrecognised table word is
     * silently ignored; otherwise a dialog is always shown, even if the query fails.
     */
    public static void showTableInfo(Context context, DatabaseContext dbContext, String username) {
        // The array positions are fixed by parseUsername's return order, and each cast below
        // depends on that order.
        Object[] results = parseUsername(username);
        if (results != null) {
            String title = (String) results[0];
            String query = (String) results[1];
            String[] selectionArgs = (String[]) results[2];
            Boolean fullRecord = (Boolean) results[3];
            String secondaryQuery = (String) results[4];
            StringBuilder s = new StringBuilder();
            // This handle is closed in the finally block, so the record helpers must finish all
            // their own queries on it before this method returns.
            SQLiteDatabase sqliteDB = dbContext.getReadableDatabase();
            Cursor c = null;
            try {
                // For table dumps selectionArgs may be null, which rawQuery accepts as having no
                // bound parameters.
                c = sqliteDB.rawQuery(query, selectionArgs);
                while (c.moveToNext()) {
                    // The titles set in parseUsername are "Users Table" and "User Record
                    // w/Registrations" (prefix "User") or "Registrations Table" and "Registration
                    // Record w/User" (prefix "Reg"), so this prefix test routes both the table
                    // dump and the single-record form to the right formatter.
                    if (title.startsWith("User")) {
                        s = assembleUsersRecord(s, sqliteDB, c, fullRecord);
                        // Only the single-record commands set a secondary query, so table dumps
                        // skip the join and print each row on its own.
                        if (secondaryQuery != null) {
                            String userId = c.getString(c.getColumnIndex("userid"));
                            // The user's plain domain is hashed here so it can be bound against
                            // the hashed domain stored in registrations rows.
                            String hashedDomain = Sha1Helper.hash(c.getString(c.getColumnIndex("domain")));
                            // This cursor is closed right after its loop, while the outer cursor c
                            // stays on the current user row.
                            Cursor registrationsCursor = sqliteDB.rawQuery(secondaryQuery, new String[]{userId, hashedDomain});
                            while (registrationsCursor.moveToNext()) {
                                s.append("\n**Associated Registration record:\n");
                                s = assembleRegistrationsRecord(s, sqliteDB, registrationsCursor, fullRecord);
                            }
                            registrationsCursor.close();
                            s.append("\n");
                        }
                    } else if (title.startsWith("Reg")) {
                        s = assembleRegistrationsRecord(s, sqliteDB, c, fullRecord);
                        if (secondaryQuery != null) {
                            // Registrations already store the hashed domain, so it is read as-is
                            // and compared below instead of being bound into SQL.
                            String userId = c.getString(c.getColumnIndex("userId"));
                            String hashedDomain = c.getString(c.getColumnIndex("hashedDomain"));
                            // Only the userid is bound because users rows hold the plain domain;
                            // for example, two users sharing a userid but with different domains
                            // both come back, and the loop keeps only the one whose hashed domain
                            // matches.
                            Cursor usersCursor = sqliteDB.rawQuery(secondaryQuery, new String[]{userId});
                            while (usersCursor.moveToNext()) {
                                String compareHash = Sha1Helper.hash(usersCursor.getString(usersCursor.getColumnIndex("domain")));
                                if (hashedDomain.equals(compareHash)) {
                                    s.append("\n**Associated User record:\n");
                                    s = assembleUsersRecord(s, sqliteDB, usersCursor, fullRecord);
                                }
                            }
                            usersCursor.close();
                            s.append("\n");
                        }
                    }
                    // Adds a blank line after every primary row, so records are separated in the
                    // dialog whether or not a join was printed.
                    s.append("\n");
                }
            } catch(Exception e) {
                Logx.e("LoginActivity:showDebugInfo", e.getMessage());
            } finally {
                if(c != null)
                    c.close();
                if(sqliteDB != null)
                    sqliteDB.close();
            }
            // The assembled records contain passwords and tokens, so only the table name is logged
            Logx.d("DebugHelper", title);
            // Shown after the finally block, so the dialog never holds an open cursor or database.
            DialogHelper.getAlertDialogOK(context, title, s.toString()).show();
        }
    }

    // Turns a slash-separated debug command into {title, query, query args, full records flag, secondary query};
    // returns null when the table part is not recognised.
    private static Object[] parseUsername(String username) {
        // These defaults are what a recognised table word returns when none of its sub-options
        // match; fullRecord stays false and secondaryQuery stays null unless a branch sets them.
        String query = "";
        String[] selectionArgs = new String[]{};
        String secondaryQuery = null;
        Boolean fullRecord = false;
        String title;
        // Only the second part is read as the table word, so anything before the first slash is
        // ignored; for example "/users/5" splits into "", "users" and "5".
        String[] tokens = username.split("/");
        // Table words are matched case-insensitively, as are the "full", "userid" and "name"
        // options further down.
        if (tokens[1].equalsIgnoreCase("users")) {
            title = "Users Table";
            // An all-digit third part selects one row by its primary key and always prints the
            // full record.
            if (tokens.length > 2 && tokens[2].matches("\\d+")) {
                query = "select * from users where id = ?";
                selectionArgs = new String[]{tokens[2]};
                fullRecord = true;
            } else if (tokens.length > 2 && tokens[2].equalsIgnoreCase("full")) {
                query = "select * from users";
                // Setting selectionArgs to null tells rawQuery that this query has no bound
                // parameters.
                selectionArgs = null;
                fullRecord = true;
            } else if (tokens.length > 2 && tokens[2].equalsIgnoreCase("userid")) {
                // After "userid", a fourth part of "full" means all rows in full, any other fourth
                // part is taken as the userid to filter by, and a fifth part of "full" then adds
                // full detail; for example "/users/userid/abc/full" selects userid "abc" in full.
                if (tokens.length > 3 && tokens[3].equalsIgnoreCase("full")) {
                    query = "select * from users order by userid, domain";
                    selectionArgs = null;
                    fullRecord = true;
                } else if (tokens.length > 3) {
                    query = "select * from users where userid = ? order by userid, domain";
                    selectionArgs = new String[]{tokens[3]};
                    if (tokens.length > 4 && tokens[4].equalsIgnoreCase("full"))
                        fullRecord = true;
                } else {
                    query = "select * from users order by userid, domain";
                    selectionArgs = null;
                }
            } else {
                query = "select * from users";
                selectionArgs = null;
            }
        } else if (tokens[1].equalsIgnoreCase("user")) {
            // Only an all-digit third part sets the queries here; "full" as the fourth part widens
            // both the user and its joined registrations.
            title = "User Record w/Registrations";
            if (tokens.length > 2 && tokens[2].matches("\\d+")) {
                query = "select * from users where id = ?";
                selectionArgs = new String[]{tokens[2]};
                // Bound by showTableInfo with the user's userid and the hash of its domain, in
                // that order.
                secondaryQuery = "select * from registrations where userId = ? and hashedDomain = ?";
                if (tokens.length > 3 && tokens[3].equalsIgnoreCase("full"))
                    fullRecord = true;
            }
        } else if (tokens[1].equalsIgnoreCase("regs") || tokens[1].equalsIgnoreCase("registrations")) {
            // Both "regs" and "registrations" lead here with the same options as the users branch,
            // plus a "name" search.
            title = "Registrations Table";
            if (tokens.length > 2 && tokens[2].matches("\\d+")) {
                query = "select * from registrations where id = ?";
                selectionArgs = new String[]{tokens[2]};
                fullRecord = true;
            } else if (tokens.length > 2 && tokens[2].equalsIgnoreCase("full")) {
                query = "select * from registrations";
                selectionArgs = null;
                fullRecord = true;
            } else if (tokens.length > 2 && tokens[2].equalsIgnoreCase("userid")) {
                if (tokens.length > 3 && tokens[3].equalsIgnoreCase("full")) {
                    query = "select * from registrations order by userid, hashedDomain";
                    selectionArgs = null;
                    fullRecord = true;
                } else if (tokens.length > 3) {
                    query = "select * from registrations where userid = ? order by hashedDomain";
                    selectionArgs = new String[]{tokens[3]};
                    if (tokens.length > 4 && tokens[4].equalsIgnoreCase("full"))
                        fullRecord = true;
                } else {
                    query = "select * from registrations order by userid, hashedDomain";
                    selectionArgs = null;
                }
            } else if (tokens.length > 2 && tokens[2].equalsIgnoreCase("name")) {
                if (tokens.length > 3 && tokens[3].equalsIgnoreCase("full")) {
                    query = "select * from registrations order by name";
                    selectionArgs = null;
                    fullRecord = true;
                } else if (tokens.length > 3) {
                    query = "select * from registrations where name like ? order by name";
                    selectionArgs = new String[]{"%" + tokens[3] + "%"};
                    if (tokens.length > 4 && tokens[4].equalsIgnoreCase("full"))
                        fullRecord = true;
                } else {
                    query = "select * from registrations order by name";
                    selectionArgs = null;
                }
            } else {
                query = "select * from registrations";
                selectionArgs = null;
            }
        } else if (tokens[1].equalsIgnoreCase("reg")) {
            // Like the "user" command but reversed: one registration by id, with its matching user
            // printed after it.
            title = "Registration Record w/User";
            if (tokens.length > 2 && tokens[2].matches("\\d+")) {
                query = "select * from registrations where id = ?";
                selectionArgs = new String[]{tokens[2]};
                // Filters on userid alone; showTableInfo then keeps only the user rows whose
                // hashed domain equals the registration's hashedDomain.
                secondaryQuery = "select * from users where userid = ?";
                if (tokens.length > 3 && tokens[3].equalsIgnoreCase("full"))
                    fullRecord = true;
            }
        } else {
            // Any other table word returns null, and showTableInfo then shows nothing.
            return null;
        }
        // The order here must match the casts at the top of showTableInfo.
        return new Object[]{title, query, selectionArgs, fullRecord, secondaryQuery};
    }

    /**
     * Appends one users row at the cursor's current position to s and returns the same builder; it
     * never moves the cursor, so the caller's loop controls iteration.
     */
    private static StringBuilder assembleUsersRecord(StringBuilder s, SQLiteDatabase sqliteDB, Cursor c, Boolean fullRecord) {
        int index;
        // These first five fields are printed for every row, full or not, and use getColumnIndex
        // without the null placeholder.
        s.append("[User id: " + c.getInt(c.getColumnIndex("id")) + "]\n");
        s.append("- userid: \"" + c.getString(c.getColumnIndex("userid")) + "\"\n");
        s.append("- domain: \"" + c.getString(c.getColumnIndex("domain")) + "\"\n");
        s.append("- environment: \"" + c.getString(c.getColumnIndex("environment")) + "\"\n");
        s.append("- password: \"" + c.getString(c.getColumnIndex("password")) + "\"\n");
        if (fullRecord) {
            s.append("- lms_id: \"");
            // Each full-record field looks up its column with getColumnIndexOrThrow, so a missing
            // column throws and stops the whole dump through the caller's catch.
            index = c.getColumnIndexOrThrow("lms_id");
            // A NULL column is shown as <null> inside the quotes, so it can be told apart from an
            // empty string, which shows as "".
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- name: \"");
            index = c.getColumnIndexOrThrow("name");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- firstName: \"");
            index = c.getColumnIndexOrThrow("firstName");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- middleInitial: \"");
            index = c.getColumnIndexOrThrow("middleInitial");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- lastName: \"");
            index = c.getColumnIndexOrThrow("lastName");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- emailAddress: \"");
            index = c.getColumnIndexOrThrow("emailAddress");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- city: \"");
            index = c.getColumnIndexOrThrow("city");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- state: \"");
            index = c.getColumnIndexOrThrow("state");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- country: \"");
            index = c.getColumnIndexOrThrow("country");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- userLang: \"");
            index = c.getColumnIndexOrThrow("userLang");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- registrations.count: \"");
            // Runs a nested query on the same open database to count this user's registrations,
            // matching userid and the hashed domain the same way the "user" command does.
            Cursor registrationsCursor = sqliteDB.rawQuery("select * from registrations where userid = ? and hashedDomain = ? order by upper(name), name",
                    new String[]{c.getString(c.getColumnIndex("userid")), Sha1Helper.hash(c.getString(c.getColumnIndex("domain")))});
            // Only the row count is used; the cursor is closed straight away without reading any
            // rows.
            s.append(registrationsCursor.getCount());
            registrationsCursor.close();
            s.append("\"\n");
            s.append("- token: \"");
            index = c.getColumnIndexOrThrow("token");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- responseDate: \"");
            index = c.getColumnIndexOrThrow("responseDate");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");

            // Section headers only group the output; they add no data and are printed only in full
            // mode.
            s.append("LMS INFO\n");
            s.append("- lmsName: \"");
            index = c.getColumnIndexOrThrow("lmsName");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- lmsVer: \"");
            index = c.getColumnIndexOrThrow("lmsVer");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- langSupport: \"");
            index = c.getColumnIndexOrThrow("langSupport");
            // Flag columns are stored as integers, and any value above zero prints as true, so 1
            // gives "true" and 0 gives "false".
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- lmsLang: \"");
            index = c.getColumnIndexOrThrow("lmsLang");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- scorm: \"");
            index = c.getColumnIndexOrThrow("scorm");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- documents: \"");
            index = c.getColumnIndexOrThrow("documents");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- approvals: \"");
            index = c.getColumnIndexOrThrow("approvals");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- approvalNotes: \"");
            index = c.getColumnIndexOrThrow("approvalNotes");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- userAuthRequired: \"");
            index = c.getColumnIndexOrThrow("userAuthRequired");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- authenticationDuration: \"");
            index = c.getColumnIndexOrThrow("authenticationDuration");
            // Numeric fields such as this duration, numApprovals and pushNotifications are printed
            // as raw integers, not as true/false.
            if (!c.isNull(index))
                s.append(c.getInt(index));
            else
                s.append("<null>");
            s.append("\"\n");

            s.append("USER PRIVILEGES\n");
            s.append("- isApprover: \"");
            index = c.getColumnIndexOrThrow("isApprover");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- numApprovals: \"");
            index = c.getColumnIndexOrThrow("numApprovals");
            if (!c.isNull(index))
                s.append(c.getInt(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- pushNotifications: \"");
            index = c.getColumnIndexOrThrow("pushNotifications");
            if (!c.isNull(index))
                s.append(c.getInt(index));
            else
                s.append("<null>");
            s.append("\"\n");
        }
        // Returns the builder it was given, so the caller's reassignment keeps pointing at the
        // same text.
        return s;
    }

    /**
     * Appends one registrations row to s, mixing fields always printed with three groups printed
     * only in full mode, so the output keeps the same field order either way.
     */
    private static StringBuilder assembleRegistrationsRecord(StringBuilder s, SQLiteDatabase sqliteDB, Cursor c, Boolean fullRecord) {
        int index;
        // The id uses getColumnIndex, while every later field uses getColumnIndexOrThrow with the
        // <null> placeholder.
        s.append("[Reg id: " + c.getInt(c.getColumnIndex("id")) + "]\n");
        s.append("- userId: \"");
        index = c.getColumnIndexOrThrow("userId");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- hashedDomain: \"");
        index = c.getColumnIndexOrThrow("hashedDomain");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- registrationId: \"");
        // registrationId and courseId are read as integers; a non-numeric stored value comes back
        // through SQLite's usual conversion.
        index = c.getColumnIndexOrThrow("registrationId");
        if (!c.isNull(index))
            s.append(c.getInt(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- courseId: \"");
        index = c.getColumnIndexOrThrow("courseId");
        if (!c.isNull(index))
            s.append(c.getInt(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- name: \"");
        index = c.getColumnIndexOrThrow("name");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- description: \"");
        index = c.getColumnIndexOrThrow("description");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- courseType: \"");
        index = c.getColumnIndexOrThrow("courseType");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- courseSubtype: \"");
        index = c.getColumnIndexOrThrow("courseSubtype");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        // First full-mode group: tracking, the two flag columns and the content URL sit between
        // courseSubtype and docFilename.
        if (fullRecord) {
            s.append("- courseTracking: \"");
            index = c.getColumnIndexOrThrow("courseTracking");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- courseNotifyOnDownload: \"");
            index = c.getColumnIndexOrThrow("courseNotifyOnDownload");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- courseCheckEligibility: \"");
            index = c.getColumnIndexOrThrow("courseCheckEligibility");
            if (!c.isNull(index))
                s.append(c.getInt(index) > 0 ? "true" : "false");
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- contentUrl: \"");
            index = c.getColumnIndexOrThrow("contentUrl");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
        }
        // docFilename and dateAssigned print in both modes, between the two full-mode groups.
        s.append("- docFilename: \"");
        index = c.getColumnIndexOrThrow("docFilename");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        s.append("- dateAssigned: \"");
        index = c.getColumnIndexOrThrow("dateAssigned");
        if (!c.isNull(index))
            s.append(c.getString(index));
        else
            s.append("<null>");
        s.append("\"\n");
        // Second full-mode group: progress fields that a short listing leaves out.
        if (fullRecord) {
            s.append("- status: \"");
            index = c.getColumnIndexOrThrow("status");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- score: \"");
            index = c.getColumnIndexOrThrow("score");
            if (!c.isNull(index))
                s.append(c.getInt(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- completionDate: \"");
            index = c.getColumnIndexOrThrow("completionDate");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- totalTime: \"");
            index = c.getColumnIndexOrThrow("totalTime");
            // totalTime is the only field read as a float, so it prints with a decimal point, for
            // example 12.5.
            if (!c.isNull(index))
                s.append(c.getFloat(index));
            else
                s.append("<null>");
            s.append("\"\n");
        }
        // needsSynced prints in both modes, so even a short listing shows which rows are pending
        // sync.
        s.append("- needsSynced: \"");
        index = c.getColumnIndexOrThrow("needsSynced");
        if (!c.isNull(index))
            s.append(c.getInt(index) > 0 ? "true" : "false");
        else
            s.append("<null>");
        s.append("\"\n");
        // Third full-mode group: local content location and the stored suspend_data, which can be
        // long and make the dialog text much larger.
        if (fullRecord) {
            s.append("- contentPath: \"");
            index = c.getColumnIndexOrThrow("contentPath");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- initialLaunchPage: \"");
            index = c.getColumnIndexOrThrow("initialLaunchPage");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
            s.append("- suspend_data: \"");
            index = c.getColumnIndexOrThrow("suspend_data");
            if (!c.isNull(index))
                s.append(c.getString(index));
            else
                s.append("<null>");
            s.append("\"\n");
        }
        // Returns the same builder so both formatters can be chained the same way from
        // showTableInfo.
        return s;
    }
}
