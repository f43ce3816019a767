/*
 * Lets a passenger build a street address from cascading pickers (county, town, road, section)
 * filled from a local SQLite file, plus free-text lane, alley, number, memo and coupon fields, and
 * then either geocode it or confirm a taxi call. setLayout wires every listener, loads the county
 * list and prefills the form from the launching Intent's Bundle. strMode decides what the Enter
 * button does: mode "0" geocodes on a background SearchPoint thread whose result reaches the
 * UI-thread handler and opens MapMode; other modes use the passed coordinates and go to StartCall,
 * which posts a caret-delimited dispatch string to Main.handler, or to AddFavorit, which saves the
 * address to a second SQLite file. The lock obj guards progressDialog, which is shared by
 * ShowProgress, CloseProgress and the handler.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import java.util.Date;
import java.util.List;

public class AddressInput extends BaseActivity 
{
	TextView  		txtService				= null;		//車隊服務顯示
	TextView  		txtNotice				= null;		//特別說名顯示
	Button    		btnCounty				= null;		//縣市
	Button    		btnTown					= null;		//鄉鎮市區
	Button    		btnRoad					= null;		//路街
	Button	  		btnPsection				= null;		//路段
	EditText  		editLane				= null;		//巷
	EditText  		editAlley				= null;		//弄
	EditText  		editRoadNo				= null;		//門牌號碼
	EditText  		editAddrMemo 			= null;		//附註說明
	EditText  		editCoupon				= null;		//優惠卷
	Button    		btnAddressInputEnter  	= null;		//輸入完成
	Button    		btnAddressInputCancel	= null;		//輸入取消
	Button			btnServiceSetup			= null;		//服務設定
	Button			btnNoticeSetup			= null;		//特別說明設定
	LinearLayout    inputServiceLinearLayout= null;     //輸入專請求服務類型
	LinearLayout    inputNoticeLinearLayout = null;     //輸入特別說明專屬Layout
	List<String>   	listCounty				= null;		//縣市List
	List<String>	listTown				= null;		//鄉鎮市區List
	List<String>	listRoad				= null;		//路街List
	
	//Dialog
	AlertDialog  	dialogSearch			= null;		//輸入完成對話窗

	//Tool    
	SQLiteDatabase	db 						= null;		//資料庫
	/**
	 * Address text from the Bundle key "Addr"; any parenthesized memo is cut off and moved to
	 * editAddrMemo before the text is split into parts.
	 */
	String			strAddr 				= "";		//地址字串
	/**
	 * Seven slots replaced by NetworkService.AddressSplit; the code below reads them as county,
	 * town, road, section, lane, alley and number at indices 0 to 6.
	 */
	String[] 		strAddressArray			= {"","","","","","","",};
	Handler 	    handler 				= null;		//委派無態件
	ProgressDialog 	progressDialog 			= null;		//遮罩
	URI 			uri 					= null;     //資料庫路徑
	
	
	/**
	 * "0" makes Enter geocode the typed address; any other mode value from the Bundle makes Enter
	 * use strLat/strLon directly, and MAP_LOCATION or FAST_CALL also changes the Enter label.
	 */
	String			strMode					= "0";		//Mode設定,0:地址
	/**
	 * Decimal-degree string parsed with Double.parseDouble and scaled by 1e6 into a GeoPoint when
	 * Enter is pressed outside mode "0".
	 */
	String 			strLat					= "0";		//Lat設定
	String			strLon					= "0";	    //Lon設定
	/**
	 * Stays null when the activity starts without extras; StartCall reads its "chkpoint" key.
	 */
	Bundle 			inputBundle				= null;		//傳遞進來設定值

	/**
	 * Lock held by the handler, CloseProgress and ShowProgress while they touch progressDialog.
	 */
	Object 			obj 					= new Object();
	/**
	 * Read from the Bundle key "AddLove"; when true, Enter outside mode "0" saves a favorite
	 * instead of calling, and a successful save opens MyFavorite.
	 */
	boolean			blnAddLike				= false;	//註冊常用地址
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle); 
		// The content view must be set before setLayout, because setLayout looks up every widget
		// with findViewById.
		setContentView(R.layout.addressinputlayout);
		setLayout();	
		LoadAD();
	}

	@Override
    public void onDestroy(){
	  // The try below dismisses a progress dialog that may still be showing if geocoding was under
	  // way when the activity ended. Any exception from it is ignored.
	  super.onDestroy();
	  
	  //關閉progressDialog
  	  try {
  		  if (progressDialog!=null){
  			  if (	progressDialog.isShowing()) {
  				    progressDialog.dismiss();
  			  }
  		  }
  		  
  		  progressDialog = null;
  	  } catch (Exception e) {
  	  }
    }

	/**
	 * Finds the widgets and attaches their listeners first. It then opens local.sqlite, loads
	 * counties and applies the Bundle prefill, and last sets the Enter label for strMode; the
	 * prefill needs the listeners' widgets to exist before it writes into them.
	 */
	private void setLayout()
	{
		// Every open of db in this class goes through this file in the app's private files
		// directory.
		uri = URI.create("file:///data/data/" +getPackageName()+"/files/local.sqlite");
		
		//抓取控制碼
		txtService				= (TextView)this.findViewById(R.id.txtService);
		txtNotice				= (TextView)this.findViewById(R.id.txtNotice);
		btnCounty				= (Button)	this.findViewById(R.id.btnCounty);
		btnTown					= (Button)	this.findViewById(R.id.btnTown);
		btnRoad					= (Button)	this.findViewById(R.id.btnRoad);
		btnPsection				= (Button)	this.findViewById(R.id.btnPsection);
		editLane				= (EditText)this.findViewById(R.id.editLane);
		editAlley				= (EditText)this.findViewById(R.id.editAlley);
		editRoadNo				= (EditText)this.findViewById(R.id.editRoadNo);
		editAddrMemo			= (EditText)this.findViewById(R.id.editAddrMemo);
		
		btnServiceSetup			= (Button)  this.findViewById(R.id.btnServiceSetup);
		btnNoticeSetup			= (Button)  this.findViewById(R.id.btnNoticeSetup);
		btnAddressInputEnter 	= (Button)  this.findViewById(R.id.btnAddressInputEnter);
		btnAddressInputCancel   = (Button)  this.findViewById(R.id.btnAddressInputCancel);
		
		inputServiceLinearLayout= (LinearLayout)this.findViewById(R.id.inputServiceLinearLayout);
		inputNoticeLinearLayout = (LinearLayout)this.findViewById(R.id.inputNoticeLinearLayout);
		editCoupon				= (EditText)this.findViewById(R.id.editCoupon);

		listCounty				= new ArrayList<String>();
		listTown				= new ArrayList<String>();
		listRoad				= new ArrayList<String>();

		// Index 0 is an empty string so the user can choose no section. The other entries run from
		// 一段 to 十段, and the Bundle prefill matches against them after appending 段.
		String[] strPsectionArray = {"","一段","二段","三段","四段","五段","六段","七段","八段","九段","十段"};
		
		final List<String> listPsection		= new ArrayList<String>();
		//載入路段資料
		for(String strTemp : strPsectionArray)
			listPsection.add(strTemp);
															   
		//取得Display大小
		dm = new DisplayMetrics(); 
		//抓取目前螢幕大小 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//委派處理常式
		handler = new Handler(){
			// The Handler is created on the UI thread inside setLayout, so these cases run there
			// even though SearchPoint sends from a worker thread.
			public void handleMessage(Message msg) {
				// Holding obj keeps this case work from interleaving with ShowProgress or
				// CloseProgress changing progressDialog.
				synchronized (obj) {
				switch(msg.what) {
					//取得定位成功!!
					case 0:
						// SearchPoint sends what=0 with a MyEdit that carries the geocoded address
						// string and its point.
						MyEdit myedit = (MyEdit)msg.obj;
						GeoPoint gp = myedit.getGeoPoint();
						String strAddress = myedit.getAddress();

						Intent intent = new Intent();
						intent.setClass(AddressInput.this, MapMode.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
						Bundle bu = new Bundle();
						bu.putString("Mode", NetworkService.INPUT_CALL);	
						bu.putString("Address",strAddress);
						
						// The memo is sent to MapMode as a separate AddrMemo extra; it is not
						// appended in parentheses the way it is outside mode "0".
						String strPnrAddrMemo = editAddrMemo.getText().toString();
	  					for(String useCode: NetworkService.useCodeArray)
	  					{
	  						// A backslash is prefixed so that regex treats a symbol code
	  						// literally; for example "(" becomes "\\(" and every "(" is removed.
	  						strPnrAddrMemo= strPnrAddrMemo.replaceAll("\\"+useCode,"");
	  					}
						
	  					bu.putString("AddrMemo",strPnrAddrMemo);
						bu.putString("CouPon",editCoupon.getText().toString().trim());
						// The coordinates travel as integer microdegrees; for example, latitude
						// 25.0478 arrives as 25047800.
						bu.putInt("Lat",gp.getLatitudeE6());	
						bu.putInt("Lon",gp.getLongitudeE6());
						bu.putString("TaxiService",txtService.getText().toString().trim());
						bu.putString("SpecialNotice",txtNotice.getText().toString().trim());
						intent.putExtras(bu);
						// MapMode is started with mode INPUT_CALL and FLAG_ACTIVITY_CLEAR_TOP, and
						// then this screen exits, so the user continues on the map.
						AddressInput.this.startActivityForResult(intent, 0);
						AddressInput.this.exit();
						break;
						
					//地址定位失敗
					case 1:
						// SearchPoint sends what=1 with a 200 ms delay when getGeoPoint returned
						// null.
						Toast.makeText(AddressInput.this,"此地址不存在或網路連線發生問題。", Toast.LENGTH_SHORT).show();
						break;
						
					//地址定位失敗
					case 2:
						Toast.makeText(AddressInput.this,"定位失敗，請更改地址重新定位。", Toast.LENGTH_SHORT).show();
						break;
				}
				}
			}
		};

	
		
		//路段選單
		btnPsection.setOnClickListener(new OnClickListener() {				
			// Shows the section list from listPsection. Choosing an entry writes it onto the
			// button, and the empty first entry clears the section.
			public void onClick(View v){
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					AlertDialog.Builder psectionBuilder  = new AlertDialog.Builder(AddressInput.this);
					final ArrayAdapter<String> PsectionAD = new ArrayAdapter<String>(AddressInput.this, android.R.layout.simple_dropdown_item_1line, listPsection);
						
					psectionBuilder.setAdapter(PsectionAD, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
								dialog.dismiss();
								String strSelect = PsectionAD.getItem(which);
								btnPsection.setText(strSelect);
						}
					});
					psectionBuilder.setTitle("段");
				
					psectionBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					// The dialog is shown first because its buttons exist only after show();
					// before that, findViewById would not find button2.
					final AlertDialog alertDialog = psectionBuilder.show();
					
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				            LayoutParams.FILL_PARENT,
				            LayoutParams.WRAP_CONTENT);
					
					// android.R.id.button2 is the dialog's negative (Cancel) button, restyled here
					// with the app's drawable.
					Button bt2 = ((Button) alertDialog.findViewById(android.R.id.button2));
					bt2.setBackgroundResource(R.drawable.viewcorn);
					// Margins are left 5, top 0, right 5 and bottom 10 pixels, and the button
					// fills the dialog width.
					lp1.setMargins(5, 0, 5, 10);
					bt2.setLayoutParams(lp1);
					bt2.setTextSize(20);
			   }
		});
		
		//縣市選單
		btnCounty.setOnClickListener(new OnClickListener() {				
			  // Shows the counties loaded at startup. Choosing one resets the town to the first
			  // town of that county and clears the road, because the old road belonged to another
			  // town.
			  public void onClick(View v){
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					AlertDialog.Builder countyBuilder  = new AlertDialog.Builder(AddressInput.this);
					final ArrayAdapter<String> CountyAD = new ArrayAdapter<String>(AddressInput.this, android.R.layout.simple_dropdown_item_1line, listCounty);
						
					countyBuilder.setTitle("縣/市");
					countyBuilder.setAdapter(CountyAD, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							dialog.dismiss();
							String strSelect = CountyAD.getItem(which);
							btnCounty.setText(strSelect);
						
							// getDataBase closes the database after every query, so each query
							// path checks isOpen and reopens the same file first.
							if(db == null || !db.isOpen())
							{
								File dbfile = new File(uri);
								db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
							}
						
							//更新重設鄉/鎮/市/區
							String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID";
							// The town list is filled from the new county's button text, and its
							// first entry becomes the default town.
							listTown = getDataBase(db,strSelectTown,new String[]{btnCounty.getText().toString()});
							btnTown.setText(listTown.get(0));
							btnRoad.setText("");
						}
					});
					
					countyBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						}
					});
					
					final AlertDialog alertDialog = countyBuilder.show();
					
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				            LayoutParams.FILL_PARENT,
				            LayoutParams.WRAP_CONTENT);
					
					Button bt2 = ((Button) alertDialog.findViewById(android.R.id.button2));
					bt2.setBackgroundResource(R.drawable.viewcorn);
					lp1.setMargins(5, 0, 5, 10);
					bt2.setLayoutParams(lp1);
					bt2.setTextSize(20);
			   }
		});
		
		//鄉市鎮選單
		btnTown.setOnClickListener(new OnClickListener() {				
			  // The town list is queried again on every press, because the county text may have
			  // changed since the last query.
			  public void onClick(View v){
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					
					if(db == null || !db.isOpen())
					{
						File dbfile = new File(uri);
						db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
					}
					
					// The ? placeholder is bound to the county text, so a county name is never
					// spliced into the SQL.
					String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID";
					listTown = getDataBase(db,strSelectTown,new String[]{btnCounty.getText().toString()});
					
					AlertDialog.Builder townBuilder  = new AlertDialog.Builder(AddressInput.this);
					final ArrayAdapter<String> TownAD = new ArrayAdapter<String>(AddressInput.this, android.R.layout.simple_dropdown_item_1line, listTown);
						
					townBuilder.setTitle("區/鄉/鎮");
					townBuilder.setAdapter(TownAD, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							dialog.dismiss();
							String strSelect = TownAD.getItem(which);
							btnTown.setText(strSelect);
							btnRoad.setText("");
						}
					});
					
					townBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						}
					});
					
					final AlertDialog alertDialog = townBuilder.show();
					
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				            LayoutParams.FILL_PARENT,
				            LayoutParams.WRAP_CONTENT);
					
					Button bt2 = ((Button) alertDialog.findViewById(android.R.id.button2));
					bt2.setBackgroundResource(R.drawable.viewcorn);
					lp1.setMargins(5, 0, 5, 10);
					bt2.setLayoutParams(lp1);
					bt2.setTextSize(20);
			   }
		});
		
		//路街選單
		btnRoad.setOnClickListener(new OnClickListener() {				
			  // Queries the streets for the current county and town on every press. The list
			  // offers the manual-entry row first, and then the database streets.
			  public void onClick(View v){
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					
					if(db == null || !db.isOpen())
					{
						File dbfile = new File(uri);
						db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
					}
					String strSelectStreet = "SELECT DISTINCT Street FROM Address WHERE County=? AND Town=? ORDER BY ID";
					listRoad = getDataBase(db,strSelectStreet,new String[]{btnCounty.getText().toString(), btnTown.getText().toString()});
					// Inserting the manual-entry item at index 0 shifts the real streets to 1 and
					// up, so which == 0 below means "type a road name".
					listRoad.add(0,"自行輸入");
					
					AlertDialog.Builder roadBuilder  = new AlertDialog.Builder(AddressInput.this);
					final ArrayAdapter<String> RoadAD = new ArrayAdapter<String>(AddressInput.this, android.R.layout.simple_dropdown_item_1line, listRoad);
						
					roadBuilder.setAdapter(RoadAD, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							dialog.dismiss();
							//自行輸入路名
							if(which == 0)
							{
								// Reuses the mapaddrmemo layout only for its editMemo field, which
								// here holds a road name.
								AlertDialog.Builder inputBuilder  = new AlertDialog.Builder(AddressInput.this);
								LayoutInflater factory = LayoutInflater.from(AddressInput.this);
								final View custView = factory.inflate(R.layout.mapaddrmemo, null);
								inputBuilder.setView(custView);
								final EditText edit = (EditText) custView.findViewById(R.id.editMemo);
								edit.addTextChangedListener( new TextWatcher() 
				            	{
	                     	        public void afterTextChanged(Editable s){}
	                     	        public void beforeTextChanged(CharSequence s, int start,int count, int after){}

	                     	        @Override
	                     	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	                    	        	// Parentheses are removed as they are typed, because the
	                    	        	// composed address uses "(memo)" to carry the memo and
	                    	        	// StartCall splits on the first "(".
	                    	        	String[] strUseCode = {"(",")"};
	                    	        	String strAddrMemo = edit.getText().toString();
	                    	        	String strUsed ="";
	                    	        	boolean blnHas = false;
	                    	        	for(String useCode: strUseCode)
	                    	        	{
	                    	        		if(strAddrMemo.indexOf(useCode)!=-1)
	                    	        		{
	                    	        			strAddrMemo = strAddrMemo.replaceAll("\\"+useCode,"");
	                    	        			strUsed += useCode+" ";
	                    	        			blnHas = true;
	                    	        		}
	                    	        	}
	                    	
	                    	        	if(blnHas)
	                    	        	{
	                    	        		// setText fires onTextChanged again, but the text now
	                    	        		// has no parentheses, so blnHas stays false and the
	                    	        		// recursion stops after one pass.
	                    	        		edit.setText(strAddrMemo);
	                    	        		edit.setSelection(edit.getText().length());
	                    	        		Toast.makeText(AddressInput.this,"輸入內容不得包含有" + strUsed +"符號。",Toast.LENGTH_SHORT).show();
	                    	        	}
	                     	        }
	                     	    });
								// One line only, and the hint asks for a name ending in 路, 街 or
								// 大道.
								edit.setMaxLines(1);
								inputBuilder.setTitle("請輸入路名");
								edit.setHint("路名結尾須為  路/街/大道");
								inputBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {	
									public void onClick(DialogInterface dialog, int whichButton) {
										 dialog.dismiss();
										 // The typed name must end in 路, 街 or 大道. For example, 中山路
										 // is accepted, while 中山 is rejected, the road is cleared
										 // and a toast asks the user to retry.
										 String strRoadName = edit.getText().toString().replaceAll("\\(","").replaceAll("\\)","");
										 if(!strRoadName.endsWith("路") && !strRoadName.endsWith("街") && !strRoadName.endsWith("大道"))
										 {	
											 btnRoad.setText("");
											 Toast.makeText(AddressInput.this,"路名輸入錯誤，請重新操作。",Toast.LENGTH_SHORT).show();
										 }
										 else{
											 btnRoad.setText(edit.getText().toString());
										 }
									}
								});
								inputBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									  dialog.dismiss();
									}
								});	
								
								final AlertDialog alertDialog = inputBuilder.show();
								
								// Weight 1.0 on both buttons makes Enter and Cancel share the row
								// width equally.
								LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
							            LayoutParams.FILL_PARENT,
							            LayoutParams.FILL_PARENT, 1.0f);
								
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
							else
							{
								String strSelect = RoadAD.getItem(which);
								
								btnRoad.setText(strSelect);
							}
						}
					});
					roadBuilder.setTitle("請選擇路名或自行輸入");
					
					roadBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						}
					});
					
					final AlertDialog alertDialog = roadBuilder.show();
					
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				            LayoutParams.FILL_PARENT,
				            LayoutParams.WRAP_CONTENT);
					
					Button bt2 = ((Button) alertDialog.findViewById(android.R.id.button2));
					bt2.setBackgroundResource(R.drawable.viewcorn);
					lp1.setMargins(5, 0, 5, 10);
					bt2.setLayoutParams(lp1);
					bt2.setTextSize(20);
			  }
		});
		
		//附註說明監聽是否存在代碼
		editAddrMemo.addTextChangedListener(new EditCode(this,editAddrMemo));
		editCoupon.addTextChangedListener(new EditCode(this,editCoupon));
		
		//取消
		btnAddressInputCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
					ObjEnable oe = new ObjEnable(v);
				    oe.start();
				    
					AddressInput.this.exit();
			}
		});
		
		// Composes the address from the pickers and fields. Mode "0" sends it to geocoding; any
		// other mode turns the passed coordinates into a GeoPoint and goes to AddFavorit or
		// StartCall.
		btnAddressInputEnter.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				
			  	//取得門牌
			  	try
			  	{
			  		// County, town and road are trimmed here; section, lane, alley and number keep
			  		// their raw text and are only tested with trim(). An exception anywhere in
			  		// this block, such as parseDouble on a missing or non-numeric Lat, is caught
			  		// and ignored, and the press then does nothing.
			  		String strPnrCounty		=	btnCounty.getText().toString().trim();
			  		String strPnrTown  		=	btnTown.getText().toString().trim();
			  		String strPnrStreet		=	btnRoad.getText().toString().trim();
			  		String strPnrPsection	=	btnPsection.getText().toString();
			  		String strPnrLane   	=	editLane.getText().toString();
			  		String strPnrAlley 		=	editAlley.getText().toString();
			  		String strPnrRoadNo  	=	editRoadNo.getText().toString();
			  		String strPnrAddrMemo   =	editAddrMemo.getText().toString();

			  			//檢查是否輸入路名
			  			boolean blnFlag = true;
			  			String strEndPnrAddr = "";
			  			
			  			// A road is required; without one the user only gets a toast.
			  			if(strPnrStreet.trim().equals("")  )
			  			{
			  				  Toast.makeText(AddressInput.this,"請輸入路名。", Toast.LENGTH_SHORT).show();
			  			      blnFlag =false;
			  			}
			  			
			  			if(blnFlag==true)
			  			{ 
			  				// The parts are concatenated without separators, with suffixes 巷, 弄
			  				// and 號 added to lane, alley and number. For example, 台北市, 中正區, 中山南路,
			  				// 一段, lane 5 and number 12 give 台北市中正區中山南路一段5巷12號.
			  				if ( strPnrCounty.length()>0 )
					        	strEndPnrAddr += strPnrCounty;
					        
					        if (strPnrTown.length()>0)
					        	strEndPnrAddr += strPnrTown;
					        	
					        if (strPnrStreet.length()>0)
					        	strEndPnrAddr += strPnrStreet;

					        if( strPnrPsection.trim().length()>0)
			     	           strEndPnrAddr += strPnrPsection;
			     	    
		  				    if( strPnrLane.trim().length()>0 )
		  				    	strEndPnrAddr += (strPnrLane  + "巷");
		  						
		  				    if( strPnrAlley.trim().length()>0)
		     	    	    	strEndPnrAddr += (strPnrAlley + "弄");
		     	    	    
		  				    if( strPnrRoadNo.trim().length()>0 )
		  				    	strEndPnrAddr += (strPnrRoadNo+ "號");
		     	    			
		  				    if(strMode.equals("0"))
		  				    {
		  					    // In mode "0" the memo is left off the address; the handler's case
		  					    // 0 passes it separately.
		  					    SearchPoint SP = new SearchPoint(AddressInput.this,strEndPnrAddr);
		  					    SP.start();
		  				    }
		  				    else{
		  				    	// The cast truncates toward zero; for example, "121.5170001"
		  				    	// becomes 121517000 microdegrees.
		  				    	double dLat		  	= Double.parseDouble(strLat);
		  				    	double dLon		    = Double.parseDouble(strLon);
		     	    			GeoPoint gp 		= new GeoPoint((int)(dLat*1000000.0), (int)(dLon*1000000.0));

		     	    			// The memo goes in parentheses at the end, for example ...12號(門口).
		     	    			// StartCall recovers it by splitting on the first "(".
		     	    			if(strPnrAddrMemo.length()>0)
		  							strEndPnrAddr += ("(" + strPnrAddrMemo + ")");	
		  						
		     	    			if( blnAddLike){
		     	    				AddFavorit(AddressInput.this, strEndPnrAddr, gp);
		     	    			}
		     	    			else
		     	    				StartCall(AddressInput.this , strEndPnrAddr, gp);
		  				    }
			  			}
			  	}
			  	catch(Exception e)
			  	{
			  		
			  	}
		   }
	   });
		
		txtService.setSelected(true);
		// Rebuilds the saved service string, keeping only trimmed, non-empty entries that are
		// still offered in listTaxiService. For example, "A; ;B;X" with offered {A,B} becomes
		// "A;B" once the trailing ";" is removed.
		String strService = "";
		for(String strTemp : NetworkService._TaxiService .split(";"))
		{
			String strServiceTemp = strTemp.trim();
	    	if(!strServiceTemp.equals("") && NetworkService.listTaxiService.contains(strServiceTemp))
			    strService += (strServiceTemp+";");
	    }
    	
    	// Each kept entry is followed by ";", so the last one is removed to leave a plain
    	// ";"-separated list.
    	if(strService.endsWith(";"))
    		strService = strService.substring(0,strService.length()-1);
    	
    	txtService.setText(strService);
    	
    	// The special-notice text is rebuilt with the same filter and join as the service text
    	// above.
    	txtNotice.setSelected(true);
    	String strNotice = "";
		for(String strTemp : NetworkService._SpecialNotice.split(";"))
		{
			String strNoticeTemp = strTemp.trim();
	    	if(!strNoticeTemp.equals("") && NetworkService.listSpecialNotice.contains(strNoticeTemp))
			    strNotice += (strNoticeTemp+";");
	    }
    	
    	if(strNotice.endsWith(";"))
    		strNotice = strNotice.substring(0,strNotice.length()-1);
    	
    	txtNotice.setText(strNotice);
    	
    	// A row whose option list is empty is hidden entirely, so its setup button cannot be
    	// reached.
    	if(NetworkService.listTaxiService.size()==0)
    		  inputServiceLinearLayout.setVisibility(View.GONE);
    	if(NetworkService.listSpecialNotice.size()==0)
  		  inputNoticeLinearLayout.setVisibility(View.GONE);
		
		
		//設定服務類型
		btnServiceSetup.setOnClickListener(new OnClickListener()
		{
			// Builds one ServiceObj for each offered service, pre-checked when the name already
			// appears in txtService. The list is rebuilt on every press, so toggles made before a
			// Cancel are discarded.
			public void onClick(View v)
			{
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				List<ServiceObj> listService = new ArrayList<ServiceObj>();
				
				for(String strTemp : NetworkService.listTaxiService)
				{
					if(!strTemp.equals(""))
					{
						boolean blnLoad = false;
						// The comparison is exact, so a service only counts as selected when it
						// matches a ";"-separated part of txtService exactly.
						String[] strArray = txtService.getText().toString().split(";");
						for(String strSubTemp : strArray)
						{
							if(strTemp.equals(strSubTemp))
							{
								blnLoad = true;
								break;
							}
						}
						
						ServiceObj serviceObj = new ServiceObj(strTemp);
						serviceObj.SetChk(blnLoad);
						listService.add(serviceObj);
					}
				}
				
				// With nothing offered (only empty strings), a toast appears and no dialog opens.
				if(listService.size()==0)
				{
					Toast.makeText(AddressInput.this,"本欄位無選項可選。", Toast.LENGTH_SHORT).show();
				}
				else{
					final AlertDialog.Builder serviceBuilder  = new AlertDialog.Builder(AddressInput.this);
					LayoutInflater factory = LayoutInflater.from(AddressInput.this);
					final View custView = factory.inflate(R.layout.servicelistlayout, null);
			            	
					final ListView viewls = (ListView) custView.findViewById(R.id.servicelist);
					serviceBuilder.setView(custView);
					serviceBuilder.setTitle("請選擇服務類型");
						
					//初始化listAdapter
					ServiceAdapter adapter = new ServiceAdapter(AddressInput.this, listService);
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);
					
					//short click監聽
					viewls.setOnItemClickListener(new OnItemClickListener(){
					 
					    // The row's tag is a ServiceView, and its CheckBox's tag is the
					    // ServiceObj. Flipping the object's flag is what the Enter button reads
					    // later, and the CheckBox only mirrors it.
					    public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
					     
					    	ServiceView Hv = (ServiceView) view.getTag();
					    	
					    	CheckBox checkBox = Hv.getCheckBox();
					    	
					    	final ServiceObj serviceObj = (ServiceObj)checkBox.getTag();
					    	
					    	final boolean blnCheck  = !serviceObj.getIsCheck();
					    	
					    	checkBox.setChecked(blnCheck);
					    	
					    	serviceObj.SetChk(blnCheck);
					    }
					});
					
					// Joins the checked, non-empty service names with ";" and no trailing
					// separator; for example, checked A and C give "A;C".
					serviceBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
								String strAdd = "";
	                    	
		                    	for(ServiceObj obj :listService)
		                    	{
		                    		String strTemp = obj.getService().trim();
		                    		if(obj.getIsCheck()&&!strTemp.equals(""))
		                    			strAdd += obj.getService()+";";
		                    	}
		                    	
		                    	if(strAdd.endsWith(";"))
		                    		strAdd = strAdd.substring(0,strAdd.length()-1);
		                    	
		                    	txtService.setText(strAdd);
						}	
					});
						
					serviceBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
						
					final AlertDialog alertDialog = serviceBuilder.show();
					
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				            LayoutParams.FILL_PARENT,
				            LayoutParams.FILL_PARENT, 1.0f);
					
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
			}
		});
		
		//設定特別交代事項
		btnNoticeSetup.setOnClickListener(new OnClickListener()
		{
			// Works like the service picker, but over NetworkService.listSpecialNotice and
			// txtNotice.
			public void onClick(View v)
			{
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				List<ServiceObj> listNotice = new ArrayList<ServiceObj>();
				
				for(String strTemp : NetworkService.listSpecialNotice)
				{
					if(!strTemp.equals(""))
					{
						boolean blnLoad = false;
						String[] strArray = txtNotice.getText().toString().split(";");
						for(String strSubTemp : strArray)
						{
							if(strTemp.equals(strSubTemp))
							{
								blnLoad = true;
								break;
							}
						}
						
						ServiceObj serviceObj = new ServiceObj(strTemp);
						serviceObj.SetChk(blnLoad);
						listNotice.add(serviceObj);
					}
				}
				
				if(listNotice.size()==0)
				{
					Toast.makeText(AddressInput.this,"本欄位無選項可選。", Toast.LENGTH_SHORT).show();
				}
				else{
					final AlertDialog.Builder noticeBuilder  = new AlertDialog.Builder(AddressInput.this);
					LayoutInflater factory = LayoutInflater.from(AddressInput.this);
					final View custView = factory.inflate(R.layout.servicelistlayout, null);
			            	
					final ListView viewls = (ListView) custView.findViewById(R.id.servicelist);
					noticeBuilder.setView(custView);
					noticeBuilder.setTitle("請選擇特別交代事項");
						
					//初始化listAdapter
					ServiceAdapter adapter = new ServiceAdapter(AddressInput.this, listNotice);
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);
					
					//short click監聽
					viewls.setOnItemClickListener(new OnItemClickListener(){
					 
					    public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
					     
					    	ServiceView Hv = (ServiceView) view.getTag();
					    	
					    	CheckBox checkBox = Hv.getCheckBox();
					    	
					    	final ServiceObj serviceObj = (ServiceObj)checkBox.getTag();
					    	
					    	final boolean blnCheck  = !serviceObj.getIsCheck();
					    	
					    	checkBox.setChecked(blnCheck);
					    	serviceObj.SetChk(blnCheck);
					    }
					});
					
					// Enter writes the checked notices back as a ";"-joined list; Cancel leaves
					// txtNotice unchanged.
					noticeBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
	                    
	                    	String strAdd = "";
	                    	
	                    	for(ServiceObj obj :listNotice)
	                    	{
	                    		String strTemp = obj.getService().trim();
	                    		if(obj.getIsCheck()&&!strTemp.equals(""))
	                    			strAdd += obj.getService()+";";
	                    	}
	                    	
	                    	if(strAdd.endsWith(";"))
	                    		strAdd = strAdd.substring(0,strAdd.length()-1);
	                    	
	                    	txtNotice.setText(strAdd);
	                    }
					});
						
					noticeBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
						
					final AlertDialog alertDialog = noticeBuilder.show();
					
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				            LayoutParams.FILL_PARENT,
				            LayoutParams.FILL_PARENT, 1.0f);
					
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
			}
		});
		
		//取得資料庫路徑
		File dbfile = new File(uri);
	    //開啟資料庫
	  	db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
	  	// The county list is loaded once at startup. getDataBase closes db afterwards, so later
	  	// queries reopen it.
	  	String SelectCounty = "SELECT DISTINCT County FROM Town ORDER BY ID";
	  	//處理回傳
	  	listCounty = getDataBase(db,SelectCounty);
	  	
	  	listCounty = NetworkService.getCounty(listCounty);

	  	// getExtras() returns null when the launching Intent has no extras; in that case the else
	  	// branch below only preselects defaults.
	  	inputBundle = this.getIntent().getExtras();
	  	
	  	//有傳入設定值則帶入地址
	  	if(inputBundle != null)
	  	{
	  		// These fields come straight from the Bundle; strMode then decides the Enter label and
	  		// what Enter does.
	  		strMode = inputBundle.getString("Mode");
	  		strLat  = inputBundle.getString("Lat");
	  		strLon  = inputBundle.getString("Lon");
	  		strAddr = inputBundle.getString("Addr");
	  		
	  		if(inputBundle.containsKey("AddLove"))
	  		     blnAddLike = inputBundle.getBoolean("AddLove");
	  		
	  		// Moves a trailing memo into editAddrMemo. For example, X號(門口) leaves 門口 in the memo
	  		// and X號 as strAddr. Only the first "(" and the first ")" are used, and nothing is
	  		// split when ")" comes first.
	  		if(strAddr.indexOf("(") != -1 && strAddr.indexOf(")") != -1)
	  		{
	  			int startIndex = strAddr.indexOf("(");
	  			int endIndex = strAddr.indexOf(")");
	  			
	  			if(startIndex < endIndex)
	  			{
	  				String strAddrMemo = strAddr.substring(startIndex+1, endIndex);
	  				editAddrMemo.setText(strAddrMemo);
	  				strAddr = strAddr.substring(0, startIndex);
	  			}
	  		}
	  		
	  		// The address with its memo removed is split into the seven parts used below.
	  		strAddressArray = NetworkService.AddressSplit(strAddr);
			
	  		String strPsection= strAddressArray[3];
			String strLane	= strAddressArray[4];
			String strAlley	= strAddressArray[5];
			String strRoadNo= strAddressArray[6];
			
			// The split section is compared after appending 段, so a section value of 一 selects 一段;
			// any other value leaves the section button as it was.
			if(listPsection.contains(strPsection+"段"))
			{
				btnPsection.setText(strPsection+"段");
			}
			editLane.setText(strLane);
			editAlley.setText(strAlley);
			editRoadNo.setText(strRoadNo);
			
			editLane.setSelection(strLane.length());
			editAlley.setSelection(strAlley.length());
			editRoadNo.setSelection(strRoadNo.length());
	  		
			// Each getDataBase call closes db, so db is reopened before each of the two queries.
			if(db == null || !db.isOpen())
			{
				File dbfile1 = new File(uri);
				db = SQLiteDatabase.openOrCreateDatabase(dbfile1, null);
			}
			String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID";
			listTown = getDataBase(db,strSelectTown,new String[]{strAddressArray[0]});
	  		
			if(db == null || !db.isOpen())
			{
				File dbfile1 = new File(uri);
				db = SQLiteDatabase.openOrCreateDatabase(dbfile1, null);
			}
			String strSelectStreet = "SELECT DISTINCT Street FROM Address WHERE County=? AND Town=? ORDER BY ID";
			listRoad = getDataBase(db,strSelectStreet,new String[]{strAddressArray[0], strAddressArray[1]});
			
			
			// A county not found in the list falls back to the first county, and a town not found
			// falls back to the first town of the queried list. A road not found leaves the road
			// blank, so the user must pick one.
			if(listCounty.size()>0)
			{
				if(listCounty.contains(strAddressArray[0]))
				     btnCounty.setText(strAddressArray[0]);
				else
				     btnCounty.setText(listCounty.get(0));
			}
			
			if(listTown.size()>0)
			{
				if(listTown.contains(strAddressArray[1]))
				     btnTown.setText(strAddressArray[1]);
				else
				     btnTown.setText(listTown.get(0));
			}
			
			// When the street query returns nothing, the road button keeps its layout text.
			if(listRoad.size()>0)
			{
				if(listRoad.contains(strAddressArray[2]))
				     btnRoad.setText(strAddressArray[2]);
				else
				     btnRoad.setText("");
			}
	  	}
	  	else if(listCounty.size()>0)
		{
			// Without a Bundle, the form starts on the first county and that county's first town,
			// with the road left empty.
			String strCounty = listCounty.get(0);
			btnCounty.setText(strCounty);
			if(db == null || !db.isOpen())
			{
				File dbfile1 = new File(uri);
				db = SQLiteDatabase.openOrCreateDatabase(dbfile1, null);
			}
			String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID";
			
			listTown = getDataBase(db,strSelectTown,new String[]{strCounty});
			if(listTown.size()>0)
			{
				String strTown = listTown.get(0);
				btnTown.setText(strTown);
			}
		}
	  	

	  	// Sets the Enter label for the mode: "0" geocodes, MAP_LOCATION either adds a favorite or
	  	// prepares a call depending on blnAddLike, and FAST_CALL prepares a call.
	  	if(strMode.equals("0"))
	  	{
	  		btnAddressInputEnter.setText("開始定位");
	  	}
	  	else if(strMode.equals(NetworkService.MAP_LOCATION))
	  	{
	  		if(blnAddLike){
	  			btnAddressInputEnter.setText("新增常用地址");
	  		}
	  		else
	  			btnAddressInputEnter.setText("準備叫車");
	  	}
	  	else if(strMode.equals(NetworkService.FAST_CALL))
	  	{
	  		
	  		// Uses the split parts from the Bundle prefill. In FAST_CALL the Bundle is present, so
	  		// strAddressArray already holds them.
	  		String strCounty = strAddressArray[0];
	  		String strTown	 = strAddressArray[1];
	  	
	  		String strRoad 	= strAddressArray[2];

	  		// When county, town and road all match the database lists, the location pickers are
	  		// locked so the recognized address cannot be edited; otherwise they stay editable.
	  		if(listCounty.contains(strCounty) && listTown.contains(strTown) && listRoad.contains(strRoad))
	  		{
	  			SetEnable(false);
	  		}
	  		else
	  			SetEnable(true);
	  		
	  		btnAddressInputEnter.setText("準備叫車");
	  	}

        ObjEnable oe = new ObjEnable(btnAddressInputEnter);
	     
	    oe.start();
	   
	}
	
	/**
	 * Toggles every location picker and text field together; the text fields also get their click
	 * and focus state changed. The memo and coupon fields are not touched, so they stay editable.
	 */
	private void SetEnable(boolean blnEnable)
	{
		btnCounty.setEnabled(blnEnable);
		btnTown.setEnabled(blnEnable);
		btnRoad.setEnabled(blnEnable);
		btnPsection.setEnabled(blnEnable);
		editLane.setEnabled(blnEnable);
		editAlley.setEnabled(blnEnable);
		editRoadNo.setEnabled(blnEnable);
		editLane.setClickable(blnEnable);
		editLane.setFocusable(blnEnable);
		editAlley.setClickable(blnEnable);
		editAlley.setFocusable(blnEnable);
		editRoadNo.setClickable(blnEnable);
		editRoadNo.setFocusable(blnEnable);
		
	}

	/**
	 * Convenience form for queries without ? placeholders.
	 */
	private List<String> getDataBase(SQLiteDatabase db,String tsqlString)
    {
		return getDataBase(db, tsqlString, null);
    }

	/**
	 * Returns every column of every row as a string, skipping values longer than 8 characters; a
	 * SQL NULL becomes the text "null" through String.valueOf. It closes both the cursor and the
	 * passed database before returning.
	 */
	private List<String> getDataBase(SQLiteDatabase db,String tsqlString,String[] selectionArgs)
    {
		List<String> list = new ArrayList<String>();
    	
    	try
    	{   		
    		// On SQLException the list collected so far (possibly empty) is returned after
    		// logging.
    		Cursor cursor = db.rawQuery(tsqlString,selectionArgs); 
    		//迭代筆數
    		Integer num = cursor.getCount();
    		//先移動到第一筆
    		cursor.moveToFirst();
    		// moveToNext past the last row leaves the position equal to the count, which ends the
    		// loop. For an empty result, moveToFirst leaves the position at the count of 0, so the
    		// loop body never runs.
    		while (cursor.getPosition() != num)
        	{  
    			//迭代欄位數
        		for (int j = 0; j < cursor.getColumnCount(); j++)
	        	{  
        			String strData = String.valueOf(cursor.getString(j));

        			// For example, a 9-character street name is silently left out of the picker
        			// list.
        			if(strData.length()<=8)
        			{
        				list.add(strData);
        			}
	        	}
        		//移動到下一筆
        		cursor.moveToNext();
        	} 
    		cursor.close();
    		// Closing the caller's database here is why every query site in this class checks
    		// isOpen and reopens first.
    		db.close();
    	}
    	catch (SQLException e)
    	{  
    	   NetworkService.Log("Query Error", e.getMessage());
    	}
    		
    	return list;
    }
	
	

	public boolean onKeyDown(int keyCode,KeyEvent event){
 	   // Only the first back-key event runs exit(); key repeats just fall through to the default
 	   // handling.
 	   if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
 		   this.exit();
 	   }
 	   
 	   return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Asks for a favorite name and stores the address and coordinates in the AddressConfig table
	 * of Location.sqlite, creating the table if needed. After a save it either opens MyFavorite
	 * and exits (when blnAddLike is true) or shows a success dialog and leaves the caller's dialog
	 * open.
	 */
	private void AddFavorit(final Context context ,String strAddress,final GeoPoint gp)
	{
		final Context _context = context;
		final String _strAddress = strAddress;
		final GeoPoint _gp = gp;
		
		AlertDialog.Builder addLikeBuilder  = new AlertDialog.Builder(_context);
		LayoutInflater factory = LayoutInflater.from(_context);
		final View custView = factory.inflate(R.layout.mapaddrmemo, null);
		addLikeBuilder.setView(custView);
		final EditText editMemo = (EditText) custView.findViewById(R.id.editMemo);
		
		// Removes apostrophes as they are typed, showing a toast; setting the cleaned text fires
		// the watcher once more with nothing left to remove.
		editMemo.addTextChangedListener( new TextWatcher() 
    	{
	 	     public void afterTextChanged(Editable s){}
	 	     public void beforeTextChanged(CharSequence s, int start,int count, int after){}
	 
	 	     @Override
	 	     public void onTextChanged(CharSequence s, int start, int before, int count) {
	    			String strText = editMemo.getText().toString();
	    	  
	    			String strTitleInsYield = "";
	    			String[] strAry = {"'"};
	    			
	    			for(String strTemp : strAry)
	    			{
	    				if (strText.indexOf(strTemp)!=-1)
	    				{
	    					strText = strText.replaceAll("\\"+strTemp,"");
	    					strTitleInsYield += strTemp+" ";
	    				}
	    			}
	    			
	    	     	if(strTitleInsYield.length()!=0)
	    	     	{
	    	     			editMemo.setText(strText);
	    	     			editMemo.setSelection(editMemo.getText().length());
	    	     			Toast.makeText(_context,"輸入內容不得包含有" + strTitleInsYield+"符號。",Toast.LENGTH_SHORT).show();
	    	     	}
	 	     }
	 	});
		addLikeBuilder.setTitle("設為常用地址");
		editMemo.setHint("請輸入常用地址名稱");
		addLikeBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int whichButton) {
			  	// An empty name opens an error dialog. The name dialog is still dismissed at the
			  	// end of this handler, so the user has to start the save again.
			  	if(editMemo.getText().length()==0)
			  	{
			  		AlertDialog.Builder addLikeBuilder  = new AlertDialog.Builder(_context);
		    		    addLikeBuilder.setTitle("錯誤");
		    		    addLikeBuilder.setMessage("常用地址名稱不得為空白。");
		    		    addLikeBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {	
		    		    	    public void onClick(DialogInterface dialog, int whichButton) {
		    		  	    	 dialog.dismiss();
		    		  	    }
		    		    });
					
		    		    final AlertDialog alertDialog = addLikeBuilder.show();
					
		    		    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
		    		            LayoutParams.FILL_PARENT,
		    		            LayoutParams.WRAP_CONTENT);
					
		    		    Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
		    		    bt1.setBackgroundResource(R.drawable.viewcorn);
		    		    lp1.setMargins(5, 0, 5, 10);
		    		    bt1.setLayoutParams(lp1);
		    		    bt1.setTextSize(20);
			  	}
			  	else
			  	{
				    // This local uri shadows the field and points to Location.sqlite, not to the
				    // local.sqlite used for the address pickers.
				    URI uri = URI.create("file:///data/data/" +_context.getPackageName()+"/files/"+"Location.sqlite");
				    
				    //讀取資料庫路徑
				    File dbfile = new File(uri);
				    //讀取資料庫
				    SQLiteDatabase sqlitedb = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
				    String strTitle = editMemo.getText().toString();
				    
				    if(!sqlitedb.isOpen())
				    {
				    	sqlitedb = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
				    } 
					    
					String strTemp = _strAddress;
					    
				    // IF NOT EXISTS lets this run on every save; the first save creates the table.
				    String strCreate = "CREATE TABLE IF NOT EXISTS AddressConfig (" +
								    "ID INTEGER PRIMARY KEY, " +
								    "Title VARCHAR, " +
								    "Address VARCHAR, " +
								    "GeoPoint VARCHAR)";
						     //執行
						 sqlitedb.execSQL(strCreate);
					    
						 // Converts microdegrees to decimal degrees; for example, 25047800 and
						 // 121517000 are stored as "25.0478,121.517" in the GeoPoint column.
						 double dLat = _gp.getLatitudeE6()/1e6;
						 double dLon = _gp.getLongitudeE6()/1e6;
						 
						 String strLat = String.valueOf(dLat);
						 String strLon = String.valueOf(dLon);
						    
						 // Title and address are bound as ? arguments, so their text is never
						 // spliced into the SQL.
						 String strInsert = "INSERT INTO AddressConfig " +
						    		 "(Title, Address , GeoPoint) Values (?, ?, ?)";
						 
						 //執行
						 sqlitedb.execSQL(strInsert, new Object[] {strTitle, strTemp, strLat + "," + strLon});
					        
						 sqlitedb.close();
					        
						 // blnAddLike is the field from the Bundle, not a parameter, so a save
						 // started from StartCall's favorite button also follows this branch when
						 // the screen was opened for adding favorites.
						 if(blnAddLike)
						 {
						     Toast.makeText(_context, strTitle+"新增成功。",Toast.LENGTH_SHORT).show();
					        
							 Intent intent = new Intent();
							 intent.setClass(AddressInput.this, MyFavorite.class);
							 AddressInput.this.startActivityForResult(intent, 0);
							 AddressInput.this.exit();
						 }
						 else
						 {
				    		    AlertDialog.Builder addLikeBuilder  = new AlertDialog.Builder(_context);
				    		    addLikeBuilder.setTitle("通知");
				    		    addLikeBuilder.setMessage(strTitle+"新增成功。");
				    		    addLikeBuilder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {	
				    		    	    public void onClick(DialogInterface dialog, int whichButton) {
				    		  	    	 dialog.dismiss();
				    		  	    }
				    		    });
							    
				    		    final AlertDialog alertDialog = addLikeBuilder.show();
							    
				    		    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				    		            LayoutParams.FILL_PARENT,
				    		            LayoutParams.WRAP_CONTENT);
							    
				    		    Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
				    		    bt1.setBackgroundResource(R.drawable.viewcorn);
				    		    lp1.setMargins(5, 0, 5, 10);
				    		    bt1.setLayoutParams(lp1);
				    		    bt1.setTextSize(20);
						 }
			  	}
			  	
			  	// Dismisses the name dialog in every case, including after an error dialog was
			  	// opened.
			  	dialog.dismiss();
			}
		});
							
		addLikeBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			 	public void onClick(DialogInterface dialog, int whichButton) {
			 	  dialog.dismiss();
			 	}
		});
							
		// The two buttons get weight 1.0 so they share the row equally.
		final AlertDialog alertDialog = addLikeBuilder.show();
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
	            LayoutParams.FILL_PARENT,
	            LayoutParams.FILL_PARENT, 1.0f);
		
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
	 * Shows a confirmation dialog with the address, a fleet picker and a destination field. Its
	 * Enter button builds a DispatchDetail order string from the split address, coordinates,
	 * fleet, coupon and the selected options, and sends it to Main.handler. dialogSearch is a
	 * field so that the nested listeners can dismiss it and use its context.
	 */
	private void StartCall(final Context context ,String strAddress,final GeoPoint gp)
	{
		final String _strAddress = strAddress;
		final GeoPoint _gp       =  gp;
		
		Toast.makeText(context, "注意:叫車設定將影響派遣速度與結果。", Toast.LENGTH_LONG).show();

		// 取得自訂頁面元件
		dialogSearch = new AlertDialog.Builder(context).create();

		LayoutInflater factory = LayoutInflater.from(context);
    	final View custView = factory.inflate(R.layout.checkdialog, null);
      	// The dialog is made 90% of the screen width; for example, 1080 px gives a minimum width
      	// of 972 px.
      	custView.setMinimumWidth((int) (dm.widthPixels*0.9));
      	dialogSearch.setView(custView); 
      	
      	final TextView txtPnrAddress = (TextView) custView.findViewById(R.id.txtPnrAddress);
		final Button btnFleet = (Button)custView.findViewById(R.id.btnFleet);
		
		final LinearLayout linarLayoutDestLinear = (LinearLayout)custView.findViewById(R.id.DestLinearLayout);
		// The destination row is shown only in this dialog, and its text is passed through
		// EditCode like the memo and coupon fields.
		linarLayoutDestLinear.setVisibility(View.VISIBLE);
		final EditText   editDestAddr =	(EditText)custView.findViewById(R.id.editDestAddr);
		editDestAddr.addTextChangedListener(new EditCode(this,editDestAddr));
		
		// Preselects the saved NetworkService.FleetName when it is offered, otherwise the first
		// fleet, otherwise nothing.
		List<String> listFleetName =  new ArrayList<String>();
	    for(FleetInformation f : NetworkService.listFleet)
		  		listFleetName.add(f.getName());
	   	
	   	if(listFleetName.contains(NetworkService.FleetName))
			btnFleet.setText(NetworkService.FleetName);
	    else if(listFleetName.size()>0)
			btnFleet.setText(listFleetName.get(0));
	    else
	    	btnFleet.setText("");
		
		final Button btnAddMyFavorit = (Button)custView.findViewById(R.id.btnAddMyFavorit);
		final Button btnCheckEnter = (Button)custView.findViewById(R.id.btnCheckEnter);
		final Button btnCheckCancel = (Button) custView.findViewById(R.id.btnCheckCancel);
		txtPnrAddress.setText(_strAddress);
		
			btnAddMyFavorit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					// The confirm dialog's context is passed so that the favorite dialogs open
					// above it.
					AddFavorit(dialogSearch.getContext(),_strAddress,_gp);
				}
			});
			
			btnFleet.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					
					// Lists every FleetInformation. Choosing one shows its name on the button, and
					// Enter then splits that name on "_".
					final FleetAdapter FleetAd = new FleetAdapter(AddressInput.this,NetworkService.listFleet);
		    				
		    		final AlertDialog.Builder fleetBuilder  = new AlertDialog.Builder(dialogSearch.getContext());
		    		
		    		fleetBuilder.setTitle("請選擇車隊");
		    		fleetBuilder.setAdapter(FleetAd, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							dialog.dismiss();
							btnFleet.setText(((FleetInformation) FleetAd.getItem(which)).getName());
						}
		    		});
		    				
		    		fleetBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						}
		    		});
		    				
		    		final AlertDialog alertDialog = fleetBuilder.show();
		    				
		    		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
		    				LayoutParams.FILL_PARENT,
		    				LayoutParams.WRAP_CONTENT);
		    				
		    		Button bt2 = ((Button) alertDialog.findViewById(android.R.id.button2));
		    		bt2.setBackgroundResource(R.drawable.viewcorn);
		    		lp1.setMargins(5, 0, 5, 10);
		    		bt2.setLayoutParams(lp1);
		    		bt2.setTextSize(20);
				}
	    	});
			
	   		btnCheckEnter.setOnClickListener(new OnClickListener() {
	   			public void onClick(View v) {
	   				ObjEnable oe = new ObjEnable(v);
	   				oe.start();
	   				
	   				// Splits at the first "(" only; for example, X號(門口) gives X號 as the address
	   				// and 門口) as the rest.
	   				String[] strArray 		= txtPnrAddress.getText().toString().split("\\(", 2);
	   				String strAddress = strArray[0];
	   				String strAddrMemo = "";
	   				
	   				String strCouPon	= editCoupon.getText().toString().trim();
	   				
	   				// Removing ")" from the rest leaves the memo, for example 門口; without "(" the
	   				// memo stays empty.
	   				if(strArray.length ==2 )
	   					strAddrMemo = strArray[1].replaceAll("\\)", "");
	   				
					// The address without its memo is split again into the same seven parts the
					// order fields use.
					String[] strAddrArray = NetworkService.AddressSplit(strAddress);

					// The order ID is the device IMEI followed by a timestamp. The SS pattern
					// prints milliseconds with at least two digits, so 7 ms gives "07" and 123 ms
					// gives "123", and the ID length can vary by one.
					NetworkService.OrderID =NetworkService.IMEI+ new SimpleDateFormat("yyMMddHHmmssSS").format(new Date());
					String strCounty = strAddrArray[0];
					String strTown 		= strAddrArray[1];
					String strRoad      = strAddrArray[2];
					String strPsection	= strAddrArray[3];
					String strLane		= strAddrArray[4];
					String strAlley		= strAddrArray[5];
					String strRoadNo	= strAddrArray[6];
					
					String strDestAddr =  editDestAddr.getText().toString().trim();
					
					// Converts microdegrees back to decimal degrees; for example, 25047800 gives
					// "25.0478".
					String strLat 		= String.valueOf(_gp.getLatitudeE6()/1e6);
					String strLon		= String.valueOf(_gp.getLongitudeE6()/1e6);
					
	   		    	//車隊
	   		    	String[] strFleetArray = btnFleet.getText().toString().split("_");
					// A fleet label "A_B" gives fleet A and sub-fleet B. A label without "_" gives
					// an empty sub-fleet, and only the first two parts of the label are used.
					String strFleet = strFleetArray[0];
					String strSubFleet ="";
					if(strFleetArray.length >=2)
						strSubFleet =strFleetArray[1];
					
					//下訂單
					String send ="%Act=DispatchDetail" + 
			 			 "^ClientOrderID=" + NetworkService.OrderID+
			 			 "^PnrID="+NetworkService.PnrID+
			 			 "^PnrPhone="+NetworkService.PhoneNum+
			 			 "^County="+strCounty+
			 			 "^Town="+strTown+
			 			 "^Street="+strRoad+
			 			 "^PSection="+strPsection+
			 			 "^Lane="+strLane+
			 			 "^Alley="+strAlley+
			 			 "^RoadNo="+strRoadNo+
			 			 "^DestAddr="+strDestAddr+
			 			 "^Lon=" + strLon +
			 			 "^Lat=" + strLat +
			 			 "^InLineNo="+"0"+
			 			 "^IsReserve="+"No"+
			 			 "^AddrMemo="+strAddrMemo+
			 			 "^NeedCars=1"+    		//需求幾台
			 			 "^Fleet="+strFleet+
			 			 "^SubFleet="+strSubFleet+
			 			 "^CouPon="+strCouPon;
					
					//增加checkpoint欄位
					if(inputBundle.containsKey("chkpoint"))
         			{
         				// StartCall is only reached when strMode is not "0", and strMode changes
         				// only when a Bundle is present, so inputBundle is non-null here.
         				send += "^chkpoint="+String.valueOf(inputBundle.get("chkpoint"));
         			} 
					
					
	   		    	// Service and notice fields are added only when something is selected, so the
	   		    	// receiver may get neither field.
	   		    	String strService = txtService.getText().toString().trim();
	   		    	if(!strService.equals(""))
	   		    		send += "^TaxiService="+strService;
	   		    	
	   		    	String strNotice  = txtNotice.getText().toString().trim();
	   		    	if(!strNotice.equals(""))
	   		    		send += "^SpecialNotice="+strNotice;
					
	   		    	// The message starts with %Act=DispatchDetail, joins each field as ^Key=Value
	   		    	// and ends with this $; values are inserted without escaping.
	   		    	send += "$";
	   		    	 
	   		    	// The order is sent only when Main.handler is set, as message what=0; in both
	   		    	// cases the dialog closes and the activity exits.
	   		    	dialogSearch.dismiss();	
	   			      if(Main.handler!=null)
	   			      {
	   			    	  	Message m = Main.handler.obtainMessage(0,send);
	   				        	
	   				      	Main.handler.sendMessage(m);
		              }
		              AddressInput.this.exit();
		 		 }
		 	});
	
	   		btnCheckCancel.setOnClickListener(new OnClickListener() {
			 		public void onClick(View v)
			 		{
						ObjEnable oe = new ObjEnable(v);
						oe.start();
				    	dialogSearch.dismiss();
				    }
			 	});
	    	
		 	dialogSearch.setTitle("即時叫車");
		 	dialogSearch.show();
	}
	
	/**
	 * Worker thread that geocodes strAddr off the UI thread. All dialog and result work is posted
	 * back through handler.
	 */
	class SearchPoint extends Thread {
		String  strAddr = "";

		Context context = null;

	    public SearchPoint(Context context,String address)
		{
			this.context = context;
			strAddr = address;
			// Logs the address that will be geocoded.
			NetworkService.Log("Addr", address);
		}
	   
	    @Override public void run()
	    {
	    	// ShowProgress is posted rather than run here, because a dialog must be created on the
	    	// UI thread.
	    	ShowProgress showProgress = new ShowProgress(context ,"請稍後" ,"正在進行定位。");
	    	handler.post(showProgress);
	    		// getGeoPoint runs on this worker thread, so a slow lookup does not block the UI.
	    		AddressToLocation addressToLocation = new AddressToLocation(context,strAddr);
	    		GeoPoint gp = addressToLocation.getGeoPoint();
	    		if(gp !=null)
	    		{
	    			MyEdit myedit = new MyEdit(strAddr,gp);

	    			// On success the MyEdit goes out immediately as what=0, so the handler's case
	    			// 0 runs before the CloseProgress posted after it.
	    			Message msg = handler.obtainMessage();
	    			msg.obj = myedit;
	    			msg.what = 0;
	    			handler.sendMessage(msg);
	    		}
	    		else{
	    			NetworkService.Log("Geopoint", "is Null");
	    			// On failure, what=1 is delayed 200 ms, while CloseProgress below is posted at
	    			// once, so the progress dialog closes before the failure toast appears.
	    			handler.sendMessageDelayed(handler.obtainMessage(1), 200);
	    		}
	    		
	    		// Runs on the UI thread after the result message, in the order described above.
	    		handler.post(CloseProgress);
	    }
	 };
	 
	 private Runnable CloseProgress = new Runnable()
	 {
		  // Dismisses the progress dialog if it is showing and clears the field, holding obj so
		  // that ShowProgress cannot swap in a new dialog at the same moment; exceptions are
		  // ignored.
		  public void run()
		  {
			  synchronized(obj)
			  {
				  try{
					  if (progressDialog!=null){
						  if (	progressDialog.isShowing()) {
							    progressDialog.dismiss();
						  }
					  }
					  
					  progressDialog = null;
				  } catch (Exception e) {
				  }
			  }
		  }
	 };
	 
	 //進度條
	private class ShowProgress implements Runnable {
		/**
		 * Posted to the UI thread; it replaces any current progress dialog with a new one that
		 * carries the given title and message.
		 */
		Context context = null;
		
		String strTitle ="";
		String strMessage ="";
		
		ShowProgress(Context context ,String strTitle, String strMessage) {
			this.context = context;
			this.strTitle = strTitle;
			this.strMessage = strMessage;
		}

		/**
		 * Any earlier dialog is dismissed first, so at most one progress dialog is referenced at a
		 * time; the new dialog is created under obj.
		 */
		public void run() {
			try
			  {
				    if (progressDialog!=null){
				    	if (	progressDialog.isShowing()) {
				    		progressDialog.dismiss();
				    	}
				    }
				    
				    progressDialog = null;
			  } catch (Exception e) {
			  }	
            
			synchronized (obj) 
			{
				try{
					progressDialog = new ProgressDialog(context);
					progressDialog.setTitle(strTitle);
					progressDialog.setMessage(strMessage);
					
					//攔截返回鍵，避免取消遮罩
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Returning true for the first back-key press consumes it, so back cannot
						// cancel the mask while geocoding runs.
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
						}
					});
	
					// Touches outside the dialog do not cancel it either; only CloseProgress or
					// onDestroy removes it.
					progressDialog.setCanceledOnTouchOutside(false);
	
					progressDialog.show();
				} catch (Exception e) {
				}
			}
              
		}
	}
	 
}
