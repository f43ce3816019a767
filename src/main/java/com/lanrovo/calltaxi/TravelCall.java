/*
 * An Android screen for booking a shuttle or travel ride. It fills a pickup-address form, fleet
 * details, reservation limits and service and notice choices from the extras of the starting
 * Intent. The Enter button then takes one of two paths. If its label is 開始定位, a SearchPoint thread
 * geocodes the typed address and posts the result to handler, which opens MapMode. Any other label
 * opens StartCall's confirmation dialog, which builds a '^'-delimited dispatch request and passes
 * it to Main.handler. The handler, the progress dialog and the progress runnables all synchronize
 * on obj, and db is reopened before each query because getDataBase closes it.
 */
package com.lanrovo.calltaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.lanrovo.adapter.FleetAdapter;
import com.lanrovo.adapter.ServiceAdapter;
import com.lanrovo.obj.AddressToLocation;
import com.lanrovo.obj.EditCode;
import com.lanrovo.obj.FleetInformation;
import com.lanrovo.obj.MyEdit;
import com.lanrovo.obj.ServiceObj;
import com.lanrovo.obj.ServiceView;
import com.lanrovo.runnable.ObjEnable;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An activity that reads its configuration from the launching Intent's extras in setLayout, after
 * setOnClick has attached every listener.
 */
public class TravelCall extends BaseActivity {

	TextView txtTravelCode = null, txtTravelService = null, txtTravelNotice = null, txtTravelDest = null, txtTravelCarType = null, txtTravelCarModel = null,
						txtTravelCustAddrMemo = null, txtTravelFee = null, txtTravelMemo= null;
	
	Button btnTravelCounty = null, btnTravelTown = null, btnTravelRoad = null, btnTravelPsection = null, btnTravelEnter = null, btnTravelCancel = null, btnTravelServiceSetup = null, btnTravelNoticeSetup = null;
	
	List<String> listCounty = new ArrayList<String>();		//縣市清單
	List<String> listTown = new ArrayList<String>();		//鄉鎮清單
	List<String> listRoad = new ArrayList<String>();		//路名清單
	
	EditText editTravelLane = null, editTravelAlley = null, editTravelRoadNo = null, editTravelAddrMemo = null, editTravelCoupon = null;
	
	TextView txtTravelReserveTimeTitle = null, txtTravelReserveTime = null;
	CheckBox chkTravelReserve = null;
	
	LinearLayout travelReserveLinearlayout = null, travelServiceLinearLayout = null, travelNoticeLinearLayout = null;
	
	SQLiteDatabase db = null;							//sqlite 資料庫
	String strAddr = "";								//地址
	String[] strAddressArray = null;
	
	Handler handler = null;
	ProgressDialog progressDialog = null;
	
	URI uri = null;										//SQLite uri
	
	Bundle bundle = null;
	
	/**
	 * The minimum reservation lead time in minutes, taken from the ReservationMins extra. A
	 * positive value makes a reservation time mandatory and is enforced on Enter and in the time
	 * picker. A negative value hides the reservation controls. Zero, the value left by a missing
	 * or unparseable extra, makes the reservation optional with no lead-time check.
	 */
	int intReservationMins = 0;
	
	/**
	 * Allowed service and notice names. They start as empty arrays so the matching loops at the
	 * end of setLayout and the setup dialogs still run when no extras are given.
	 */
	String[] strShuttleServiceArray = new String[0], strShuttleNoticeArray = new String[0];
	
