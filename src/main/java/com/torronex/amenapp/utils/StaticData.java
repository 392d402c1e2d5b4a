package com.torronex.amenapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torronex.amenapp.R;

/**
 * The application context and shared preferences; init before any web request.
 */
public class StaticData {
    public static SharedPreferences pref;
    static Context context;

    public static void init(Context ctx) {
        // Only the application context is kept, so the static field never holds an activity.
        context = ctx.getApplicationContext();
        pref = context.getSharedPreferences("amen", Context.MODE_PRIVATE);
    }

    /**
     * This fails before init, because context is still null then.
     */
    public static String getErrorMessage() {
        return context.getString(R.string.err_unexpect);
    }
}
