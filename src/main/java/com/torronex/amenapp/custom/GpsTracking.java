package com.torronex.amenapp.custom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.torronex.amenapp.ActividadBaseTabsAmen;
import com.torronex.amenapp.models.InstanciaDatosModelo;

/**
 * Starts location updates from GPS, network and passive providers on creation and stores each fix
 * in InstanciaDatosModelo, until the activity that created it is destroyed.
 */
public class GpsTracking {
    private LocationManager locationManagerGps;
    private LocationManager locationManagerNetwork;
    private LocationManager locationManagerPasive;

    private Location lastLocation;

    private Activity context;

    public GpsTracking(Activity activity) {
        context = activity;

        initializeLocation();

        // The updates end with the activity, so the listener no longer holds it once it is
        // destroyed; the three managers are the same service, so one removal covers them all.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    locationManagerGps.removeUpdates(listener);
                }
            });
        }
    }

    /**
     * Initialize the location listener
     */
    private void initializeLocation() {
        // GPS provider
        try {
            locationManagerGps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without either permission, it requests fine location with the location request code and
                // returns, so no provider is registered until a new instance is made.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ActividadBaseTabsAmen.PERMISSION_LOCATION_REQUEST_CODE);
                return;
            } else {
                // Updates come at most every 120000 ms (2 minutes) and only after a move of 10
                // meters, delivered on the main thread.
                locationManagerGps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000 /*2 min*/, 10, listener, Looper.getMainLooper());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // NETWORK provider
        try {
            // Each provider has its own try block, so a failure in one does not stop the others
            // from registering.
            locationManagerNetwork = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManagerNetwork.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000 /*2 min*/, 10, listener, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // PASIVE provider
        try {
            locationManagerPasive = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManagerPasive.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 120000 /*2 min*/, 10, listener, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * LocationListener
     */
    private LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastLocation = location;
            } else {
                // Reading last known locations needs the permission, so it stops here if neither
                // is granted.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Try to retrieve latitude and longitude through other methods
                lastLocation = locationManagerGps.getLastKnownLocation(Context.LOCATION_SERVICE);
                if (lastLocation == null) {
                    lastLocation = locationManagerNetwork.getLastKnownLocation(Context.LOCATION_SERVICE);
                }
                if (lastLocation == null) {
                    lastLocation = locationManagerPasive.getLastKnownLocation(Context.LOCATION_SERVICE);
                }
            }

            // A null result leaves the stored location as it was.
            if (lastLocation != null) {
                InstanciaDatosModelo.setLocation(lastLocation);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };
}
