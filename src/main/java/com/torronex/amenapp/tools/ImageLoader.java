/*
 * Holds a map from string keys to bitmaps, wrapped by Collections.synchronizedMap so single calls
 * from several threads don't corrupt it; clear empties it.
 */
package com.torronex.amenapp.tools;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of the lists' images.
 */
public class ImageLoader {
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<>());

    public ImageLoader(Context context, int stubId, int reqWidth, int reqHeight) {
    }

    public void clear() {
        memoryCache.clear();
    }
}
