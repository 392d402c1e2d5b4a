/*
 * Classifies a touch gesture as a swipe by measuring how far each move event lies from the down
 * point. A horizontal distance over 100 pixels is checked first; only if that fails is the
 * vertical distance checked. The detected direction is stored, so swipeDetected and getAction
 * report the result of the current gesture.
 */
package com.torronex.amenapp.custom;

import android.view.MotionEvent;
import android.view.View;

import com.torronex.amenapp.utils.Log;

/**
 * SWIPE DETECTION - OnTouchListener
 */
public class SwipeDetector implements View.OnTouchListener {
    private static final String logTag = "SwipeDetector";
    /**
     * Measured in pixels, because MotionEvent.getX and getY return pixel coordinates.
     */
    private static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    private Action mSwipeDetected = Action.None;

    public SwipeDetector() {
    }

    /**
     * The result stays set after the finger lifts, and is cleared only by the next ACTION_DOWN.
     */
    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    public enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /**
     * Listens for swipe events.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Each new gesture starts with no action, so a swipe from an earlier gesture is
                // not reported again.
                mSwipeDetected = Action.None;
                return false;
            }
            // Horizontal detection returns true and consumes the event. Vertical detection returns
            // false, so the view's own touch handling still gets vertical moves. A move under the
            // threshold on both axes also returns true.
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();
                // down minus current, so a negative value means the finger moved right or down.
                // For example, downX 50 and x 200 give -150, which is LR.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // Horizontal Swipe Detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        Log.e(logTag, "Swipe Left to Right");
                        mSwipeDetected = Action.LR;
                        return true;
                    } else if (deltaX > 0) {
                        Log.e(logTag, "Swipe Right to Left");
                        mSwipeDetected = Action.RL;
                        return true;
                    }
                } else

                    // Vertical Swipe Detection
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        // top or down
                        if (deltaY < 0) {
                            Log.e(logTag, "Swipe Top to Bottom");
                            mSwipeDetected = Action.TB;
                            return false;
                        } else if (deltaY > 0) {
                            Log.e(logTag, "Swipe Bottom to Top");
                            mSwipeDetected = Action.BT;
                            return false;
                        }
                    }
                // NO SWIPE was detected
                return true;
            }
        }

        // ACTION_UP and any other action return false and leave mSwipeDetected unchanged.
        return false;
    }
}
