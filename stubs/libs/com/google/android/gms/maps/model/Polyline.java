// Stand-in for Google Maps v2's Polyline: a line kept by its map; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final PolylineOptions options;
    private final Consumer<Polyline> onRemove;

    // Made by the stand-in GoogleMap, which passes how to take the line off the map.
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        // The options' own list, live; Maps returns a snapshot of the points.
        return options.points;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
