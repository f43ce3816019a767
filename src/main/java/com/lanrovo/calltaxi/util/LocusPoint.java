/*
 * Holds one track point as a LatLng plus the update and pickup times as strings; getTimeText
 * returns the update time.
 */
package com.lanrovo.calltaxi.util;

import com.google.android.gms.maps.model.LatLng;

/** 軌跡的一點 (GetHistoryLocus.LocusPoint 的 Maps v2 版): 位置, 更新時間, 上車時間 */
public class LocusPoint {
	LatLng latLng;
	String lastUpdateTime;
	String pickupTime;

	public LocusPoint(LatLng latLng, String lastUpdateTime, String pickupTime) {
		this.latLng = latLng;
		this.lastUpdateTime = lastUpdateTime;
		this.pickupTime = pickupTime;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getTimeText() {
		return lastUpdateTime;
	}
}
