/*
 * Packs an address and its latitude and longitude strings into extras, with fast-call mode and the
 * checkpoint flag false, then opens AddressInput from the given activity for a result with request
 * code 0.
 */
package com.lanrovo.runnable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrovo.calltaxi.AddressInput;
import com.lanrovo.calltaxi.NetworkService;

public class PrepareCall implements Runnable{
	Activity activity;
	
	String strLat = "";
	String strLon = "";
	String strAddress = "";
	
	public PrepareCall(Activity activity, String strAddress, String strLat, String strLon){
		this.activity = activity;
		this.strAddress = strAddress;
		this.strLat = strLat;
		this.strLon = strLon;
	}
	
	@Override
	public void run() {		
		Bundle bu = new Bundle();
		
		bu.putString("Addr", strAddress);
		bu.putString("Mode", NetworkService.FAST_CALL);
		
		bu.putString("Lat", strLat);
		bu.putString("Lon", strLon);
		
		bu.putBoolean("chkpoint", false);
		
		Intent intent = new Intent();
		intent.setClass(activity, AddressInput.class);
		intent.putExtras(bu);
		
		activity.startActivityForResult(intent, 0);
		// Called right after starting the activity so the fade applies to that transition.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
