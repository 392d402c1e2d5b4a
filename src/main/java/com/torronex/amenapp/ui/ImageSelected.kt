/*
 * Callback through which ImageHandler delivers each decoded photo as a Bitmap.
 */
package com.torronex.amenapp.ui

import android.graphics.Bitmap

interface ImageSelected {

    fun onBitmapSelected(bitmap: Bitmap)
}
