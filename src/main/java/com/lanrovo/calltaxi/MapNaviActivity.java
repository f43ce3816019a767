/*
 * Shows a planned taxi route on a Google map and lets the rider place a fare-negotiated dispatch
 * order from it. setLayout reads the route from the launching intent's extras: addresses, marker
 * points, polyline point strings, step texts, distance, estimated fare and duration. It then
 * builds a two-tab view with markers, coloured lines and a seek bar that steps a car icon through
 * every polyline point in order. The fare bounds computed there are shared fields, and the call
 * dialog built by StartCall later checks the typed fee against them. Confirming that dialog
 * assembles a caret-separated order string from these fields, the dialog's inputs and
 * NetworkService state, posts it to Main.handler and finishes the activity.
 */
package com.lanrovo.calltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.lanrovo.adapter.DestAdapter;
import com.lanrovo.adapter.FleetAdapter;
import com.lanrovo.adapter.ServiceAdapter;
import com.lanrovo.map.object.LineItemizedOverlay;
import com.lanrovo.map.object.MapIcon;
import com.lanrovo.obj.EditCode;
import com.lanrovo.obj.FleetInformation;
import com.lanrovo.obj.ServiceObj;
import com.lanrovo.obj.ServiceView;
import com.lanrovo.runnable.ObjEnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fields are filled once in setLayout from the intent extras and read later by the listeners
 * created in StartCall, so they outlive the method that set them.
 */
public class MapNaviActivity extends BaseMapActivity {
	
	/**
	 * Holds the launching intent's extras; every extra is optional and each block below runs only
	 * when its key is present.
	 */
	Bundle bundle = null;
	MapView mapViewNavi = null;
	ZoomControls zoomControlsNavi = null;
	Button btnNaviEnter = null;
	
	TabHost naviHost = null;
	TextView txtNaviAddress = null;
	TextView txtNaviDistance = null;
	TextView txtNaviDuration = null;
	TextView txtNaviTaxiFee = null;
	TextView txtNaviSeekbar = null;
	
	SeekBar seekBarNavi = null;
	ListView lstNavi = null;

	/**
	 * Addresses in extra order; StartCall uses index 0 as the pickup and index 1 as the
	 * destination, and sends an order only when there are at least two.
	 */
	ArrayList<String> listAddress = new ArrayList<String>();
	/**
	 * Marker points in integer microdegrees; the first gets the start marker and also supplies the
	 * Lat and Lon sent with the order.
	 */
	ArrayList<GeoPoint> listNavi = new ArrayList<GeoPoint>();
	ArrayList<String> listText = new ArrayList<String>();	
	
	/**
	 * The car overlay currently on the route; it is replaced, not moved, each time the seek bar
	 * changes.
	 */
	MapIcon seekbaricon = null;
	Drawable carDrawable = null;
	
	/**
	 * Every point of every polyline, flattened in order; the seek bar's progress is used as an
	 * index into this list.
	 */
	ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
	
	String[] strPointArray = null;
	
	/**
	 * dMoney is the estimated fare; dBottomMoney and dTopMoney are the negotiation bounds, already
	 * cut to whole numbers, and a typed fee must lie between them inclusive.
	 */
	double dMoney = 0;
	/**
	 * Kilometres, after dividing the Distance extra by 1000.
	 */
	double dDistance = 0;
	double dTopMoney = 0;
	double dBottomMoney = 0;
	
	Resources resources = null;
	
