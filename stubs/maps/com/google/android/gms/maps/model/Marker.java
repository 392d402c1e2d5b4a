// Stand-in for Google Maps (renderer not available): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final String title;
    private LatLng position;

    public Marker(String id, LatLng position, String title) {
        this.id = id;
        this.position = position;
        this.title = title;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    /**
     * Does nothing, unlike Maps, which closes the open window.
     */
    public void hideInfoWindow() {}
}
