// Stand-in for Google Maps v1's MapController: moves and zooms its MapView's kept centre and zoom level.
package com.google.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public void animateTo(GeoPoint point) {
        map.center = point;
    }

    public int setZoom(int zoomLevel) {
        map.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        return map.zoom;
    }

    public boolean zoomIn() {
        int before = map.zoom;
        return setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = map.zoom;
        return setZoom(before - 1) != before;
    }
}
