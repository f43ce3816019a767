/*
 * Lets a passenger request a shuttle pickup for a preset trip. Trip details arrive as intent
 * extras and are shown in labels; the pickup point comes from the trip's fixed coordinates, or
 * from a map whose centre is reverse-geocoded and whose address field can be geocoded. onCreate
 * binds views and listeners, and the map-ready callback later fills in the address and positions
 * the camera. Checking the reservation box opens a date dialog and then a time dialog, which
 * checks the lead time against reservationMins. The enter button builds a caret-delimited
 * DispatchShuttle command, hands it to MapsActivity's handler and closes the screen.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.ServiceListAdapter;
import com.lanrovo.calltaxi.util.InputTextWatcher;
import com.lanrovo.calltaxi.util.DistanceCalculator;
import com.lanrovo.calltaxi.util.CheckItem;
import com.lanrovo.calltaxi.util.CheckItemHolder;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.MessageCodes;
import com.lanrovo.calltaxi.task.GeocodeTask;
import com.lanrovo.calltaxi.task.ReverseGeocodeTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TravelCallActivity2 extends BaseActivity 
                                 implements OnMapReadyCallback {                                                                          
    /**
     * Null until onMapReady runs, so anything that passes it to a geocode task before then passes
     * null.
     */
    private GoogleMap googleMap = null;
    
  
	TextView  travelCodeText = null;
	TextView  serviceText = null; 
	TextView  noticeText = null; 
	TextView  destText = null;
	TextView  carTypeText = null;
	TextView  carModelText = null;
	TextView  custAddrMemoText = null;  
	TextView  feeText = null; 
	TextView  travelMemoText = null; 
	/**
	 * Free-text memo for the pickup spot, sent as AddrMemo in the dispatch command.
	 */
	EditText  pickupAddrMemoEdit = null; 
	Button    enterButton = null;
	Button    cancelButton = null;
	Button    serviceSetupButton = null;
	Button    noticeSetupButton = null;
	LinearLayout serviceLayout = null;
	LinearLayout noticeLayout = null;
	TextView reserveTimeTitleText = null;
	TextView reserveTimeText = null;
	CheckBox reserveCheckBox = null;
	LinearLayout reserveLayout = null;
	Bundle  extras = null;
	
	/**
	 * Reservation rule from the "ReservationMins" extra: 0 makes reservation optional, a positive
	 * value makes it mandatory and sets the minimum lead time in minutes, and a negative value
	 * hides the reservation controls.
	 */
	int reservationMins = 0;
	/**
	 * Colour used to highlight the reservation controls when a reservation is mandatory.
	 */
	int textColor = Color.RED;
	/**
	 * Selectable options from the intent; they start as empty arrays so the loops over them do
	 * nothing when no extras arrive.
	 */
	String[] shuttleServices = new String[]{};
	String[] shuttleSpecialNotices = new String[]{};
	
	String travelCode = "";
	/**
	 * Upper-cased in initViews; only "1" or "2" enables free address input, and any other value,
	 * including empty, means a fixed pickup point.
	 */
	String allowInputAddress = "";
	String county = "";
	String town = "";
	String custAddrMemo = "";
	String dest	= "";
	String carType = "";
	String car = "";
	String fee ="";
	String travelMemo = "";	
	ImageView pickupSearchImage = null;
	/**
	 * Its tag holds the LatLng for the typed or reverse-geocoded address, and sendDispatchRequest
	 * reads it; the tag is set to null whenever a new lookup starts, so coordinates from an
	 * earlier address are not sent.
	 */
	private EditText pickupAddressEdit = null;        
    /**
     * Map target that was last reverse-geocoded; the camera-idle listener compares the new target
     * with it to decide whether to start a new lookup.
     */
    LatLng currentLatLng = null;
 	
 	/**
 	 * At most one of each task is kept; starting a new one cancels the previous one first.
 	 */
 	GeocodeTask geocodeTask = null;
 	ReverseGeocodeTask reverseGeocodeTask = null;
	
    private void setAddressInputEnabled(boolean enabled) {
    }
	
	/**
	 * Second step of the reservation flow, opened from the date dialog with a "yyyy/M/d" string.
	 * The time picker is preset to now plus the lead time plus one minute. For example, with
	 * reservationMins 30 at 10:00 it shows 10:31, and with no positive limit it falls back to 60
	 * minutes and shows 11:01.
	 */
	private void showTimePickerDialog(final String dateText) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	  final View layout = LayoutInflater.from(context).inflate(R.layout.input_time, null);
    	  builder.setView(layout);
    	  builder.setTitle("請輸入時間(" + dateText + ")");    	    	 
    	  final DatePicker datePicker = (DatePicker)layout.findViewById(R.id.datePicker);
    	  final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timePicker);     	  
    	  // The shared input_time layout holds both pickers; this dialog hides the date picker
    	  // because the date is already fixed by dateText.
    	  datePicker.setVisibility(View.GONE);
    	  timePicker.setIs24HourView(true);   
    	  int mins = 60;
    	  if (reservationMins > 0) {
    		  mins = reservationMins;
    	  }
    	  Calendar calendar = Calendar.getInstance();
		  calendar.add(Calendar.MINUTE, mins+1);	//最小時間也限制提前n+1分鐘
		  int hour = calendar.get(Calendar.HOUR_OF_DAY);
		  int minute = calendar.get(Calendar.MINUTE);
		  // API 23 replaced setCurrentHour/setCurrentMinute with setHour/setMinute, so the version
		  // check picks the available pair.
		  if (Build.VERSION.SDK_INT >= 23 ) {
			  timePicker.setHour(hour);
			  timePicker.setMinute(minute);
		  } else {
			  timePicker.setCurrentHour(hour);
			  timePicker.setCurrentMinute(minute);
		  }
	      builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	try {
		        	SimpleDateFormat formatter = new SimpleDateFormat();
		    		formatter.applyPattern("yyyy/MM/dd HH:mm");
		    	  	String hour, minute;
		    	  	if (Build.VERSION.SDK_INT >= 23 ) {
		    	  		hour = String.valueOf(timePicker.getHour());
		    		    minute = String.valueOf(timePicker.getMinute());
		    	  	} else {
		    	  		hour = String.valueOf(timePicker.getCurrentHour());
		    		    minute = String.valueOf(timePicker.getCurrentMinute());
		    	  	}
		    	  	
		    	  	// Only the minute is zero-padded; SimpleDateFormat parsing accepts the
		    	  	// unpadded hour, month and day, so a text such as "year/3/5 9:05" still
		    	  	// parses.
		    	  	if (minute.length() == 1) minute = "0" + minute;
		    	  	Date date = formatter.parse(dateText + " " + hour + ":" + minute);
		    	  	Date dateNow = new Date();
		    	  	
		    	  	boolean dateInterval = true;	
		    	  	if (reservationMins > 0) {
		    	  		Calendar calendarInput = Calendar.getInstance();
		    	  		calendarInput.setTime(date);
		    	  		// The difference is taken as an absolute value, so a far-past time would
		    	  		// pass this test; the before(dateNow) check below is what rejects past
		    	  		// times.
		    	  		long milisInterval = Calendar.getInstance().getTimeInMillis() - calendarInput.getTimeInMillis();
		    	  		milisInterval = Math.abs(milisInterval);
		    	  		NetworkService.logError("Interval",String.valueOf(milisInterval));
		    	  		// With reservationMins 30 the limit is 1,800,000 ms; a time picked 20
		    	  		// minutes ahead gives about 1,200,000 ms, so dateInterval becomes false
		    	  		// and the selection is rejected.
		    	  		dateInterval = ((milisInterval > reservationMins * 60 * 1000)) ? true : false;		    	  		
		    	  	}
		    	  	
		    	  	// isLate is true when the time is accepted, that is, it lies in the future and
		    	  	// meets the lead-time rule; only then is it written to reserveTimeText.
		    	  	boolean isLate = (date.before(dateNow) || (!dateInterval)) ? false : true;
		    	  	if (isLate) {
		    	  		NetworkService.logError("date","isLate");
		    	  		Calendar calendarNew = Calendar.getInstance();
		    	  		calendarNew.setTime(date);
		    	  		SimpleDateFormat formatter3 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			    		String currDateTime = formatter3.format(calendarNew.getTime());
		    	  		reserveTimeText.setText(currDateTime);
		    	  	} else {
		    	  		// Builds one notice from each failed rule, joined with a newline and ended
		    	  		// with a full-width period, then unchecks the box and clears the time so
		    	  		// no half-made reservation is sent.
		    	  		String msg = "";
		    	  		if (date.before(dateNow)) msg = msg + "預約時間必須為未來時間";
		    	  		if (!dateInterval) {
		    	  			if (!msg.equals("") ) msg = msg + "\n";
		    	  			msg = msg + "限制前" + String.valueOf(reservationMins) + "分鐘預約";
		    	  		}
		    	  		if (!msg.endsWith("。")) msg = msg + "。";
		    	  		showNotice(R.drawable.icon_notice, msg);
		    	  		reserveCheckBox.setChecked(false);
		    	  		reserveTimeText.setText("");
		    	  	}
	        	} catch (Exception ex) {
	        		
	        	}
	        }
		});
	      // Cancelling also clears the reservation, keeping the checkbox and the time text
	      // consistent.
	      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {	         
	    		   reserveCheckBox.setChecked(false);
	    		   reserveTimeText.setText("");
	          }
		});
	      
	    // Returning true consumes every key except delete and digits, including back; together
	    // with setCanceledOnTouchOutside(false), this means the user can only leave the dialog
	    // through its buttons.
	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL ||  (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
					return false;
				} else {
					return true;
				}		
			}
	    });
	      
	    AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
    }
	
	/**
	 * Binds views first, because initListeners attaches handlers to those fields and requests the
	 * map. After that it loads the extras and sets visibility and labels, and finally fills the
	 * service and notice selections from the previous call.
	 */
	protected void initViews() {
		pickupSearchImage = (ImageView) findViewById(R.id.imgPickupLocationSearch);
		pickupAddressEdit = (EditText) findViewById(R.id.editTravelCallPickupAddress);
		
		travelCodeText = (TextView) findViewById(R.id.txtTravelCode);
		destText = (TextView)findViewById(R.id.txtTravelDest);
		carTypeText = (TextView)findViewById(R.id.txtTravelCarType);
		carModelText = (TextView)findViewById(R.id.txtTravelCarModel);
		custAddrMemoText = (TextView)findViewById(R.id.txtTravelCustAddrMemo);
		feeText = (TextView)findViewById(R.id.txtTravelFee);
		serviceText = (TextView)findViewById(R.id.txtTravelService);
		noticeText = (TextView)findViewById(R.id.txtTravelNotice);
		travelMemoText = (TextView)findViewById(R.id.txtTravelMemo);
		pickupAddrMemoEdit = (EditText)findViewById(R.id.editPickupAddrMemo);
		serviceSetupButton = (Button)findViewById(R.id.btnTravelServiceSetup);
		noticeSetupButton = (Button)findViewById(R.id.btnTravelNoticeSetup);
		enterButton = (Button)findViewById(R.id.btnTravelEnter); 
		cancelButton = (Button)findViewById(R.id.btnTravelCancel);
		reserveTimeTitleText = (TextView)findViewById(R.id.txtTravelReserveTimeTitle);
		reserveTimeText = (TextView)findViewById(R.id.txtTravelReserveTime);
		reserveCheckBox = (CheckBox) findViewById(R.id.chkTravelReserve);
		reserveLayout = (LinearLayout) findViewById(R.id.travelReserveLinearlayout);
		serviceLayout	= (LinearLayout) findViewById(R.id.travelServiceLinearLayout);
		noticeLayout = (LinearLayout) findViewById(R.id.travelNoticeLinearLayout);	
		
		
		
		initListeners();
		
		extras = getIntent().getExtras();
		if (extras != null) {
	    	if (extras.containsKey("TravelCode")) travelCode = extras.getString("TravelCode");
	    	// toUpperCase is applied to the value directly, so this key must carry a non-null
	    	// string when present.
	    	if (extras.containsKey("AllowInputAddress")) allowInputAddress = extras.getString("AllowInputAddress").toUpperCase();
	    	if (extras.containsKey("County")) county = extras.getString("County");
	    	if (extras.containsKey("Town")) town = extras.getString("Town");
	    	if (extras.containsKey("CustAddrMemo")) custAddrMemo = extras.getString("CustAddrMemo");
	    	if (extras.containsKey("Dest")) dest = extras.getString("Dest");
	    	if (extras.containsKey("CarType")) carType = extras.getString("CarType");
	    	if (extras.containsKey("Car")) car = extras.getString("Car");
	    	if (extras.containsKey("Fee")) fee = extras.getString("Fee");
	    	if (extras.containsKey("TravelMemo")) travelMemo = extras.getString("TravelMemo");
	    	if (extras.containsKey("ReservationMins")) {
	    		// An empty or non-numeric value leaves reservationMins at 0, so reservation stays
	    		// optional.
	    		String rmins = extras.getString("ReservationMins");
	    		if (!rmins.equals("")) {
	    			try {
	    				reservationMins = Integer.parseInt(rmins);
	    			} catch (Exception ex) {}
	    		}
	    	}
	    	if (extras.containsKey("ShuttleService")) {
	    		shuttleServices = extras.getStringArray("ShuttleService");
	    		// A single empty entry means the trip has no options, so the whole service row is
	    		// hidden instead of offering an empty list.
	    		if (shuttleServices.length == 1) {
		    		if (shuttleServices[0].equals("")) {
		    			serviceLayout.setVisibility(View.GONE);
		    		}
	    		}
	    	}
	    	if (extras.containsKey("ShuttleSpecialNotice")) {
	    		shuttleSpecialNotices = extras.getStringArray("ShuttleSpecialNotice");
	    		if (shuttleSpecialNotices.length == 1) {
		    		if (shuttleSpecialNotices[0].equals("")) {
		    			noticeLayout.setVisibility(View.GONE);
		    		}
	    		}
	    	}
	    	
	    	if (!travelCode.equals("")) 
	    		{ travelCodeText.setText("代碼:" + travelCode);
	    			travelCodeText.setVisibility(View.VISIBLE);
	    		}
	    	else travelCodeText.setVisibility(View.GONE);
	    
	    	// A positive limit marks the reservation as required in red; sendDispatchRequest
	    	// enforces this by refusing to send without a reservation time.
	    	if (reservationMins > 0) {
	    		reserveCheckBox.setText("預約用車(必選)");
	    		reserveCheckBox.setTextColor(textColor);
	    		reserveTimeTitleText.setTextColor(textColor);
	    		reserveTimeText.setTextColor(textColor);
	    	} else if (reservationMins < 0) {
	    		reserveCheckBox.setVisibility(View.GONE);
	    		reserveLayout.setVisibility(View.GONE);
	    	}
	    	
	    	if (allowInputAddress.equals("1") || allowInputAddress.equals("2")) setAddressInputEnabled(true);
	    	else {
	    		setAddressInputEnabled(false);
	    		// Without address input the pickup point comes from the trip, so the enter button
	    		// gets a different label.
	    		enterButton.setText("準備叫車");	    		
	    	}
	    	
	    	if (!dest.equals("")) 
	    	{ 
	    		destText.setText(dest); 
	    	} 
	    	else {
	    		destText.setVisibility(View.GONE); 
	    	}
	    	
	    	if (!carType.equals("")) carTypeText.setText("車型:" + carType); else carTypeText.setVisibility(View.GONE);
	    	if (!car.equals("")) carModelText.setText("車種:" +car); else carModelText.setVisibility(View.GONE);
	    	if (!fee.equals("")) feeText.setText(fee); else feeText.setVisibility(View.GONE);
	    	if (!travelMemo.equals("")) travelMemoText.setText(travelMemo);	    	
	    	pickupAddrMemoEdit.addTextChangedListener(new InputTextWatcher(context, pickupAddrMemoEdit));	
	    	custAddrMemoText.setText(custAddrMemo);
	    	String[] counties = county.split("\\;");
	    	
	    } 
		
		// Preselects the services used last time that this trip also offers, keeping their stored
		// order. For example, last "A; B;C" with offered {A, C} becomes "A;C". Entries from the
		// stored list are trimmed, but offered entries are compared as they are. This runs even
		// without extras, in which case the empty option array yields an empty selection.
		String[] lastServices = NetworkService.lastTaxiService.split(";");
		 String serviceItems = "";
		 for (String lastService: lastServices) {
			 lastService = lastService.trim();
			 if (lastService.equals("")) continue;
			 for (String shuttleService: shuttleServices) {
				 if (shuttleService.equals(lastService)) {
					 serviceItems = serviceItems + lastService + ";";
					 break;
				 } 
			 }
		 }
		 // Removes the trailing separator so the label holds exactly the semicolon-joined names
		 // that the setup dialog splits again.
		 if (serviceItems.endsWith(";")) serviceItems = serviceItems.substring(0, serviceItems.length() -1);
		serviceText.setText(serviceItems);
		 
	
		// Same intersection as for services, applied to the special notices.
		String[] lastNotices = NetworkService.lastSpecialNotice.split(";");
		String noiceItems = "";
		 for (String lastNotice: lastNotices) {
			 lastNotice = lastNotice.trim();
			 if (lastNotice.equals("")) continue;
			 for (String shuttleSpecialNotice: shuttleSpecialNotices) {
				 if (shuttleSpecialNotice.equals(lastNotice)) {
					 noiceItems = noiceItems + lastNotice + ";";
					 break;
				 } 
			 }
		 }
		 if (noiceItems.endsWith(";")) noiceItems = noiceItems.substring(0, noiceItems.length() -1);
		noticeText.setText(noiceItems);
		
			
	}
	
	/** 以地圖定位的上車地址預約接送 (DispatchShuttle), 交給 MapsActivity 送出 */
	private void sendDispatchRequest() {
		// When the trip requires a reservation, nothing is sent until the time dialogs have filled
		// reserveTimeText.
		if (reservationMins > 0 && reserveTimeText.length() == 0) { // 此行程必須預約用車
			showNotice(R.drawable.icon_notice, "限制前" + reservationMins + "分鐘預約。");
			return;
		}
		LatLng latLng = (LatLng) pickupAddressEdit.getTag();
		// For a fixed-point trip, the coordinates from the "Lat" and "Lon" extras replace whatever
		// the address field holds; both are parsed as doubles, so each must be a numeric string.
		if (!allowInputAddress.equals("1") && !allowInputAddress.equals("2") && extras != null && extras.containsKey("Lat")) {
			// 定點接送: 以行程的上車點叫車
			latLng = new LatLng(Double.parseDouble(extras.getString("Lat")), Double.parseDouble(extras.getString("Lon")));
		}
		// A null result means no lookup has set coordinates yet, or the last one was cleared; the
		// message then distinguishes an empty field from an address that could not be resolved.
		if (latLng == null) { // 地圖尚未找到輸入的地址
			showNotice(R.drawable.icon_notice, pickupAddressEdit.length() == 0 ? "請輸入上車地址。" : "無法辨識的地址,請確認地址是否有誤。");
			return;
		}
		// The parsed address array is read at indices 0 to 7; SubAlley takes index 7 and RoadNo
		// takes index 6, in that order.
		String[] addr = NetworkService.parseAddress(context, pickupAddressEdit.getText().toString());
		// Fields are "Key=value" pairs joined by "^" after the "%Act=DispatchShuttle" header;
		// ClientOrderID is the device code plus a yyMMddHHmmssSS timestamp, so each press makes a
		// new ID.
		String message = "%Act=DispatchShuttle^ClientOrderID=" + NetworkService.imeiCode + new SimpleDateFormat("yyMMddHHmmssSS").format(new Date())
				+ "^PnrID=" + NetworkService.pnrId + "^PnrPhone=" + NetworkService.pnrPhone + "^County=" + addr[0] + "^Town=" + addr[1]
				+ "^Street=" + addr[2] + "^PSection=" + addr[3] + "^Lane=" + addr[4] + "^Alley=" + addr[5] + "^SubAlley=" + addr[7]
				+ "^RoadNo=" + addr[6] + "^Lon=" + latLng.longitude + "^Lat=" + latLng.latitude + "^InLineNo=0^IsReserve="
				+ (reserveCheckBox.isChecked() ? "Yes" : "No") + "^AppointDT=" + reserveTimeText.getText() + "^TravelCode=" + travelCode
				+ "^AddrMemo=" + pickupAddrMemoEdit.getText() + "^NeedCars=1^chkpoint=false";
		// Service and notice fields are added only when something is selected, leaving them out of
		// the command otherwise.
		if (serviceText.getText().length() > 0) message += "^TaxiService=" + serviceText.getText();
		if (noticeText.getText().length() > 0) message += "^SpecialNotice=" + noticeText.getText();
		// The command gets a closing "$" and is sent by MapsActivity; if its handler is not set,
		// nothing is sent and this screen stays open.
		if (MapsActivity.uiHandler != null) {
			Message msg = new Message();
			msg.what = MessageCodes.SEND_MESSAGE;
			msg.obj = message + "$";
			MapsActivity.uiHandler.sendMessage(msg);
			finish();
		}
	}

	/**
	 * Wires the search icon, buttons, option dialogs and reservation checkbox, then requests the
	 * map; onMapReady is called later, once the map is available.
	 */
	private void initListeners() {
		pickupSearchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					String address = pickupAddressEdit.getText().toString();
					pickupAddressEdit.requestFocus();
					EditText destinationEdit = null;
					if (address.length() > 0) {
						if (v instanceof EditText) {
							destinationEdit = (EditText)v;
						}
						
						// GeocodeTask 이 종료되지 않은상태여도 새 task 가 시작되므로 이전 job 을 stop 한다
						if (geocodeTask != null) {
							geocodeTask.cancel();
							geocodeTask = null;
						}
						// Clearing the tag and currentLatLng before the lookup starts means a
						// press of enter during the lookup gets the "address not recognised"
						// notice instead of old coordinates.
						pickupAddressEdit.setTag(null); // 地圖移到找到的地址後才有座標
						currentLatLng = null;
						geocodeTask = new GeocodeTask(context, address, destinationEdit);
						geocodeTask.setMoveCamera(true);
						geocodeTask.setMap(googleMap);
						geocodeTask.start();
						
								// Hides the keyboard so the map moved by the geocode task is
								// visible.
								CloseSoftKeybord(pickupAddressEdit);
					}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				  finish();
			}
		});
		
		
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDispatchRequest();
			}
		});
		
		serviceSetupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				
				// Rebuilds the option list each time from the trip's services, marking as checked
				// those already in the label, so the dialog opens with the current selection.
				List<CheckItem> serviceItems = new ArrayList<CheckItem>();
				for (String shuttleService :shuttleServices) {
					if (shuttleService.equals("")) continue;
					// Splitting the label on ";" matches the format written by the OK handler and
					// by initViews.
					String[] selectedServices = serviceText.getText().toString().split(";");
					boolean isChecked = false;
					for (String selectedService : selectedServices) {
						if (shuttleService.equals(selectedService)) {
							isChecked = true;
							break;
						}
					}
					CheckItem service = new CheckItem(shuttleService);
					service.setChecked(isChecked);
					serviceItems.add(service);
				}
				// With no non-empty option, a toast explains that nothing can be chosen and no
				// dialog opens.
				if (serviceItems.size() == 0) {
					Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	   final View layout = LayoutInflater.from(context).inflate(R.layout.servicelistlayout, null);
		    	   ListView serviceListView = (ListView)layout.findViewById(R.id.servicelist);
		    	   builder.setView(layout);
		    	  builder.setTitle("請選擇服務類型");
		    	  serviceListView.setAdapter(new ServiceListAdapter(context,serviceItems));
		    	  serviceListView.setBackgroundColor(Color.WHITE);
		    	  
		    	  serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Row views carry a CheckItemHolder whose checkbox is tagged with its
						// CheckItem; toggling both the view and the model keeps the OK handler,
						// which reads the models, in step with what is shown.
						CheckItemHolder wrapper = (CheckItemHolder)view.getTag();
		    			CheckBox cb = wrapper.getCheckBox();
		    			CheckItem item =  (CheckItem)cb.getTag(); 
		    			boolean isChecked = !item.isChecked();
		    			cb.setChecked(isChecked);
		    			item.setChecked(isChecked);					
					}
				});
		    	  
		    	  
		      builder.setPositiveButton(R.string.Enter,
		          new DialogInterface.OnClickListener() {
		           
		              public void onClick(DialogInterface dialog, int which) {
		            	  dialog.dismiss();
		            	  // Joins checked, non-blank names with ";" and drops the trailing
		            	  // separator; cancelling leaves the label unchanged.
		            	  String rtnStr = "";
		          		 	for (CheckItem item : serviceItems) {
		          		 		String city = item.getName().trim();
		          		 		if (item.isChecked() && !city.equals("")){
		          		 			rtnStr = rtnStr + item.getName() + ";"; 
		          		 		}
		          		 	}
		          		if (rtnStr.endsWith(";")) rtnStr = rtnStr.substring(0, rtnStr.length()-1);
		          	      serviceText.setText(rtnStr);   		
		              }
		          });
		      
		      builder.setNegativeButton(R.string.Cancel, 
	            		new DialogInterface.OnClickListener() {
		    		                   
		    	  public void onClick(DialogInterface dialog, int which) {        	 
		    	       dialog.dismiss();
		     		 }
		      
		      });
		      builder.show();
			}
		});
		
		noticeSetupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				
				// Same flow as the service dialog, applied to special notices and writing into
				// noticeText.
				List<CheckItem> noticeItems = new ArrayList<CheckItem>();
				for (String shuttleSpecialNotice :shuttleSpecialNotices) {
					if (shuttleSpecialNotice.equals("")) continue;
					String[] selectedNotices = noticeText.getText().toString().split(";");
					boolean isChecked = false;
					for (String selectedNotice : selectedNotices) {
						if (shuttleSpecialNotice.equals(selectedNotice)) {
							isChecked = true;
							break;
						}
					}
					CheckItem notice = new CheckItem(shuttleSpecialNotice);
					notice.setChecked(isChecked);
					noticeItems.add(notice);
				}
				
				if (noticeItems.size() == 0) {
					Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	   final View layout = LayoutInflater.from(context).inflate(R.layout.servicelistlayout, null);
		    	   ListView serviceListView = (ListView)layout.findViewById(R.id.servicelist);
		    	   builder.setView(layout);
		    	  builder.setTitle("請選擇特別交代事項");
		    	  serviceListView.setAdapter(new ServiceListAdapter(context,noticeItems));
		    	  serviceListView.setBackgroundColor(Color.WHITE);
		    	  
		    	  serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						CheckItemHolder wrapper = (CheckItemHolder)view.getTag();
		    			CheckBox cb = wrapper.getCheckBox();
		    			CheckItem item =  (CheckItem)cb.getTag(); 
		    			boolean isChecked = !item.isChecked();
		    			cb.setChecked(isChecked);
		    			item.setChecked(isChecked);					
					}
				});
		    	  
		    	  
		      builder.setPositiveButton(R.string.Enter,
		          new DialogInterface.OnClickListener() {
		           
		              public void onClick(DialogInterface dialog, int which) {
		            	  dialog.dismiss();
		            	  String rtnStr = "";
		          		 	for (CheckItem item : noticeItems) {
		          		 		String city = item.getName().trim();
		          		 		if (item.isChecked() && !city.equals("")){
		          		 			rtnStr = rtnStr + item.getName() + ";"; 
		          		 		}
		          		 	}
		          		if (rtnStr.endsWith(";")) rtnStr = rtnStr.substring(0, rtnStr.length()-1);
		          		noticeText.setText(rtnStr);   		
		              }
		          });
		      
		      builder.setNegativeButton(R.string.Cancel, 
	            		new DialogInterface.OnClickListener() {
		    		                   
		    	  public void onClick(DialogInterface dialog, int which) {        	 
		    	       dialog.dismiss();
		     		 }
		      
		      });
		      builder.show();
			}
		});
		
		
		
		
		// Checking the box starts the date-then-time dialogs, and unchecking clears any chosen
		// time; each failure path in those dialogs unchecks the box again.
		reserveCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (reserveCheckBox.isChecked()) {
					showDatePickerDialog();
				} else {
					reserveTimeText.setText("");
				}
				
			}
		});
		
		// The layout must contain a SupportMapFragment with this id; getMapAsync later calls
		// onMapReady on this activity.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
		
		
		  
	}
	/**
	 * First step of the reservation flow; it starts on today's date and, if the date is accepted,
	 * opens the time dialog.
	 */
	private void showDatePickerDialog() {
		
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	  final View layout = LayoutInflater.from(context).inflate(R.layout.input_time, null);
    	  builder.setView(layout);
    	  builder.setTitle("請輸入日期");
    	  final DatePicker datePicker = (DatePicker)layout.findViewById(R.id.datePicker);
    	  final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timePicker);    	  
    	  // Hides the time picker in the shared layout; the time is chosen in the next dialog.
    	  timePicker.setVisibility(View.GONE);
    	  Calendar calendar = Calendar.getInstance();
    	  datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    	  builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {           	  
            	  String year = String.valueOf(datePicker.getYear()); 
        		  String month = String.valueOf(datePicker.getMonth() + 1);
        		  String day = String.valueOf(datePicker.getDayOfMonth());
        		  
    	        	SimpleDateFormat formatter = new SimpleDateFormat();
    	    		formatter.applyPattern("yyyy/MM/dd HH:mm:ss");
    	    		// Using 23:59:59 of the chosen day means today passes the before-now check, so
    	    		// only days already over are rejected here; the exact time is checked later in
    	    		// showTimePickerDialog.
    	    		String dateText = year + "/" + month + "/" + day + " 23:59:59";
    	        	try {
    	        	  	Date date = formatter.parse(dateText);
    	        	  	Date dateNow = new Date();	    	        	  	
    	        	  	if (date.before(dateNow)) {
    	        	  		showNotice(R.drawable.icon_notice, "日期輸入有誤");
        	        	  	reserveCheckBox.setChecked(false);
        	        		reserveTimeText.setText("");
    	        	  	} else {
    	        	  		// Month and day are not zero-padded, for example "year/3/5"; the time
    	        	  		// dialog's parser accepts this.
    	        	  		showTimePickerDialog(year + "/" + month + "/" + day);
    	        	  	}   
    	        	} catch (Exception ex) {
    	        		
    	        	}
              }
    	  });
    	  
    	  builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int which) {	         
        		   reserveCheckBox.setChecked(false);
        		   reserveTimeText.setText("");
			  }
    	  });
	      // As in the time dialog, every key but delete and digits is consumed, so back does not
	      // close this dialog.
	      builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
					return false;
				} else {
					return true;
				}
			}
	      });
    	     AlertDialog dialog = builder.show();
    	     dialog.setCanceledOnTouchOutside(false);
	}

	
	
	/**
	 * The layout must be set before initViews, which looks up all views by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_call2);
		initToolbar();
        initViews();
	}
	
	@Override
    public void onMapReady(GoogleMap googleMap) {
	   NetworkService.logError("onMapReady", "start");
        this.googleMap = googleMap;
       // Fixed fallback target, replaced by the last known device location when one is available.
       currentLatLng = new LatLng(25.041568, 121.544030);
		Location location = getLastLocation();
		if (location != null) {
			currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		}

		// The zoom level stored by the camera-move listener is restored here, defaulting to 15.
		SharedPreferences preference = getSharedPreferences("GoogleMap", MODE_PRIVATE);
		float zoom = preference.getFloat("zoom", 15.f);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoom));   
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setCompassEnabled(true);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(true);
		uiSettings.setMapToolbarEnabled(false);
		
        
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return false;
			}
		});

		googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {

			}
		});


		googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				// Saves the zoom on every camera move, so the next screen opening starts at the
				// same zoom; commit writes it synchronously.
				SharedPreferences preference = getSharedPreferences("GoogleMap", MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.putFloat("zoom", googleMap.getCameraPosition().zoom);
				editor.commit();
			}
		});

		// When the map stops moving, a new target starts a reverse geocode that fills the address
		// field and its coordinate tag. A target equal to currentLatLng is skipped, and so is a
		// distance of zero.
		googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {

				CameraPosition position = googleMap.getCameraPosition();
				LatLng latlng = position.target;
				double lat = latlng.latitude;
				double lng = latlng.longitude;

				if (currentLatLng == null || currentLatLng.latitude != lat || currentLatLng.longitude != lng) {
					EditText addressEdit = pickupAddressEdit;
					if (addressEdit != null) {
						int distance = new DistanceCalculator(currentLatLng, latlng).getDistance();
						if (distance > 0) {
							// Clearing the text and tag first means enter gets no coordinates
							// until the new lookup finishes.
							addressEdit.setText("");
							addressEdit.setTag(null);

							// ReverseGeocodeTask 이 종료되지 않은상태여도 새 task 가 시작되므로 이전 job 을 stop 한다
							if (reverseGeocodeTask != null) {
								reverseGeocodeTask.cancel();
								reverseGeocodeTask = null;
							}

							// currentLatLng is updated before the task starts, so later idle
							// events at the same target do not start another lookup.
							currentLatLng = latlng;
							reverseGeocodeTask = new ReverseGeocodeTask(context, currentLatLng, addressEdit, enterButton);
							reverseGeocodeTask.start();
						}
					}
				}
			}
		});
        
        // The second setText replaces the first. For example, county "X" with an empty town shows
        // "X全區" followed by the memo, meaning the whole county, while a given town shows county
        // plus town plus memo.
        String pickupAddress = county + town;
        pickupAddressEdit.setText(pickupAddress);
        pickupAddress = (town.equals("") ? county + "全區" : county + town)  + custAddrMemo;
		pickupAddressEdit.setText(pickupAddress);   				
		
		if (allowInputAddress.equals("1") || allowInputAddress.equals("2")) {
			if (pickupAddressEdit != null) {
				// GeocodeTask 이 종료되지 않은상태여도 새 task 가 시작되므로 이전 job 을 stop 한다
				if (geocodeTask != null) {
					geocodeTask.cancel();
					geocodeTask = null;
				}
				// The geocode query uses county, town and memo without the whole-area suffix added
				// to the displayed text.
				geocodeTask = new GeocodeTask(context, county + town + custAddrMemo, null);
				geocodeTask.setMoveCamera(true);
				geocodeTask.setMap(this.googleMap);
				geocodeTask.start();
			}
		} else {			
			// For fixed-point trips the map frame is hidden, the address cannot be edited and
			// search is removed; sendDispatchRequest then uses the Lat/Lon extras.
			findViewById(R.id.travelCallFramgLayout).setVisibility(View.GONE);
			pickupAddressEdit.setEnabled(false);			
			pickupSearchImage.setVisibility(View.GONE);
		}	
			
			
		
    	  
      }
}
