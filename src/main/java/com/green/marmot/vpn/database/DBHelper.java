/*
 * Opens profile.db at schema version 1 and creates the one profile table, whose columns match
 * Profile's fields; ProfileManager reads and writes it by column name.
 */
package com.green.marmot.vpn.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String TABLE = "profile";

    public DBHelper(Context context) {
        super(context, "profile.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // proxyApps and byPass are stored as INTEGER 0 or 1; AUTOINCREMENT ids are never reused
        // after a row is deleted.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT,"
                + " localPort INTEGER, remotePort INTEGER, password TEXT, method TEXT, route TEXT,"
                + " proxyApps INTEGER, byPass INTEGER, individual TEXT, uid TEXT, multip TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so every saved profile is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
