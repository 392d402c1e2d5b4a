/*
 * Lets the user pick a point on a map in a dialog and hands its coordinates and place names to a
 * Localizador. onCreateView asks the MapFragment with id dialogMap for its map, and onMapReady
 * later stores the map and calls initializeMapData. That method places a pin at the starting
 * coordinates if both are nonzero. It then reverse-geocodes the stored device location, or else
 * the API coordinates, to fill city, country and countrycode. Map taps move the pin and update lat
 * and lon. The locate button passes these values to localizar and dismisses the dialog, and
 * onDestroyView removes the map fragment.
 */
package com.torronex.amenapp.custom;

import android.app.DialogFragment;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torronex.amenapp.R;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.utils.Localizador;
import com.torronex.amenapp.utils.Log;
import com.torronex.amenapp.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DialogMap extends DialogFragment implements OnMapReadyCallback {
    private Marker myMarker;
    /**
     * Stays false until initializeMapInfo has run once; after that, a pin is never placed from a
     * location again.
     */
    private boolean localizado = false;
    private GoogleMap mMap;
    /**
     * A value of 0 in lat or lon counts as "no coordinates" in both the locate button and
     * initializeMapData.
     */
    private double lat;
    private double lon;
    private String city;
    private String country;
    private String countrycode;
    private Localizador callback;
    private CustomActivity parent;
    /**
     * A drawable resource id, used as the icon of every marker that setupMarker adds.
     */
    private int markerimg;

    /**
     * Creates a new instance of this dialog and sets the values to the parameters passed in.
     */
    public DialogMap(CustomActivity parent, Localizador localizador, double lat, double lon, int markerimg) {
        super();
        this.parent = parent;
        this.callback = localizador;
        this.lat = lat;
        this.lon = lon;
        this.markerimg = markerimg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_map_fragment, container, false);

        // getMapAsync returns at once and onMapReady runs later. Until then mMap is null, so
        // setupMarker must not be called earlier.
        initializeMapFragment();

        showDetails(rootView);

        return rootView;
    }

    private void initializeMapFragment() {
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.dialogMap);
        mapFragment.getMapAsync(this);
    }

    /**
     * Sets up the dialog window and the locate button
     *
     * @param v
     */
    private void showDetails(View v) {
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View btnLocate = v.findViewById(R.id.btnLocateInMap);
        btnLocate.setOnClickListener(view -> {
            if (view.getId() == R.id.btnLocateInMap) {
                // Both values must be nonzero. For example, lat 40.4 with lon 0 shows the
                // no_coordinates toast instead of calling back.
                if (lat != 0 && lon != 0) {
                    if (callback != null) {
                        // city, country and countrycode may still be null here if geocoding found
                        // no address or threw.
                        callback.localizar(lat, lon, city, country, countrycode);
                    }
                    dismiss();
                } else {
                    Utils.showToast(parent, DialogMap.this.getResources().getString(R.string.no_coordinates));
                }
            }

        });
    }

    private void initializeMapInfo(Location loc, boolean hasMarker) {
        // The English locale makes the geocoder return place names in English.
        Locale lang = new Locale("en");
        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(getActivity(), lang);

        try {
            // Asks for at most one address. An IOException is swallowed, which leaves addresses
            // null, so the place names keep their earlier values.
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e) {
        }

        if (addresses != null && addresses.size() > 0) {
            city = addresses.get(0).getLocality();
            country = addresses.get(0).getCountryName();
            countrycode = addresses.get(0).getCountryCode();
        }

        // If no marker was set, put the pin here
        if (!localizado) {
            // The location replaces lat and lon only when no starting pin exists. With a starting
            // pin, loc only supplies the place names, so those names describe loc rather than the
            // pin.
            if (!hasMarker) {

                lat = loc.getLatitude();
                lon = loc.getLongitude();

                // The coordinates go through strings, but Double.toString followed by parseDouble
                // gives back the same double.
                setupMarker("" + lat, "" + lon, getResources().getString(R.string.imhere));
            }
        }
        // Set after the first run so later calls only refresh the place names and never re-add the
        // pin.
        localizado = true;
    }

    public void setupMarker(String lat, String lon, String title) {
        // Clearing the map first keeps at most one marker on it, and myMarker always refers to
        // that marker.
        mMap.clear();

        LatLng latlng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latlng).title(title);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(markerimg));
        myMarker = mMap.addMarker(markerOptions);

        // Moves the camera to the pin with an animation, at zoom level 17 (street level).
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("mapdebug", "onMapReady");

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        mMap = googleMap;
        // mMap must be assigned before initializeMapData, since that method checks for null and
        // setupMarker draws on mMap.
        initializeMapData();
    }

    /**
     * Falls back to the API coordinates when no device location is stored; with neither, no place
     * names are filled, but a tap on the map still places the pin.
     */
    private void initializeMapData() {

        if (mMap != null) {
            Log.e("mapdebug", "initializeMapData() - map != null");

            boolean hasMarker = false;
            if (lat != 0 && lon != 0) {
                setupMarker("" + lat, "" + lon, getResources().getString(R.string.imhere));
                hasMarker = true;
            }

            // The stored device location takes priority; the API coordinates are used only when it
            // is null.
            Location loc = InstanciaDatosModelo.getLocation();
            if (loc != null)
                initializeMapInfo(loc, hasMarker);
            else {
                loc = InstanciaDatosModelo.getApiCoordinates();

                if (loc != null)
                    initializeMapInfo(loc, hasMarker);
            }

            // To allow drop-pin when clic on the map
            Log.e("mapdebug", "before mMap.setOnMapClickListener");
            // Tapping the map moves the marker, or places one when there is none yet, and updates
            // lat and lon.
            mMap.setOnMapClickListener(latlng -> {
                // A tap only moves the pin and updates lat and lon. city, country and countrycode
                // keep the values from the last geocoding.
                Log.e("mapdebug", "mMap.setOnMapClickListener");
                if (myMarker != null) {
                    myMarker.setPosition(latlng);
                } else {
                    setupMarker("" + latlng.latitude, "" + latlng.longitude, getResources().getString(R.string.imhere));
                }
                lat = latlng.latitude;
                lon = latlng.longitude;
            });
        }
    }

    @Override
    public void onDestroyView() {
        // commitAllowingStateLoss lets the removal run even after the activity state has been
        // saved, where commit would throw.
        super.onDestroyView();

        // Remove Map fragment
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.dialogMap);
        if (mapFragment != null)
            getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
    }
}
