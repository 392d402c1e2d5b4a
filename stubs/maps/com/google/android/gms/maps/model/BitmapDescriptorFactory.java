// Stand-in for Google Maps (renderer not available): builds marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /**
     * Ignores the resource id, unlike Maps, which loads that image.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
