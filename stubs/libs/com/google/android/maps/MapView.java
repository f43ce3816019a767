// Stand-in for Google Maps v1's MapView: draws nothing, keeps its overlays, centre and zoom, and hands touches to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = MIN_ZOOM;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return new Projection() {
            // Micro-degrees per pixel at this zoom: 256 pixels cover the world's 360 degrees at zoom 0.
            private double scale() {
                return 360e6 / (256.0 * (1 << zoom));
            }

            // Converts linearly, without the Mercator stretch of latitude that Google Maps v1
            // applies, so away from the centre pixels and points differ from the real map's.
            @Override
            public GeoPoint fromPixels(int x, int y) {
                return new GeoPoint(
                        (int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) * scale()),
                        (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) * scale()));
            }

            @Override
            public android.graphics.Point toPixels(GeoPoint in, android.graphics.Point out) {
                if (out == null) out = new android.graphics.Point();
                out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / scale());
                out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / scale());
                return out;
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Like the real MapView, the topmost overlay sees the touch first; a tap also goes to onTap.
        List<Overlay> snapshot = new ArrayList<>(overlays);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            if (snapshot.get(i).onTouchEvent(event, this)) return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (int i = snapshot.size() - 1; i >= 0; i--) {
                if (snapshot.get(i).onTap(p, this)) return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
