/*
 * Looks up the address of a point on its own thread. Unless cancel() came first, it then writes
 * that address into the field on the UI thread, tags the field with the LatLng and enables the
 * enter button.
 */
package com.lanrovo.calltaxi.task;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.lanrovo.calltaxi.c.ReverseGeocoder;

/** 在背景查詢地圖中心的地址; 未取消時填入地址欄 (tag 為經緯度) 並開放確定鈕 */
public class ReverseGeocodeTask extends Thread {
	Activity activity;
	LatLng latLng;
	EditText addressEdit;
	Button enterButton;
	volatile boolean cancelled = false;

	public ReverseGeocodeTask(Context context, LatLng latLng, EditText addressEdit, Button enterButton) {
		// A context that is not an Activity throws ClassCastException here.
		this.activity = (Activity) context;
		this.latLng = latLng;
		this.addressEdit = addressEdit;
		this.enterButton = enterButton;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		final String address = new ReverseGeocoder(activity, latLng).geocode(latLng);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					addressEdit.setText(address);
					addressEdit.setTag(latLng);
					enterButton.setEnabled(true);
				}
			}
		});
	}
}
