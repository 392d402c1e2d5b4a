package com.torronex.amenapp.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Commons {

    public static int getTodayMonth() {
        // Calendar months start at 0, so one is added and January gives 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * Hoy en formato yyyy-MM-dd.
     */
    public static String getToday() {
        // Locale.US keeps Western digits whatever the device language is, so the text stays the
        // same across devices.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Current date and time, fit for a file name.
     */
    public static String getTodayTxt() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * A server date (yyyy-MM-dd HH:mm:ss) in milliseconds; 0 when it cannot be read.
     */
    public static long dateTimeToMillis(String dateTime) {
        try {
            // The date is read in the device's time zone. A null value or any other format gives
            // 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