	/**
	 * Only one call dialog is kept; StartCall dismisses any earlier one before building a new one.
	 */
	AlertDialog callDialog = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapnavilayout);
		setLayout();
	}
	
	/**
	 * Order matters here: the bundle lists are filled first, because the markers, lines and seek
	 * bar set up at the end are built from them.
	 */
	private void setLayout() {

		resources = this.getResources();

		// StartCall later sizes its dialog from dm, so the metrics must be read here before any
		// call can start.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		naviHost = (TabHost)findViewById(R.id.naviHost);
		naviHost.setup();
		// Only the second tab shows its divider line, since setTabView hides the line when its
		// flag is false.
		naviHost.addTab(naviHost.newTabSpec("tab_1").setContent(R.id.navilayout1).setIndicator(setTabView("地圖", false)));
		naviHost.addTab(naviHost.newTabSpec("tab_2").setContent(R.id.navilayout2).setIndicator(setTabView("路程清單", true)));
		
		TabWidget tabwidget = naviHost.getTabWidget();
      
		// The resource-id overload of setDividerDrawable is only called on API level 11 and above.
		if (Build.VERSION.SDK_INT  > 10) {
			tabwidget.setDividerDrawable(R.drawable.transparent);
		}
      
		// Tab 0 starts as the current tab, so its label starts white and the others light blue.
		for (int i = 0; i < tabwidget.getChildCount(); i++) {
		
			TextView txtView = (TextView)tabwidget.getChildAt(i).findViewById(R.id.txtLabel);
			if (i == 0) {
				txtView.setTextColor(Color.WHITE);
			} else {
				txtView.setTextColor(Color.parseColor("#b3dcf2"));
			}      	  
		}
      
		naviHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      	
			public void onTabChanged(String tabId) {
      	  
				// Any id other than tab_1 maps to the second tab.
				int IntIndex = tabId.equals("tab_1") ? 0 : 1;
      	  
				TabWidget tabwidget = naviHost.getTabWidget();
      	  
				// All labels are reset to light blue first, so afterwards only the selected tab's
				// label is white.
				for (int i = 0; i < tabwidget.getChildCount(); i++) {
      	  	
					TextView txtView = (TextView)tabwidget.getChildAt(i).findViewById(R.id.txtLabel);
					txtView.setTextColor(Color.parseColor("#b3dcf2"));
      	  	
				}

				TextView txtView = (TextView)tabwidget.getChildAt(IntIndex).findViewById(R.id.txtLabel);
				txtView.setTextColor(Color.WHITE);
			}
      	
		});
      
		// Set after the listener is attached, so the label colours and the current tab agree from
		// the start.
		naviHost.setCurrentTab(0);
      
		mapViewNavi = (MapView)findViewById(R.id.mapViewNavi);
		btnNaviEnter = (Button)findViewById(R.id.btnNaviEnter);
		txtNaviAddress = (TextView)findViewById(R.id.txtNaviAddress);
		txtNaviDistance = (TextView)findViewById(R.id.txtNaviDistance);
		txtNaviDuration = (TextView)findViewById(R.id.txtNaviDuration);
		txtNaviTaxiFee = (TextView)findViewById(R.id.txtNaviTaxiFee);
      
		zoomControlsNavi = (ZoomControls)findViewById(R.id.zoomControlsNavi);
		txtNaviSeekbar = (TextView)findViewById(R.id.txtNaviSeekbar);
    	
		seekBarNavi = (SeekBar)findViewById(R.id.seekBarNavi);
		lstNavi = (ListView)findViewById(R.id.lstNavi);
    	
		mapViewNavi.setClickable(true);
		mapViewNavi.getController().setZoom(18);
		// The joined address label is hidden even though it is filled below.
		txtNaviAddress.setVisibility(View.GONE);
      
		bundle = this.getIntent().getExtras();
      
		if (bundle != null) {
      	
			if (bundle.containsKey("AddressArray")) {
				String[] strAddrArray = bundle.getStringArray("AddressArray");
				int intIndex = 0;
				String strText = "起訖:";
				// Puts " 到 " between addresses, so [A, B, C] becomes the prefix followed by A 到 B
				// 到 C.
				for (String strAddr : strAddrArray) {
					listAddress.add(strAddr);
					NetworkService.Log("Address", strAddr);
					strText = intIndex > 0 ? strText + " 到 " : strText; 
					strText += strAddr;
					intIndex++;
				}				
				txtNaviAddress.setText(strText);
			}
			
			if (bundle.containsKey("NaviArray")) {
				String[] strNaviArray = bundle.getStringArray("NaviArray");
				for (String strNavi : strNaviArray) {
					// Each entry is "lat,lon" in integer microdegrees, e.g. "25033000,121565000";
					// entries with fewer than two parts are skipped, and a part that is not an
					// integer makes Integer.parseInt throw out of setLayout.
					String[] strArray = strNavi.split(",");
					if (strArray.length >= 2) {
						int intLat = Integer.parseInt(strArray[0]);
						int intLon = Integer.parseInt(strArray[1]);
						GeoPoint gp = new GeoPoint(intLat, intLon);
						listNavi.add(gp);       		  
					}        	  
				}
			}

			if (bundle.containsKey("PointArray")) {
				// Kept as raw strings here and parsed into lines only after the markers are drawn.
				strPointArray = bundle.getStringArray("PointArray");
			}			
			
			if (bundle.containsKey("TextArray")) {
				String[] strTextArray = bundle.getStringArray("TextArray");
				for (String strText : strTextArray) {
					listText.add(strText);
				}
				if (lstNavi != null) {
		    	  
					DestAdapter adapter = new DestAdapter(this, listText);
					lstNavi.setAdapter(adapter);
		    	  
				}
			}			
			
			if (bundle.containsKey("Distance")) {
				// E.g. 5300 becomes 5.3 and is printed with String.valueOf, so no rounding is
				// applied to the label.
				dDistance = bundle.getDouble("Distance") / 1000;
				txtNaviDistance.setText("距離: 約" + String.valueOf(dDistance) + "公里");
			}
			
			if (bundle.containsKey("Money")) {
				dMoney = bundle.getDouble("Money");
				// Both bounds scale the estimate by the shared factors and are then cut to their
				// integer part by splitting the decimal text, so 237.6 becomes 237.0; nothing is
				// rounded up.
				dBottomMoney = dMoney * NetworkService.dTaxiFeeBottomFactor;
				dTopMoney = dMoney * NetworkService.dTaxiFeeTopFactor;

				dBottomMoney = Double.parseDouble(String.valueOf(dBottomMoney).split("\\.")[0]);
				dTopMoney = Double.parseDouble(String.valueOf(dTopMoney).split("\\.")[0]);
				
				txtNaviTaxiFee.setText("議價範圍: " + String.valueOf(dBottomMoney).split("\\.")[0] + " ~ " + String.valueOf(dTopMoney).split("\\.")[0] + "元");
			}    		  

			if (bundle.containsKey("Duration")) {
				double dDuration = bundle.getDouble("Duration");
				int intHours = 0;
				// Duration is in seconds: 3725 gives 62 minutes and 5 seconds, then 1 hour and 2
				// minutes, shown as 1時2分5秒.
				int intMins  = (int)(dDuration / 60);
				int intSecs  = (int)(dDuration % 60);

				if (intMins >= 60) {
					intHours = intMins / 60;
					intMins = intMins % 60;
				}
        	      
				String strDuration = "";
				strDuration = intHours > 0 ? strDuration + String.valueOf(intHours) + "時" : strDuration;
				strDuration += String.valueOf(intMins) + "分" + String.valueOf(intSecs) + "秒";
        	      
				txtNaviDuration.setText("需時: 約" + strDuration);
				// The text is filled in but the label is hidden.
				txtNaviDuration.setVisibility(View.GONE);
			}
      	  
		}

		btnNaviEnter.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				StartCall(MapNaviActivity.this);
			}
		});
		
		zoomControlsNavi.setOnZoomInClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mapViewNavi.getController().zoomIn();
				// Once zooming in goes beyond level 19, zoom-in is disabled; otherwise zoom-out is
				// re-enabled in case the other button had turned it off.
				if (mapViewNavi.getZoomLevel() > 19) {
					zoomControlsNavi.setIsZoomInEnabled(false);
				} else {
					zoomControlsNavi.setIsZoomOutEnabled(true);
				}
			}
		});

		zoomControlsNavi.setOnZoomOutClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mapViewNavi.getController().zoomOut();
				// Mirror rule of zoom-in: at level 12 or below zoom-out is disabled, otherwise
				// zoom-in is turned back on.
				if (mapViewNavi.getZoomLevel() <= 12) {
					zoomControlsNavi.setIsZoomOutEnabled(false);
				} else {
					zoomControlsNavi.setIsZoomInEnabled(true);
				}
			}
		});
		
		if (listNavi.size() > 0) {
			
			GeoPoint startGP = listNavi.get(0);
			GeoPoint endGP = listNavi.get(listNavi.size() - 1);
			
			// Markers are matched by reference, so a single point gets the start marker, and only
			// the first and last list objects get the start and end icons.
			for (GeoPoint gp : listNavi) {
				
				Drawable drawable = null;
				
				if (gp == startGP) {
					drawable = resources.getDrawable(R.drawable.starmarker);
				} else if (gp == endGP) {
					drawable = resources.getDrawable(R.drawable.destmaker);
				} else {
					drawable = resources.getDrawable(R.drawable.placeicon);
				}
				
				MapIcon icon = new MapIcon(drawable);
				OverlayItem overlayitem = new OverlayItem(gp, "Point", "");
				icon.addoverlay(overlayitem);
				mapViewNavi.getOverlays().add(icon);
							
			}			
			
			// Centres on the start point at the zoom level 18 set above.
			mapViewNavi.getController().animateTo(startGP);

		}
		
		// Lines and the seek bar exist only when PointArray was passed and is non-empty.
		if (strPointArray != null && strPointArray.length > 0) {
			
			// Lines cycle through these four colours by their position in PointArray; index
			// advances even for entries that give no line, so a colour stays tied to its position.
			int[] ColorArray = new int[] {Color.CYAN, Color.RED, Color.GREEN, Color.YELLOW};
			
			int index = 0;
			for (String strPoint : strPointArray) {
				// Each PointArray entry is one polyline made of ";"-separated "lat,lon" pairs, in
				// the same microdegree form as NaviArray.
				String[] strPointsArray = (strPoint.split(";"));
				if (strPointsArray.length > 0) {
					ArrayList<GeoPoint> listPoint = new ArrayList<GeoPoint>();					
					for (String str : strPointsArray) {
						String[] strArray = str.split(",");
						if (strArray.length >= 2) {
							int intLat = Integer.parseInt(strArray[0]);
							int intLon = Integer.parseInt(strArray[1]);
							GeoPoint gp = new GeoPoint(intLat, intLon);
							listPoint.add(gp);
							listGeoPoint.add(gp);
						}
					}
					// A line overlay is added only when at least one pair in the entry parsed.
					if (listPoint.size() > 0) {
						LineItemizedOverlay lineOverlay = new LineItemizedOverlay(listPoint, ColorArray[index % ColorArray.length]);
						mapViewNavi.getOverlays().add(lineOverlay);					
					}
				}
				index++;
			}
			
			// With no parsed line points, the car icon is not drawn and the seek bar gets no
			// maximum or listener.
			if (listGeoPoint.size() == 0) {
				return;
			}
			
			if (carDrawable == null) {
				carDrawable = resources.getDrawable(R.drawable.carpic);
			}
			// The car starts at the first line point.
			OverlayItem overlayitem = new OverlayItem(listGeoPoint.get(0), "seekbaricon", "");
			seekbaricon = new MapIcon(carDrawable);
			seekbaricon.addoverlay(overlayitem);
			mapViewNavi.getOverlays().add(seekbaricon);
			
			// The maximum is the point count minus one, so progress 0..max indexes listGeoPoint
			// directly; with 50 points the maximum is 49 and the label starts at 1/50.
			final int intSize = listGeoPoint.size() - 1;

			seekBarNavi.setMax(intSize);
			seekBarNavi.setVisibility(View.VISIBLE);
			
			txtNaviSeekbar.setText("1/" + String.valueOf(intSize + 1));
			txtNaviSeekbar.setVisibility(View.VISIBLE);

			seekBarNavi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					// Keeps progress within the list before indexing it.
					if (listGeoPoint.size() > progress) {
						
						GeoPoint point = listGeoPoint.get(progress);
						
						// The old car overlay is removed before the new one is added, so only one
						// car shows on the map.
						if (seekbaricon != null) {
							mapViewNavi.getOverlays().remove(seekbaricon);
							seekbaricon = null;
						}
						
						if (carDrawable == null) {
							carDrawable = resources.getDrawable(R.drawable.carpic);
						}
						
						OverlayItem overlayitem = new OverlayItem(point, "seekbaricon", "");
						seekbaricon = new MapIcon(carDrawable);
						seekbaricon.addoverlay(overlayitem);
						
						mapViewNavi.getOverlays().add(seekbaricon);
						mapViewNavi.getController().animateTo(point);
						
						// The label is one-based, so progress 0 shows 1 out of the point count.
						txtNaviSeekbar.setText(String.valueOf(progress + 1) + "/" + String.valueOf(intSize + 1));
					}
					
				}				
				
			});
			
		}
	}

	/**
	 * Builds and shows the call dialog; its listeners read the fare fields, address and marker
	 * lists set in setLayout plus NetworkService state, so it relies on setLayout having run.
	 */
	private void StartCall(final Activity activity) {
		
		Toast.makeText(activity, "請輸入議價金額,注意:叫車設定將影響派遣速度與結果。", Toast.LENGTH_LONG).show();
		
		if (callDialog != null) {
			callDialog.dismiss();
			callDialog = null;
		}

		callDialog = new AlertDialog.Builder(activity).create();
		
		View custView = LayoutInflater.from(activity).inflate(R.layout.navicall, null);
		// Widens the dialog's content to 90 percent of the screen width using dm from setLayout.
		custView.setMinimumWidth((int)(dm.widthPixels * 0.9));
		callDialog.setView(custView);
		
		LinearLayout inputNaviServiceLinearLayout = (LinearLayout)custView.findViewById(R.id.inputNaviServiceLinearLayout);
		// These rows wrap the service and notice inputs and are hidden further down when no
		// options exist for them.
		LinearLayout inputNaviNoticeLinearLayout = (LinearLayout)custView.findViewById(R.id.inputNaviNoticeLinearLayout);
		
		TextView txtNaviAddress = (TextView)custView.findViewById(R.id.txtNaviAddress);
		final EditText editNaviFee = (EditText)custView.findViewById(R.id.editNaviFee);
		final EditText editNaviAddrMemo = (EditText)custView.findViewById(R.id.editNaviAddrMemo);
		final TextView txtNaviService = (TextView)custView.findViewById(R.id.txtNaviService);
		final TextView txtNaviNotice = (TextView)custView.findViewById(R.id.txtNaviNotice);
		final Button btnNaviFleet = (Button)custView.findViewById(R.id.btnNaviFleet);
		Button btnNaviCheckEnter = (Button)custView.findViewById(R.id.btnNaviCheckEnter);
		Button btnNaviCheckCancel = (Button)custView.findViewById(R.id.btnNaviCheckCancel);
		Button btnNaviServiceSetup = (Button)custView.findViewById(R.id.btnNaviServiceSetup);
		Button btnNaviNoticeSetup = (Button)custView.findViewById(R.id.btnNaviNoticeSetup);
    	
		editNaviAddrMemo.addTextChangedListener(new EditCode(activity, editNaviAddrMemo));
    	
		// Prefills the fee with the estimate's integer part, e.g. 250.8 shows as 250.
		editNaviFee.setText(String.valueOf(dMoney).split("\\.")[0]);
		
		String strText = "";
		int intIndex = 0;
		for (String str : listAddress) {
			strText = intIndex > 0 ? strText + " 到 " : strText; 
			strText += str;
			intIndex++;
		}		
		txtNaviAddress.setText(strText);     	
    	
		// The fleet button shows NetworkService.FleetName when it matches a fleet's name,
		// otherwise the first fleet's name, or empty text when there are no fleets.
		List<String> listFleetName = new ArrayList<String>();
		for(FleetInformation f : NetworkService.listFleet) {
			listFleetName.add(f.getName());
		}
		if (listFleetName.contains(NetworkService.FleetName)){
			btnNaviFleet.setText(NetworkService.FleetName);
		} else {
			if (listFleetName.size() > 0) {
				btnNaviFleet.setText(listFleetName.get(0));
			} else {
				btnNaviFleet.setText("");
			}
		}
    	    	
		btnNaviCheckEnter.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
    		  
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				String strTaxiFee = editNaviFee.getText().toString();

				try {
					
					// An empty fee shows a toast and keeps the dialog open; a fee outside the
					// inclusive bounds, e.g. 300 when the bounds are 225 and 275, does the same
					// and shows the allowed range.
					if (strTaxiFee.equals("")) {
	      	  		  
						NetworkService.Log("TaxiFee", "empty");
						Toast.makeText(MapNaviActivity.this, "請輸入議價金額。", Toast.LENGTH_SHORT).show();
						return;
						
					} else {
	      	  		  
						double dTaxiFee = Double.parseDouble(strTaxiFee);
	      	  		  
						if (dTaxiFee < dBottomMoney || dTaxiFee > dTopMoney) {

							NetworkService.Log("TaxiFee", "out of range");
							String strInterval = String.valueOf(dBottomMoney).split("\\.")[0] + " ~ " + String.valueOf(dTopMoney).split("\\.")[0] + "元";
							Toast.makeText(MapNaviActivity.this, "議價金額必須介於" + strInterval, Toast.LENGTH_SHORT).show();
							return;
	      	  			
						}	
					}
				} catch (Exception ex) {
	      	  	
				}
				
				// Past validation, the dialog is closed before the order is built.
				if (callDialog != null) {
					
					callDialog.dismiss();
					callDialog = null;
					
				}
    			
				// An order needs a pickup and a destination address plus at least one marker
				// point; without them the dialog just closes and nothing is sent.
				if (listAddress.size() > 1 && listNavi.size() > 0) {
				
					String strPickup = listAddress.get(0);
					String strDest = listAddress.get(1);
					
					String[] strAddrArray = null;
					if (listAddress.size() > 0) {
						// The result of AddressSplit is read below at indices 0 to 6 as county,
						// town, road, section, lane, alley and road number.
						strAddrArray = NetworkService.AddressSplit(strPickup);
					}
	      	  
					// The order id appends a yyMMddHHmmssSS timestamp to NetworkService.IMEI and
					// is stored on NetworkService, replacing any earlier id.
					NetworkService.OrderID = NetworkService.IMEI + new SimpleDateFormat("yyMMddHHmmssSS").format(new Date());
					
					String strCounty = strAddrArray[0];
					String strTown = strAddrArray[1];
					String strRoad = strAddrArray[2];
					String strPsection = strAddrArray[3];		
					String strLane = strAddrArray[4];		
					String strAlley = strAddrArray[5];
					String strRoadNo = strAddrArray[6];
					String strAddressMemo = editNaviAddrMemo.getText().toString();
	      	  
					GeoPoint gp = listNavi.get(0);
					
					// Converts microdegrees to degrees, e.g. 25033000 becomes 25.033.
					String strLat = String.valueOf((double)gp.getLatitudeE6() / (double)1000000);
					String strLon = String.valueOf((double)gp.getLongitudeE6() / (double)1000000);

					// A fleet text such as "A_B" gives fleet A and sub fleet B; without an
					// underscore the sub fleet stays empty.
					String[] strFleetArray = btnNaviFleet.getText().toString().split("_");
					String strFleet = strFleetArray[0];
					String strSubFleet = "";
					if (strFleetArray.length >= 2) {
						strSubFleet = strFleetArray[1];
					}
	      	  
					// The message starts with %, joins key=value fields with ^ and ends with the $
					// added below; values are appended as they are.
					String send = "%Act=DispatchTaxiFee";
					send += "^ClientOrderID=" + NetworkService.OrderID;
					send += "^PnrID=" +NetworkService.PnrID;
					send += "^PnrPhone=" + NetworkService.PhoneNum;
					send += "^County=" + strCounty;
					send += "^Town=" + strTown;
					send += "^Street=" + strRoad;
					send += "^PSection=" + strPsection;
					send += "^Lane=" + strLane;
					send += "^Alley=" + strAlley;
					send += "^RoadNo=" + strRoadNo;
					send += "^Lon=" + strLon;
					send += "^Lat=" + strLat;
					send += "^InLineNo=" + "0";
					send += "^IsReserve=" + "No";
					// Bounds and estimate go out as integer text, while TaxiFee is the fee text as
					// typed.
					send += "^TaxiFeeTop=" + String.valueOf(dTopMoney).split("\\.")[0];
					send += "^TaxiFeeBottom=" + String.valueOf(dBottomMoney).split("\\.")[0];
					send += "^EstimatedTaxiFee=" + String.valueOf(dMoney).split("\\.")[0];
					send += "^TaxiFee=" + strTaxiFee;
					send += "^AddrMemo=" + strAddressMemo;
					send += "^TransitDistance=" + String.valueOf(dDistance);
					send += "^DestAddr=" + strDest;
					send += "^NeedCars=" + String.valueOf(1);
					send += "^Fleet=" + strFleet;
					send += "^SubFleet=" + strSubFleet;
					send += "^chkpoint=true";
	      	  
					// Service and notice fields are added only when their label text is non-empty
					// after trimming.
					String strService = txtNaviService.getText().toString().trim();
					if (!strService.equals("")) {
						send += "^TaxiService=" + strService;
	      	  	
					}
	      	  
					String strNotice = txtNaviNotice.getText().toString().trim();
					if (!strNotice.equals("")) {
						send += "^SpecialNotice=" + strNotice;
					}
	      	  
					send += "$";

					// The message is posted with what 0 and the string as its object only when
					// Main.handler exists; the activity finishes in either case.
					if (Main.handler!=null) {

						Message m = Main.handler.obtainMessage(0, send);
						Main.handler.sendMessage(m);
      	  						
					}

					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
       				
				}
    		  
			}
		});
		
		btnNaviCheckCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				ObjEnable oe = new ObjEnable(v);
				oe.start();

				if (callDialog != null) {
					
					callDialog.dismiss();
					callDialog = null;
				
				}
    		  
			}
		});
    	
		// Picking a fleet sets the button text to that fleet's name, which the Enter handler later
		// splits on the underscore.
		btnNaviFleet.setOnClickListener(new View.OnClickListener() {
      	
			@Override
			public void onClick(View v) {
      		
				ObjEnable oe = new ObjEnable(v);
				oe.start();
      
				final FleetAdapter FleetAd = new FleetAdapter(activity, NetworkService.listFleet);
      
				AlertDialog.Builder fleetBuilder = new AlertDialog.Builder(activity);      			    
      			    
				fleetBuilder.setTitle("請選擇車隊");
				fleetBuilder.setAdapter(FleetAd, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
      			    		  
						dialog.dismiss();
						btnNaviFleet.setText(((FleetInformation) FleetAd.getItem(which)).getName());      			    		  
					}       			        
				});
      
				fleetBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.dismiss();
					}
				});
      			    
				// The dialog's own buttons can only be found after show, so the negative button is
				// styled afterwards.
				AlertDialog alertDialog = fleetBuilder.show();

				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
				bt2.setBackgroundResource(R.drawable.viewcorn);
				int h = 5; 
				lp1.setMargins(h, 0, h, 10);
				bt2.setLayoutParams(lp1);
				bt2.setTextSize(20.0f);
			}            	
		});

		txtNaviService.setSelected(true);
    	
		String strService = "";
		// Saved services are kept only when trimmed, non-empty and listed in listTaxiService, then
		// rejoined; e.g. "A; B;;X" with options [A, B] gives "A;B".
		for (String str : NetworkService._TaxiService.split(";")) {
			String strServiceTemp = str.trim();
			if (!strServiceTemp.equals("") && NetworkService.listTaxiService.contains(strServiceTemp)) {
				strService += strServiceTemp + ";";
			}    			
		}
		// Drops the trailing separator left by the loop.
		if (strService.endsWith(";")) {
			strService = strService.substring(0,strService.length() - 1);
		}    		   		
		txtNaviService.setText(strService);
    	
		txtNaviNotice.setSelected(true);
    	
		String strNotice = "";
		for (String str : NetworkService._SpecialNotice.split(";")) {
			String strNoticeTemp = str.trim();
			if (!strNoticeTemp.equals("") && NetworkService.listSpecialNotice.contains(strNoticeTemp)) {
				strNotice += strNoticeTemp + ";";
			}    			
		}
		if (strNotice.endsWith(";")) {
			strNotice = strNotice.substring(0,strNotice.length() - 1);
		}              	
		txtNaviNotice.setText(strNotice);

		// A section whose option list is empty is hidden entirely.
		if (NetworkService.listTaxiService.size() == 0) {
			inputNaviServiceLinearLayout.setVisibility(View.GONE);
		}
		if (NetworkService.listSpecialNotice.size() == 0) {
			inputNaviNoticeLinearLayout.setVisibility(View.GONE);
		}
    		
		btnNaviServiceSetup.setOnClickListener(new View.OnClickListener() {
      	
			@Override
			public void onClick(View v) {
      		
				ObjEnable oe = new ObjEnable(v);
				oe.start();
      	  
				// Option objects are rebuilt on each click, each one checked when its text matches
				// an entry of the current label split on ";".
				final List<ServiceObj> listService = new ArrayList<ServiceObj>();
      	  
				for (String strTemp : NetworkService.listTaxiService) {
      		
					if (!strTemp.equals("")) {
      	  	  
						boolean blnLoad = false;
						for (String strSubTemp : txtNaviService.getText().toString().split(";")) {
							if (strTemp.equals(strSubTemp)) {
								blnLoad = true;
								break;
							}
						}
      	  	  
						ServiceObj serviceObj = new ServiceObj(strTemp);
						serviceObj.SetChk(blnLoad);      	  	  
						listService.add(serviceObj);
      	  		
					}      			
				}
				
				// When every option is blank, a toast is shown instead of the picker.
				if (listService.size() == 0) {
      	  	  
					Toast.makeText(activity, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
      	  	  
				} else {
      	  		
					AlertDialog.Builder serviceBuilder = new AlertDialog.Builder(activity);      			    
					LayoutInflater factory = LayoutInflater.from(activity);
					View custView = factory.inflate(R.layout.servicelistlayout, null);
					final ListView viewls = (ListView)custView.findViewById(R.id.servicelist);       			 
      			    
					serviceBuilder.setView(custView); 
					serviceBuilder.setTitle("請選擇服務類型");

					ServiceAdapter adapter = new ServiceAdapter(activity, listService); 
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);
					viewls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View view,
								int position, long arg3) {

							// Each row carries a ServiceView tag and its checkbox carries the
							// ServiceObj, so a tap flips both the visible box and the object state
							// that Enter reads.
							ServiceView serviceView = (ServiceView)view.getTag();

							CheckBox checkBox = serviceView.getCheckBox();
							ServiceObj serviceObj = (ServiceObj)checkBox.getTag();      				  
							boolean blnChecked = serviceObj.getIsCheck();
							checkBox.setChecked(blnChecked ? false : true);
							serviceObj.SetChk(blnChecked ? false : true);      				  
						}
					});
      				
					serviceBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							dialog.dismiss();

							// Enter joins the checked, non-blank options with ";" and replaces the
							// label; Cancel leaves the label as it was.
							String strAdd = "";
							for (ServiceObj obj : listService) {
      	    	  	
								String strTemp = obj.getService().trim();
								if (obj.getIsCheck() && !strTemp.equals("")) {
									strAdd += obj.getService() + ";";
								}
      	    	  	
							}
      	    	  
							if (strAdd.endsWith(";")) {
								strAdd = strAdd.substring(0, strAdd.length() - 1);
							}
      	    	  	
							txtNaviService.setText(strAdd);  
      	    	  
						}
					});          	  
      			    
					serviceBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							dialog.dismiss();
						}
					});          	  

					AlertDialog alertDialog = serviceBuilder.show();

					// Both buttons share one params object with weight 1, so they split the button
					// row equally.
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
					Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
					Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
					bt1.setBackgroundResource(R.drawable.viewcorn);
					bt2.setBackgroundResource(R.drawable.viewcorn);
					int h = 5;
					lp1.setMargins(h, 0, h, 10);
					bt1.setLayoutParams(lp1);
					bt2.setLayoutParams(lp1);
					bt1.setTextSize(20.0f);
					bt2.setTextSize(20.0f);
      	  		
				}            	  
			}            	
		});

		// Same flow as the service picker, over listSpecialNotice and the notice label.
		btnNaviNoticeSetup.setOnClickListener(new View.OnClickListener() {
		  	
			@Override
			public void onClick(View v) {
			  		
				ObjEnable oe = new ObjEnable(v);
				oe.start();
			  	  
				final List<ServiceObj> listNotice = new ArrayList<ServiceObj>();
			  	  
				for (String strTemp : NetworkService.listSpecialNotice) {
			  		
					if (!strTemp.equals("")) {
			  	  	  
						boolean blnLoad = false;
						for (String strSubTemp : txtNaviNotice.getText().toString().split(";")) {
							if (strTemp.equals(strSubTemp)) {
								blnLoad = true;
								break;
							}
						}
			  	  	  
						ServiceObj serviceObj = new ServiceObj(strTemp);
						serviceObj.SetChk(blnLoad);      	  	  
						listNotice.add(serviceObj);        				  	
			  		
					}      			
				}
				
				if (listNotice.size() == 0) {
			  	  	  
					Toast.makeText(activity, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
			  	  	  
				} else {
			  	  		
					AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(activity);      			    
					LayoutInflater factory = LayoutInflater.from(activity);
					View custView = factory.inflate(R.layout.servicelistlayout, null);
					final ListView viewls = (ListView)custView.findViewById(R.id.servicelist);       			 
			      			    
					noticeBuilder.setView(custView); 
					noticeBuilder.setTitle("請選擇特別交代事項");

					ServiceAdapter adapter = new ServiceAdapter(activity, listNotice); 
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);
					viewls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View view,
								int position, long arg3) {
		
							ServiceView serviceView = (ServiceView)view.getTag();
		
							CheckBox checkBox = serviceView.getCheckBox();
							ServiceObj serviceObj = (ServiceObj)checkBox.getTag();
							boolean blnChecked = serviceObj.getIsCheck();
							checkBox.setChecked(blnChecked ? false : true);
							serviceObj.SetChk(blnChecked ? false : true);      				  
						}
					});
			      				
					noticeBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							dialog.dismiss();
		
							String strAdd = "";
							for (ServiceObj obj : listNotice) {
			      	    	  	
								String strTemp = obj.getService().trim();
								if (obj.getIsCheck() && !strTemp.equals("")) {
									strAdd += obj.getService() + ";";
								}
			      	    	  	
							}
			      	    	  
							if (strAdd.endsWith(";")) {
								strAdd = strAdd.substring(0, strAdd.length() - 1);
							}
			      	    	  	
							txtNaviNotice.setText(strAdd);  
			      	    	  
						}
					});          	  
			      			    
					noticeBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							dialog.dismiss();
						}
					});          	  
		
					AlertDialog alertDialog = noticeBuilder.show();

					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
					Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
					Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
					bt1.setBackgroundResource(R.drawable.viewcorn);
					bt2.setBackgroundResource(R.drawable.viewcorn);
					int h = 5;
					lp1.setMargins(h, 0, h, 10);
					bt1.setLayoutParams(lp1);
					bt2.setLayoutParams(lp1);
					bt1.setTextSize(20.0f);
					bt2.setTextSize(20.0f);
			  		
				}            	  
			}            	
		});
    	
		// All listeners are attached before show, so every control works as soon as the dialog
		// appears.
		callDialog.setTitle("準備叫車");
		callDialog.show();
	}

	/**
	 * Inflates one tab indicator, hides its divider line when the flag is false and tags the view
	 * with its label, the same txtLabel view the tab-change listener recolours.
	 */
	public View setTabView(String strText, boolean blnShowLine) {
		View view = LayoutInflater.from(this).inflate(R.layout.navitab, null);
		TextView txtView = (TextView)view.findViewById(R.id.txtLabel);
		View viewline = view.findViewById(R.id.txtLine);
		if (!blnShowLine) {
			viewline.setVisibility(View.GONE);
		}
		txtView.setText(strText);
		view.setTag(txtView);      
		return view;
	}	
}
