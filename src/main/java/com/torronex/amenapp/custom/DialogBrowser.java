/*
 * Shows web content in a dialog with no title, a transparent window background and a close button,
 * inside a WebView that onCreateView sets up. The option value picks one of two paths. LOAD_URL
 * loads content at once. Any other value first turns on geolocation, file and content access, DOM
 * storage and media autoplay, caps text zoom at 100, and then also loads content with loadUrl. The
 * lifecycle overrides pass pause and resume on to the WebView, and stop its loading when the
 * dialog is destroyed.
 */
package com.torronex.amenapp.custom;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.torronex.amenapp.R;

public class DialogBrowser extends DialogFragment {

    private WebView myWebView;

    private String option;
    public static final String LOAD_HTML = "load__html";
    public static final String LOAD_URL = "from_url";
    private String content;

    /**
     * Only option and content are kept: option selects the branch in onCreateView, and content is
     * the address given to loadUrl in both branches.
     */
    public DialogBrowser(Activity parent, String option, String content) {
        super();
        this.option = option;
        this.content = content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_browser, null);
        // showDetails runs before myWebView is assigned. This works because the close listener
        // reads myWebView only when the button is clicked, not when it is registered.
        showDetails(rootView);

        myWebView = rootView.findViewById(R.id.webViewDialog);
        WebSettings settings = myWebView.getSettings();
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);

        if (option == DialogBrowser.LOAD_URL) {
            // Load a webpage
            myWebView.loadUrl(content);
        } else {
            // Load Html
            settings.setGeolocationEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);

            // Text zoom is only lowered, never raised. For example, a zoom of 130 becomes 100,
            // while 85 stays 85.
            if (settings.getTextZoom() > 100)
                settings.setTextZoom(100);

            myWebView.loadUrl(content);
        }

        return rootView;
    }

    /**
     * Returns null before onCreateView has run, and after the close button or onDestroy has
     * cleared the field.
     */
    public WebView getMyWebView() {
        return myWebView;
    }

    private void showDetails(View rootView) {

        // Runs from onCreateView, before the dialog's content view is installed; requestFeature
        // must be called before that point.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Button btnClose = rootView.findViewById(R.id.btnCloseDialog);
        btnClose.setOnClickListener(view -> {
            if (myWebView != null) {
                myWebView.stopLoading();
                // Clearing the field makes onPause, onResume and onDestroy skip the WebView from
                // then on.
                myWebView = null;
            }
            DialogBrowser.this.dismiss();
        });
    }

    @Override
    public void onPause() {
        // The null check covers the field having been cleared by the close button or by onDestroy.
        if (myWebView != null) {
            myWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (myWebView != null) {
            myWebView.stopLoading();
            myWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (myWebView != null) {
            myWebView.onResume();
        }
    }
}
