/*
 * Lets the user choose a pickup point by moving the map, then returns it to the calling activity.
 * initViews reads the starting Lat, Lon and Addr extras and requests the map. onMapReady centres
 * the camera, saves the zoom as it changes, and on each camera stop records the centre and starts
 * a ReverseGeocodeThread. That thread's address is offered in an overlay whose import button
 * copies it into the address field. The confirm button splits off any memo in parentheses, checks
 * a changed address with NetworkService.parseAddress, and finishes with RESULT_OK and the Lat,
 * Lon, Addr and optional AddrMemo extras.
 */
package com.lanrovo.calltaxi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.c.ReverseGeocoder;
import com.lanrovo.calltaxi.service.NetworkService;

public class MapDragActivity extends BaseActivity implements OnMapReadyCallback
{
	TextView addressText = null;
	TextView confirmButton = null;
	Bundle extras = null;
	String allowInputAddress = "";
	String lon = "";
	String lat = "";
	String addr = "";
	

	private GoogleMap googleMap = null;
	/**
	 * Null until onMapReady, then replaced with the camera target on every camera stop. The
	 * confirm button ignores clicks while it is null, and ReverseGeocodeThread compares against it
	 * to drop stale results.
	 */
	LatLng currentLatLng = null;
	LinearLayout newAddressLayout = null;
	TextView newAddressText = null;
	TextView importButton = null;

	Marker centerMarker = null;
	

	protected void initViews()
	{
		confirmButton = (TextView) findViewById(R.id.txtToolbarRight);
		addressText = (TextView) findViewById(R.id.txtMapDragMyAddress);
		newAddressLayout = (LinearLayout) findViewById(R.id.MapDragNewAddressLinearLayout);
		newAddressText = (TextView) findViewById(R.id.txtMapDragNewAddress);
		importButton = (TextView) findViewById(R.id.viewMapDragImport);
		// Both use an alpha of 160 out of 255, so the suggested-address overlay is partly
		// transparent over the map.
		newAddressLayout.getBackground().setAlpha(160);
		newAddressText.setTextColor(0xA0000000);
		
		
		((TextView) rootView.findViewById(R.id.toolbar_title)).setText("確認上車地點");
		confirmButton.setText("確定\n位置");
		confirmButton.setTextColor(Color.WHITE);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (currentLatLng == null) return; // the map has not loaded yet
				String addr = addressText.getText().toString();
				String addrMemo = "";
				// The text after the first "(" becomes the memo, with one trailing ")" removed.
				// For example, "中山路1號(門口)" gives Addr "中山路1號" and AddrMemo "門口".
				if (addr.indexOf("(") != -1)
				{
					addrMemo = addr.substring(addr.indexOf("(") + 1);
					if (addrMemo.endsWith(")"))
					{
						addrMemo = addrMemo.substring(0, addrMemo.length() - 1);
					}
					addr = addr.substring(0, addr.indexOf("("));
				}
				
				
				final Bundle data = new Bundle();
				data.putString("Lat", String.valueOf(currentLatLng.latitude));
				data.putString("Lon", String.valueOf(currentLatLng.longitude));
				data.putString("Addr", addr);
				if(!addrMemo.equals(""))
					data.putString("AddrMemo", addrMemo);
				
				Intent intent;
				// An address identical to the Addr extra is returned without being parsed again.
				if(addr.equals(MapDragActivity.this.addr))
				{
					intent = new Intent();
				}
				else
				{
					// From its use here, indices 0, 1 and 2 hold the county, city and road, with
					// "" when a part is not recognised.
					String[] addrDatas=NetworkService.parseAddress(context, addr);
					data.putStringArray("AddrArray", addrDatas);
					
					String county = addrDatas[0];
					String city = addrDatas[1];
					String addrRoad = addrDatas[2];
					if(!county.equals("") && !city.equals("") && !addrRoad.equals(""))
					{
						intent = new Intent();
					}
					else{
						// When both county and city are missing, the address is rejected outright.
						// Both inner checks are then true, so the message is always
						// "縣/市,鄉鎮市區無法分辨".
						if(county.equals("") && city.equals("")){
							String errorAddr="";
							if(county.equals("")){
								errorAddr+="縣/市";
							}
							if(city.equals("")){
								if(!errorAddr.equals("")){
									errorAddr+=",";	
								}
								errorAddr+="鄉鎮市區";				
							}				
							errorAddr+="無法分辨";
							showMessage(errorAddr);
							return;
						}else{
							// When only some parts are missing, they are listed and the user may
							// still continue; the confirm listener then finishes with the same
							// data.
							String errorAddr="";
							if(county.equals("")){
								errorAddr+="縣/市";
							}
							if(city.equals("")){
								if(!errorAddr.equals("")){
									errorAddr+=",";	
								}
								errorAddr+="鄉鎮市區";				
							}
							if(addrRoad.equals("")){
								if(!errorAddr.equals("")){
									errorAddr+=",";	
								}
								errorAddr+="路名";				
							}
							errorAddr+="無法分辨,是否繼續?";
							// data is final so this listener can still return it after the outer
							// onClick has returned.
							showDialog(R.drawable.icon_notice, "", errorAddr,"否", "是", null,new ConfirmClickListener()
							{
								@Override
								public void onClick(View v)
								{
									super.onClick(v);
									Intent intent = new Intent();
									intent.putExtras(data); 
									setResult(RESULT_OK, intent);
									finish();
								}
							});
							return;
						}
					}
				}

				intent.putExtras(data); 
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// Missing keys leave the fields empty. AllowInputAddress is upper-cased, and Addr is also
		// shown in the address field.
		extras = getIntent().getExtras();
		if (extras != null)
		{
			//允許 input address
			if (extras.containsKey("AllowInputAddress"))
				allowInputAddress = extras.getString("AllowInputAddress").toUpperCase();
			
			if (extras.containsKey("Lon"))
				lon = extras.getString("Lon");

			if (extras.containsKey("Lat"))
				lat = extras.getString("Lat");

			if (extras.containsKey("Addr"))
			{
				addr = extras.getString("Addr");
				addressText.setText(addr);
			}
		}
		
		
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_drag);
		initToolbar();
		initViews();
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		
		SharedPreferences preferences = getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
		// The zoom is shared across visits through the "GoogleMap" preferences and defaults to 15.
		float zoom = preferences.getFloat("zoom", 15);
		
