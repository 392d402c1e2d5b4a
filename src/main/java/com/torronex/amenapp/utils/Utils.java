/*
 * Static helpers shared by the screens. They cover toasts and dialogs, keyboard hiding, locale
 * switching and runtime permission checks, plus connectivity and email checks and intents that
 * call, navigate, view images or share text. The toast helpers skip a null context, while the
 * dialog, permission and intent helpers use their arguments directly. isOnline reads StaticData's
 * context, so StaticData.init must run before it.
 */
package com.torronex.amenapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.LoginActivity;
import com.torronex.amenapp.R;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class Utils {

    public static void showToast(Context ctx, String msg) {
        if (ctx != null) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context ctx, int resId) {
        if (ctx != null) Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context ctx, String msg) {
        if (ctx != null) Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    public static void showDialog(Context ctx, String msg, boolean cancelable) {
        // Defaults to an OK button with no listener and no extra view; a null listener just closes
        // the dialog.
        showDialog(ctx, msg, ctx.getString(R.string.ok), null, null, cancelable);
    }

    public static void showDialog(Context ctx, int msgResId, boolean cancelable) {
        showDialog(ctx, ctx.getString(msgResId), cancelable);
    }

    /**
     * Dialog with an optional view; a cancelable one also gets a cancel button.
     */
    public static void showDialog(Context ctx, String msg, String btnText, DialogInterface.OnClickListener listener,
                                  View view, boolean cancelable) {
        // setCancelable(false) also blocks the back key and outside touches, leaving the main
        // button as the only way to close.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(msg).setView(view)
                .setCancelable(cancelable).setPositiveButton(btnText, listener);
        if (cancelable) builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public static void showPopupNonLogged(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.mustbe_loged)
                .setPositiveButton(R.string.iniciarsession, (dialog, which) -> activity.startActivity(new Intent(activity, LoginActivity.class)))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The positive button casts the activity to ActividadBaseTabsAmen, so pressing it from any
     * other activity type throws.
     */
    public static void showPopupAskDonation(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.digital_apostle)
                .setMessage(Html.fromHtml(activity.getString(R.string.donate_html_description)))
                .setPositiveButton(R.string.ok, (dialog, which) -> ((ActividadBaseTabsAmen) activity).launchFragment(ActividadBaseTabsAmen.ACTION_OPEN_DONATE))
                .setNegativeButton(R.string.cancel, null).show();
    }

    public static void hideKeyboard(Activity activity) {
        // getCurrentFocus may be null, in which case nothing happens.
        hideKeyboard(activity, activity.getCurrentFocus());
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (view != null) ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void changeLocale(Activity activity, String locale) {
        // A null or empty locale leaves the current one unchanged.
        if (locale == null || locale.isEmpty()) return;
        Locale newLocale = new Locale(locale);
        // Sets both the JVM default and the activity's resource configuration, so strings loaded
        // after this use the new language, while views already shown keep their text.
        Locale.setDefault(newLocale);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(newLocale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static Locale getUserLocaleOrDefault(Activity activity) {
        MobileUser user = activity == null ? null : InstanciaDatosModelo.getMobileUser(activity);
        // Falls back to the device default when there is no activity, no stored user or a null or
        // empty locale.
        return user != null && user.getLocale() != null && !user.getLocale().isEmpty() ? new Locale(user.getLocale()) : Locale.getDefault();
    }

    /**
     * True when the permissions are granted; otherwise requests them with the given code.
     */
    private static boolean validatePermissions(Activity activity, int code, String... permissions) {
        // Stops at the first missing permission and requests the whole list again; with read
        // granted and write not, both are requested. The answer arrives later in the activity's
        // onRequestPermissionsResult, so false only means "not granted yet".
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, code);
                return false;
            }
        }
        return true;
    }

    public static boolean validateReadWritePermissions(Activity activity) {
        return validatePermissions(activity, ActividadBaseTabsAmen.PERMISSION_READ_WRITE_REQUEST_CODE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean validateCameraPermissions(Activity activity) {
        return validatePermissions(activity, ActividadBaseTabsAmen.PERMISSION_CAMERA_REQUEST_CODE, Manifest.permission.CAMERA);
    }

    public static boolean validateCallPhonePermissions(Activity activity) {
        return validatePermissions(activity, ActividadBaseTabsAmen.PERMISSION_CALL_PHONE_CODE, Manifest.permission.CALL_PHONE);
    }

    public static boolean validateAudioRecordPermissions(Activity activity) {
        return validatePermissions(activity, ActividadBaseTabsAmen.PERMISSION_RECORD_AUDIO_CODE, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isOnline() {
        NetworkInfo info = ((ConnectivityManager) StaticData.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(String email) {
        // Null is invalid; otherwise the platform email pattern must match the whole string.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void createNoMediaFile(File dir) {
        try {
            // A .nomedia file keeps the media scanner from indexing the folder; createNewFile just
            // returns false when the file already exists.
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface order and skips IPv6; with
            // no match or on error the result is an empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Calls directly when direct and CALL_PHONE is granted; otherwise opens the dialler.
     */
    public static void makeCall(Activity activity, String phone, boolean direct) {
        boolean call = direct && activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        // ACTION_DIAL needs no permission and only fills in the number, while ACTION_CALL places
        // the call at once.
        activity.startActivity(new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void openGoogleMaps(String lat, String lon, Activity activity) {
        // Coordinates are inserted as given, so they must already be decimal text such as 4.6 and
        // -74.1.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lon)));
    }

    public static void openWaze(String lat, String lon, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=" + lat + "," + lon + "&navigate=yes")));
    }

    public static void openIntentViewImageFromUrl(String url, Context ctx) {
        if (url != null) ctx.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "image/*"));
    }

    public static void shareTextAmen(String text, String subject, String chooserTitle, Context ctx) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        // The chooser, titled with chooserTitle, lists apps that accept plain text.
        ctx.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
