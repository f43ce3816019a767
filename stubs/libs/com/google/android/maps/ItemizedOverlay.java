// Stand-in for Google Maps v1's ItemizedOverlay: keeps the items its subclass creates when populate() is called.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    // Puts the marker's anchor at the middle of its bottom edge, as the real one does.
    protected static Drawable boundCenterBottom(Drawable marker) {
        if (marker != null) {
            int w = Math.max(marker.getIntrinsicWidth(), 0);
            int h = Math.max(marker.getIntrinsicHeight(), 0);
            marker.setBounds(-w / 2, -h, w - w / 2, 0);
        }
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
    }
}
