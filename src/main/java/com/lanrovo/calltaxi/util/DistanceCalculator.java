/*
 * Distance in whole metres from Location.distanceBetween, truncated toward zero, so 0.9 m gives 0.
 */
package com.lanrovo.calltaxi.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/** 兩點間的距離 (公尺); 沒有起點時為 1, 視為已移動 */
public class DistanceCalculator {
	LatLng from, to;

	public DistanceCalculator(LatLng from, LatLng to) {
		this.from = from;
		this.to = to;
	}

	public int getDistance() {
		if (from == null) {
			return 1;
		}
		float[] results = new float[1];
		// A null end throws NullPointerException when a start is set.
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return (int) results[0];
	}
}
