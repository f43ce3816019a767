// Stand-in for Google Maps v1's Projection: converts between screen pixels and GeoPoints.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    GeoPoint fromPixels(int x, int y);

    Point toPixels(GeoPoint in, Point out);
}
