/*
 * Toggles the delete button of a ListView row when a downward fling starts on that row. onFling
 * maps the gesture's first event to an adapter position, then to the visible child view. It
 * consumes the fling when that row exists and otherwise defers to the default handler.
 */
package com.torronex.amenapp.custom;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.torronex.amenapp.R;
import com.torronex.amenapp.utils.Log;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private ListView list;

	public MyGestureDetector(ListView list) {
		this.list = list;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.e("MyGestureDetector onFling()", "velX: " + velocityX + " - velY: " + velocityY);
		
		// Screen y grows downward, so only downward flings faster than 10 pixels per second reach
		// the toggle.
		if ((velocityY > 10)) {
			if (showDeleteButton(e1))
				return true;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	private boolean showDeleteButton(MotionEvent e1) {
		// Uses the first event, where the gesture began, and drops the fraction of its coordinates
		// when casting them to int.
		return showDeleteButton(list.pointToPosition((int) e1.getX(), (int) e1.getY()));
	}
	
	private boolean showDeleteButton(int pos) {
		// pointToPosition returns an adapter position, so the first visible position is taken off
		// to get the index among visible children. INVALID_POSITION gives null and so false.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		
		if (row != null) {
			ImageView btnDelete = row.findViewById(R.id.btnDelete_chatitem);
			if (btnDelete != null) {
				// A button that is GONE is not INVISIBLE, so it is set to INVISIBLE here.
				if (btnDelete.getVisibility() == View.INVISIBLE)
					btnDelete.setVisibility(View.VISIBLE);
				else
					btnDelete.setVisibility(View.INVISIBLE);
			}
			// Returns true whenever the row exists, even when it has no delete button, so such a
			// fling is still consumed.
			return true;
		}
		return false;
	}
}
