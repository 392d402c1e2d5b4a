/*
 * Opens the local SQLite file amen.db at schema version 1; create and upgrade do nothing, so no
 * tables are defined by this helper.
 */
package com.torronex.amenapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter extends SQLiteOpenHelper {

    public DbAdapter(Context ctx) {
        super(ctx, "amen.db", null, 1);
    }

    public SQLiteDatabase open() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
