/*
 * Lets the user pick a pickup and a drop-off point on a Google map and fetches a driving route
 * between them. Touches on the map go through the marker overlay's onTouchEvent to CustTouchPoint
 * and placeMarker, which put the point into whichever slot the pickup/destination buttons select
 * and join the two points with a straight line. The total button starts a DriverRoad thread that
 * requests the route, flattens the JSON reply into listJsonBundle, decodes the overview polyline
 * and posts the road line back to the UI thread through handler. blnSetting switches between
 * choosing points and showing a route, and obj is the lock shared by the worker and the progress
 * dialog runnables.
 */
package com.lanrovo.calltaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.lanrovo.map.object.Convert;
import com.lanrovo.map.object.LineItemizedOverlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalculateDestActivity extends BaseMapActivity{
	MapView mapViewCalDest = null;
	Button btnCalTotal=null;
	Button btnCalPickup=null;
	Button btnCalDest=null;
	ZoomControls zoomControlsCalDest=null;
	
	/**
	 * Current pickup and destination marker overlays; each is replaced, not moved, when a new
	 * point is chosen, and either may be null before its point is set.
	 */
	InterestingLocations pickupLocation=null;
	InterestingLocations destLocation=null;
	/**
	 * Straight two-point line while choosing, replaced by the decoded road line once a route is
	 * returned; every add first removes the previous one, so at most one is on the map.
	 */
	LineItemizedOverlay lineOverlay=null;
	/**
	 * Created with the activity on the UI thread, so DriverRoad uses it to run dialog and overlay
	 * changes there.
	 */
	Handler handler = new Handler();
	ProgressDialog progressDialog=null;
	/**
	 * Lock held by DriverRoad during the request and by ShowProgress and CloseProgress while they
	 * replace or clear progressDialog.
	 */
	Object obj=new Object();
	/**
	 * True while points are being chosen; set false once a route is drawn, which makes map taps
	 * no-ops and turns the total button into a reset.
	 */
	boolean blnSetting=true;
	/**
	 * Flattened JSON objects of the last directions reply, one Bundle per object with every value
	 * stored as a string; emptied at the start of each request.
	 */
	List<Bundle> listJsonBundle=new ArrayList<Bundle>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldestlayout);
		setLayout();
	}
	
	private void setLayout(){
		mapViewCalDest=(MapView)findViewById(R.id.mapViewCalDest);
		btnCalTotal=(Button)findViewById(R.id.btnCalTotal);
		btnCalPickup=(Button)findViewById(R.id.btnCalPickup);
		btnCalDest=(Button)findViewById(R.id.btnCalDest);
		zoomControlsCalDest=(ZoomControls)findViewById(R.id.zoomControlsCalDest);
		
		// Starts at zoom 18; the listeners below disable zoom-in once the level passes 19 and
		// zoom-out once it reaches 12.
		mapViewCalDest.getController().setZoom(18);
		zoomControlsCalDest.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapViewCalDest.getController().zoomIn();
				// The level is read after zooming: from 19 a tap reaches 20, which greys out
				// zoom-in; any other result re-enables zoom-out, since the map just moved away
				// from the lower limit.
				if(mapViewCalDest.getZoomLevel()>19)
					zoomControlsCalDest.setIsZoomInEnabled(false);
				else
					zoomControlsCalDest.setIsZoomOutEnabled(true);
			}
		});
		
		zoomControlsCalDest.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapViewCalDest.getController().zoomOut();
				// From 13 a tap reaches 12, which disables zoom-out; any other level re-enables
				// zoom-in.
				if(mapViewCalDest.getZoomLevel()<=12)
					zoomControlsCalDest.setIsZoomOutEnabled(false);
				else
					zoomControlsCalDest.setIsZoomInEnabled(true);
			}
		});
		
		btnCalPickup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPickupPoint(true);
			}
		});
		
		btnCalDest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPickupPoint(false);
			}
		});
		
		btnCalTotal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A route is only requested once both markers exist; the request runs on a
				// DriverRoad thread so the network call stays off the UI thread.
				if(pickupLocation!=null && destLocation!=null && blnSetting==true){
					GeoPoint pickupPoint=pickupLocation.getGeoPoint();
					GeoPoint destPoint=destLocation.getGeoPoint();
					if(pickupPoint!=null && destPoint!=null){
						DriverRoad driverRoad=new DriverRoad(CalculateDestActivity.this,pickupPoint,destPoint);
						driverRoad.start();
					}
				}else if(blnSetting==false){
					// After a route is shown the button acts as reset: the destination marker and
					// route line are removed, the pickup marker is kept, and the screen returns to
					// pickup selection with the original label.
					if(destLocation!=null){
						mapViewCalDest.getOverlays().remove(destLocation);
						destLocation=null;
					}
					
					if(lineOverlay!=null){
						mapViewCalDest.getOverlays().remove(lineOverlay);
						lineOverlay=null;
					}
					mapViewCalDest.invalidate();

					setPickupPoint(true);	
					btnCalTotal.setText("規劃路線");
					blnSetting=true;
				}
			}
		});
		
		// Begins in pickup mode so the first marker placed below is the pickup one.
		setPickupPoint(true);
		
		// Centres on the device location, converting degrees to the integer microdegrees GeoPoint
		// expects (25.041568 becomes 25041568); without a location a fixed coordinate is used.
		Location mlocation=getLocation();
		GeoPoint startPoint=null;
		if(mlocation!=null){
			double dLat=mlocation.getLatitude();
			double dLon=mlocation.getLongitude();
			startPoint=new GeoPoint((int) (dLat*1E6),(int) (dLon*1E6));
		}else{
			double dLat=25.041568;   
			double dLon=121.544030;
			startPoint=new GeoPoint((int) (dLat*1E6),(int) (dLon*1E6));
		}
		mapViewCalDest.setClickable(true);
		// Places the initial pickup marker, which also installs the overlay whose touch handler
		// receives later taps.
		CustTouchPoint(startPoint);
	}
	
	/**
	 * Selects which marker the next tap sets: the button for the active mode is disabled, so
	 * placeMarker reads btnCalPickup.isEnabled() as the mode; it also pans to an existing marker
	 * of that kind and shows the matching prompt.
	 */
	private void setPickupPoint(boolean blnPickup){
		String strToast="";
		GeoPoint mgeopoint=null;
		if(blnPickup){
			btnCalDest.setEnabled(true);
			btnCalPickup.setEnabled(false);
			strToast="請點選上車地點";
			if(pickupLocation!=null){
				mgeopoint=pickupLocation.getGeoPoint();
				if(mgeopoint!=null){
					mapViewCalDest.getController().animateTo(mgeopoint);
				}
			}
		}else{
			btnCalDest.setEnabled(false);
			btnCalPickup.setEnabled(true);
			strToast="請點選下車地點";
			if(destLocation!=null){
				mgeopoint=destLocation.getGeoPoint();
				if(mgeopoint!=null){
					mapViewCalDest.getController().animateTo(mgeopoint);
				}
			}
		}
		Toast.makeText(CalculateDestActivity.this, strToast, Toast.LENGTH_SHORT).show();
	}
	
	private void CustTouchPoint(GeoPoint centerGeoPoint){
		// Ignored while a route is displayed, so taps cannot move markers until the reset.
		if(blnSetting){
			mapViewCalDest.getController().animateTo(centerGeoPoint);
			
			placeMarker(centerGeoPoint.getLatitudeE6(),centerGeoPoint.getLongitudeE6());
		}
	}
	
	/**
	 * An enabled pickup button means destination mode, so the destination slot gets the dest
	 * drawable, otherwise the pickup slot gets the start drawable; the old overlay is removed
	 * before the new one is added so each slot holds at most one marker.
	 */
	private void placeMarker(int markerLatitude,int markerLongitude) {
		int intDrawable=0;
		InterestingLocations tempLocation=null;
		if(btnCalPickup.isEnabled()){
			intDrawable=R.drawable.destmaker;
			tempLocation=destLocation;
			destLocation=null;
		}else{
			intDrawable=R.drawable.starmarker;
			tempLocation=pickupLocation;
			pickupLocation=null;
		}
		
		if(tempLocation!=null)
			mapViewCalDest.getOverlays().remove(tempLocation);
		
		Drawable marker = getResources().getDrawable(intDrawable);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		tempLocation=new InterestingLocations(marker,markerLatitude,markerLongitude);
		
		List<Overlay> mapOverlays = mapViewCalDest.getOverlays();
		mapOverlays.add(tempLocation);
		if(btnCalPickup.isEnabled()){
			destLocation=tempLocation;
		}else{
			pickupLocation=tempLocation;
		}
		
		// The old line is dropped because one end may have moved; a new straight
		// pickup-to-destination line is drawn only when both markers exist.
		if(lineOverlay!=null){
			mapViewCalDest.getOverlays().remove(lineOverlay);
			lineOverlay=null;
		}
		
		if(pickupLocation!=null && destLocation!=null){
			GeoPoint pickupPoint=pickupLocation.getGeoPoint();
			GeoPoint destPoint=destLocation.getGeoPoint();
			if(pickupPoint!=null && destPoint!=null){
				ArrayList<GeoPoint> listGeoPoint=new ArrayList<GeoPoint>();
				listGeoPoint.add(pickupPoint);
				listGeoPoint.add(destPoint);
				lineOverlay=new LineItemizedOverlay(listGeoPoint);
				mapViewCalDest.getOverlays().add(lineOverlay);
			}
		}
	}
	
	/**
	 * Single-item overlay for one marker whose touch-down events become new marker placements
	 * through CustTouchPoint.
	 */
	class  InterestingLocations extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> listOverlayItem= new ArrayList<OverlayItem>();
		private Drawable marker;
		private OverlayItem myOverlayItem;
		GeoPoint gp=null;
		public InterestingLocations(Drawable defaultMarker,int LatitudeE6,int LongitudeE6) {
			  super(defaultMarker);
			  marker=defaultMarker;
			  gp=new GeoPoint(LatitudeE6,LongitudeE6);
			  myOverlayItem = new OverlayItem(gp, "MyPlace", "MyPlace");
			  listOverlayItem.add(myOverlayItem);
			  // populate() must follow filling listOverlayItem, since it reads the items through
			  // size() and createItem().
			  populate();
		}
		public GeoPoint getGeoPoint(){
			return gp;
		}
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
		    return (super.onTap(p, mapView));
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return listOverlayItem.get(i);
		}
		@Override
		public int size() {
			return listOverlayItem.size();
		}
		
		@Override
	    public void draw(Canvas canvas, MapView mapView,boolean blnShadow) {
	        super.draw(canvas, mapView, blnShadow);
	        // Runs after super.draw, so the bottom-centre anchoring of the marker bounds takes
	        // effect from the next draw onward.
	        boundCenterBottom(marker);
	    }
		
		@Override
		 public boolean  onTouchEvent(MotionEvent event,MapView mapView){ 
			int intAction=event.getAction();
			// Only ACTION_DOWN is handled, so a drag or release places no extra markers; the pixel
			// position is converted with the map's current projection.
			if(intAction==MotionEvent.ACTION_DOWN) {
				 Projection proj = mapView.getProjection();
				 GeoPoint geopoint=proj.fromPixels((int)event.getX(),(int)event.getY());
		         CustTouchPoint(geopoint);
			}

	        return super.onTouchEvent(event, mapView);
		 }
	}
	
	/**
	 * Worker thread that requests a driving route between the two points captured when the button
	 * was pressed and hands the result to the UI thread through handler.
	 */
	class DriverRoad extends Thread {
		GeoPoint src=null,dest=null;
		Context context=null;
		private DriverRoad(Context context,GeoPoint gSrc,GeoPoint gDest) {
			this.context=context;
			src=gSrc;
			dest=gDest;
		}


		@Override
		public void run() {
		    handler.post(new ShowProgress(context, "請稍後","正在規劃路徑"));
		    try {
		    	// The pause lets the posted ShowProgress run before obj is taken below;
		    	// ShowProgress also locks obj on the UI thread, so if it ran later it would wait
		    	// for the whole request.
		    	Thread.sleep(2000);
		    } catch (Exception ex) {	}
	       
			synchronized(obj) {
				// Coordinates go back to degrees for the query, e.g. a latitude of 25041568
				// microdegrees becomes 25.041568.
				String strUrl="http://maps.google.com/maps/api/directions/json?origin=";
				strUrl+=String.valueOf(src.getLatitudeE6()/1E6)+",";
				strUrl+=String.valueOf(src.getLongitudeE6()/1E6)+"&destination=";
				strUrl+=String.valueOf(dest.getLatitudeE6()/1E6)+",";
				strUrl+=String.valueOf(dest.getLongitudeE6()/1E6);
				strUrl+="&language=zh-TW&sensor=false&mode=driving";
		    	String strRead=NetworkService.getHttp(strUrl);
				try {
					// getJsonObj appends to the shared list, so it is emptied first to drop the
					// previous reply.
					listJsonBundle.clear();
					getJsonObj(strRead);
					
					double dDistance=0,dDuration=0;
					int intCount=0;
					String strPoints="",strText="";
					for(Bundle bundle:listJsonBundle) {
						// In a Directions reply only legs carry steps, so requiring that key keeps
						// per-step distances from being counted again; the value fields sum to
						// metres for distance and seconds for duration.
						if(bundle.containsKey("distance") && bundle.containsKey("steps")) {
							String strDistance=bundle.getString("distance");
							JSONObject json=new JSONObject(strDistance);
							Iterator<?> mIterator=json.keys();
							while(mIterator.hasNext()) {
								String strTag=String.valueOf(mIterator.next());
								String strValue=String.valueOf(json.get(strTag));
								if(strTag.equals("value")) {
									dDistance+=Double.parseDouble(strValue);
								}
							}
						}
						if(bundle.containsKey("duration") && bundle.containsKey("steps")) {
							String strDistance=bundle.getString("duration");
							JSONObject json=new JSONObject(strDistance);
							Iterator<?> mIterator=json.keys();
							while(mIterator.hasNext()) {
								String strTag=String.valueOf(mIterator.next());
								String strValue=String.valueOf(json.get(strTag));
								if(strTag.equals("value")) {
									dDuration+=Double.parseDouble(strValue);
								}
							}
						}
						// If several objects carry overview_polyline, the last one in the list
						// wins.
						if(bundle.containsKey("overview_polyline")) {
							String strDistance=bundle.getString("overview_polyline");
							JSONObject json=new JSONObject(strDistance);
							Iterator<?> mIterator=json.keys();
							while(mIterator.hasNext()) {
								String strTag=String.valueOf(mIterator.next());
								String strValue=String.valueOf(json.get(strTag));
								if(strTag.equals("points")) {
									strPoints=strValue;
								}
							}
						}
						// Objects with travel_mode are counted as steps and their instructions
						// collected; the count, text and totals are only written to the log.
						if(bundle.containsKey("travel_mode")) {
							intCount++;
							if(bundle.containsKey("html_instructions")) {
								String strTemp=bundle.getString("html_instructions");
								// strip HTML tags from the step instructions
								while(true) {
									// Each pass cuts the first '<' through the first '>', e.g.
									// "Turn <b>left</b>" becomes "Turn left</b>" and then "Turn
									// left"; the loop ends when no '<' remains or the first '>'
									// comes before it.
									int intStart=strTemp.indexOf("<");
									int intStart2=strTemp.indexOf("</");
									if(intStart!=-1) {
										int intEnd=strTemp.indexOf(">");
										if(intEnd>intStart) {
											strTemp=strTemp.substring(0,intStart)+strTemp.substring(intEnd+1);
										} else
											break;
									} else if(intStart2!=-1) {
										int intEnd=strTemp.indexOf(">");
										if(intEnd>intStart2) {
											strTemp=strTemp.substring(0,intStart2)+strTemp.substring(intEnd+1);
										} else
											break;
									} else{
										break;
									}
								}
								strText+=strTemp+"\n";
							}
						}
					}
					NetworkService.Log("Count",String.valueOf(intCount));
					NetworkService.Log("Text",strText.trim());
					NetworkService.Log("Distance",String.valueOf(dDistance));
					NetworkService.Log("Duration",String.valueOf(dDuration));
					// An empty polyline means no route was parsed, and only a toast is posted.
					if(!strPoints.equals("")) {
						ArrayList<GeoPoint> listPoints=(ArrayList<GeoPoint>)decodePolyline(strPoints);
						// The exact start and end points are added around the decoded points so
						// the drawn line reaches both markers.
						listPoints.add(0, src);
						listPoints.add(dest);
						if(listPoints.size()>=2) {
							final ArrayList<GeoPoint> listGeoPoint=listPoints;
							if (handler != null) {
					        	// Overlay and button changes run on the UI thread; setting
					        	// blnSetting false here switches the total button to reset mode.
					        	handler.post(new Runnable() {
									@Override
									public void run() {
										if(lineOverlay!=null) {
											mapViewCalDest.getOverlays().remove(lineOverlay);
											lineOverlay=null;
										}
										lineOverlay=new LineItemizedOverlay(listGeoPoint);
										mapViewCalDest.getOverlays().add(lineOverlay);
										mapViewCalDest.invalidate();
										btnCalTotal.setText("重新設定");
										blnSetting=false;
									}
					        		
					        	});
							}
						}
					} else {
						if (handler != null) {
				        	handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CalculateDestActivity.this,"無法規劃路徑",Toast.LENGTH_SHORT).show();
								}
				        		
				        	});
						}
					}
				} catch(Exception ex) {	}
			}	

			// Posted after the lock is released, on both the route and no-route paths, so the
			// dialog is closed either way.
			handler.post(CloseProgress);
		}    	
	}
	
	/**
	 * Recursively flattens JSON text into listJsonBundle: the object's keys become one Bundle of
	 * string values, and any value starting with '[' is walked by getJsonArray first, so nested
	 * objects are added before the object holding them. Text that is empty or has no ':' is
	 * ignored; a parse error is logged and returns false, keeping whatever was already added.
	 */
	private boolean getJsonObj(String strJson) {
		boolean blnResult=true;
    	try {
    		if(!strJson.equals("") && strJson.indexOf(":")!=-1) {
    			JSONObject jsonObj = new JSONObject(strJson);
    			Iterator<?> mIterator=jsonObj.keys();
    			Bundle jsonBundle=new Bundle();
    			while(mIterator.hasNext()) {
    				Object obj=mIterator.next();
    				String strTag=String.valueOf(obj);
    				String strValue=String.valueOf(jsonObj.get(strTag));
    				jsonBundle.putString(strTag, strValue);
    				NetworkService.Log(strTag,strValue);
    				if(strValue.startsWith("["))
    					getJsonArray(strValue);
    			}
    			listJsonBundle.add(jsonBundle);
    		}
    	} catch (Exception ex) {
    		blnResult=false;
    		NetworkService.Log("json obj exception",strJson);
    	}
    	return blnResult;
    }
    
    /**
     * Walks each element: '{' elements go to getJsonObj and all others are tried as arrays again,
     * while the same ':' test skips texts such as plain number lists that hold no objects.
     */
    private boolean getJsonArray(String strJson) {
    	boolean blnResult=true;
    	  try {
  			if(!strJson.equals("") && strJson.indexOf(":")!=-1) {
  				JSONArray jsonArray = new JSONArray(strJson);
  				int intLen=jsonArray.length();
  				for(int i=0;i<intLen;i++) {
  					Object obj=jsonArray.get(i);
  					String strValue=String.valueOf(obj);
    				if(strValue.startsWith("{"))
  						getJsonObj(strValue);
  					else
  						getJsonArray(strValue);
  				}
  			}
  		} catch (Exception ex) {
  			blnResult=false;
  			NetworkService.Log("json array exception",strJson);
  		}
  		return blnResult;
    }
    
	/**
	 * Decodes the encoded polyline format used in Directions replies: each coordinate is a delta
	 * from the previous point in units of 0.00001 degrees, stored as 5-bit chunks in printable
	 * characters.
	 */
	public List<GeoPoint> decodePolyline(String encodedLine) {
        List<GeoPoint> decoded = new ArrayList<GeoPoint>();
        
        int len = encodedLine.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        
        while (index < len) {
            int shift = 0;
            int result = 0;

            while (true) {
                // Subtracting 63 recovers the chunk; bits 0-4 are payload placed lowest chunk
                // first, and 0x20 marks that another chunk follows, e.g. 'A' gives 2, which ends
                // the value with result 2.
                int b = encodedLine.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20) {
                    break;
                }
            }
            
            int dlat;
            
            // A set low bit means negative: '@' gives result 1 and ~0 = -1, while 'A' gives result
            // 2 and +1, one step of 0.00001 degrees.
            if ((result & 1) != 0) {
                dlat = ~(result >> 1);
            } else {
            	dlat = result >> 1;
            }
            
            // Deltas accumulate, so lat and lng hold the running absolute position in
            // 0.00001-degree units.
            lat += dlat;

            shift = 0;
            result = 0;

            while (true) {
                int b = encodedLine.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20) {
                    break;
                }       
            }   
            
            int dlng;
            if ((result & 1) != 0) {
                dlng = ~(result >> 1);
            } else {
                dlng = result >> 1;
            }
             
            lng += dlng;
            // The 0.00001-degree units are divided back to degrees before Convert.asMicroDegrees
            // builds the GeoPoint.
            GeoPoint gp = new GeoPoint(
                    Convert.asMicroDegrees((double)lat/1E5),
                    Convert.asMicroDegrees((double)lng/1E5));

            decoded.add(gp);
        }
        
        return decoded;
    }
	
	/**
	 * Replaces any visible progress dialog with a new one on the UI thread; the key listener
	 * consumes the first Back press (repeat count 0) and touches outside do not cancel it, so it
	 * normally stays until CloseProgress.
	 */
	private class ShowProgress implements Runnable{
 	   	Context context=null;
 	   	String strTitle="";
 	   	String strMessage="";
 	   	ShowProgress(Context context,String strTitle,String strMessage){
 	   		this.context=context;
 	   		this.strTitle=strTitle;
 	   		this.strMessage=strMessage;
 	   	}
		@Override
		public void run() {
			try{
				if(progressDialog != null && progressDialog.isShowing()) 
					progressDialog.dismiss();
				progressDialog = null;
			}catch(Exception ex){}
			
			synchronized(obj) {
				try {
					progressDialog = new ProgressDialog(context);
					progressDialog.setTitle(strTitle);
					progressDialog.setMessage(strMessage);
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
							return ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0));
						}
					});
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				} catch(Exception ex) {	}
			}
		}    	
	}
	
	/**
	 * Dismisses and clears the dialog under obj, so it cannot interleave with ShowProgress
	 * creating one.
	 */
	private Runnable CloseProgress=new Runnable() {
    	@Override
       public void run() {
    		synchronized(obj) {
    	        try {
    	        	if(progressDialog != null && progressDialog.isShowing()) 
    	        		progressDialog.dismiss();
	        		progressDialog = null;
	        	} catch(Exception ex) {	}
    		}
        }
    };
}
