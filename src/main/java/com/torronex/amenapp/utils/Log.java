/*
 * Logs at error level and turns any object, null included, into text.
 */
package com.torronex.amenapp.utils;

public class Log {
    public static void e(String tag, Object msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
