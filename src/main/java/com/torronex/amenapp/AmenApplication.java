/*
 * Runs before any activity starts. It stores the application context and preferences, points the
 * Parse client at the backend's parse path and saves this device's installation record in the
 * background. It also registers the notification channel used for pushes.
 */
package com.torronex.amenapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.web.WebAccess;

/**
 * Sets up what the start needs: StaticData, Parse (on the backend's host) and the notification channel.
 */
public class AmenApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Comes first so the context and preferences exist before Parse or any screen makes a web
        // request.
        StaticData.init(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("amenapp")
                .clientKey("amenapp")
                .server(WebAccess.URL + "parse/")
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(PushParseReceiverKt.channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
