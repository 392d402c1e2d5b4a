/*
 * Prepares bitmaps for upload and display: downscaling, JPEG-to-base64 encoding and scaled
 * placeholders from resources.
 */
package com.torronex.amenapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
    private static final int MAX_SIZE = 1024;

    /**
     * Shrinks the image so that its longest side is at most MAX_SIZE.
     */
    public static Bitmap compressImage(Bitmap bm) {
        // For 3000 x 2000 the scale is about 0.3413, giving 1024 x 683; an image already within
        // 1024 comes back as the same object.
        float scale = (float) MAX_SIZE / Math.max(bm.getWidth(), bm.getHeight());
        if (scale >= 1) return bm;
        return Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
    }

    public static String encodeTobase64(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // NO_WRAP keeps the base64 text on one line without line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap getPlaceHolderImage(int resId, int width, int height) {
        Bitmap bm = BitmapFactory.decodeResource(StaticData.context.getResources(), resId);
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }
}
