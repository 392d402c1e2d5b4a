/*
 * A view that paints a filled circle with an optional icon in its middle half. The nested Builder
 * sizes it to 56 dp square, pins it bottom-right of the activity's content frame and applies
 * colour, gravity and dp margins. It attaches the view to that frame only in create, and
 * hideFloatingActionButton detaches it again.
 */
package com.torronex.amenapp.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Round button floating over the activity's content (android.R.id.content).
 */
public class FloatingActionButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable drawable;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public void hideFloatingActionButton() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Radius is half the shorter side, so a non-square view still shows a whole circle centred
        // in it.
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
        if (drawable != null) {
            // For 56 dp at density 2 the view is 112 px wide, so the icon's bounds run from 28 to
            // 84 on each axis.
            drawable.setBounds(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
            drawable.draw(canvas);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final float density;
        private final FrameLayout.LayoutParams params;
        private final FloatingActionButton button;

        public Builder(Activity activity) {
            this.activity = activity;
            density = activity.getResources().getDisplayMetrics().density;
            params = new FrameLayout.LayoutParams((int) (56 * density), (int) (56 * density), Gravity.BOTTOM | Gravity.RIGHT);
            button = new FloatingActionButton(activity);
        }

        public Builder withDrawable(Drawable drawable) {
            button.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            button.paint.setColor(color);
            return this;
        }

        public Builder withGravity(int gravity) {
            params.gravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            // Margins are given in dp like the size and truncated by the casts, so 3 dp at density
            // 1.5 becomes 4 px.
            params.setMargins((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
            return this;
        }

        public FloatingActionButton create() {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