		// This default centre is used unless both Lat and Lon extras are present; non-numeric
		// values make parseDouble throw.
		this.currentLatLng = new LatLng(25.041568, 121.544030);
		if(!lon.equals("") && !lat.equals(""))
		{
			double y = Double.parseDouble(lat);
			double x = Double.parseDouble(lon);
			this.currentLatLng = new LatLng(y, x);
		}
		this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoom));
		this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		UiSettings uiSettings = this.googleMap.getUiSettings();
		uiSettings.setCompassEnabled(true); 		// 顯示羅盤
		uiSettings.setRotateGesturesEnabled(false); 	// 關閉旋轉手勢
		uiSettings.setTiltGesturesEnabled(false); 		// 關閉傾斜手勢
		uiSettings.setScrollGesturesEnabled(true);		// 開啟捲動手勢
		uiSettings.setZoomGesturesEnabled(true);		// 開啟縮放手勢
		uiSettings.setMyLocationButtonEnabled(false); 	// 關閉右上角我的位置按鈕
		uiSettings.setZoomControlsEnabled(true);		// 開啟右下角縮放按鈕
		uiSettings.setMapToolbarEnabled(false);			
			
		this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener()
		{
			@Override
			public void onCameraMove()
			{
				// Saved on every camera move with commit, which writes synchronously.
				SharedPreferences preferences = getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putFloat("zoom", googleMap.getCameraPosition().zoom);
				editor.commit();
			}
		});

		this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
		{
			@Override
			public void onCameraIdle()
			{
				// The overlay is hidden and its import listener cleared before a new lookup
				// starts, so an address for the previous spot cannot be imported for the new one.
				currentLatLng = googleMap.getCameraPosition().target;
				newAddressLayout.setVisibility(View.GONE);
				importButton.setVisibility(View.GONE);
				newAddressText.setVisibility(View.GONE);
				importButton.setOnClickListener(null);
				new ReverseGeocodeThread(context, currentLatLng).start();
			}
		});
	}

	/**
	 * Runs the reverse geocoding off the UI thread for one captured position and posts the result
	 * back to the UI thread.
	 */
	class ReverseGeocodeThread extends Thread
	{
		Activity activity = null;
		LatLng latLng = null;

		public ReverseGeocodeThread(Activity activity, LatLng latLng)
		{
			this.activity = activity;
			this.latLng = latLng;
		}

		public void run()
		{
			super.run();

			ReverseGeocoder reverseGeocoder = new ReverseGeocoder(this.activity, this.latLng);
			final String address = reverseGeocoder.geocode(this.latLng);

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The result is applied only if the camera has not stopped at another position
					// since the lookup began. Addresses shorter than 3 characters are treated as
					// unknown and shown as a toast.
					if(currentLatLng.equals(latLng)){
						if (address.length() >= 3)
						{
							
							importButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									addressText.setText(address);
									newAddressLayout.setVisibility(View.GONE);
									importButton.setVisibility(View.GONE);
									newAddressText.setVisibility(View.GONE);
								}
							});
							
								newAddressLayout.setVisibility(View.VISIBLE);
								importButton.setVisibility(View.VISIBLE);
								newAddressText.setVisibility(View.VISIBLE);
								newAddressText.setText(address);
						}else {
							Toast.makeText(context, "未知的地址", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}
}
