/*
 * Gives an ImageView a pressed-state tint by applying a multiply color filter on touch down and
 * resetting it on release or cancel.
 */
package com.torronex.amenapp.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImgTouchEffect implements View.OnTouchListener{
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Tint the image while pressed, clear the tint on release or cancel
        ImageView imageView=(ImageView) v;
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            imageView.setColorFilter(Color.parseColor("#c2ebf9"), PorterDuff.Mode.MULTIPLY);
        }else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
            imageView.setColorFilter(0);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
