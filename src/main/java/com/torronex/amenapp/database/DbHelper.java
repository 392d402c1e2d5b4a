/*
 * Holds one shared database handle: init opens it through a DbAdapter, and isOpen and close act on
 * that handle.
 */
package com.torronex.amenapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbHelper {
    private static DbAdapter dbAdapter;
    private static SQLiteDatabase db;
    public static void init(Context ctx) {
        dbAdapter = new DbAdapter(ctx);
        db = dbAdapter.open();
        Log.e("OPEN","OPENDB"+db);
    }
    public static boolean isOpen() {
        // Returns false before init runs, since db starts out null.
        return db != null && db.isOpen();
    }
    public static void close() {
        // Any exception, including the one from calling close before init, is printed and not
        // thrown.
        try{
        dbAdapter.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
