/*
 * Maps Profile objects to rows of the profile table and back through DBHelper. createProfile
 * inserts a row of defaults and takes its generated id, updateProfile writes every column of the
 * row matching profile.id, and getProfile rebuilds a Profile from one row. values is the single
 * list of columns written, so it and getProfile must change together whenever a column is added.
 */
package com.green.marmot.vpn.database;

import android.content.ContentValues;
import android.database.Cursor;

public class ProfileManager {
    private final DBHelper dbHelper;

    public ProfileManager(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Inserts a profile with the default values and returns it with the id the row got.
     */
    public Profile createProfile() {
        Profile profile = new Profile();
        // insert returns the new row id, or -1 on failure, which then becomes the profile's id;
        // the long is narrowed to int.
        profile.id = (int) dbHelper.getWritableDatabase().insert(DBHelper.TABLE, null, values(profile));
        return profile;
    }

    public boolean updateProfile(Profile profile) {
        // True only when a row with that id existed; an id with no row changes nothing and gives
        // false.
        return dbHelper.getWritableDatabase().update(DBHelper.TABLE, values(profile), "id = ?",
                new String[]{String.valueOf(profile.id)}) > 0;
    }

    /**
     * Null when no row has this id.
     */
    public Profile getProfile(int id) {
        // try-with-resources closes the cursor on every path, the early null return included.
        try (Cursor c = dbHelper.getReadableDatabase().query(DBHelper.TABLE, null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Profile p = new Profile();
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead
            // of reading a wrong index.
            p.id = c.getInt(c.getColumnIndexOrThrow("id"));
            p.name = c.getString(c.getColumnIndexOrThrow("name"));
            p.host = c.getString(c.getColumnIndexOrThrow("host"));
            p.localPort = c.getInt(c.getColumnIndexOrThrow("localPort"));
            p.remotePort = c.getInt(c.getColumnIndexOrThrow("remotePort"));
            p.password = c.getString(c.getColumnIndexOrThrow("password"));
            p.method = c.getString(c.getColumnIndexOrThrow("method"));
            p.route = c.getString(c.getColumnIndexOrThrow("route"));
            // Any nonzero integer reads as true, matching the 1 or 0 that values writes.
            p.proxyApps = c.getInt(c.getColumnIndexOrThrow("proxyApps")) != 0;
            p.byPass = c.getInt(c.getColumnIndexOrThrow("byPass")) != 0;
            p.individual = c.getString(c.getColumnIndexOrThrow("individual"));
            p.uid = c.getString(c.getColumnIndexOrThrow("uid"));
            p.multip = c.getString(c.getColumnIndexOrThrow("multip"));
            return p;
        }
    }

    private static ContentValues values(Profile p) {
        ContentValues v = new ContentValues();
        // id is left out, so inserts let SQLite assign it and updates never change it.
        v.put("name", p.name);
        v.put("host", p.host);
        v.put("localPort", p.localPort);
        v.put("remotePort", p.remotePort);
        v.put("password", p.password);
        v.put("method", p.method);
        v.put("route", p.route);
        v.put("proxyApps", p.proxyApps ? 1 : 0);
        v.put("byPass", p.byPass ? 1 : 0);
        v.put("individual", p.individual);
        v.put("uid", p.uid);
        v.put("multip", p.multip);
        return v;
    }
}
