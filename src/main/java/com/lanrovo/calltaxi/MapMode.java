/*
 * Runs one map screen whose behaviour depends on the "Mode" intent extra. In the pickup modes
 * (FAST_ADD, MAP_CALL, INPUT_CALL, TRAVEL_CALL) a tap or the location button sets iconGeopoint and
 * places one marker. For FAST_ADD and MAP_CALL a WebAddress thread also reverse-geocodes that
 * point through the Google Maps geocoding service. In CAR_SEARCH a GetCarLocation thread polls the
 * dispatch socket, and Action turns each reply into a car position. Background threads never touch
 * views: they post message codes -1 to 4 to the shared handler, which updates text, overlays and
 * dialogs on the UI thread. Confirming a call builds a "%Act=...$" request and passes it to
 * Main.handler rather than writing it to the socket here.
 */
package com.lanrovo.calltaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.lanrovo.adapter.FleetAdapter;
import com.lanrovo.map.object.LineItemizedOverlay;
import com.lanrovo.map.object.MapIcon;
import com.lanrovo.obj.EditCode;
import com.lanrovo.obj.FleetInformation;
import com.lanrovo.runnable.ObjEnable;

import java.io.File;
import java.io.StringReader;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapMode extends BaseMapActivity {
	
	/**
	 * The confirm-call dialog. StartCall and StartTravelCall dismiss any earlier instance before
	 * building a new one, and every path that dismisses it also sets this field back to null.
	 */
	AlertDialog dialogSearch = null;
	MapView mapViewMap = null;
    TextView txtMapImg = null;
    TextView txtMapAddress = null;
    Button btnMapEnter = null;
    Button btnMapLocation = null;
    ZoomControls zoomControlsMap = null;
	/**
	 * The single pickup-marker overlay. placeMarker removes the old instance before adding a new
	 * one, so at most one pickup marker from this field is on the map.
	 */
	InterestingLocations MyPlace= null;
	/**
	 * Created in setLayout on the UI thread, so its handleMessage runs there. WebAddress,
	 * GetCarLocation and Action send it codes: -1 lookup error, 0 lookup started, 1 address text,
	 * 2 car position, 3 network failure, 4 order not found.
	 */
	Handler handler = null;
	/**
	 * The currently chosen pickup point in microdegrees. Touches, the location button and
	 * setLayout overwrite it, and WebAddress compares against it to discard stale results. The
	 * confirm buttons read it.
	 */
	GeoPoint iconGeopoint = null;
	LinearLayout mapLinearlayout = null;
	/**
	 * The intent extras, or null when the intent carried none. Most later reads check for null
	 * first.
	 */
	Bundle addrBundle = null;
	MapIcon icon = null;
	/**
	 * The car marker drawable. It is loaded only in CAR_SEARCH, before the first code 2 message is
	 * handled.
	 */
	Drawable Car = null;
	/**
	 * Stays "" when there is no Mode extra. That value matches none of the modes tested below, so
	 * such a screen only gets its basic layout.
	 */
	String strMode = "";
	AlertDialog alertDialog = null;
	/**
	 * strAddrMemo is shown in parentheses after the address. The confirm buttons drop everything
	 * from the first "(" before splitting the address. The other three are copied unchanged into
	 * the dispatch request.
	 */
	String strAddrMemo = "",strCouPon = "",strTaxiService = "",strSpecialNotice = "";
	ProgressDialog progressDialog = null;
	/**
	 * Created only in CAR_SEARCH. Stopping it only clears a flag, so the running loop finishes its
	 * current cycle first.
	 */
	GetCarLocation getLocationThread = null;
	/**
	 * Locked by handleMessage for each message. No other code in this class takes this lock.
	 */
	Object obj = new Object();
	Button btnMapCarlocation = null, btnMapPnrlocation = null;
	/**
	 * Set by each code 2 message. The car and passenger buttons animate to them and skip the move
	 * while they are still null.
	 */
	GeoPoint PnrPoint = null, CarPoint = null;
	LinearLayout shuttlelinearlayout = null;
	TextView txtMapTravelDest = null, txtMapTravelCarType = null,txtMapTravelFee = null;
	LinearLayout appointDTlinearlayout = null;
	TextView txtMapTravelAppointDT = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.maplayout);

        // Must run after setContentView, because it looks up every view by id.
        setLayout();
        
    	LoadAD();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (not auto-repeats) runs exit(). The event is still passed to
		// super afterwards.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
            exit();
        }
        return super.onKeyDown(keyCode, event);
	}
    
    public void onDestroy(){
    	super.onDestroy();
    	// SetStop only clears the loop flag. A thread asleep in its 30 s pause still wakes and
    	// ends its iteration before it sees the flag and stops.
    	if(getLocationThread!=null){
    		getLocationThread.SetStop();
    		getLocationThread = null;
    	}
    	// Any exception while dismissing is swallowed so that teardown always completes.
    	try{
    		if(progressDialog!=null&&progressDialog.isShowing()){
    			progressDialog.dismiss();
    		}
    		progressDialog = null;
    	}catch(Exception e){
    		
    	}
    }
    
	private void exit(){
		// The poller only exists outside the pickup modes, so the stop is limited to those modes.
		if (!strMode.equals(NetworkService.FAST_ADD) && !strMode.equals(NetworkService.MAP_CALL)) {
			if (getLocationThread!=null){
				getLocationThread.SetStop();
				getLocationThread = null;
			}
		}
    	finish();
		// Replaces the default close animation with a fade.
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
    
   @SuppressWarnings("deprecation")
private void setLayout(){
	   // getExtras can return null. The Mode lookup and most later reads guard against that.
	   addrBundle = this.getIntent().getExtras();
		if(addrBundle!=null&&addrBundle.containsKey("Mode")){
			strMode = addrBundle.getString("Mode");
		}
	    // The screen metrics are kept in dm. They are used later to size the confirm dialogs to
	    // 90% of the screen width.
	    dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	   	mapViewMap = (MapView)findViewById(R.id.mapViewMap);
	   	txtMapImg = (TextView)findViewById(R.id.txtMapImg);
	   	txtMapAddress = (TextView) findViewById(R.id.txtMapAddress);
	   	mapLinearlayout = (LinearLayout)findViewById(R.id.mapLinearlayout);
	    btnMapEnter = (Button)findViewById(R.id.btnMapEnter);
	    btnMapLocation = (Button)findViewById(R.id.btnMapLocation);
	    zoomControlsMap = (ZoomControls)findViewById(R.id.zoomControlsMap);
	    btnMapCarlocation = (Button)findViewById(R.id.btnMapCarlocation);
	    btnMapPnrlocation = (Button)findViewById(R.id.btnMapPnrlocation);
	    
	    shuttlelinearlayout = (LinearLayout)findViewById(R.id.shuttlelinearlayout);
	    txtMapTravelDest = (TextView)findViewById(R.id.txtMapTravelDest);
	    txtMapTravelCarType = (TextView)findViewById(R.id.txtMapTravelCarType);
	    txtMapTravelFee = (TextView)findViewById(R.id.txtMapTravelFee);
	    
	    appointDTlinearlayout = (LinearLayout)findViewById(R.id.appointDTlinearlayout);
	    txtMapTravelAppointDT = (TextView)findViewById(R.id.txtMapTravelAppointDT);
	    
	    // An alpha of 160 out of 255 makes the button backgrounds semi-transparent over the map.
	    btnMapEnter.getBackground().setAlpha(160);
	    btnMapLocation.getBackground().setAlpha(160);
	    btnMapCarlocation.getBackground().setAlpha(160);
	    btnMapPnrlocation.getBackground().setAlpha(160);
		mapViewMap.getController().setZoom(18);
		
		zoomControlsMap.setOnZoomInClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mapViewMap.getController().zoomIn();
				// Each zoom-in disables the "in" button once the level passes 19 and otherwise
				// re-enables "out". For example, zooming from 19 to 20 turns "in" off.
				if (mapViewMap.getZoomLevel()>19)
					zoomControlsMap.setIsZoomInEnabled(false);
				else
					zoomControlsMap.setIsZoomOutEnabled(true);
			}
		});
		
		zoomControlsMap.setOnZoomOutClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mapViewMap.getController().zoomOut();
				// Mirror of the zoom-in rule with a floor of 12. For example, zooming out from 13
				// to 12 disables "out"; at any level above 12 "in" is re-enabled.
				if (mapViewMap.getZoomLevel()<=12)
					zoomControlsMap.setIsZoomOutEnabled(false);
				else
					zoomControlsMap.setIsZoomInEnabled(true);
			}
		});
		
		btnMapLocation.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// In the pickup modes this button recentres on the device location. In every other
				// mode it acts as a back button, which is why CAR_SEARCH relabels it.
				if (strMode.equals(NetworkService.FAST_ADD) || strMode.equals(NetworkService.MAP_CALL) || strMode.equals(NetworkService.INPUT_CALL) || strMode.equals(NetworkService.TRAVEL_CALL)) {
					Location mlocation = getLocation();
					if(mlocation!=null){
						double dLat = mlocation.getLatitude();
						double dLon = mlocation.getLongitude();
						// Converts degrees to integer microdegrees. For example, 25.041568 becomes
						// 25041568.
						iconGeopoint = new GeoPoint((int)(dLat*1e6),(int)(dLon*1e6));
						// FAST_ADD and MAP_CALL also start a reverse-geocode lookup. INPUT_CALL
						// and TRAVEL_CALL only move the marker and keep the typed address.
						if (strMode.equals(NetworkService.FAST_ADD) || strMode.equals(NetworkService.MAP_CALL))
							CenterLocation(iconGeopoint);
						else
							CustTouchPoint(iconGeopoint);
					}else{
						// With no location fix, the user is offered a jump to the system location
						// settings.
						AlertDialog.Builder gpsBuilder = new AlertDialog.Builder(MapMode.this);
						gpsBuilder.setTitle("通知");
						gpsBuilder.setMessage("搜尋不到您的位置，是否前往開啟GPS衛星定位?");
						gpsBuilder.setPositiveButton("是",new DialogInterface.OnClickListener() {
		 					public void onClick(DialogInterface dialog,int which) {
		 						dialog.dismiss();
	 							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	 							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 							startActivity(intent);
	 				      	    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	 				      	    Toast.makeText(MapMode.this, "請開啟無線網路或GPS衛星定位，進行定位後重新點選我的位置。", Toast.LENGTH_SHORT).show();
		 					}
		 				});
		 			    gpsBuilder.setNegativeButton("否",new DialogInterface.OnClickListener() {
		 		             public void onClick(DialogInterface dialog, int which) {
		 		            	dialog.dismiss();
		 		             }
		 		           });
		 			    gpsBuilder.show();
					}
				}else
					exit();
			}
		});

		
		handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
            	synchronized(obj){
            		// Each branch is keyed on msg.what. Codes not listed are ignored.
            		if(msg.what==-1){
            			txtMapAddress.setText("發生異常，暫時無法獲得上車地址。");
            			
            		}else if(msg.what==0){
            			// Code 0 hides the confirm bar while a lookup runs, so a call cannot be
            			// confirmed against an outdated address.
            			txtMapAddress.setText("請稍後");
            			mapLinearlayout.setEnabled(false);
            			mapLinearlayout.setVisibility(View.GONE);
            		}else if(msg.what==1){
            			String strTemp = (String)msg.obj;
            			// WebAddress sends an empty string when the result's country did not
            			// match, so the bar stays hidden and the user is asked to tap again.
            			if(!strTemp.equals("")){
            				if(!strAddrMemo.equals("")){
                				strTemp = strTemp+"("+strAddrMemo+")";
                    		}
            				txtMapAddress.setText(strTemp);
                			mapLinearlayout.setEnabled(true);
                			mapLinearlayout.setVisibility(View.VISIBLE);
            			}else{
            				txtMapAddress.setText("請點選上車地點，再次定位。");
                			mapLinearlayout.setEnabled(false);
                			mapLinearlayout.setVisibility(View.GONE);
            			}
                		
            		}else if(msg.what==2){
            			// The first code 2 message carries the intent extras, sent from setLayout.
            			// Later ones carry a job bundle parsed by Action.
            			Bundle jobBundle = msg.getData();
            			if(jobBundle!=null&&jobBundle.containsKey("CurrStatus")){
            				double DEG_RATE = 1e6;
            				String strCurrStatus = jobBundle.getString("CurrStatus");
            				String strFleet="",strCallNo = "",strVehicleID="",strExpectMins = "",strCurrentDistance = "";
            				double dStartLongitude = 0, dStartLatitude = 0;
            				double dEndLongitude = 0, dEndLatitude = 0;
        					// Coordinates arrive as decimal-degree strings. A missing key leaves
        					// that coordinate at 0.
        					if(jobBundle.containsKey("Lon")){
        						dStartLongitude = Double.parseDouble(jobBundle.getString("Lon"));
        					}
        					if(jobBundle.containsKey("Lat")){
        						dStartLatitude = Double.parseDouble(jobBundle.getString("Lat"));
        					}
        					if(jobBundle.containsKey("CurrentLon")){
        						dEndLongitude = Double.parseDouble(jobBundle.getString("CurrentLon"));
        					}
        					if(jobBundle.containsKey("CurrentLat")){
        						dEndLatitude = Double.parseDouble(jobBundle.getString("CurrentLat"));
        					}
        					if(jobBundle.containsKey("Fleet")){
        						strFleet = jobBundle.getString("Fleet");
        					}
        					if(jobBundle.containsKey("CallNo")){
        						strCallNo = jobBundle.getString("CallNo");
        					}
        					if(jobBundle.containsKey("VehicleID")){
        						strVehicleID = "("+jobBundle.getString("VehicleID")+")";
        					}
        					if(jobBundle.containsKey("ExpectMins")){
        						strExpectMins = jobBundle.getString("ExpectMins");
        					}
        					if(jobBundle.containsKey("CurrentDistance")){
        						strCurrentDistance = jobBundle.getString("CurrentDistance");
        					}

        					float[] fResultArray = new float[1];
        					Location.distanceBetween(dStartLatitude, dStartLongitude, dEndLatitude, dEndLongitude, fResultArray);
        					    					
        					// Builds the info text: the fleet, then the driver number with the
        					// vehicle ID in parentheses, then status, expected time and distance
        					// on separate CRLF lines.
        					String strInformation = strFleet+"    司機:"+strCallNo+strVehicleID+"\r\n狀態:"+strCurrStatus;
        					strInformation = strInformation+"\r\n所需時間:大約"+strExpectMins;
        					strInformation = strInformation+"\r\n距離:"+strCurrentDistance;
                    		
            				txtMapAddress.setText(strInformation);
            				// Clearing every overlay also removes any pickup marker. Each update
            				// then redraws the line and both markers, so positions never pile up.
            				mapViewMap.getOverlays().clear();
            				
            				// Scales degrees to microdegrees. For example, 121.54403 × 1e6
            				// truncates to 121544030.
            				PnrPoint = new GeoPoint((int) (dStartLatitude * DEG_RATE), (int) (dStartLongitude * DEG_RATE));
            				CarPoint = new GeoPoint((int) (dEndLatitude * DEG_RATE), (int) (dEndLongitude * DEG_RATE));
            				
            				ArrayList<GeoPoint> listPoints = new ArrayList<GeoPoint>();
            				listPoints.add(PnrPoint);
            				listPoints.add(CarPoint);
            				
            				// Draws a line from the passenger point to the car point, in that
            				// order.
            				LineItemizedOverlay lineOverlay = new LineItemizedOverlay(listPoints);
            				mapViewMap.getOverlays().add(lineOverlay);
            				
                    		Drawable mark=getResources().getDrawable(R.drawable.placeicon);
                    		MapIcon Pnr = new MapIcon(mark);
                    		OverlayItem overlayitem = new OverlayItem(PnrPoint, "Pnr", "");
                    		Pnr.addoverlay(overlayitem);
                    		mapViewMap.getOverlays().add(Pnr);
                    		
                    		// The car marker uses Car, which setLayout loads before it sends the
                    		// first code 2 message.
                    		icon = new MapIcon(Car);
                    		OverlayItem overlayitem1 = new OverlayItem(CarPoint, "Car", "");
                    		icon.addoverlay(overlayitem1);
                    		mapViewMap.getOverlays().add(icon);
                    		
                    		// The jump buttons appear only once both points exist.
                    		btnMapCarlocation.setVisibility(Button.VISIBLE);
                    		btnMapPnrlocation.setVisibility(Button.VISIBLE);                    		
                    		
            				mapViewMap.getController().animateTo(CarPoint);
            			}
            		}else if(msg.what==3){
            			// Code 3 ends polling, then shows msg.obj as the error text.
            			if (getLocationThread!=null){
            				getLocationThread.SetStop();
            			}
            			AlertDialog.Builder carLocationBuilder = new AlertDialog.Builder(MapMode.this);
            			carLocationBuilder.setTitle("訊息");
            			carLocationBuilder.setMessage(msg.obj.toString());
            			carLocationBuilder.setIcon(android.R.drawable.ic_delete);
					    carLocationBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int which) {
				            	 dialog.dismiss();
				             }
				        });
					    // Consumes the first back press so that only the OK button can close the
					    // dialog.
					    carLocationBuilder.setOnKeyListener(new OnKeyListener(){
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
									return true;
								}else{
									return false;
								}
							}
						});
					    alertDialog=carLocationBuilder.create();
					    alertDialog.show();
					    // The listener is attached after show(). Any dismissal, including OK,
					    // leaves the screen through exit().
					    alertDialog.setOnDismissListener(new OnDismissListener(){
							@Override
							public void onDismiss(DialogInterface dialog) {
								exit();
							}
						});
            		}else if(msg.what==4){
            			// Code 4 stops polling and closes any code 3 dialog still held in the
            			// alertDialog field.
            			if (getLocationThread!=null){
            				getLocationThread.SetStop();
            			}
            			if(alertDialog!=null&&alertDialog.isShowing()){
            				alertDialog.dismiss();
            			}
            			
    	    			AlertDialog.Builder jobBuilder = new AlertDialog.Builder(MapMode.this);
                		jobBuilder.setTitle("訊息");
                		jobBuilder.setMessage("已查詢不到該訂單，謝謝您的使用，按下確定後離開。");
                		jobBuilder.setPositiveButton(R.string.Enter,new DialogInterface.OnClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog, int which) {
                				dialog.dismiss();
                			}
                		});
                		jobBuilder.setOnKeyListener(new OnKeyListener(){
                			@Override
                			public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) {
                				if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
                					return true;
                				}else{
                					return false;
                				}
                			}
                		});
                		// This local variable shadows the alertDialog field, so the field keeps
                		// pointing at the code 3 dialog.
                		AlertDialog alertDialog = jobBuilder.show();
                		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
        					@Override
        					public void onDismiss(DialogInterface dialog) {
        						exit();
        					}
                		});
            		}
            	}
            } 
        };

		// Only CAR_SEARCH is handled in this branch. Any other non-pickup mode gets no listeners
		// beyond the ones set above.
		if (!strMode.equals(NetworkService.FAST_ADD) && !strMode.equals(NetworkService.MAP_CALL)&& !strMode.equals(NetworkService.INPUT_CALL) && !strMode.equals(NetworkService.TRAVEL_CALL)){
			//查詢車輛位置
			if (strMode.equals(NetworkService.CAR_SEARCH)){
				
				btnMapCarlocation.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (CarPoint!=null)
							mapViewMap.getController().animateTo(CarPoint);
					}
				});
				btnMapPnrlocation.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (PnrPoint!=null)
							mapViewMap.getController().animateTo(PnrPoint);
					}
				});
				//隱藏上車地址窗
				mapLinearlayout.setEnabled(false);
				// Hides the pickup confirm bar, since no pickup is chosen in this mode.
				mapLinearlayout.setVisibility(View.GONE);
				// Relabels the location button, which in this mode runs exit().
				btnMapLocation.setText("返回");
				mapViewMap.setClickable(true);	
				Car = getResources().getDrawable(R.drawable.carpic);
				txtMapAddress.setText("查詢中，請稍候。");
				txtMapImg.setVisibility(View.GONE);
				// Draws the initial positions from the intent extras at once, before the poller's
				// first reply arrives.
				Message m = handler.obtainMessage(2);
				m.setData(addrBundle);
            	handler.sendMessage(m);
				// The poll uses the JobID extra as its order id.
				getLocationThread = new GetCarLocation(addrBundle.getString("JobID"));
				getLocationThread.start();
			}
		}else {
    		//電召、直接發送、拉中心地標狀態 找地點
    		
			AlertDialog.Builder touchBuilder = new AlertDialog.Builder(this);
			touchBuilder.setTitle("提醒");
			//直接發送
			if (strMode.equals(NetworkService.INPUT_CALL)|| strMode.equals(NetworkService.TRAVEL_CALL)) {
				// INPUT_CALL and TRAVEL_CALL confirm directly from the map. Their extras supply
				// the coupon, service and notice fields for the request.
				touchBuilder.setMessage("請點選地圖確認您的上車地點。");
				btnMapEnter.setText("準備叫車");
				if( addrBundle!=null ){
					if(addrBundle.containsKey("CouPon")){
						strCouPon = addrBundle.getString("CouPon");
    				}
					if(addrBundle.containsKey("TaxiService")){
						strTaxiService = addrBundle.getString("TaxiService");
    				}
					if(addrBundle.containsKey("SpecialNotice")){
						strSpecialNotice = addrBundle.getString("SpecialNotice");
	    			}
					// TRAVEL_CALL also shows a trip summary built from its Dest, CarType, Car,
					// Fee, isReserve and AppointDT extras.
					if (strMode.equals(NetworkService.TRAVEL_CALL)){
						shuttlelinearlayout.setVisibility(View.VISIBLE);
						
						String strDest = "";
						String strCarType = "";
						String strCar = "";
						String strFee = "";
						String isReserve = "";
						String strAppointDT = "";
						if (addrBundle.containsKey("Dest"))
							strDest = addrBundle.getString("Dest");
						
						if (addrBundle.containsKey("CarType"))
							strCarType = addrBundle.getString("CarType");
						
						if (addrBundle.containsKey("Car"))
							strCar = addrBundle.getString("Car");
						
						if (addrBundle.containsKey("Fee"))
							strFee = addrBundle.getString("Fee");
						
						// isReserve falls back to "" when only AppointDT is present.
						if (addrBundle.containsKey("isReserve") || addrBundle.containsKey("AppointDT")){
							isReserve = addrBundle.getString("isReserve", "");
							strAppointDT = addrBundle.getString("AppointDT");
						}
												
						txtMapTravelDest.setText(strDest);
						// Joins car type and car with a comma. For example, "Sedan" and "4 seats"
						// give "Sedan,4 seats"; an empty type gives just the car.
						if (!strCar.equals("")){
							if (!strCarType.equals(""))
								strCarType += ",";
							strCarType+= strCar;
						}
						txtMapTravelCarType.setText(strCarType);
						txtMapTravelFee.setText(strFee);
						
						// The appointment row is shown only for the exact value "Yes".
						if (isReserve.equals("Yes")){
							appointDTlinearlayout.setVisibility(View.VISIBLE);
							txtMapTravelAppointDT.setText(strAppointDT);
						}
					}
				}
			}else{
				touchBuilder.setMessage("請點選地圖選擇上車地點。");
				btnMapEnter.setText("確認");
			}
			// A null listener means OK simply closes the reminder.
			touchBuilder.setPositiveButton("確定", null);
			touchBuilder.show();
			btnMapEnter.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The text may include the memo in parentheses. StartCall and StartTravelCall
					// strip it off before splitting the address.
					String strMapAddress = txtMapAddress.getText().toString();
					if (strMode.equals(NetworkService.INPUT_CALL))
						StartCall(MapMode.this, strMapAddress, iconGeopoint);
					else if (strMode.equals(NetworkService.TRAVEL_CALL))
						StartTravelCall(MapMode.this, strMapAddress, iconGeopoint);
					else{
	    				// FAST_ADD and MAP_CALL go back to AddressInput with Mode MAP_LOCATION.
	    				// The point is converted back to degree strings, so 25041568 becomes
	    				// "25.041568".
	    				String strLat = String.valueOf(((double)iconGeopoint.getLatitudeE6())/1E6);
	    				String strLon = String.valueOf(((double)iconGeopoint.getLongitudeE6())/1E6);
				    	Bundle inputBundle = new Bundle();
						inputBundle.putString("Addr", strMapAddress);
						inputBundle.putString("Mode", NetworkService.MAP_LOCATION);
						inputBundle.putString("Lat", strLat);
						inputBundle.putString("Lon", strLon);
						// Passes the AddLove flag through only when the caller supplied it.
						if(addrBundle!=null&&addrBundle.containsKey("AddLove")){
							inputBundle.putBoolean("AddLove", addrBundle.getBoolean("AddLove"));
						}
						
				    	Intent intent = new Intent();
						intent.setClass(MapMode.this, AddressInput.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(inputBundle);
						startActivityForResult(intent,0);
						// Finishes this screen right after launching AddressInput, so no result
						// ever comes back here.
						exit();
					}
				}
			});
			mapViewMap.setClickable(true);	
    		Drawable mark=getResources().getDrawable(R.drawable.placeicon);
            txtMapImg.setBackgroundDrawable(mark);
            // For FAST_ADD and MAP_CALL, a nonzero Lat/Lon pair from the extras wins, then the
            // device fix, then a fixed fallback point.
            if (strMode.equals(NetworkService.FAST_ADD) || strMode.equals(NetworkService.MAP_CALL)){
            	//有座標時直接拉中心
            	if (addrBundle!=null){
            		int intLat=0,intLon=0;
            		strAddrMemo = addrBundle.getString("AddrMemo");
            		if (addrBundle.containsKey("Lat"))
            			intLat = addrBundle.getInt("Lat");
            		if (addrBundle.containsKey("Lon"))
            			intLon = addrBundle.getInt("Lon");
            		// Lat and Lon are int microdegrees here. A zero in either one counts as having
            		// no coordinate.
            		if (intLat!=0 && intLon!=0)
            			iconGeopoint = new GeoPoint(intLat, intLon);
            	}
            	//沒座標 找自己位置
            	if (iconGeopoint==null){
					Location mlocation = getLocation();
					if(mlocation!=null){
						double dLat = mlocation.getLatitude();
						double dLon = mlocation.getLongitude();
						iconGeopoint = new GeoPoint((int)(dLat*1e6),(int)(dLon*1e6));
					}else{
						//預設位置
    					double dLat = 25.041568, dLon = 121.544030;
    					// Used only when there is neither a supplied coordinate nor a device fix.
    					iconGeopoint = new GeoPoint((int)(dLat*1e6),(int)(dLon*1e6));
    				}
            	}
            	
            	// Moves the marker and starts the address lookup for the chosen point.
            	CenterLocation(iconGeopoint);
        	}else{
        		//手動輸入手動定位狀態
        		if(addrBundle!=null){
        			// Manual mode shows the supplied address and memo as they are and does no
        			// reverse lookup.
        			String strTemp = addrBundle.getString("Address");
        			strAddrMemo = addrBundle.getString("AddrMemo");
        			// getInt returns 0 for a missing key, so an absent coordinate places the
        			// marker at 0,0.
        			int intLat = addrBundle.getInt("Lat");
        			int intLon = addrBundle.getInt("Lon");
        			if(!strAddrMemo.equals("")){
        				strTemp = strTemp+"("+strAddrMemo+")";
            		}
        			txtMapAddress.setText(strTemp);
        			mapLinearlayout.setEnabled(true);
        			mapLinearlayout.setVisibility(View.VISIBLE);
        			iconGeopoint = new GeoPoint(intLat, intLon);
        			CustTouchPoint(iconGeopoint);
        		}
        	}
		}
    }
    
   /**
    * Moves the view and marker without a lookup, so the address text is left unchanged.
    */
   private void CustTouchPoint(GeoPoint centerGeoPoint){
       mapViewMap.getController().animateTo(centerGeoPoint);
       placeMarker(centerGeoPoint.getLatitudeE6(), centerGeoPoint.getLongitudeE6());
   }
   
   /**
    * Repeated calls each start their own WebAddress thread. Only the thread whose snapshot still
    * equals iconGeopoint posts its result.
    */
   private void CenterLocation(GeoPoint centerGeoPoint){
       mapViewMap.getController().animateTo(centerGeoPoint);
       placeMarker(centerGeoPoint.getLatitudeE6(), centerGeoPoint.getLongitudeE6());
		WebAddress WA = new WebAddress(centerGeoPoint);
		WA.start();
   }
   
   /**
    * setBounds gives the drawable a size, without which it would not be drawn.
    */
   private void placeMarker(int markerLatitude, int markerLongitude){
       Drawable marker = getResources().getDrawable(R.drawable.placeicon);
       marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
       if (MyPlace!=null){
    	   mapViewMap.getOverlays().remove(MyPlace);
       }
       
       MyPlace = new InterestingLocations(marker, markerLatitude, markerLongitude);
       mapViewMap.getOverlays().add(MyPlace);
   }

   
   //上車地點標記
   class InterestingLocations extends ItemizedOverlay<OverlayItem> {
       /**
        * Always holds exactly one item, the pickup point given to the constructor.
        */
       private List<OverlayItem> listLocation = new ArrayList<OverlayItem>();
       private OverlayItem myOverlayItem;
       private Drawable marker;

       public InterestingLocations(Drawable defaultMarker, int LatitudeE6, int LongitudeE6) {
           super(defaultMarker);
           marker = defaultMarker;
           GeoPoint myPlace = new GeoPoint(LatitudeE6, LongitudeE6);
           myOverlayItem = new OverlayItem(myPlace, "MyPlace", "MyPlace");
           listLocation.add(myOverlayItem);
           // populate() must run after the item is added, because ItemizedOverlay reads size() and
           // createItem() only then.
           populate();
       }

       @Override
       protected OverlayItem createItem(int i) {
           return (listLocation.get(i));
       }

       @Override
       public int size() {
           return (listLocation.size());
       }

       @Override
       public void draw(Canvas canvas, MapView mapView, boolean blnShadow) {
           super.draw(canvas, mapView, blnShadow);
           // Re-anchors the shared marker so its bottom centre sits on the point. Since it runs
           // after super.draw, the change applies from the next frame.
           boundCenterBottom(marker);
       }

       @Override
       public boolean onTouchEvent(MotionEvent arg0, MapView arg1) {      
    	   // The overlay receives every map touch, not only touches on the marker, so any tap can
    	   // move the pickup in the pickup modes.
    	   if (strMode.equals(NetworkService.FAST_ADD) || strMode.equals(NetworkService.MAP_CALL) || strMode.equals(NetworkService.INPUT_CALL)|| strMode.equals(NetworkService.TRAVEL_CALL)) {
	           int intAction = arg0.getAction();
	           // Only ACTION_DOWN counts, so a drag moves the point once, to where the finger
	           // first landed.
	           if (intAction==MotionEvent.ACTION_DOWN) {
	               Projection proj = arg1.getProjection();
	               // Converts the touched screen pixel into map coordinates using the current
	               // projection.
	               GeoPoint loc = proj.fromPixels(
	                       (int) arg0.getX(),
	                       (int) arg0.getY());

	               iconGeopoint = loc;
	               if(strMode.equals(NetworkService.FAST_ADD) || strMode.equals(NetworkService.MAP_CALL))
	            	   CenterLocation(iconGeopoint);
	               else if(strMode.equals(NetworkService.INPUT_CALL) || strMode.equals(NetworkService.TRAVEL_CALL)){
	            	   CustTouchPoint(iconGeopoint);
	               }
	           }
    	   }
           // Returns the superclass result so the map still handles panning and other gestures.
           return (super.onTouchEvent(arg0, arg1));
       }
   }
   
	/**
	 * Parses a reply shaped like "Act=CarLocation^Rows=1^JobList=Lon`121.5|Lat`25.0". Sections are
	 * split on "$", fields on "^", and key from value on "=". Jobs are split on "*", job fields on
	 * "|", and each job key from its value on a backtick.
	 */
	private void Action(String strRead) {
		String strAct = "", strRows = "";
		List<Bundle> listJob = new ArrayList<Bundle>();
		String[] strArray = strRead.split( "\\$" );
		for( String strTemp : strArray ){
			String[] strSubArray = strTemp.split( "\\^" );
			for(String strSubTemp : strSubArray){
				String[] strSubSubArray = strSubTemp.split( "=" );
				// Fields without "=" are skipped. A value that itself contains "=" keeps only the
				// part before the second "=".
				if(strSubSubArray.length>=2){
					String strTag = strSubSubArray[0];
					String strValue = strSubSubArray[1];
					if(strTag.equals("Act")){
						strAct = strValue;
					}else if(strTag.equals("Rows")){
						strRows = strValue;
					}else if(strTag.equals("JobList")){
						// Fields are read left to right, so Rows must come before JobList. A count
						// below 1 skips the list.
						if(Integer.parseInt(strRows)<1){
							continue;
						}
						String[] strSubSubSubArray = strValue.split( "\\*" );
						for(String strSubSubSubTemp : strSubSubSubArray){
							// Jobs are collected only when an earlier Act field was "CarLocation".
							if(strAct.equals("CarLocation")){
								Bundle jobBundle = new Bundle();
								for(String strSubSubSubSubTemp : strSubSubSubTemp.split("\\|")){
									String[] strValueArray = strSubSubSubSubTemp.split("\\`");
									if(strValueArray.length>=2){
										jobBundle.putString(strValueArray[0],strValueArray[1]);
									}
								}
								listJob.add(jobBundle);
							}
						}
					}
				}
			}
		}
		// Only the first job is forwarded as code 2. A row count of 0 sends code 4, which ends
		// tracking.
		if(strAct.equals("CarLocation")){
			if(Integer.parseInt(strRows)>=1){
     	        Message m = handler.obtainMessage(2);
     	        m.setData(listJob.get(0));
     	        handler.sendMessage(m);
			}else{
				handler.sendMessage(handler.obtainMessage(4));
			}
		}
	}
	
	
	/**
	 * Polls the server for one order's car position. The loop keeps running until SetStop clears
	 * the flag or three calls in a row fail.
	 */
	class GetCarLocation extends Thread{
		String strOrderID = "";
		boolean blnRunning = false;
		
		private GetCarLocation(String strOrderID){
			this.strOrderID = strOrderID;
		}
		
		public void SetStop(){
			blnRunning = false;
		}
		
		@Override
		public void run(){
			blnRunning = true;
			int intErrorTimes = 0;
			while(blnRunning){
				// Request format: "%Act=CarLocation^JobID=<id>$", where "$" ends a message on both
				// sides.
				String send = "%Act=CarLocation"+"^JobID="+strOrderID+"$";
		    	NetworkService.Log("Ask", send);
				// Shows the wait dialog on the UI thread. The finally block queues its close.
				handler.post(ShowProgress);
				try{
					Thread.sleep(500);
					// Writes on the shared NetworkService socket, which other code in the app can
					// also replace or use.
					NetworkService.ClientSocket.getOutputStream().write(send.getBytes());
					// A read that blocks longer than 25 s throws and counts as a failure.
					NetworkService.ClientSocket.setSoTimeout(25000);
					String strRead = "";
					ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
					// Reads 1024-byte chunks until the trimmed text ends with "$". Decoding the
					// whole buffer each time keeps UTF-8 characters that span two chunks intact.
					while(!strRead.endsWith("$")){
						byte[] newbuff = new byte[1024];
						int iRead = NetworkService.ClientSocket.getInputStream().read(newbuff);
						bytebuffer.append(newbuff, 0, iRead);
						strRead =  new String(bytebuffer.toByteArray(),"UTF-8").trim();
					}
					// Sets the timeout back to 0, which means no timeout, for other users of the
					// socket.
					NetworkService.ClientSocket.setSoTimeout(0);
					NetworkService.Log("Receive", strRead);
					// A successful round trip resets the failure count, so only consecutive
					// failures count.
					intErrorTimes = 0;
					Action(strRead);
				}catch(Exception e){
					// Gives up on the third failure in a row: the counts 0 and 1 lead to a
					// reconnect, and count 2 ends the thread. The finally block still runs its 30
					// s sleep before the thread exits.
					if(intErrorTimes >=2){
						if (getLocationThread!=null){
							getLocationThread.SetStop();
						}
						// The close is delayed 0.5 s and the error message 1 s, so the dialog
						// closes before code 3 shows its message.
						handler.postDelayed(CloseProgress, 500);
						handler.sendMessageDelayed(handler.obtainMessage(3,"網路傳輸異常，請關開網路功能一次後再試。"), 1000);
						return;
					}
					// Reconnects by replacing the shared socket, connecting with a 5 s timeout and
					// sending a login built from NetworkService's stored account fields.
					try{
						Thread.sleep(1000);
						//重新連線並登入
						if (NetworkService.ClientSocket!=null){
							NetworkService.ClientSocket.close();
						}
						NetworkService.ClientSocket = new Socket();
						NetworkService.ClientSocket.connect(NetworkService.IPPORT, 5000);
						String strLogin = "%Act=PnrLogin^CountyCode="+NetworkService.CountryCode+"^PnrPhone="+NetworkService.PhoneNum+"^PnrPwd="+NetworkService.PassWord+"^IMEICode="+NetworkService.IMEI+"^PhoneOSType="+NetworkService.PhoneType+"$";
						NetworkService.ClientSocket.getOutputStream().write(strLogin.getBytes());
						// The login reply is read up to "$" but its content is not checked. Any
						// exception here is swallowed, and the failure is still counted.
						NetworkService.ClientSocket.setSoTimeout(NetworkService.ReadTimeout);
						String strRead = "";
						ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
						while(!strRead.endsWith("$")){
							byte[] newbuff = new byte[1024];
							int iRead = NetworkService.ClientSocket.getInputStream().read(newbuff);
							bytebuffer.append(newbuff, 0, iRead);
							strRead =  new String(bytebuffer.toByteArray(),"UTF-8").trim();
						}
						NetworkService.ClientSocket.setSoTimeout(0);
					}catch(Exception e2){
						
					}
					++intErrorTimes;
				}finally{
					// Runs after each cycle, so every request is followed by a close of the wait
					// dialog and a 30 s pause.
					handler.postDelayed(CloseProgress, 500);
					try{
						Thread.sleep(30000);
					}catch(InterruptedException e3){
						
					}
				}
			}
		}
	}
   
	//Show 進度條
	private Runnable ShowProgress = new Runnable(){
		// Always dismisses any earlier wait dialog first, so repeated polls never stack dialogs.
		public void run(){
			try{
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				progressDialog = null;
			}catch (Exception e) {
				
			}
			// Shares progressObj with CloseProgress, so creating and closing the dialog do not
			// overlap.
			synchronized(progressObj) {
				try{
					progressDialog = new ProgressDialog(MapMode.this);
					progressDialog.setTitle(R.string.wait);
					progressDialog.setMessage("與中心連線查詢資料中，請稍後。");
					// Consumes the first back press. Together with ignoring outside touches, this
					// means only CloseProgress removes the dialog.
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
								return true;
							}else{
								return false;
							}
						}
					});
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}catch (Exception e) {
					
				}
			}
		}
	};
	
	/**
	 * Lock shared by ShowProgress and CloseProgress for the progressDialog field.
	 */
	Object progressObj = new Object();
	/**
	 * Posted with a delay from GetCarLocation. If no dialog is showing, it only clears the field.
	 */
	private Runnable CloseProgress = new Runnable(){
		public void run(){
			synchronized(progressObj) {
				try{
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					progressDialog = null;
				}catch (Exception e) {
					
				}
			}
		}
	};
    
	//當按下我要發車時先確認上車地址 可以直接發送
	private void StartCall(final Context context, final String strAddress,final GeoPoint gp){
		// Builds the confirm dialog for INPUT_CALL. It offers a fleet choice, a destination field
		// and a favourite button, then sends DispatchDetail.
		Toast.makeText(context,"注意:叫車設定將影響派遣速度與結果。",Toast.LENGTH_LONG).show();
		
		// Keeps at most one confirm dialog open when the button is pressed again.
		if(dialogSearch!=null){
			dialogSearch.dismiss();
			dialogSearch = null;
		}
		dialogSearch = new AlertDialog.Builder(context).create();
  	    LayoutInflater factory = LayoutInflater.from(context);
        final View custView = factory.inflate(R.layout.checkdialog, null);
  	    // Widens the custom view to 90% of the screen width from dm. For example, 1080 px gives
  	    // 972 px.
  	    custView.setMinimumWidth((int)(dm.widthPixels*0.9));
    	dialogSearch.setView(custView);
       	TextView txtPnrAddress = (TextView)custView.findViewById(R.id.txtPnrAddress);
    	final Button btnFleet = (Button)custView.findViewById(R.id.btnFleet);
    	LinearLayout DestLinearLayout = (LinearLayout)custView.findViewById(R.id.DestLinearLayout);
    	DestLinearLayout.setVisibility(View.VISIBLE);
		final EditText editDestAddr = (EditText)custView.findViewById(R.id.editDestAddr);
	    editDestAddr.addTextChangedListener(new EditCode(MapMode.this,editDestAddr));
    	
		// Builds a separate list of NetworkService.listFleet's items for the picker and another
		// list of their names for matching.
		final List<FleetInformation> listFleet = new ArrayList<FleetInformation>();
		final List<String> listFleetName = new ArrayList<String>();
		for(FleetInformation f : NetworkService.listFleet){
			listFleet.add(f);
			listFleetName.add(f.getName());
		}
		// The default fleet is the stored FleetName if it is listed, else the first fleet, else an
		// empty label.
		if(listFleetName.contains(NetworkService.FleetName)){
			btnFleet.setText(NetworkService.FleetName);
		}else if(listFleetName.size()>0){
			btnFleet.setText(listFleetName.get(0));
		}else{
			btnFleet.setText("");
		}
    	Button btnAddMyFavorit = (Button)custView.findViewById(R.id.btnAddMyFavorit);
    	Button btnCheckEnter = (Button)custView.findViewById(R.id.btnCheckEnter);
    	Button btnCheckCancel = (Button)custView.findViewById(R.id.btnCheckCancel);
    	
    	txtPnrAddress.setText(strAddress);
    	btnAddMyFavorit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				AddFavorit(dialogSearch.getContext(), strAddress, gp);
			}
    	});
    	
    	btnFleet.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no fleets the picker does not open.
				if (listFleet.size()==0){
					return;
				}
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				final FleetAdapter FleetAd = new FleetAdapter(MapMode.this, listFleet);
				AlertDialog.Builder FleetBuilder = new AlertDialog.Builder(dialogSearch.getContext());
   				FleetBuilder.setTitle("請選擇車隊");
   				FleetBuilder.setAdapter(FleetAd, new DialogInterface.OnClickListener() {
   	   				@Override
   	   				public void onClick(DialogInterface dialog,int which) {
   	   					dialog.dismiss();
   	   					btnFleet.setText(((FleetInformation)FleetAd.getItem(which)).getName());
   	   				}
   				});
   				FleetBuilder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
   	   				@Override
   	   				public void onClick(DialogInterface dialog, int which) {
   	   					dialog.dismiss();
   	   				}
   				});
   				AlertDialog alertDialog = FleetBuilder.show(); 
  		     	    	
  		    	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
  		    	// button2 is the negative button. It exists only after show(), which is why it is
  		    	// styled afterwards.
  		    	Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
  		    	bt2.setBackgroundResource(R.drawable.viewcorn);
  		    	lp1.setMargins(5, 0, 5, 10);
  		    	bt2.setLayoutParams(lp1);
  		    	bt2.setTextSize(20);
			}	    		
    	});
    	btnCheckEnter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String strEndAddress = txtPnrAddress.getText().toString();
				// Drops the memo. For example, "Main Rd 1(Home)" becomes "Main Rd 1", since only
				// the part before the first "(" is kept.
				String[] strTempArray = strEndAddress.split("\\(");
				strEndAddress = strTempArray[0];
				
				// Fields 0 to 6 of AddressSplit's result are read as county, town, road, section,
				// lane, alley and number.
				String[] strAddrArray = NetworkService.AddressSplit(strEndAddress);
				// The client order id is the IMEI followed by a yyMMddHHmmssSS timestamp, where SS
				// is milliseconds.
				NetworkService.OrderID = NetworkService.IMEI+(new SimpleDateFormat("yyMMddHHmmssSS")).format(new Date());
				String strCounty = strAddrArray[0];
				String strTown = strAddrArray[1];
				String strRoad = strAddrArray[2];
				String strPsection = strAddrArray[3];
				String strLane = strAddrArray[4];
				String strAlley = strAddrArray[5];
				String strRoadNo = strAddrArray[6];
	    		
	    		String strDestAddr = editDestAddr.getText().toString().trim();
	    		String strLat = String.valueOf(((double)gp.getLatitudeE6())/1E6);
	    		String strLon = String.valueOf(((double)gp.getLongitudeE6())/1E6);
	    		
	    		// Splits the button label on "_". For example, "A_B" gives Fleet "A" and SubFleet
	    		// "B"; a label without "_" leaves SubFleet empty.
	    		String[] strFleetArray = btnFleet.getText().toString().split("_");
	    		String strFleet = strFleetArray[0];
	    		String strSubFleet = "";
	    		if (strFleetArray.length>=2){
	    			strSubFleet = strFleetArray[1];
	    		}
				// InLineNo, IsReserve and NeedCars are fixed to "0", "No" and "1". Values are
				// joined as they are, so a "^" or "$" inside a field would change the message's
				// field boundaries.
				String send = "%Act=DispatchDetail"+"^ClientOrderID="+NetworkService.OrderID+"^PnrID="+NetworkService.PnrID+"^PnrPhone="+NetworkService.PhoneNum;
				send = send+"^County="+strCounty+"^Town="+strTown+"^Street="+strRoad+"^PSection="+strPsection+"^Lane=" + strLane + "^Alley=" + strAlley + "^RoadNo=" + strRoadNo ;
				send = send+"^DestAddr="+strDestAddr+"^Lon="+strLon+"^Lat="+strLat+"^InLineNo="+"0"+"^IsReserve="+"No"+"^AddrMemo="+strAddrMemo+"^NeedCars="+"1"+"^Fleet="+strFleet+"^SubFleet="+strSubFleet+"^CouPon="+strCouPon;
				send = send+"^TaxiService="+strTaxiService;
				send = send+"^SpecialNotice="+strSpecialNotice;
				send = send+"$";
								
				if( dialogSearch!=null ){
					dialogSearch.dismiss();
					dialogSearch = null;
				}
				// The request goes to Main.handler as message 0. When Main.handler is null nothing
				// is sent, and exit() still runs.
				if (Main.handler!=null){
					Message m = Main.handler.obtainMessage(0, send);
	        		Main.handler.sendMessage(m);
				}
				exit();
			}
    	});
    	btnCheckCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				if( dialogSearch!=null ){
					dialogSearch.dismiss();
					dialogSearch = null;
				}
			}
    	});
		dialogSearch.setTitle("即時叫車");
	    dialogSearch.show();
	}
	
	/**
	 * Same flow as StartCall but for TRAVEL_CALL. It has no destination field, it limits the
	 * fleets to the FleetList extra and it checks the reservation time before sending
	 * DispatchShuttle.
	 */
	private void StartTravelCall(final Context context, final String strAddress,final GeoPoint gp){
		Toast.makeText(context,"注意:叫車設定將影響派遣速度與結果。",Toast.LENGTH_LONG).show();
		
		if(dialogSearch!=null){
			dialogSearch.dismiss();
			dialogSearch = null;
		}
		dialogSearch = new AlertDialog.Builder(context).create();
  	    LayoutInflater factory = LayoutInflater.from(context);
        final View custView = factory.inflate(R.layout.checkdialog, null);
  	    custView.setMinimumWidth((int)(dm.widthPixels*0.9));
    	dialogSearch.setView(custView);
       	TextView txtPnrAddress = (TextView)custView.findViewById(R.id.txtPnrAddress);
    	final Button btnFleet = (Button)custView.findViewById(R.id.btnFleet);
    	
		final List<FleetInformation> listFleet = new ArrayList<FleetInformation>();
		final List<String> listFleetName = new ArrayList<String>();
		// In TRAVEL_CALL with extras, FleetList is a ";"-separated list of names. Only
		// NetworkService fleets whose names are in it can be picked.
		if(addrBundle!=null&&strMode.equals(NetworkService.TRAVEL_CALL)){
			if(addrBundle.containsKey("FleetList")){
				String strFleetList = addrBundle.getString("FleetList");
				for(String strFleet :strFleetList.split(";")){
					if (strFleet!=null&&!strFleet.equals("")&&!listFleet.contains(strFleet)){
						listFleetName.add(strFleet);
					}
				}
			}
			for(FleetInformation f : NetworkService.listFleet){
				String strFleetName = f.getName();
				// Skips duplicate fleet objects so each appears once in the picker.
				if(listFleetName.contains(strFleetName)&&!listFleet.contains(f)){
					listFleet.add(f);
				}
			}
			if(listFleetName.contains(NetworkService.FleetName)){
				btnFleet.setText(NetworkService.FleetName);
			}else if(listFleetName.size()>0){
				btnFleet.setText(listFleetName.get(0));
			}else{
				btnFleet.setText("");
			}
		}else{
			for(FleetInformation f : NetworkService.listFleet){
				listFleet.add(f);
				listFleetName.add(f.getName());
			}
			if(listFleetName.contains(NetworkService.FleetName)){
				btnFleet.setText(NetworkService.FleetName);
			}else if(listFleetName.size()>0){
				btnFleet.setText(listFleetName.get(0));
			}else{
				btnFleet.setText("");
			}
		}
    	Button btnAddMyFavorit = (Button)custView.findViewById(R.id.btnAddMyFavorit);
    	Button btnCheckEnter = (Button)custView.findViewById(R.id.btnCheckEnter);
    	Button btnCheckCancel = (Button)custView.findViewById(R.id.btnCheckCancel);

    	txtPnrAddress.setText(strAddress);
    	// This dialog hides the favourite button, so its listener cannot be reached.
    	btnAddMyFavorit.setVisibility(View.GONE);
    	btnAddMyFavorit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				AddFavorit(dialogSearch.getContext(), strAddress, gp);
			}
		});
    	
    	btnFleet.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				final FleetAdapter FleetAd = new FleetAdapter(MapMode.this, listFleet);
				AlertDialog.Builder FleetBuilder = new AlertDialog.Builder(dialogSearch.getContext());
   				FleetBuilder.setTitle("請選擇車隊");
   				FleetBuilder.setAdapter(FleetAd, new DialogInterface.OnClickListener() {
   	   				@Override
   	   				public void onClick(DialogInterface dialog,int which) {
   	   					dialog.dismiss();
   	   					btnFleet.setText(((FleetInformation)FleetAd.getItem(which)).getName());
   	   				}
   				});
   				FleetBuilder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
   	   				@Override
   	   				public void onClick(DialogInterface dialog, int which) {
   	   					dialog.dismiss();
   	   				}
   				});
   				AlertDialog alertDialog = FleetBuilder.show(); 
  		     	    	
  		    	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
  		    	Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
  		    	bt2.setBackgroundResource(R.drawable.viewcorn);
  		    	lp1.setMargins(5, 0, 5, 10);
  		    	bt2.setLayoutParams(lp1);
  		    	bt2.setTextSize(20);
			}	    		
    	});
    	btnCheckEnter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String strEndAddress = txtPnrAddress.getText().toString();
				String[] strTempArray = strEndAddress.split("\\(");
				strEndAddress = strTempArray[0];
				
				String[] strAddrArray = NetworkService.AddressSplit(strEndAddress);
				NetworkService.OrderID = NetworkService.IMEI+(new SimpleDateFormat("yyMMddHHmmssSS")).format(new Date());
				String strCounty = strAddrArray[0];
				String strTown = strAddrArray[1];
				String strRoad = strAddrArray[2];
				String strPsection = strAddrArray[3];
				String strLane = strAddrArray[4];
				String strAlley = strAddrArray[5];
				String strRoadNo = strAddrArray[6];
	    		
	    		String strLat = String.valueOf(((double)gp.getLatitudeE6())/1E6);
	    		String strLon = String.valueOf(((double)gp.getLongitudeE6())/1E6);
	    		
	    		String[] strFleetArray = btnFleet.getText().toString().split("_");
	    		String strFleet = strFleetArray[0];
	    		String strSubFleet = "";
	    		if (strFleetArray.length>=2){
	    			strSubFleet = strFleetArray[1];
	    		}
	    		// Reservation values come from the extras. Without them the request is sent as an
	    		// immediate ride with IsReserve "No".
	    		String strReserve = "No";
	    		String strAppointDT = "";
	    		String strTravelCode = "";
	    		int intReservationMins = 0;
	    		if (addrBundle.containsKey("TravelCode"))
	    			strTravelCode = addrBundle.getString("TravelCode");
	    		if (addrBundle.containsKey("isReserve"))
	    			strReserve = addrBundle.getString("isReserve");
	    		if (addrBundle.containsKey("AppointDT"))
	    			strAppointDT = addrBundle.getString("AppointDT");
	    		if (addrBundle.containsKey("ReservationMins"))
	    			intReservationMins = Integer.parseInt(addrBundle.getString("ReservationMins"));
	    		
	    		
	    		// The time check runs only when ReservationMins is a positive number.
	    		if (intReservationMins > 0){
	    			try{
	    				SimpleDateFormat simple = new SimpleDateFormat(); 
		                simple.applyPattern("yyyy-MM-dd HH:mm"); 
	    				Date dateNow = new Date();
		                Date dateReserve = null;
		                boolean blnMins = false;
		                // AppointDT must match "yyyy-MM-dd HH:mm". When it is empty, dateReserve
		                // stays null and the check rejects the call.
		                if (!strAppointDT.equals("")){
		                	dateReserve = simple.parse(strAppointDT);
		                	if (intReservationMins>0){
			                	Calendar calOrder = Calendar.getInstance();
			                	calOrder.setTime(dateReserve);
			                	// Takes the absolute gap between now and the appointment in
			                	// milliseconds.
			                	long lngInterval = Math.abs(Calendar.getInstance().getTimeInMillis()-calOrder.getTimeInMillis()); 
			                	// The gap must exceed the limit. For example, with 30 minutes an
			                	// appointment 45 min ahead gives 2,700,000 ms, which beats
			                	// 1,800,000 and passes; one 20 min ahead fails.
			                	if(lngInterval > intReservationMins*60*1000){
			                		blnMins = true;
			                	}
		                	}else{
		                		blnMins = true;
		                	}
		                }
		                
		                // Rejects the call when there is no appointment, when it is in the past or
		                // when it is inside the minimum lead time.
		                if (dateReserve==null || dateReserve.before(dateNow)  || !blnMins){
		                	NetworkService.Log("date","isBefore");
		                	AlertDialog.Builder orderTimeErrorBuilder = new AlertDialog.Builder(MapMode.this);
		        			orderTimeErrorBuilder.setTitle("通知");
		        			String strMessage = "";
		        			// Builds one message from whichever reasons apply, one per line.
		        			if (dateReserve!=null && dateReserve.before(dateNow)){
		        				strMessage+="預約時間必須為未來時間";
		        			}
		        			if (!blnMins){
		        				if(!strMessage.equals("")){
		        					strMessage+="\n";
		        				}
		        				strMessage+="限制前"+String.valueOf(intReservationMins)+"分鐘預約";
		        			}
		        			orderTimeErrorBuilder.setMessage(strMessage+",請重新設定。");
		        			orderTimeErrorBuilder.setPositiveButton("確定",
		        				new DialogInterface.OnClickListener() {
		        					public void onClick(DialogInterface dialog, int which) {
		        						dialog.dismiss();
		        						if( dialogSearch!=null ){
		        							dialogSearch.dismiss();
		        							dialogSearch = null;
		        						}
		        						// OK closes the confirm dialog and finishes the activity
		        						// without the fade used by exit().
		        						finish();
		        					}
		        				}
		        			);
		        			orderTimeErrorBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		        				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
		        					// Lets only delete and digit keys through. Every other key,
		        					// back included, is consumed.
		        					if ((keyCode==KeyEvent.KEYCODE_DEL) || (KeyEvent.KEYCODE_0<=keyCode && keyCode<=KeyEvent.KEYCODE_9))
		        						return false;
		        					else
		        						return true;
		        				}
		        			});
		        			AlertDialog alertDialog = orderTimeErrorBuilder.show();
		        			alertDialog.getWindow().setType(2004);
		                	return;
	                	}	                	
	    			}catch(Exception e){
	    				
	    			}
	    		}
	    		
				// Any exception in the check above, such as an AppointDT that cannot be parsed, is
				// swallowed and the request below is still sent. The shuttle request adds the
				// reservation, appointment and travel code fields.
				String send = "%Act=DispatchShuttle"+"^ClientOrderID="+NetworkService.OrderID+"^PnrID="+NetworkService.PnrID+"^PnrPhone="+NetworkService.PhoneNum+"^County="+strCounty+"^Town="+strTown+"^Street="+strRoad+"^PSection="+strPsection+"^Lane=" + strLane + "^Alley=" + strAlley + "^RoadNo=" + strRoadNo + "^Lon="+strLon+"^Lat="+strLat+"^InLineNo="+"0"+"^IsReserve="+strReserve+"^AppointDT="+strAppointDT+"^TravelCode="+strTravelCode+"^AddrMemo="+strAddrMemo+"^NeedCars="+"1"+"^Fleet="+strFleet+"^SubFleet="+strSubFleet+"^CouPon="+strCouPon+"";
				send = send+"^chkpoint=true";
				send = send+"^TaxiService="+strTaxiService;
				send = send+"^SpecialNotice="+strSpecialNotice;
				send = send+"$";
								
				if( dialogSearch!=null ){
					dialogSearch.dismiss();
					dialogSearch = null;
				}
				if (Main.handler!=null){
					Message m = Main.handler.obtainMessage(0, send);
	        		Main.handler.sendMessage(m);
				}
				exit();
			}
    	});
    	btnCheckCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				if( dialogSearch!=null ){
					dialogSearch.dismiss();
					dialogSearch = null;
				}
			}
    	});
		dialogSearch.setTitle("超值接送叫車");
	    dialogSearch.show();
	}
	
	//將地址存為常用地址
	private void AddFavorit(final Context context,final String strAddress,final GeoPoint gp){
		// Asks for a name, then saves the address and point into the local AddressConfig table.
		AlertDialog.Builder addLikeBuilder = new AlertDialog.Builder(context);
		LayoutInflater factory = LayoutInflater.from(context);
         final View custView = factory.inflate(R.layout.mapaddrmemo, null);
         addLikeBuilder.setView(custView);
         final EditText editMemo = (EditText)custView.findViewById(R.id.editMemo);
         editMemo.addTextChangedListener(new TextWatcher(){
 			@Override
 			public void afterTextChanged(Editable arg0){
 				
 			}
 			@Override
 			public void beforeTextChanged(CharSequence s, int start, int count, int after){
 				
 			}
 			@Override
 			public void onTextChanged(CharSequence s, int start, int before, int count){
 				// Removes single quotes as they are typed. setText triggers this watcher again,
 				// but the second pass finds no quote and stops.
 				String strPnrAddMemo = editMemo.getText().toString();
 				String strUsed = "";
 				boolean blnHas = false;
 				String str = "'";
 				if( strPnrAddMemo.indexOf(str)!=-1 ){
 					strPnrAddMemo = strPnrAddMemo.replaceAll("\\"+str,"");
 					strUsed += str+" ";
 					blnHas = true;
 				}
 				if(blnHas){
 					editMemo.setText(strPnrAddMemo);
 					editMemo.setSelection(editMemo.getText().length());
 					Toast.makeText(context,"輸入內容不得包含有"+strUsed+"符號。",Toast.LENGTH_SHORT).show();
 				}
 			}
         });
         addLikeBuilder.setTitle("設為常用地址");
         editMemo.setHint("請輸入常用地址名稱");
         addLikeBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog,int which) {
				// An empty name shows an error and saves nothing.
				if(editMemo.getText().length() == 0){
					AlertDialog.Builder addLikeBuilder = new AlertDialog.Builder(context);
					addLikeBuilder.setTitle("錯誤");
					addLikeBuilder.setMessage("常用地址名稱不得為空白，請重新操作。");
					addLikeBuilder.setPositiveButton(R.string.Enter,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = addLikeBuilder.show();
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
					bt1.setBackgroundResource(R.drawable.viewcorn);
					lp1.setMargins(5, 0, 5, 10);
					bt1.setLayoutParams(lp1);
					bt1.setTextSize(20);
				}else{
					// The database file is Location.sqlite in the app's files directory.
					// openOrCreateDatabase creates it on first use.
					URI uri = URI.create("file:///data/data/" + context.getPackageName() + "/files/Location.sqlite");
					File dbfile = new File(uri);
					SQLiteDatabase sqlitedb = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
					String strTitle = editMemo.getText().toString();
			    	if(sqlitedb.isOpen()==false){
			    		sqlitedb = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			    	}
			    	
			    	String strTemp = strAddress;
			    	// Creates the table on the first save, so no separate setup step is needed.
			    	String strCreate = "CREATE TABLE IF NOT EXISTS AddressConfig (ID INTEGER PRIMARY KEY, Title VARCHAR, Address VARCHAR, GeoPoint VARCHAR)";
			    	sqlitedb.execSQL(strCreate);
			    	String strLat = String.valueOf(((double)gp.getLatitudeE6())/1E6);
		    		String strLon = String.valueOf(((double)gp.getLongitudeE6())/1E6);
			    	
			    	String strInsert = "INSERT INTO AddressConfig (Title, Address , GeoPoint) Values (?, ?, ?)";
			    	// Values are bound as parameters. The point is stored as "lat,lon" in degrees,
			    	// for example "25.041568,121.54403".
			    	sqlitedb.execSQL(strInsert, new Object[]{strTitle, strTemp, strLat+","+strLon});
			    	sqlitedb.close();
			    	
			    	AlertDialog.Builder addLikeBuilder = new AlertDialog.Builder(context);
					addLikeBuilder.setTitle("通知");
					addLikeBuilder.setMessage(strTitle+"新增成功。");
					addLikeBuilder.setPositiveButton(R.string.Enter,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = addLikeBuilder.show();
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
					bt1.setBackgroundResource(R.drawable.viewcorn);
					lp1.setMargins(5, 0, 5, 10);
					bt1.setLayoutParams(lp1);
					bt1.setTextSize(20);
				}
  			}
         });
         addLikeBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog,int which) {
  				dialog.dismiss();
  			}
         });
         AlertDialog alertDialog = addLikeBuilder.show();  
         // A weight of 1 on both buttons makes them share the row equally.
         LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1); 
         Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
         Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);   
         bt1.setBackgroundResource(R.drawable.viewcorn);
         bt2.setBackgroundResource(R.drawable.viewcorn); 
         lp1.setMargins(5, 0, 5, 10); 
         bt1.setLayoutParams(lp1); 
         bt2.setLayoutParams(lp1); 
         bt1.setTextSize(20);
         bt2.setTextSize(20);
	}
	
	/**
	 * Reverse-geocodes one point on a background thread and reports through handler codes 0, 1 or
	 * -1.
	 */
	class WebAddress extends Thread{
		GeoPoint gg = null;
		private WebAddress (GeoPoint gp){
			gg = gp;
		}
		
    	public void run(){
    		// Code 0 is sent first, so the confirm bar is hidden while the lookup runs.
    		Message msg = new Message();
    		msg.what = 0;
    		handler.sendMessage(msg);
    		// Snapshots iconGeopoint at the start. A result is posted only if iconGeopoint still
    		// equals this snapshot, so a newer tap wins.
    		GeoPoint gpTemp = iconGeopoint;
    		// Passes the point in decimal degrees and asks for zh-TW names.
    		String strIE = "http://maps.google.com/maps/api/geocode/xml?latlng="+String.valueOf(((double)gg.getLatitudeE6())/1E6)+","+String.valueOf(((double)gg.getLongitudeE6())/1E6)+"&sensor=true&language=zh-TW";
        	try{
        		String strCity = "";
        		String strRead = NetworkService.getHttp(strIE);
        		// An empty response is treated as a failure and goes to the catch block.
        		if(strRead.equals("")){
        			throw new Exception();
        		}
        		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        		factory.setNamespaceAware(true);
        		XmlPullParser xpp = factory.newPullParser();
        		xpp.setInput(new StringReader(strRead));
        		int eventType = xpp.getEventType();
        		String strCounty = "";
        		String strTown = "";
        		String strRoute = "";
        		String strNumber = "";
        		// Walks the XML. For each long_name it keeps the text, then scans forward to the
        		// first type element and files the name by that type. Only the first type of each
        		// component is used.
        		while (eventType != XmlPullParser.END_DOCUMENT) { 
        			if(eventType == XmlPullParser.START_TAG){
        				String strTagName = xpp.getName();
        				if(strTagName.equals("long_name")){
        					String strValue = "";
        					eventType = xpp.next();
        					strValue = xpp.getText();
        					while(true){
        						if(eventType == XmlPullParser.START_TAG){
        							strTagName = xpp.getName();	
        							if(strTagName.equals("type")){
        								eventType = xpp.next();
        								if(xpp.getText().equals("street_number")){
        									strNumber = strValue;
        									// Appends the house-number suffix when it is missing.
        									// For example, "12" becomes "12號".
        									if(!strNumber.endsWith("號")){
            									strNumber = strNumber + "號";
                        			        }
        								}else if(xpp.getText().equals("route")){
        									strRoute = strValue;
        								}else if(xpp.getText().equals("locality") || xpp.getText().equals("administrative_area_level_3")){
        									// The first locality or level 3 name wins. Later
        									// matches do not overwrite it.
        									if(strTown.equals("")){
        										strTown = strValue;
            								}
        								}else if(xpp.getText().equals("administrative_area_level_1") || xpp.getText().equals("administrative_area_level_2")){
        									// The same first-match rule applies to the county from
        									// administrative levels 1 and 2.
        									if(strCounty.equals("")){
        										strCounty = strValue;
            								}
        								}else if(xpp.getText().equals("country")){
        									strCity = strValue;
        								}
        							}
        						}
        						if(eventType==XmlPullParser.END_TAG){
        							strTagName = xpp.getName();	
            						if(strTagName.equals("type")){
            							break;
            						}
            					}
        						eventType = xpp.next();
        					}
        				}
        			}
        			if (eventType == XmlPullParser.END_TAG) {
        				// Stops at the end of the first result element, so only the geocoder's
        				// first result is used.
        				if(xpp.getName().equals("result")){
        					break;
        				}
        			}
        			eventType = xpp.next();
        		}
        		// Joins county, town, road and number with no separators.
        		String strTemp = strCounty+strTown+strRoute+strNumber;
        		NetworkService.Log("Address", strTemp);
        		if(gpTemp.equals(iconGeopoint)){
        			Message m = null;
        			// A full address is delivered only when the country matched. Otherwise an
        			// empty string makes the handler ask for another tap.
        			if(strCity.equals("台灣")){
        				// Keeps only the part before the first "(".
        				String[] strArray = strTemp.split("\\(");
        				m = handler.obtainMessage(1,strArray[0]);
        			}else{
        				m = handler.obtainMessage(1,"");
        			}
    	            handler.sendMessage(m);
        		}
        	}catch(Exception e){
        		// Like the success path, an error is reported only if the user has not moved the
        		// point since the lookup began.
        		if(gpTemp.equals(iconGeopoint)){
        			Message m = handler.obtainMessage(-1);
	                handler.sendMessage(m);
        		}
    		}
    	}
    }
}
