// Stand-in for Google Maps v2's UiSettings: keeps the settings it is given.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * All start false here; in Google Maps the gestures, compass and toolbar start enabled.
     */
    boolean compass, rotateGestures, tiltGestures, scrollGestures, zoomGestures, myLocationButton, zoomControls, mapToolbar;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
