/*
 * Base fragment that takes its hosting activity as a CustomActivity when its view is created and
 * ignores every click, leaving layouts and click handling to subclasses.
 */
package com.torronex.amenapp.custom;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torronex.amenapp.tools.ImageLoader;

/**
 * Base of the fragments: parent is the activity that hosts them.
 */
public class CustomFragment extends Fragment implements View.OnClickListener {
    protected CustomActivity parent;
    protected ImageLoader loader;
    protected Bitmap bmNoImg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires every host activity to extend CustomActivity; any other host throws
        // ClassCastException here.
        parent = (CustomActivity) getActivity();
        return null;
    }

    public Bundle getArg() {
        return getArguments();
    }

    public void setArg(Bundle arg) {
        setArguments(arg);
    }

    @Override
    public void onClick(View v) {
    }
}
