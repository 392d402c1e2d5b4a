package com.torronex.amenapp.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * One instance can serve any number of views. Alpha returns to 1 on release or on cancel.
 */
public class TouchEffect implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dims the view while pressed; false lets the click go on
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.6f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1f);
        }
        return false;
    }
}
