/*
 * Holds map markers in a list and exposes them to ItemizedOverlay through size and createItem;
 * markers are anchored bottom-centre on their point.
 */
package com.lanrovo.map.object;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapIcon extends ItemizedOverlay {
   
	private ArrayList<OverlayItem> listMark = new ArrayList<OverlayItem>();

	public MapIcon(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public void addoverlay(OverlayItem overlayitem)
	{
		listMark.add(overlayitem);
		// populate() must follow each add so the overlay re-reads the items.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return listMark.get(i);
	}

	@Override
	public int size() {
		return listMark.size();
	}
	

}
