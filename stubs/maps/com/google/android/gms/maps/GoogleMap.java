// Stand-in for Google Maps (renderer not available): keeps markers, camera and listeners; tests read and tap them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds markers and one camera position in memory, and calls each stored listener when the camera
 * moves or a test taps.
 */
public final class GoogleMap {
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraMoveListener { void onCameraMove(); }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int nextId;
    private OnMapClickListener mapClick;
    private OnInfoWindowClickListener infoWindowClick;
    private OnCameraMoveListener cameraMove;

    GoogleMap() {}

    public UiSettings getUiSettings() { return uiSettings; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + nextId++, options.getPosition(), options.getTitle());
        markers.add(m);
        return m;
    }

    public void clear() { markers.clear(); }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraMove != null) cameraMove.onCameraMove();
    }

    /**
     * Jumps at once, unlike Google Maps, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraPosition() { return camera; }

    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClick = l; }

    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMove = l; }

    // For tests: the markers shown, a tap on the map, a tap on a marker's info window.
    public List<Marker> getMarkers() { return markers; }

    public void clickMap(LatLng point) { if (mapClick != null) mapClick.onMapClick(point); }

    public void clickInfoWindow(Marker marker) { if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(marker); }
}
