/*
 * Shows a map on which the user picks a point, marks it with a single pin, and returns its
 * coordinates and an address to the calling activity. Each tap or "my location" press goes through
 * CenterLocation, which moves the map and pin and then either shows the address passed in or
 * starts a WebAddress thread that reverse-geocodes the point and reports back through handler.
 * iconGP holds the current point, and the thread and the confirm button both read it.
 * blnCheckPoint decides whether the address comes from geocoding or from the caller's extras.
 */
package com.lanrovo.calltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapDestActivity extends BaseMapActivity {
	AlertDialog dialogSearch = null;
	MapView mapViewMap = null;
	TextView txtMapImg = null, txtMapAddress=null;
	Button btnMapEnter = null,btnMapLocation=null;
	ZoomControls zoomControlsMap = null;
	InterestingLocations MyPlace = null;
	Handler handler = null;
	GeoPoint iconGP = null;
	LinearLayout mapLinearlayout = null;
	Bundle lastBundle = null;
	boolean blnCheckPoint = false;
	String strAddress = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplayout);
		setLayout();
		LoadAD();
	}
	
	private void setLayout(){
		lastBundle = getIntent().getExtras();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mapViewMap = (MapView) findViewById(R.id.mapViewMap);
		txtMapImg = (TextView) findViewById(R.id.txtMapImg);
		txtMapAddress = (TextView) findViewById(R.id.txtMapAddress);
		mapLinearlayout = (LinearLayout) findViewById(R.id.mapLinearlayout);
		btnMapEnter = (Button) findViewById(R.id.btnMapEnter);
		btnMapLocation = (Button) findViewById(R.id.btnMapLocation);
		zoomControlsMap = (ZoomControls) findViewById(R.id.zoomControlsMap);
		
		btnMapEnter.getBackground().setAlpha(160);
		btnMapLocation.getBackground().setAlpha(160);
		// Zoom 18 lies inside the 12 to 19 band that the zoom listeners below keep the buttons
		// within.
		mapViewMap.getController().setZoom(18);
		
		zoomControlsMap
		.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapViewMap.getController().zoomIn();
				// The check runs after zooming, so from 19 a zoom-in reaches 20 and disables
				// zoom-in, while from 18 it reaches 19 and only re-enables zoom-out.
				if (mapViewMap.getZoomLevel() > 19) {
					zoomControlsMap.setIsZoomInEnabled(false);
				} else {
					zoomControlsMap.setIsZoomOutEnabled(true);
				}
			}
		});
		
		zoomControlsMap
		.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapViewMap.getController().zoomOut();
				// Mirror of the zoom-in rule: going from 13 to 12 disables zoom-out; any higher
				// level re-enables zoom-in.
				if (mapViewMap.getZoomLevel() <= 12) {
					zoomControlsMap.setIsZoomOutEnabled(false);
				} else {
					zoomControlsMap.setIsZoomInEnabled(true);
				}
			}
		});
		
		btnMapLocation.setOnClickListener(new View.OnClickListener() {
			Location mlocation = null;
			public void onClick(View v) {
				mlocation = getLocation();
				if (mlocation != null) {
					double dLat = mlocation.getLatitude();
					double dLon = mlocation.getLongitude();
					// GeoPoint takes microdegrees, so 25.041568 becomes 25041568; the int cast
					// truncates any remaining fraction.
					iconGP = new GeoPoint((int) (dLat * 1E6), (int) (1E6 * dLon));
					CenterLocation(iconGP);
				} else {
					AlertDialog.Builder gpsBuilder = new AlertDialog.Builder(MapDestActivity.this);
					gpsBuilder.setTitle("通知");
					gpsBuilder.setMessage("搜尋不到您的位置，是否前往開啟GPS衛星定位?");
					gpsBuilder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
									Toast.makeText(
											MapDestActivity.this,
											"請開啟無線網路或GPS衛星定位，進行定位後重新點選我的位置。",
											Toast.LENGTH_SHORT).show();
								}
							});
					gpsBuilder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					gpsBuilder.show();
				}
			}
		});
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// 更新版面資料
				synchronized (obj) {
					// Message codes are -1 for geocoding failure, 0 for a lookup in progress, and
					// 1 for a finished lookup whose obj is the address string.
					if(msg.what == -1){
						txtMapAddress.setText("發生異常，暫時無法獲得上車地址。");
					}else if(msg.what == 0){
						txtMapAddress.setText("請稍後");
						// The address panel stays hidden while a lookup runs, so the pending text
						// cannot be confirmed as an address.
						mapLinearlayout.setEnabled(false);
						mapLinearlayout.setVisibility(View.GONE);
					}else if(msg.what == 1){
						String strTemp = (String)msg.obj;
						// An empty result means the point was not resolved to a usable address, so
						// the user is asked to tap again.
						if(!strTemp.equals("")){
							txtMapAddress.setText(strTemp);
							mapLinearlayout.setEnabled(true);
							mapLinearlayout.setVisibility(View.VISIBLE);
						}else{
							txtMapAddress.setText("請點選地圖，再次定位。");
							mapLinearlayout.setEnabled(false);
							mapLinearlayout.setVisibility(View.GONE);
						}
					}
				}
			}
		};
		AlertDialog.Builder touchBuilder = new AlertDialog.Builder(MapDestActivity.this);
		touchBuilder.setTitle("提醒");
		touchBuilder.setMessage("請點選地圖選擇地點。");
		btnMapEnter.setText("確認");
		touchBuilder.setPositiveButton("確定", null);
		touchBuilder.show();
		
		btnMapEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// iconGP is set before this listener can fire, because setLayout always assigns it
				// before CenterLocation.
				int intLat = iconGP.getLatitudeE6();
				int intLon = iconGP.getLongitudeE6();
				// With geocoding on, the address shown on screen is returned; otherwise the
				// address the caller supplied is passed back unchanged.
				if(blnCheckPoint){
					String strTextAddress = txtMapAddress.getText().toString();
					bundle.putString("Address", strTextAddress);
				}else{
					bundle.putString("Address", strAddress);
				}
				bundle.putBoolean("CheckPoint", blnCheckPoint);
				bundle.putInt("Lat", intLat);
				bundle.putInt("Lon", intLon);
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				MapDestActivity.this.finish();
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
		});
		mapViewMap.setClickable(true);
		Drawable mark = getResources().getDrawable(R.drawable.placeicon);
		txtMapImg.setBackgroundDrawable(mark);
		
		if(lastBundle != null){
			// Coordinates are only taken when both keys are present; a lone Lat or Lon is ignored.
			if (lastBundle.containsKey("Lat") && lastBundle.containsKey("Lon")) {
				int intLat = lastBundle.getInt("Lat");
				int intLon = lastBundle.getInt("Lon");
				iconGP = new GeoPoint(intLat,intLon);
			}
			if (lastBundle.containsKey("Address")){
				strAddress = lastBundle.getString("Address");
			}
			if (lastBundle.containsKey("CheckPoint")){
				blnCheckPoint = lastBundle.getBoolean("CheckPoint");
			}
		}

		// When the extras give no point, the current location fix is used, and when there is no
		// fix, the fixed coordinates below are used.
		if(iconGP == null){
			Location mlocation = getLocation();
			if (mlocation != null) {
				double dLat = mlocation.getLatitude();
				double dLon = mlocation.getLongitude();
				iconGP = new GeoPoint((int)(dLat * 1E6), (int)(dLon * 1E6));
			} else {
				double dLat = 25.041568, dLon = 121.544030;
				iconGP = new GeoPoint((int)(dLat * 1E6), (int)(dLon * 1E6));
			}	
		}
		CenterLocation(iconGP);
			
		
	}
	/**
	 * Callers must set iconGP to the same point before calling, since WebAddress compares its
	 * snapshot of iconGP to decide whether its result is still current.
	 */
	private void CenterLocation(GeoPoint centerGeoPoint){
		mapViewMap.getController().animateTo(centerGeoPoint);
		placeMarker(centerGeoPoint.getLatitudeE6(), centerGeoPoint.getLongitudeE6());
		if(blnCheckPoint){
			WebAddress WA = new WebAddress(centerGeoPoint);
			WA.start();
		}else{
			txtMapAddress.setText(strAddress);
			mapLinearlayout.setEnabled(true);
			mapLinearlayout.setVisibility(View.VISIBLE);
		}
	}
	@SuppressWarnings("deprecation")
	private void placeMarker(int markerLatitude, int markerLongitude) {
		Drawable marker = getResources().getDrawable(R.drawable.placeicon);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());

		// Removing the old overlay first keeps exactly one pin on the map.
		if (MyPlace != null) {
			mapViewMap.getOverlays().remove(MyPlace);
		}

		MyPlace = new InterestingLocations(marker, markerLatitude,
				markerLongitude);
		mapViewMap.getOverlays().add(MyPlace);
	}
	
	/**
	 * Overlay holding one item, the chosen point, that also turns a touch on the map into a new
	 * chosen point.
	 */
	class InterestingLocations extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> listLocation = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		private OverlayItem myOverlayItem;

		public InterestingLocations(Drawable defaultMarker, int LatitudeE6,
				int LongitudeE6) {
			super(defaultMarker);
			marker = defaultMarker;
			GeoPoint myPlace = new GeoPoint(LatitudeE6, LongitudeE6);
			myOverlayItem = new OverlayItem(myPlace, "MyPlace", "MyPlace");
			listLocation.add(myOverlayItem);
			// populate() must run after the list is filled so ItemizedOverlay builds its items
			// through createItem and size.
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return listLocation.get(index);
		}

		@Override
		public int size() {
			return listLocation.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean blnShadow) {
			super.draw(canvas, mapView, blnShadow);
			// Resetting the bounds puts the bottom-centre of the pin on the point; because it runs
			// after super.draw, it affects the next draw.
			boundCenterBottom(marker);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event,
				final MapView mapView) {
			int intAction = event.getAction();
			// Only the press starts a new point, so the start of a drag also moves the pin, while
			// the move and up events still reach the map.
			if (intAction == MotionEvent.ACTION_DOWN) {
				Projection proj = mapView.getProjection();
				GeoPoint gp = proj.fromPixels((int) event.getX(),
						(int) event.getY());
				
				// iconGP is updated before CenterLocation so that any running lookup for an older
				// point sees the change and drops its result.
				iconGP = gp;
				CenterLocation(gp);

			}
			return super.onTouchEvent(event, mapView);
		}
	}
	
	class WebAddress extends Thread {
		GeoPoint gp = null;

		private WebAddress(GeoPoint gp) {
			this.gp = gp;
		}
		
		public void run() {
			
			// The in-progress message goes out first so the panel hides before the network call.
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
			// The point is snapshotted here; if another tap replaces iconGP during the request,
			// the comparisons below skip posting the stale result.
			GeoPoint gpTemp = iconGP;
			
			
			
			// Microdegrees are converted back to degrees for the query, for example 25041568 / 1e6
			// = 25.041568.
			String strIE = "http://maps.google.com/maps/api/geocode/xml?latlng="+String.valueOf(((double)gp.getLatitudeE6())/1e6)+","+String.valueOf(((double)gp.getLongitudeE6())/1e6)+"&sensor=true&language=zh-TW";
			try {
				
				String strTemp = "", strCounty = "", strTown = "", strRoute = "", strNumber = "", strCity = "";
				String strRead = NetworkService.getHttp(strIE);
				// An empty response is turned into an exception so it takes the same -1 path as
				// parse errors.
				if (strRead.equals("")) {
					throw new Exception();
				}
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
	            factory.setNamespaceAware(true); 
	            XmlPullParser xpp = factory.newPullParser(); 
	            xpp.setInput(new StringReader(strRead)); 
	            int eventType = xpp.getEventType();
            
	            while (eventType != XmlPullParser.END_DOCUMENT){
	            	// Each long_name text is held in strTemp until the following type element says
	            	// which address part it is.
	            	if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("long_name")){
	            		eventType = xpp.next();
	            		strTemp = xpp.getText();
	            		// The inner loop breaks at the first closing type tag, so only the first
	            		// type of each component is checked.
	            		while(true){
	            			if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("type")){
	            				eventType = xpp.next();
	            				if(xpp.getText().equals("street_number")){
	            					strNumber = strTemp;
	            					strTemp = "";
	            					// The house number gets the 號 suffix unless it already ends
	            					// with it.
	            					if(!strNumber.endsWith("號")){
	            						strNumber +="號";
	            					}
	            				}else if(xpp.getText().equals("route")){
	            					strRoute = strTemp;
	            					strTemp = "";
	            				}else if(xpp.getText().equals("locality") || xpp.getText().equals("administrative_area_level_3")){
	            					// Only the first matching town or county is kept, so a later,
	            					// broader level cannot overwrite it.
	            					if(strTown.equals("")){
	            						strTown = strTemp;
		            					strTemp = "";
	            					}
	            				}else if(xpp.getText().equals("administrative_area_level_1") || xpp.getText().equals("administrative_area_level_2")){
	            					if(strCounty.equals("")){
	            						strCounty = strTemp;
		            					strTemp = "";
	            					}
	            				}else if(xpp.getText().equals("country")){
	            					strCity = strTemp;
	            					strTemp = "";
	            				}
	            			}
	            			if ((eventType == XmlPullParser.END_TAG) && xpp.getName().equals("type")) {
	            				break;
	            			}
	            			eventType = xpp.next();
	            		}
	            	}
	            	// Parsing stops at the end of the first result, so later alternative results
	            	// are ignored.
	            	if ((eventType == XmlPullParser.END_TAG) && xpp.getName().equals("result")){
	            		break;
	            	}
	            	eventType = xpp.next();
	            }
				
			  
	          // The address is built from largest to smallest part, with the country left out.
	          strTemp = strCounty + strTown + strRoute + strNumber;
	          
			  if(gpTemp.equals(iconGP)){
				  if(strCity.equals("台灣")){
					  //在一串字串中，去除括弧與括弧內的字串
					  String[] strArray = strTemp.split("\\(");
					  // Only the text before the first "(" is kept, so "X路(Y)" becomes "X路".
					  msg = handler.obtainMessage(1,strArray[0]);
				  }else{
					  // An empty string makes the handler ask the user to tap again.
					  msg = handler.obtainMessage(1,"");
				  }
		          	handler.sendMessage(msg);
	          }
	            
			} catch (Exception e) {
				// Any exception, whether from the network, the parser or a missing text node, is
				// reported as -1, but only if the user has not moved on to another point.
				if (gpTemp.equals(iconGP)) {
					msg = handler.obtainMessage(-1);
		          	handler.sendMessage(msg);
				}
			}
		}
	}

}