	/**
	 * Builds and wires the whole screen through setLayout, then calls LoadAD.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();											//版面設定
		LoadAD();
	}

	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Inflates the layout and binds the views. It creates handler and listeners before reading the
	 * extras, then applies the extras to the visibility and enabled state of each control. It ends
	 * by narrowing the preselected services and notices to those the trip allows.
	 */
	private void setLayout(){
		setContentView(R.layout.travellayout);
		// Path of the local SQLite file holding the county, town and street tables. It is reopened
		// from here whenever db is null or closed.
		uri = URI.create("file://" + "/data/data/" + getPackageName() + "/files/local.sqlite");
		txtTravelCode = (TextView)findViewById(R.id.txtTravelCode);
		txtTravelDest = (TextView)findViewById(R.id.txtTravelDest);
		txtTravelCarType = (TextView)findViewById(R.id.txtTravelCarType);
		txtTravelCarModel = (TextView)findViewById(R.id.txtTravelCarModel);
		txtTravelCustAddrMemo = (TextView)findViewById(R.id.txtTravelCustAddrMemo);
		txtTravelFee = (TextView)findViewById(R.id.txtTravelFee);
		txtTravelService = (TextView)findViewById(R.id.txtTravelService);
		txtTravelNotice = (TextView)findViewById(R.id.txtTravelNotice);
		txtTravelMemo = (TextView)findViewById(R.id.txtTravelMemo);
		
		btnTravelCounty = (Button)findViewById(R.id.btnTravelCounty);					//縣市
		btnTravelTown = (Button)findViewById(R.id.btnTravelTown);						//鄉鎮市區
		btnTravelRoad = (Button)findViewById(R.id.btnTravelRoad);						//路/街/大道
		btnTravelPsection = (Button)findViewById(R.id.btnTravelPsection);				//第0~10段
		
		editTravelLane = (EditText)findViewById(R.id.editTravelLane);					//巷
		editTravelAlley = (EditText)findViewById(R.id.editTravelAlley);					//弄
		editTravelRoadNo = (EditText)findViewById(R.id.editTravelRoadNo);				//號
		editTravelAddrMemo = (EditText)findViewById(R.id.editTravelAddrMemo);			//註記
		editTravelCoupon = (EditText)findViewById(R.id.editTravelCoupon);				//折價券
		editTravelAddrMemo.addTextChangedListener(new EditCode(this, editTravelAddrMemo));	//停用字元
		editTravelCoupon.addTextChangedListener(new EditCode(this, editTravelCoupon));
		
		btnTravelServiceSetup = (Button)findViewById(R.id.btnTravelServiceSetup);
		btnTravelNoticeSetup = (Button)findViewById(R.id.btnTravelNoticeSetup);
		
		btnTravelEnter = (Button)findViewById(R.id.btnTravelEnter);						//進入地圖定位
		btnTravelCancel = (Button)findViewById(R.id.btnTravelCancel);					//取消
		
		txtTravelReserveTimeTitle = (TextView) findViewById(R.id.txtTravelReserveTimeTitle);
		txtTravelReserveTime = (TextView) findViewById(R.id.txtTravelReserveTime);
		chkTravelReserve = (CheckBox) findViewById(R.id.chkTravelReserve);
		travelReserveLinearlayout = (LinearLayout) findViewById(R.id.travelReserveLinearlayout);
		travelServiceLinearLayout = (LinearLayout) findViewById(R.id.travelServiceLinearLayout);
		travelNoticeLinearLayout = (LinearLayout) findViewById(R.id.travelNoticeLinearLayout);
		
		// The screen metrics are kept so that StartCall can size its confirmation view to 90% of
		// the screen width.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);						//取得螢幕的長寬
		
		// Runs on the main thread and receives SearchPoint's results. what 0 carries a MyEdit with
		// the geocoded point and opens MapMode. what 1 reports that the address could not be
		// found.
		handler = new Handler(){													//handler 主執行緒傳遞
			
			public void handleMessage(Message msg){
				// Locks the same obj that ShowProgress and CloseProgress use, so the
				// progress-dialog changes they post from SearchPoint run one at a time with this
				// handler's work.
				synchronized(obj){
					int what = msg.what;											//判斷
					if(what == 0){													//0-->位址定位into Map
						MyEdit myedit = (MyEdit)msg.obj;							//取得MyEdit物件
						GeoPoint gp = myedit.getGeoPoint();							//取得{座標點}
						String strAddress = myedit.getAddress();					//取得{地址}
						
						Intent intent = new Intent();								//切換MapMode
						intent.setClass(TravelCall.this, MapMode.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			//設定旗標
						// This reuses the launching Intent's extras bundle, so everything passed
						// in, such as TravelCode and FleetList, is forwarded to MapMode together
						// with the fields added here.
						bundle.putString("Mode", NetworkService.TRAVEL_CALL);
						bundle.putString("Address", strAddress);
						
						// Each character in NetworkService.useCodeArray is removed from the memo.
						// Prefixing it with a backslash makes replaceAll treat a punctuation
						// character literally instead of as regex syntax.
						String strPnrAddrMemo = editTravelAddrMemo.getText().toString();	//停用字元
						for(String strUseCodeItem : NetworkService.useCodeArray){
							strPnrAddrMemo = strPnrAddrMemo.replaceAll("\\" + strUseCodeItem, "");
						}
						// The reservation keys are added only when the box is ticked, so MapMode
						// receives no isReserve or AppointDT for an immediate call.
						if(chkTravelReserve.isChecked()){							//是否為預約類型
							bundle.putString("isReserve", "Yes");
							bundle.putString("AppointDT", txtTravelReserveTime.getText().toString());
						}
						bundle.putString("AddrMemo", strPnrAddrMemo);
						bundle.putString("CouPon", editTravelCoupon.getText().toString().trim());
						// The coordinates are passed as integer microdegrees, as GeoPoint stores
						// them.
						bundle.putInt("Lat", gp.getLatitudeE6());
						bundle.putInt("Lon", gp.getLongitudeE6());
						bundle.putString("TaxiService", txtTravelService.getText().toString().trim());		//服務類型
						bundle.putString("SpecialNotice", txtTravelNotice.getText().toString().trim());		//特別交代事項
						
						intent.putExtras(bundle);
						startActivityForResult(intent,0);
						// The form closes once MapMode has been started, and the map screen takes
						// over the booking.
						exit();										//切換結束 結束本Activiy
					}else if(what == 1){											//-->位址定位錯誤
						Toast.makeText(TravelCall.this, "此地址不存在或網路連線發生問題。", Toast.LENGTH_SHORT).show();
					}else if(what == 2){
						Toast.makeText(TravelCall.this, "定位失敗，請更改地址重新定位。", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		setOnClick();																//設定事件
		
		// Every extra is optional. Each missing string keeps its "" default, and with no extras at
		// all this whole block is skipped.
		bundle = this.getIntent().getExtras();
		if(bundle != null){
			String strTravelCode = "", strAllowInputAddress = "", strCounty = "",
					strTown = "", strCustAddrMemo = "", strDest = "",
					strCarType = "", strCarModel = "", strFee = "", strTravelMemo = "";
			
			if(bundle.containsKey("TravelCode")){
				strTravelCode = bundle.getString("TravelCode");
			}
			if(bundle.containsKey("AllowInputAddress")){
				strAllowInputAddress = bundle.getString("AllowInputAddress").toUpperCase();
			}
			if(bundle.containsKey("County")){
				strCounty = bundle.getString("County");
			}
			if(bundle.containsKey("Town")){
				strTown = bundle.getString("Town");
			}
			if(bundle.containsKey("CustAddrMemo")){
				strCustAddrMemo = bundle.getString("CustAddrMemo");
			}
			
			if(bundle.containsKey("Dest")){
				strDest = bundle.getString("Dest");
			}
			if(bundle.containsKey("CarType")){
				strCarType = bundle.getString("CarType");
			}
			if(bundle.containsKey("Car")){
				strCarModel = bundle.getString("Car");
			}
			if(bundle.containsKey("Fee")){
				strFee = bundle.getString("Fee");
			}
			if(bundle.containsKey("TravelMemo")){
				strTravelMemo = bundle.getString("TravelMemo");
			}
			// An empty or non-numeric value leaves intReservationMins at 0, because the parse
			// exception is swallowed.
			if(bundle.containsKey("ReservationMins")){
				String strReservationMins = bundle.getString("ReservationMins");
				if(!strReservationMins.equals("")){
					try{
						intReservationMins = Integer.parseInt(strReservationMins);
					}catch(Exception e){
						
					}
				}
			}
			// A single empty entry is the marker for "no services offered" and hides the whole
			// service row. Any other array keeps the row visible.
			if(bundle.containsKey("ShuttleService")){
				strShuttleServiceArray = bundle.getStringArray("ShuttleService");
				if(strShuttleServiceArray.length == 1 && strShuttleServiceArray[0].equals("")){
					travelServiceLinearLayout.setVisibility(View.GONE);
				}
			}
			if(bundle.containsKey("ShuttleSpecialNotice")){
				strShuttleNoticeArray = bundle.getStringArray("ShuttleSpecialNotice");
				if(strShuttleNoticeArray.length == 1 && strShuttleNoticeArray[0].equals("")){
					travelNoticeLinearLayout.setVisibility(View.GONE);
				}
			}
			// The travel-code label is shown only for a non-empty code, with a 代碼: prefix.
			if(!strTravelCode.equals("")){
				txtTravelCode.setText("代碼:" + strTravelCode);
				txtTravelCode.setVisibility(View.VISIBLE);
			}else{
				txtTravelCode.setVisibility(View.GONE);
			}
			
			// Positive: the reservation is mandatory and the controls turn red. Negative: the
			// checkbox and the time row are hidden. Zero: the defaults stay.
			if(intReservationMins > 0){
				chkTravelReserve.setText("預約用車(必選)");
				chkTravelReserve.setTextColor(Color.RED);
				txtTravelReserveTimeTitle.setTextColor(Color.RED);
				txtTravelReserveTime.setTextColor(Color.RED);
			}else if(intReservationMins < 0){						//設定值為負數時，取消預約選項
				chkTravelReserve.setVisibility(View.GONE);
				travelReserveLinearlayout.setVisibility(View.GONE);
			}
			
			// AllowInputAddress values 1 and 2 (compared after upper-casing) let the user edit the
			// road, section, lane, alley and number. Any other value locks those fields and
			// relabels Enter to 準備叫車, which sends the Enter click to StartCall instead of
			// geocoding.
			if(strAllowInputAddress.equals("1") || strAllowInputAddress.equals("2")){
				//允許輸入地址
				setEnable(true);
			}else{
				setEnable(false);
				btnTravelEnter.setText("準備叫車");
			}
			
			if(!strDest.equals("")){
				txtTravelDest.setText(strDest);
			}else{
				txtTravelDest.setVisibility(View.GONE);
			}
			if(!strCarType.equals("")){
				txtTravelCarType.setText("車型:" + strCarType);
			}else{
				txtTravelCarType.setVisibility(View.GONE);
			}
			if(!strCarModel.equals("")){
				txtTravelCarModel.setText("車種:" + strCarModel);
			}else{
				txtTravelCarModel.setVisibility(View.GONE);
			}
			if(!strFee.equals("")){
				txtTravelFee.setText(strFee);
			}else{
				txtTravelFee.setVisibility(View.GONE);
			}
			if(!strTravelMemo.equals("")){
				txtTravelMemo.setText(strTravelMemo);
			}
			
			txtTravelCustAddrMemo.setText(strCustAddrMemo);
			
			// County is a ';'-separated list whose first entry becomes the fixed county. The
			// county button is disabled below, so the rest only fill listCounty.
			String[] strCountyArray = strCounty.split("\\;");
			btnTravelCounty.setText(strCountyArray[0]);
			for(String strCountyItem : strCountyArray){
				listCounty.add(strCountyItem);
			}
			
			// Town extras are also ';'-separated. They are used as the town choices unless mode 1
			// replaces them from the database below.
			if(!strTown.equals("")){
				String[] strTownArray = strTown.split("\\;");
				for(String strTownItem : strTownArray){
					listTown.add(strTownItem);
				}
			}
			
			// Both buttons start disabled. Town is re-enabled only when there is more than one
			// town to choose from.
			btnTravelCounty.setEnabled(false);
			btnTravelTown.setEnabled(false);
			//預設縣市及地區
			//建立資料之查詢字串
			if(strAllowInputAddress.equals("1")){				//提供地址
				// The database must be reopened here because getDataBase closes it after every
				// query.
				if(db == null || !db.isOpen()){							//檢查db是否存在或打開
					//建立sqlite db file	
					File dbfile = new File(uri);
					db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
				}
				
				
				// In mode 1 the town list comes from the local Town table for the fixed county, in
				// ID order, and replaces any Town extra.
				String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID";
				listTown = getDataBase(db, strSelectTown, new String[]{btnTravelCounty.getText().toString()});
				
			}
			// The town button opens its picker only for two or more towns. With exactly one town
			// the name is shown but cannot be changed, and with none the default label stays.
			if(listTown.size() >= 2){
				btnTravelTown.setEnabled(true);
			}if(listTown.size() >= 1){
				btnTravelTown.setText(listTown.get(0));
			}
		}
		
		// Keeps the entries of the global NetworkService._TaxiService that this trip also allows,
		// in the global order. For example, a global list A;B;C with allowed {C,B} gives B;C.
		// Blank entries are skipped.
		String strService = "";
		for(String strTaxiService : NetworkService._TaxiService.split(";")){
			String strServiceTemp = strTaxiService.trim();
			if(!strServiceTemp.equals("")){
				for(String strShuttleService : strShuttleServiceArray){
					if(strShuttleService.equals(strServiceTemp)){
						strService += strServiceTemp + ";";
						break;
					}
				}
			}
		}
		// Removes the trailing separator left by the joining loop.
		if(strService.endsWith(";")){
			strService = strService.substring(0, strService.length() - 1);
		}
		txtTravelService.setText(strService);
		
		// The same intersection as for services, applied to the global special notices and the
		// trip's allowed notices.
		String strNotice = "";
		for(String strNoticeTemp : NetworkService._SpecialNotice.split(";")){
			strNoticeTemp = strNoticeTemp.trim();
			if(!strNoticeTemp.equals("")){
				for(String strShuttleNotice : strShuttleNoticeArray){
					if(strShuttleNotice.equals(strNoticeTemp)){
						strNotice += strNoticeTemp + ";";
						break;
					}
				}
			}
		}
		if(strNotice.endsWith(";")){
			strNotice = strNotice.substring(0, strNotice.length() - 1);
		}
		txtTravelNotice.setText(strNotice);
		
	}
	
	/**
	 * Locks or unlocks only the fine-grained address inputs. County and town are controlled
	 * separately in setLayout.
	 */
	private void setEnable(boolean bln){
		btnTravelRoad.setEnabled(bln);
		btnTravelPsection.setEnabled(bln);
		editTravelLane.setEnabled(bln);
		editTravelAlley.setEnabled(bln);
		editTravelRoadNo.setEnabled(bln);
	}
	
	/**
	 * Attaches every button listener. It also gives the three lists fresh instances, which the
	 * bundle-reading code in setLayout then fills.
	 */
	private void setOnClick(){
		
		listCounty = new ArrayList<String>();			//new縣市List
		listTown = new ArrayList<String>();				//new鄉鎮List
		listRoad = new ArrayList<String>();				//new路名List
		
		// The first entry is blank, so choosing it clears the section. The others are sections one
		// to ten.
		String[] strPsectionArray = {"","一段","二段","三段","四段","五段","六段","七段","八段","九段","十段"};	//段
		final List<String> listPsection = new ArrayList<String>();						//段List
		for(String strPsection : strPsectionArray){
			listPsection.add(strPsection);
		}
		
		//鄉鎮市區
		btnTravelTown.setOnClickListener(new View.OnClickListener() {
			
			// Shows listTown as a single-choice dialog, then restyles the dialog's Cancel button
			// to a full-width rounded button.
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				AlertDialog.Builder townBuilder = new AlertDialog.Builder(TravelCall.this);	//建立Builder
				final ArrayAdapter<String> TownAD = new ArrayAdapter<String>(TravelCall.this, android.R.layout.simple_dropdown_item_1line, listTown);	//建立ArrayAdapter
				
				townBuilder.setTitle("區/鄉/鎮");
				townBuilder.setAdapter(TownAD, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String strSelect = TownAD.getItem(which);
						btnTravelTown.setText(strSelect);
						// Clears the road, because the street list depends on both county and
						// town.
						btnTravelRoad.setText("");
					}
				});
				
				townBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				AlertDialog alertDialog = townBuilder.show();
				
				LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				Button bt2 = (Button)alertDialog.findViewById(android.R.id.button2);
				bt2.setBackgroundResource(R.drawable.viewcorn);
				int height = 5;
				lp1.setMargins(height, 0, height, 10);
				bt2.setLayoutParams(lp1);
				bt2.setTextSize(20);
				
			}
		});
		//路/街/大道
		btnTravelRoad.setOnClickListener(new View.OnClickListener() {
			
			// Queries the streets for the current county and town each time the button is clicked,
			// so a changed town gives a fresh list.
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				if(db == null || !db.isOpen()){							//檢查db是否存在或打開
					//建立db	
					File dbfile = new File(uri);
					db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
				}
				
				String strSelectStreet = "SELECT DISTINCT Street FROM Address WHERE County=? AND Town=? ORDER BY ID";
				listRoad = getDataBase(db, strSelectStreet, new String[]{btnTravelCounty.getText().toString(), btnTravelTown.getText().toString()});
				// 自行輸入 is inserted at index 0 ahead of the query results. Dialog index 0 therefore
				// means free-text entry, and every other index is a street from the database.
				listRoad.add(0, "自行輸入");
				
				
				AlertDialog.Builder roadBuilder = new AlertDialog.Builder(TravelCall.this);			//建立Builder
				final	ArrayAdapter<String> RoadAD 				=	new ArrayAdapter<String>(	TravelCall.this, 
																			android.R.layout.simple_dropdown_item_1line, listRoad);	//建立ArrayAdapter
				roadBuilder.setAdapter(RoadAD, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Free-text road entry happens in a second dialog whose field rejects
						// parentheses.
						if(which == 0){
							AlertDialog.Builder inputBuilder = new AlertDialog.Builder(TravelCall.this);
							View custView = LayoutInflater.from(TravelCall.this).inflate(R.layout.mapaddrmemo, null);
							inputBuilder.setView(custView);
							final EditText editMemo = (EditText)custView.findViewById(R.id.editMemo);	//註記
							editMemo.addTextChangedListener(new TextWatcher() {
								
							    // Parentheses are removed as they are typed because StartCall
							    // later splits the address at the first '(' to separate the
							    // address memo. A '(' in the road name would cut the address
							    // short.
							    public void onTextChanged(CharSequence s, int start, int before, int count) {
							    	//移除括號字元
							    	String[] strUseCode = {"(", ")"};
							    	String strAddrMemo = editMemo.getText().toString();
							    	String strUsed = "";
							    	boolean blnHas = false;
							    	for(String strCode : strUseCode){
							    		if(strAddrMemo.indexOf(strCode) != -1){
							    			strAddrMemo = strAddrMemo.replaceAll("\\" + strCode, "");
							    			strUsed += strCode + " ";
							    			blnHas = true;
							    		}
							    	}
							    	if(blnHas){
							    		editMemo.setText(strAddrMemo);
							    		editMemo.setSelection(editMemo.getText().length());
							    		Toast.makeText(TravelCall.this, "輸入內容不得包含有" + strUsed + "符號。", Toast.LENGTH_SHORT).show();
							    	}
							    }

							    public void beforeTextChanged(CharSequence s, int start, int count,
							    		int after) {
							    	
							    }

							    public void afterTextChanged(Editable s) {
							    	
							    }
							});
							editMemo.setMaxLines(1);
							inputBuilder.setTitle("請輸入路名");
							editMemo.setHint("路名結尾須為  路/街/大道");
							inputBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// A typed road is accepted only if it ends in 路, 街 or 大道.
									// Otherwise the road is cleared and a toast asks the user to
									// try again.
									String strRoadName = editMemo.getText().toString().replaceAll("\\(", "").replaceAll("\\)", "");	//取得路名
									if(strRoadName.endsWith("路") || strRoadName.endsWith("街") || strRoadName.endsWith("大道")){
										btnTravelRoad.setText(editMemo.getText().toString());
									}else{
										btnTravelRoad.setText("");
										Toast.makeText(TravelCall.this, "路名輸入錯誤，請重新操作。", Toast.LENGTH_SHORT).show();
									}
								}
							});
							
							inputBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog alertDialog = inputBuilder.show();
							LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
							Button bt1 = (Button)alertDialog.findViewById(android.R.id.button1);
							Button bt2 = (Button)alertDialog.findViewById(android.R.id.button2);
							bt1.setBackgroundResource(R.drawable.viewcorn);
							bt2.setBackgroundResource(R.drawable.viewcorn);
							int height = 5;
							lp1.setMargins(height, 0, height, 10);
							bt1.setLayoutParams(lp1);
							bt2.setLayoutParams(lp1);
							bt1.setTextSize(20);
							bt2.setTextSize(20);
						}else{
							btnTravelRoad.setText(RoadAD.getItem(which));
						}
						
					}
				});
				roadBuilder.setTitle("請選擇路名或自行輸入");
				roadBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});
				AlertDialog alertDialog = roadBuilder.show();
				
				LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				Button bt2 = (Button)alertDialog.findViewById(android.R.id.button2);
				bt2.setBackgroundResource(R.drawable.viewcorn);
				int height = 5;
				lp1.setMargins(height, 0, height, 10);
				bt2.setLayoutParams(lp1);
				bt2.setTextSize(20);
				
			}
		});
				
		//回上一頁
		btnTravelCancel.setOnClickListener(new View.OnClickListener() {
			
			// Closes the screen without booking.
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				exit();
			}
		});
				
		//進入定位
		btnTravelEnter.setOnClickListener(new View.OnClickListener() {
			
			// Validates the reservation, assembles the address from the form, then geocodes it or
			// opens the confirmation dialog. Any exception, for example a reservation time that
			// does not parse, ends the click with no message.
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				try{
					// Only a mandatory reservation is checked here. The time text is set only
					// through setOrderTime and is cleared when the box is unticked, so an empty
					// text means no valid time was chosen.
					if(intReservationMins > 0){
						String strReserveTime = txtTravelReserveTime.getText().toString();			//取得預約時間
						SimpleDateFormat simple = new SimpleDateFormat();						//日期時間格式  
						simple.applyPattern("yyyy-MM-dd HH:mm");
						Date dateNow = new Date();
						Date dateReserve = null;
						boolean blnMins = false;
						if(!strReserveTime.equals("")){
							dateReserve = simple.parse(strReserveTime);
							
							if(intReservationMins > 0){												//判斷時間差距是否大於系統訂定限制(分鐘：ex:60)
								Calendar calOrder = Calendar.getInstance();
								calOrder.setTime(dateReserve);										//設定到Time物件內
								// The absolute gap between now and the chosen time must exceed the
								// limit. For example, 60 minutes is 3,600,000 ms. The product is
								// computed as an int, so it stays exact only up to 35,791 minutes.
								long lngInterval = Math.abs(Calendar.getInstance().getTimeInMillis() - calOrder.getTimeInMillis());
								if(lngInterval > intReservationMins * 60 * 1000){
									blnMins = true;
								}
							}else{
								blnMins = true;
							}
						}
						// With no time chosen, dateReserve is null and blnMins is false. The
						// message then shows only the lead-time line, because the future-time line
						// needs a parsed date.
						if(dateReserve == null || dateReserve.before(dateNow) || !blnMins){															//判斷時間是否已過
							NetworkService.Log("date","isBefore");
							AlertDialog.Builder oredrTimeBuilder = new AlertDialog.Builder(TravelCall.this);			//建立Builder
							oredrTimeBuilder.setTitle("通知");
							String strMessage = "";
							if(dateReserve != null && dateReserve.before(dateNow)){
								strMessage += "預約時間必須為未來時間";
							}
							if(!blnMins){
								if(!strMessage.equals("")){
									strMessage += "\n";
								}
								strMessage += "限制前" + String.valueOf(intReservationMins) + "分鐘預約";
							}
							oredrTimeBuilder.setMessage(strMessage + "。");
							oredrTimeBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									// Confirming the notice unticks the reservation and clears its
									// time, so the user must pick a time again.
									chkTravelReserve.setChecked(false);				//取消
									txtTravelReserveTime.setText("");
								}
							});
							
							oredrTimeBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
								
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// Returning true consumes every key except Delete and the
									// digits, so the Back key cannot dismiss this notice.
									if(keyCode == KeyEvent.KEYCODE_DEL || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)){		//避免back
										return false;
									}
									return true;
								}
							});
							oredrTimeBuilder.show().getWindow().setType(2004);
							
							// Stops the click so that no call is placed while the reservation is
							// invalid.
							return;
						}
					}
					
					String strTravelEnter = btnTravelEnter.getText().toString();
					
					String strPnrCounty = btnTravelCounty.getText().toString().trim();				//縣市
					String strPnrTown = btnTravelTown.getText().toString().trim();					//鄉鎮市區
					String strPnrStreet = btnTravelRoad.getText().toString().trim();				//路名
					String strPnrPsection = btnTravelPsection.getText().toString();					//段
					String strPnrLane = editTravelLane.getText().toString();						//巷
					String strPnrAlley = editTravelAlley.getText().toString();						//弄
					String strPnrRoadNo = editTravelRoadNo.getText().toString();					//號
					String strPnrAddrMemo = editTravelAddrMemo.getText().toString();				//地址註記
					String strEndPnrAddr = "";
					
					// An empty road blocks only the geocoding path. The 準備叫車 path goes ahead with
					// whatever address parts the extras supplied.
					if(strPnrStreet.trim().equals("") && btnTravelEnter.getText().toString().equals("開始定位")){
						Toast.makeText(TravelCall.this, "請輸入路名。", Toast.LENGTH_SHORT).show();
					}else{
						// Parts are concatenated with no separators, and lane, alley and number
						// get their unit suffix. For example, section 二段, lane 5 and number 12 add
						// 二段5巷12號 after the road.
						if(strPnrCounty.length() > 0){
							strEndPnrAddr = strEndPnrAddr + strPnrCounty;
						}
						if(strPnrTown.length() > 0){
							strEndPnrAddr = strEndPnrAddr + strPnrTown;
						}							
						if(strPnrStreet.length() > 0){
							strEndPnrAddr = strEndPnrAddr + strPnrStreet;
						}
						if(strPnrPsection.trim().length() > 0){
							strEndPnrAddr = strEndPnrAddr + strPnrPsection;
						}
						if(strPnrLane.trim().length() > 0){
							strEndPnrAddr = strEndPnrAddr + strPnrLane + "巷";
						}
						if(strPnrAlley.trim().length() > 0){
							strEndPnrAddr = strEndPnrAddr + strPnrAlley + "弄";
						}
						if (strPnrRoadNo.trim().length() > 0) {
							strEndPnrAddr = strEndPnrAddr + strPnrRoadNo + "號";
						}
						// The label decides the path: 開始定位 geocodes on a background thread, and
						// any other label uses the coordinates passed in the extras.
						if (strTravelEnter.equals("開始定位")) {
							(new SearchPoint(TravelCall.this, strEndPnrAddr)).start();
						}else{
							// Lat and Lon are read as decimal-degree strings and scaled by 1E6
							// into a GeoPoint. For example, 25.5 becomes 25500000. Without both
							// keys the click does nothing.
							if(bundle != null && bundle.containsKey("Lat") && bundle.containsKey("Lon")){
								String strLat = bundle.getString("Lat"), strLon = bundle.getString("Lon");
								double dLat = Double.parseDouble(strLat), dLon = Double.parseDouble(strLon);
								GeoPoint gp = new GeoPoint((int)(dLat * 1E6), (int)(dLon * 1E6));
								// The memo is wrapped in parentheses because StartCall's confirm
								// handler splits the address at the first '(' to get it back.
								if(strPnrAddrMemo.length() > 0){
									strEndPnrAddr = strEndPnrAddr + "(" + strPnrAddrMemo + ")";
								}
								StartCall(TravelCall.this, strEndPnrAddr, gp);
							}
						}
					}
				}catch(Exception e){
					
				}
			}
		});
		
		//設定服務類別
		btnTravelServiceSetup.setOnClickListener(new View.OnClickListener() {
			// Lists each non-empty allowed service, pre-checked when it already appears in the
			// current ';'-separated selection. OK writes the checked names back.
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				final List<ServiceObj> listService = new ArrayList<ServiceObj>();
				for(String strTemp : strShuttleServiceArray){
					if(!strTemp.equals("")){
						boolean blnLoad = false;
						for(String strSubTemp : txtTravelService.getText().toString().split(";")){
							if(strTemp.equals(strSubTemp)){
								blnLoad = true;
								break;
							}
						}
						ServiceObj serviceObj = new ServiceObj(strTemp);
						serviceObj.SetChk(blnLoad);
						listService.add(serviceObj);
					}
				}
				// With no allowed services, a toast is shown instead of an empty dialog.
				if(listService.size() == 0){
					Toast.makeText(TravelCall.this, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
				}else{
					AlertDialog.Builder serviceBuilder = new AlertDialog.Builder(TravelCall.this);
					LayoutInflater factory = LayoutInflater.from(TravelCall.this);
					View custView = factory.inflate(R.layout.servicelistlayout, null);
					ListView viewls = (ListView)custView.findViewById(R.id.servicelist);
					serviceBuilder.setView(custView);
					
					serviceBuilder.setTitle("請選擇服務類型");
					
					ServiceAdapter adapter = new ServiceAdapter(TravelCall.this, listService);
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);						//設定背景顏色
					viewls.setOnItemClickListener(new ListView.OnItemClickListener(){
					    // A row tap flips both the visible checkbox and the backing ServiceObj. OK
					    // reads only the ServiceObj flags.
					    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					    	ServiceView serviceView = (ServiceView)view.getTag();
					    	CheckBox checkBox = serviceView.getCheckBox();
					    	ServiceObj serviceObj = (ServiceObj)checkBox.getTag();
					    	
					    	boolean blnCheck = !serviceObj.getIsCheck();
					    	
					    	checkBox.setChecked(blnCheck);
					    	serviceObj.SetChk(blnCheck);
					    }
					});
					
					serviceBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							String strAdd = "";
							// Joins the checked, non-blank names with ';' in list order and drops
							// the trailing separator. Unticking everything leaves an empty
							// selection.
							for(ServiceObj obj : listService){
								String strTemp = obj.getService().trim();
								if(obj.getIsCheck() && !strTemp.equals("")){
									strAdd += obj.getService() + ";";
								}
							}
							if(strAdd.endsWith(";")){
								strAdd = strAdd.substring(0, strAdd.length() - 1);
							}
							txtTravelService.setText(strAdd);
						}
					});
					
					serviceBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					AlertDialog alertDialog = serviceBuilder.show();
					
					LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
					Button bt1 = (Button)alertDialog.findViewById(android.R.id.button1);
					Button bt2 = (Button)alertDialog.findViewById(android.R.id.button2);
					bt1.setBackgroundResource(R.drawable.viewcorn);
					bt2.setBackgroundResource(R.drawable.viewcorn);
					int height = 5;
					lp1.setMargins(height, 0, height, 10);
					bt1.setLayoutParams(lp1);
					bt2.setLayoutParams(lp1);
					bt1.setTextSize(20);
					bt2.setTextSize(20);
				}
			}
		});
		
		//設定特別交代事項
		btnTravelNoticeSetup.setOnClickListener(new View.OnClickListener() {
			// Works the same way as the service setup, on the allowed special notices and
			// txtTravelNotice.
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				final List<ServiceObj> listNotice = new ArrayList<ServiceObj>();
				for(String strTemp : strShuttleNoticeArray){
					if(!strTemp.equals("")){
						boolean blnLoad = false;
						for(String strSubTemp : txtTravelNotice.getText().toString().split(";")){
							if(strTemp.equals(strSubTemp)){
								blnLoad = true;
								break;
							}
						}
						ServiceObj serviceObj = new ServiceObj(strTemp);
						serviceObj.SetChk(blnLoad);
						listNotice.add(serviceObj);
					}
				}
				if(listNotice.size() == 0){
					Toast.makeText(TravelCall.this, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
				}else{
					AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(TravelCall.this);
					LayoutInflater factory = LayoutInflater.from(TravelCall.this);
					View custView = factory.inflate(R.layout.servicelistlayout, null);
					ListView viewls = (ListView)custView.findViewById(R.id.servicelist);
					noticeBuilder.setView(custView);
					
					noticeBuilder.setTitle("請選擇特別交代事項");
					
					ServiceAdapter adapter = new ServiceAdapter(TravelCall.this, listNotice);
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);						//設定背景顏色
					viewls.setOnItemClickListener(new ListView.OnItemClickListener(){
					    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					    	ServiceView serviceView = (ServiceView)view.getTag();
					    	CheckBox checkBox = serviceView.getCheckBox();
					    	ServiceObj serviceObj = (ServiceObj)checkBox.getTag();
					    	
					    	boolean blnCheck = !serviceObj.getIsCheck();
					    	
					    	checkBox.setChecked(blnCheck);
					    	serviceObj.SetChk(blnCheck);
					    }
					});
					
					noticeBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							String strAdd = "";
							for(ServiceObj obj : listNotice){
								String strTemp = obj.getService().trim();
								if(obj.getIsCheck() && !strTemp.equals("")){
									strAdd += obj.getService() + ";";
								}
							}
							if(strAdd.endsWith(";")){
								strAdd = strAdd.substring(0, strAdd.length() - 1);
							}
							txtTravelNotice.setText(strAdd);
						}
					});
					
					noticeBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					AlertDialog alertDialog = noticeBuilder.show();
					
					LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
					Button bt1 = (Button)alertDialog.findViewById(android.R.id.button1);
					Button bt2 = (Button)alertDialog.findViewById(android.R.id.button2);
					bt1.setBackgroundResource(R.drawable.viewcorn);
					bt2.setBackgroundResource(R.drawable.viewcorn);
					int height = 5;
					lp1.setMargins(height, 0, height, 10);
					bt1.setLayoutParams(lp1);
					bt2.setLayoutParams(lp1);
					bt1.setTextSize(20);
					bt2.setTextSize(20);
				}
			}
		});
		
		//段
		btnTravelPsection.setOnClickListener(new View.OnClickListener() {
			
			// Picks a road section from the fixed list. The blank first entry clears it.
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				AlertDialog.Builder psectionBuilder = new AlertDialog.Builder(TravelCall.this);			//建立Builder
				final ArrayAdapter<String> PsectionAD = new ArrayAdapter<String>(TravelCall.this, 
										android.R.layout.simple_dropdown_item_1line, listPsection);			//建立ArrayAdapter
				psectionBuilder.setAdapter(PsectionAD, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						btnTravelPsection.setText(PsectionAD.getItem(which));
					}
				});
				
				psectionBuilder.setTitle("段");
				psectionBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				
				AlertDialog alertDialog = psectionBuilder.show();
				
				LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				Button bt2 = (Button)alertDialog.findViewById(android.R.id.button2);
				bt2.setBackgroundResource(R.drawable.viewcorn);
				int height = 5;
				lp1.setMargins(height, 0, height, 10);
				bt2.setLayoutParams(lp1);
				bt2.setTextSize(20);
			}
			
		});
		
		// Ticking the box opens the time picker. Unticking clears the chosen time, and the Enter
		// check then treats the time as missing.
		chkTravelReserve.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(chkTravelReserve.isChecked()){
					setOrderTime();
				}else{
					txtTravelReserveTime.setText("");
				}
			}
		});
	}
	
	/**
	 * Runs the query and collects every column of every row as a string. It keeps only values of 8
	 * characters or fewer, and logs and returns the rows gathered so far on a SQLException. It
	 * closes db after a successful query, so callers must reopen it before the next query.
	 */
	private List<String> getDataBase(SQLiteDatabase db, String tsqlString, String[] selectionArgs){
		List<String> list = new ArrayList<String>();
		try{
			Cursor cursor = db.rawQuery(tsqlString, selectionArgs);
			Integer num = cursor.getCount();
			cursor.moveToFirst();
			// Moving past the last row leaves the cursor position equal to the row count, which
			// ends the loop.
			while(cursor.getPosition() != num){
				for(int i = 0; i < cursor.getColumnCount(); i++){
					String strData = String.valueOf(cursor.getString(i));
					// Values longer than 8 characters are left out of the list.
					if(strData.length() <= 8){
						list.add(strData);
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}catch(SQLException e ){
			NetworkService.Log("Query Error",e.getMessage());
		}
		return list;
	}
	
	/**
	 * Shows a date-and-time picker for the reservation. On OK it checks that the time is in the
	 * future and far enough ahead, then writes it as yyyy-MM-dd HH:mm into txtTravelReserveTime,
	 * or shows an error and unticks the box.
	 */
	private void setOrderTime(){								//預約設定
		AlertDialog.Builder orderTimeBuilder = new AlertDialog.Builder(this);			//建立Builder
		View custView = LayoutInflater.from(this).inflate(R.layout.inputtime, null);
		orderTimeBuilder.setView(custView);
		orderTimeBuilder.setTitle("設定預約時間");
		final DatePicker datePicker = (DatePicker)custView.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker)custView.findViewById(R.id.timePicker);
		
		timePicker.setIs24HourView(true);
		
		
		// The picker opens one minute past the lead time: 60 minutes by default, or the configured
		// limit when it is positive. With a limit of 30, it opens 31 minutes from now, just enough
		// to pass the check.
		int intMins = 60;										//預設值
		if(intReservationMins > 0){								//判斷系統設定值
			intMins = intReservationMins;
		}
		
		Calendar cal = Calendar.getInstance();							//取得時間並設定
		cal.add(Calendar.MINUTE, intMins + 1);
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		
		datePicker.updateDate(year, month, day);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
		
		orderTimeBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {		//取得時間
			public void onClick(DialogInterface dialog, int which) {
				try{
					SimpleDateFormat simple = new SimpleDateFormat();					//日期時間格式  
					simple.applyPattern("yyyy-MM-dd HH:mm");
					
					String year = String.valueOf(datePicker.getYear());
					// DatePicker months are zero-based, so 1 is added to get the calendar month
					// that the pattern expects.
					String month = String.valueOf(datePicker.getMonth() + 1);
					String day = String.valueOf(datePicker.getDayOfMonth());
					String hour = String.valueOf(timePicker.getCurrentHour());
					String min = String.valueOf(timePicker.getCurrentMinute());
					// Single-digit minutes are zero-padded. The parsed result is reformatted on
					// success, so hour and month need no padding here.
					if(min.length() == 1){
						min = "0" + min;
					}
					
					String strOrderTime = year + "-" + month + "-" + day + " " + hour + ":" + min;
					Date dateOrder = simple.parse(strOrderTime);						//將時間做日期時間格式化
					
					boolean blnMins = false;
					Date dateNow = new Date();
	
					if(intReservationMins > 0){												//判斷時間差距是否大於系統訂定限制(分鐘：ex:60)
						Calendar calOrder = Calendar.getInstance();
						calOrder.setTime(dateOrder);										//設定到Time物件內
						// As on Enter, the gap must exceed the limit in milliseconds. The absolute
						// value means a past time can pass this test, but
						// dateOrder.before(dateNow) still rejects it.
						long lngInterval = Math.abs(Calendar.getInstance().getTimeInMillis() - calOrder.getTimeInMillis());	//取得間隔
						NetworkService.Log("Interval", String.valueOf(lngInterval));
						if(lngInterval > intReservationMins * 60 * 1000){
							blnMins = true;
						}
					}else{
						blnMins = true;
					}
					// A past time or one too close to now is rejected with a message listing each
					// failed rule, and the box is unticked when the user confirms.
					if(dateOrder.before(dateNow) || !blnMins){															//判斷時間是否已過
						NetworkService.Log("date","isBefore");
						AlertDialog.Builder orderTimeErrorBuilder = new AlertDialog.Builder(TravelCall.this);
						orderTimeErrorBuilder.setTitle("錯誤");
						String strMessage = "";
						if(dateOrder.before(dateNow)){
							strMessage += "預約時間必須為未來時間";
						}
						if(!blnMins){
							if(!strMessage.equals("")){
								strMessage += "\n";
							}
							strMessage += "限制前" + String.valueOf(intReservationMins) + "分鐘預約";
						}
						if(!strMessage.endsWith("。")){
							strMessage += "。";
						}
						orderTimeErrorBuilder.setMessage(strMessage);
						
						orderTimeErrorBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								chkTravelReserve.setChecked(false);
								txtTravelReserveTime.setText("");
							}
						});
						orderTimeErrorBuilder.setOnKeyListener(new AlertDialog.OnKeyListener() {
							
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Only Delete and digit keys go through. All others, including
								// Back, are consumed so the error cannot be dismissed without
								// pressing OK.
								if(keyCode == KeyEvent.KEYCODE_DEL || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)){		//避免back
									return false;
								}
								return true;
							}
						});
						
						orderTimeErrorBuilder.show().getWindow().setType(2004);
					}else{
						NetworkService.Log("date","isLate");
						Calendar calOrder = Calendar.getInstance();
						calOrder.setTime(dateOrder);										//設定到Time物件內
						// Reformats the parsed time so the stored text always has zero-padded
						// fields, such as 2024-3-5 9:07 becoming yyyy-MM-dd HH:mm with two-digit
						// month, day and hour.
						String strCallTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calOrder.getTime());
						txtTravelReserveTime.setText(strCallTime);							//回傳
					}
				}catch(Exception e){
					
				}
			}
		});
		// Cancelling the picker also unticks the reservation, so the box is never left ticked
		// without a time.
		orderTimeBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				chkTravelReserve.setChecked(false);
				txtTravelReserveTime.setText("");
			}
		});
		
		orderTimeBuilder.setOnKeyListener(new AlertDialog.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_DEL || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)){			//避免back
					return false;
				}
				return true;
			}
		});
		
		AlertDialog alertDialog = orderTimeBuilder.show();
		alertDialog.getWindow().setType(2004);
	}
	
	/**
	 * Shows the confirmation dialog for an address whose coordinates are already known. It lets
	 * the user pick a fleet, then sends the dispatch request and closes the screen. The Enter
	 * click reaches here only when bundle is non-null, which the confirm handler's
	 * bundle.containsKey call relies on.
	 */
	private void StartCall(final Context context, String strAddress, final GeoPoint gp){
				
		Toast.makeText(context, "注意:叫車設定將影響派遣速度與結果。", Toast.LENGTH_LONG).show();
		
		dialogSearch = new AlertDialog.Builder(context).create();			//建立dialog
		LayoutInflater factory = LayoutInflater.from(context);
		View custView = factory.inflate(R.layout.checkdialog, null);
		// The confirmation view is sized to at least 90% of the screen width.
		custView.setMinimumWidth((int)(dm.widthPixels * 0.9));
		dialogSearch.setView(custView);
		final TextView txtPnrAddress = (TextView) custView.findViewById(R.id.txtPnrAddress);									//地址
		final Button btnFleet = (Button)custView.findViewById(R.id.btnFleet);//選擇車隊按鈕
		List<String> listFleetName = new ArrayList<String>();			//車隊名清單
		final List<FleetInformation> listFleet = new ArrayList<FleetInformation>();
		
		// With extras, the fleet names come from the ';'-separated FleetList, and listFleet keeps
		// the NetworkService.listFleet entries whose names appear there.
		if(bundle != null){
			if(bundle.containsKey("FleetList")){
				for(String strFleet : bundle.getString("FleetList").split(";")){
					if(strFleet != null && !strFleet.equals("") && !listFleet.contains(strFleet)){
						listFleetName.add(strFleet);
					}
				}
			}
			for(FleetInformation f : NetworkService.listFleet){
				String strFleetName = f.getName();
				if(listFleetName.contains(strFleetName) && !listFleet.contains(f)){
					listFleet.add(f);
				}
			}
			// The preselected fleet is NetworkService.FleetName when the trip allows it, otherwise
			// the first allowed name, otherwise blank.
			if(listFleetName.contains(NetworkService.FleetName)){
				btnFleet.setText(NetworkService.FleetName);
			}else if(listFleetName.size() > 0){
				btnFleet.setText(listFleetName.get(0));
			}else{
				btnFleet.setText("");
			}
		}else{
			// Without extras, every known fleet is offered.
			for(FleetInformation f : NetworkService.listFleet){
				listFleet.add(f);
				listFleetName.add(f.getName());
			}
			if(listFleetName.contains(NetworkService.FleetName)){
				btnFleet.setText(NetworkService.FleetName);
			}else if(listFleetName.size() > 0){
				btnFleet.setText(listFleetName.get(0));
			}else{
				btnFleet.setText("");
			}
		}
		
		Button btnAddMyFavorit = (Button)custView.findViewById(R.id.btnAddMyFavorit);			//加入乘客常用地址
		Button btnCheckEnter = (Button)custView.findViewById(R.id.btnCheckEnter);
		Button btnCheckCancel = (Button)custView.findViewById(R.id.btnCheckCancel);
		
		txtPnrAddress.setText(strAddress);
		
		btnAddMyFavorit.setVisibility(View.GONE);
		
		btnFleet.setOnClickListener(new View.OnClickListener() {//設定車隊按鈕
			
			public void onClick(View v) {
				// The fleet picker opens only when at least one FleetInformation matched.
				// Otherwise the click is ignored.
				if(listFleet.size() != 0){
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					
					final	FleetAdapter FleetAd 	=	new FleetAdapter(TravelCall.this, listFleet);	//建立Adapter
					AlertDialog.Builder fleetBuilder = new AlertDialog.Builder(dialogSearch.getContext());	//建立builder
					fleetBuilder.setTitle("請選擇車隊");
					fleetBuilder.setAdapter(FleetAd, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Shows the chosen fleet's name on the button. The confirm handler
							// later splits that name on '_' to get the fleet and sub-fleet.
							String strFleet = ((FleetInformation) FleetAd.getItem(which)).getName();
							btnFleet.setText(strFleet);
						}
					});
					fleetBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					AlertDialog alertDialog = fleetBuilder.show();
					
					LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		            Button bt2 = (Button)alertDialog.findViewById(android.R.id.button2);
		            bt2.setBackgroundResource(R.drawable.viewcorn);
		            int height = 5;
		            lp1.setMargins(height, 0, height, 10);
		            bt2.setLayoutParams(lp1);
		            bt2.setTextSize(20);
					
				}
			}
		});
		
		//===============↓確認Enter按鈕===============↓	
		btnCheckEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				// Splits at the first '(' only, so the memo keeps any later parentheses. ')'
				// characters are then removed from it. For example, X(gate 2) gives address X and
				// memo gate 2.
				String[] strArray = txtPnrAddress.getText().toString().split("\\(", 2);
				
				String strAddress = strArray[0], strAddrMemo = "", strCouPon = editTravelCoupon.getText().toString().trim();
				if(strArray.length == 2){
					strAddrMemo = strArray[1].replaceAll("\\)", "");
				}
				
				// AddressSplit is expected to return at least seven parts, in the order county,
				// town, road, section, lane, alley and number, which are read by position below.
				String[] strAddrArray = NetworkService.AddressSplit(strAddress);
				// The client order ID is the device IMEI followed by a timestamp down to
				// hundredths of a second, in the pattern yyMMddHHmmssSS.
				NetworkService.OrderID = NetworkService.IMEI + new SimpleDateFormat("yyMMddHHmmssSS").format(new java.util.Date());		//OrderID
				
				String strCounty = strAddrArray[0];
				String strTown = strAddrArray[1];
				String strRoad = strAddrArray[2];
				String strPsection = strAddrArray[3];
				String strLane = strAddrArray[4];
				String strAlley = strAddrArray[5];
				String strRoadNo = strAddrArray[6];
				// Converts microdegrees back to degrees. For example, 25033000 becomes 25.033.
				String strLat = String.valueOf(gp.getLatitudeE6() / 1E6);
				String strLon = String.valueOf(gp.getLongitudeE6() / 1E6);		
				// A fleet label such as A_B sends Fleet=A and SubFleet=B. A label without '_'
				// sends an empty SubFleet.
				String[] strFleetArray = btnFleet.getText().toString().split("_");
				String strFleet = strFleetArray[0], strSubFleet = "", strReserve = "No", strAppointDT = txtTravelReserveTime.getText().toString();		//車隊
				String strTravelCode = "";
				if(bundle.containsKey("TravelCode")){
					strTravelCode = bundle.getString("TravelCode");
				}
				
				if(chkTravelReserve.isChecked()){
					strReserve = "Yes";
				}
				if(strFleetArray.length >= 2){
					strSubFleet = strFleetArray[1];			//小隊
				}
				
				// The request starts with '%', separates key=value fields with '^' and ends with
				// '$'. Values are inserted as they are, so a '^' or '$' inside a field would split
				// it.
				String send	=	"%" + "Act=DispatchShuttle"		+ "^ClientOrderID=" 	+ NetworkService.OrderID 	+ "^PnrID=" 	+ NetworkService.PnrID 	+ "^PnrPhone=" 	+ NetworkService.PhoneNum
							+ "^County=" 				+ strCounty							+ "^Town=" 					+ strTown	 						+ "^Street=" 			+ strRoad
							+ "^PSection=" 			+ strPsection							+ "^Lane=" 				+ strLane 							+ "^Alley=" 			+ strAlley
							+ "^RoadNo=" 			+ strRoadNo							+ "^Lon=" 					+ strLon 								+ "^Lat=" 			+ strLat
							+ "^InLineNo=0"
							+ "^IsReserve=" + strReserve
							+ "^AppointDT=" + strAppointDT
							+ "^TravelCode=" + strTravelCode;
				send	+= "^AddrMemo=" + strAddrMemo;			
				send += "^NeedCars=1";
							
				send += "^Fleet=" + strFleet + "^SubFleet=" + strSubFleet
							+ "^CouPon=" + strCouPon;
							
				send += "^chkpoint=false";
				
				String strService = txtTravelService.getText().toString().trim();
				// Service and notice fields are sent only when a selection exists.
				if(!strService.equals("")){
					send += "^TaxiService=" + strService;
				}
				String strNotice = txtTravelNotice.getText().toString().trim();
				if(!strNotice.equals("")){
					send += "^SpecialNotice=" + strNotice;
				}
				send += "$";
				
				dialogSearch.dismiss();
						
				// The request goes to Main's handler as message 0 for sending. The screen closes
				// whether or not that handler exists.
				if(Main.handler != null){							//送至主執行緒由Main送出
					Message m = Main.handler.obtainMessage(0, send);
					Main.handler.sendMessage(m);
				}
				exit();
			}
		});
		
		//================↓取消↓================
		btnCheckCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				dialogSearch.dismiss();
			}
		});
		
		dialogSearch.setTitle("超值接送叫車");
		dialogSearch.show();
		
	}
	
	/**
	 * A worker thread that geocodes one address. It shows a progress dialog through handler and
	 * reports back with what 0 and a MyEdit on success, or what 1 on failure.
	 */
	class SearchPoint extends Thread{			//取得定位座標用thread
		
		String strAddr = "";
		Context context = null;
		
		public SearchPoint(Context context, String str){
			this.context = context;
			strAddr = str;
			NetworkService.Log("Addr", str);
		}
		/**
		 * Geocoding runs on this thread because AddressToLocation blocks. All UI work is posted to
		 * handler on the main thread.
		 */
		public void run() {
			ShowProgress showProgress = new ShowProgress(context,"請稍後","正在進行定位。");
			// Posted before geocoding starts so the progress dialog covers the lookup.
			handler.post(showProgress);
			AddressToLocation addressToLocation = new AddressToLocation(context, strAddr);
				
			GeoPoint gp  = addressToLocation.getGeoPoint();					//取得座標位置
			
			if(gp != null){													
				MyEdit myedit = new MyEdit(strAddr, gp);
				Message msg = handler.obtainMessage();						//建立Message物件
				msg.obj = myedit;
				msg.what = 0;
				handler.sendMessage(msg);									//將地址送回handler處理
				
			}else{
				NetworkService.Log("Geopoint","is Null");
				// The failure message is delayed 200 ms, so the CloseProgress posted right after
				// it runs first and the toast appears once the dialog is gone.
				handler.sendMessageDelayed(handler.obtainMessage(1), 200);			//傳送Fail
			}
			// Closes the progress dialog on both the success and failure paths.
			handler.post(CloseProgress);
		}
	}
		
	/**
	 * Replaces any showing progress dialog with a new one carrying the given title and message, so
	 * at most one is held in progressDialog.
	 */
	private class ShowProgress implements Runnable {
		ShowProgress(Context context,String strTitle,String strMessage){
			this.context		=	context;
			this.strTitle		=	strTitle;
			this.strMessage		=	strMessage;
		}
		public void run() {
			try{
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				progressDialog = null;
			} catch (Exception e) {
			}
			synchronized(obj){
				try{
					progressDialog		=	new ProgressDialog(context);
					progressDialog.setTitle(strTitle);
					progressDialog.setMessage(strMessage);
					progressDialog.setOnKeyListener(
						new DialogInterface.OnKeyListener(){
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// The first Back press is consumed and the dialog cannot be
									// touched away, so the dialog stays until CloseProgress
									// dismisses it.
									if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
										return true;
									}
									return false;
							}
						}
					);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				} catch (Exception e) {
				}
			}
		}
		Context context			=	null;
		String strTitle			=	"";
		String strMessage		=	"";
	}
	/**
	 * Dismisses and clears the progress dialog under the same obj lock used by ShowProgress.
	 * Running it when no dialog is shown does nothing.
	 */
	private Runnable CloseProgress = new Runnable(){
		public void run() {
			synchronized(obj){
				try{
					if (progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					progressDialog = null;
				} catch (Exception e) {
				}
			}
		}
	};
	
	/**
	 * The confirmation dialog from StartCall. It is kept as a field so its button listeners can
	 * dismiss it and the fleet picker can use its context.
	 */
	AlertDialog	dialogSearch			=	null;	//查詢車輛的dialog
	
	
}
