/*
 * Converts the GeoPoint found by the inherited address lookup into a Google Maps LatLng.
 */
package com.lanrovo.calltaxi.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.lanrovo.obj.AddressToLocation;

/** 地址轉經緯度 (同步, 在背景執行緒呼叫); 查不到時為 null */
public class AddressGeocoder extends AddressToLocation {
	public AddressGeocoder(Context context, String address) {
		super(context, address);
	}

	public LatLng getLatLng() {
		GeoPoint point = getGeoPoint();
		// The E6 fields hold millionths of a degree, so 25041568 / 1E6 gives 25.041568.
		return point == null ? null : new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}
}
