// Stand-in for Google Maps (renderer not available): map controls (nothing is drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    /**
     * Does nothing, unlike Maps, which shows or hides zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {}
}
