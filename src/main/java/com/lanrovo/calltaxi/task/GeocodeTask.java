/*
 * Geocodes an address on its own thread and, once a LatLng is found, posts to the main looper.
 * There it moves the camera when setMoveCamera(true) and setMap were called, and writes the
 * address into the target field. Set these before start(); calling cancel() before the post runs
 * drops the update.
 */
package com.lanrovo.calltaxi.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lanrovo.calltaxi.util.AddressGeocoder;

/** 在背景查詢地址的經緯度; 未取消時移動地圖到該處, 並把地址填入欄位 */
public class GeocodeTask extends Thread {
	Context context;
	String address;
	EditText target;
	GoogleMap map = null;
	boolean moveCamera = false;
	/**
	 * volatile so that a cancel() from another thread is seen by the posted runnable.
	 */
	volatile boolean cancelled = false;

	public GeocodeTask(Context context, String address, EditText target) {
		this.context = context;
		this.address = address;
		this.target = target;
	}

	public void setMoveCamera(boolean moveCamera) {
		this.moveCamera = moveCamera;
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		final LatLng latLng = new AddressGeocoder(context, address).getLatLng();
		if (latLng == null) {
			// With no result nothing is posted, so the map and the field stay as they are.
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					return;
				}
				if (moveCamera && map != null) {
					map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				}
				if (target != null) {
					target.setText(address);
				}
			}
		});
	}
}
