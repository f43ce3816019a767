// Stand-in for Google Maps v2's CameraUpdateFactory: makes camera updates that set a target and/or zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(old -> position);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(old -> position(latLng, old.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(old -> position(latLng, zoom));
    }

    // Centres the bounds and takes the largest zoom at which they fit in width x height less the padding
    // (256 pixels span the world's 360 degrees at zoom 0).
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360;
        lngSpan = Math.max(lngSpan, 1e-6);
        double w = Math.max(width - 2 * padding, 1), h = Math.max(height - 2 * padding, 1);
        double zoom = Math.log(Math.min(w * 360 / (256 * lngSpan), h * 360 / (256 * latSpan))) / Math.log(2);
        float z = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
        return new CameraUpdate(old -> position(bounds.getCenter(), z));
    }

    private static CameraPosition position(LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }
}
