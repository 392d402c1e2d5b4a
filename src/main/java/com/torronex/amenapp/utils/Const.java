/*
 * Holds app-wide constants: intent extra keys, page sizes, request codes, language codes, playback
 * tags, gender codes and storage folders. The static block runs when the class is first used and
 * creates the "Churchs" folder on external storage, then its "web" and "Cache" subfolders.
 */
package com.torronex.amenapp.utils;

import android.os.Environment;

import java.io.File;

public class Const {

    public static final String EXTRA_DATA = "extraData";

    public static final String EXTRA_DATA1 = "extraData1";

    public static final int PAGE_SIZE_10 = 10;

    public static final int PAGE_SIZE_20 = 20;

    public static final int PAGE_SIZE_100 = 100;

    public static final int REQ_LOGIN = 1;

    public static final int REQ_BOOK = 2;

    public static final String LANG_ES = "es";

    public static final String LANG_EN = "en";

    public static final String LANG_IT = "it";

    public static final String LANG_FR = "fr";

    public static final String LANG_PT = "pt";

    /**
     * Declared before the static block, so it is already set when the block uses it.
     */
    public static final File ROOT_DIR = new File(Environment.getExternalStorageDirectory(), "Churchs");

    public static final File WEB_DIR;

    public static final File CACHE_DIR;

    public static final String TAG_PLAY = "p";

    public static final String TAG_STOP = "s";

    public static final String MALE = "M";

    public static final String FEMALE = "F";

    static {
        // The no-media marker is written only when the root folder is newly created.
        if(!ROOT_DIR.exists()) {
            ROOT_DIR.mkdirs();
            Utils.createNoMediaFile(ROOT_DIR);
        }
        // The final folders are assigned here, after the root exists, and each is created if it is
        // absent.
        WEB_DIR = new File(ROOT_DIR, "web");
        if(!WEB_DIR.exists()) {
            WEB_DIR.mkdirs();
        }
        CACHE_DIR = new File(ROOT_DIR, "Cache");
        if(!CACHE_DIR.exists()) {
            CACHE_DIR.mkdirs();
        }
    }
}
