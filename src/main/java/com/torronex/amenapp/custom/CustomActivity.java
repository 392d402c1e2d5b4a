/*
 * Base activity that writes itself into a static field when created and on every resume, so static
 * helpers such as the progress dialog reach the activity most recently brought to the front. It
 * can also swap the action bar title for a centred white text view.
 */
package com.torronex.amenapp.custom;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torronex.amenapp.R;

/**
 * Base of the activities that host fragments: keeps the current activity in THIS and centres the title.
 */
public class CustomActivity extends FragmentActivity {
    public static CustomActivity THIS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        THIS = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needed when returning to an earlier activity: onCreate does not run again there, so
        // without this THIS would keep naming the activity just left.
        THIS = this;
    }

    /**
     * Creates and shows a spinner dialog on THIS; msgResId -1 means no text.
     */
    public static ProgressDialog showProgressDia(int msgResId) {
        ProgressDialog dialog = new ProgressDialog(THIS, R.style.MyTheme);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (msgResId != -1) dialog.setMessage(THIS.getString(msgResId));
        dialog.show();
        return dialog;
    }

    public void setCenterTitle(String title, boolean showBack) {
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(18f);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.white));
        // Replaces all display options with custom view only, which hides the standard title; the
        // up arrow is added back afterwards only when showBack is true.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(tv);
        getActionBar().setDisplayHomeAsUpEnabled(showBack);
    }
}
