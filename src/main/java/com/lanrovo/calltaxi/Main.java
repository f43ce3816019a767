/*
 * Runs the app's main four-tab screen (menu, running cars, history, settings) and carries every
 * request this screen makes to the dispatch server. A request is a "%Act=...$" string. A
 * SendToServer thread writes it on the shared NetworkService.ClientSocket, reads back text until
 * it ends with '$', and passes the text to Action. Action parses the reply and reports results
 * through the static handler, which runs on the main thread and shows dialogs, toasts and
 * activities. GetRunningJob refreshes the running-car list every 30 seconds by posting ClearJob,
 * which starts an AllCarLocation request. PlaceSearch and SearchPlaceAddr call map web services
 * and report back through handler messages 7, 8 and 9 and through PrepareCall.
 */
package com.lanrovo.calltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.lanrovo.adapter.BlackTaxiAdapter;
import com.lanrovo.adapter.DestAdapter;
import com.lanrovo.adapter.FleetAdapter;
import com.lanrovo.adapter.HistoryAdapter;
import com.lanrovo.adapter.JobsAdapter;
import com.lanrovo.adapter.PackageTravelAdapter;
import com.lanrovo.adapter.PlaceAdapter;
import com.lanrovo.adapter.ServiceAdapter;
import com.lanrovo.obj.AddressToLocation;
import com.lanrovo.obj.EditCode;
import com.lanrovo.obj.FleetInformation;
import com.lanrovo.obj.GetCombinaddress;
import com.lanrovo.obj.PlaceObj;
import com.lanrovo.obj.ServiceObj;
import com.lanrovo.obj.ServiceView;
import com.lanrovo.runnable.ObjEnable;
import com.lanrovo.runnable.PrepareCall;
import com.lanrovo.runnable.ShowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Main extends BaseActivity {
	
	/**
	 * Built in setMainLayout on the main thread, so every message and Runnable that worker threads
	 * send here runs on the UI thread. Because it is static, it holds the handler of the most
	 * recently created Main, and it stays null until onCreate has run.
	 */
	public static Handler handler = null;
	/**
	 * Copied from NetworkService.Touch once, when the class is initialised.
	 */
	public static String Touch = NetworkService.Touch;
	Button btnMyFavorite = null;
	Button btnAddressInput = null;
	Button btnMapInput = null;
	Button btnPhoneCall = null;
	Button btnPlacesCall = null;
	Button btnShare = null;
	/**
	 * Shared by ShowProgress and CloseProgress. Each new ShowProgress dismisses the previous
	 * dialog first, so at most one progress dialog is tracked at a time.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * The current 30-second poller. stopThread only clears its flag, so the old thread ends after
	 * its current sleep; callers replace this field with a new thread rather than restarting the
	 * old one.
	 */
	GetRunningJob getRunningjob = null;
	ListView lstJobRunning = null;
	ListView lstHistoryJob = null;
	Button btnJobsearch = null;
	Button btnSafeSms = null;
	Button btnHistorysearch = null;
	Button btnBlacklist = null;
	Button btnPackageTravel = null;
	AlertDialog mutiItemDialog = null;
	Button btnSetFleet = null;
	Button btnEditPnrData = null;
	Button btnEditPws = null;
	/**
	 * Read when a ChangePassword reply arrives: on Result 0 Action copies it into
	 * NetworkService.PassWord, and it is reset to an empty string whatever the result.
	 */
	public static String newpws = "";
	Button btnSendEmail = null;
	Button btnAboutus = null;
	Button btnSetService = null;
	Button btnSetNotice = null;
	LinearLayout setServiceLinearLayout = null;
	LinearLayout setNoticeLinearLayout = null;
	TextView txtSetService = null;
	TextView txtSetNotice = null;
	ToggleButton togglebtnSleep = null;
    TabHost mainHost = null;
	LocationManager locationManager = null;
	/**
	 * Lock taken around every handleMessage call.
	 */
	Object obj = new Object();
	Resources resources = null;
	/**
	 * Swipe receiver that moves one tab to the left for a negative "move" extra and one to the
	 * right otherwise, wrapping at both ends. For example, a move of -3 on tab 0 gives index -1,
	 * which wraps to 3; any non-negative move on tab 3 gives 4, which wraps to 0. The bounds 0 and
	 * 3 match the four tabs added in setMainLayout.
	 */
	private BroadcastReceiver receiverTouch = new BroadcastReceiver()
    {		
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent.getAction().equals(NetworkService.Touch)){
        		float move = intent.getExtras().getFloat("move");
        		int index = mainHost.getCurrentTab();
        		NetworkService.Log("move", String.valueOf(move));
        		NetworkService.Log("index", String.valueOf(index));
        		// A move of exactly zero counts as a move to the right.
        		if(move < 0){
        			index --;
        		}
        		else{
        			index ++;
        		}
        		if(index < 0){
        			index = 3;
        		}
        		else if(index > 3){
        			index = 0;
        		}
        		mainHost.setCurrentTab(index);
        	}
        }
    };
	/**
	 * The action menu of a running-job row. It is kept so that a new menu or the next ClearJob
	 * poll can dismiss it.
	 */
	AlertDialog job_now_select = null;
	/**
	 * The "unconfirmed order" reminder. getNoneCheckOrder replaces it and ClearJob dismisses it.
	 */
	AlertDialog job_now_chk_order = null;
	/**
	 * The history row index waiting for a RemoveHistoryLocus reply. A value of -1 means no removal
	 * is pending, and the reply handler always resets it to -1.
	 */
	int intRemoveHistoryLocus = -1;
	/**
	 * The destination picker for package travel. It is dismissed before a new one opens and as
	 * soon as a destination is tapped.
	 */
	AlertDialog alertDest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        	// Order matters: setMainLayout calls setContentView and creates the handler, and the
        	// next two methods look up views in that layout. LoadTouch registers the receiver that
        	// onDestroy unregisters. locationManager is read later by PlaceSearch's error dialog.
        	super.onCreate(savedInstanceState);
        	setMainLayout();
        	setAboutJobLayout();
        	setupLayout();
        	LoadAD();
        	LoadTouch();
        	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
    
	@Override  
	public void onDestroy(){
		super.onDestroy();
		// Dismissal can throw once the window is gone, so any exception here is ignored.
		try{
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		catch(Exception ex){
		}
		// Sends an empty message with what 0 to CallTaxi's handler when one exists, and ignores
		// any failure.
		try{
			if(CallTaxi.handler != null){
				Message m = CallTaxi.handler.obtainMessage();
				m.what = 0;
				CallTaxi.handler.sendMessage(m);
			}
		}
		catch(Exception ex){
			
		}
		// The receiver is set to null after it is unregistered, so a second pass through here
		// skips unregisterReceiver.
		if(receiverTouch != null){
			unregisterReceiver(receiverTouch);
			receiverTouch = null;
		}
		// Only clears the poller's flag; the thread exits after its current 30-second sleep
		// without posting another poll.
		if(getRunningjob != null){
			getRunningjob.stopThread();
		}
	}
	
	/**
	 * Registers the swipe receiver for the NetworkService.Touch action; the registration lasts
	 * until onDestroy.
	 */
	private void LoadTouch(){
		IntentFilter intentfilter = new IntentFilter();     
		intentfilter.addAction(NetworkService.Touch);
		registerReceiver(receiverTouch,intentfilter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key (first press only, not key repeats) is consumed here. On the first tab it
        // asks before leaving; on any other tab it returns to the first tab. Every other key goes
        // to the superclass, and its result is returned.
        boolean eat = true;  
        if ((keyCode == KeyEvent.KEYCODE_BACK)  
                && (event.getRepeatCount() == 0)){  
        	if(mainHost.getCurrentTab() == 0){
	        	AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);
				exitBuilder.setTitle("警告");
				exitBuilder.setMessage(R.string.Exit);
				exitBuilder.setPositiveButton("確定",
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// Closes the shared server socket before finishing; a failure to close is
						// ignored.
						if(NetworkService.ClientSocket != null){
							try {
								NetworkService.ClientSocket.close();
							} catch (IOException e) {
							}
						}
						finish();
						// Zero animation ids, so the activity closes with no transition.
						overridePendingTransition(0,0);
					}
				});
				exitBuilder.setNegativeButton("取消", 
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = exitBuilder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				// One LayoutParams object with weight 1 is shared by both buttons, so they split
				// the dialog width evenly.
				LayoutParams lp1 = new LinearLayout.LayoutParams(
		     		LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1);
		     		
		     	// The dialog's positive and negative buttons can be looked up only after show()
		     	// has built the dialog, so they are styled after it is shown.
		     	Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
		     	Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
		     		
		     	bt1.setBackgroundResource(R.drawable.viewcorn);
		     	bt2.setBackgroundResource(R.drawable.viewcorn);
		     		
		     	lp1.setMargins(5, 0, 5, 10);
		     	bt1.setLayoutParams(lp1);
		     	bt2.setLayoutParams(lp1);
		     	bt1.setTextSize(20.0f);
		     	bt2.setTextSize(20.0f);
        	}
            else{
            	mainHost.setCurrentTab(0);
            }
        } 
        else { 
            eat = super.onKeyDown(keyCode, event);  
        }
        return eat;
	}
	
	private void setMainLayout(){
		setContentView(R.layout.mainview);
		resources = getResources();
		mainHost = (TabHost) findViewById(R.id.mainHost);
		mainHost.setup();
		// The tag strings "tab_1" to "tab_4" are compared in onTabChanged, so renaming them
		// changes which tab loads data. Only the first tab has no separator line.
		mainHost.addTab(mainHost.newTabSpec("tab_1").setContent(R.id.layout1).setIndicator(setMainTab("主選單",resources.getDrawable(R.drawable.mainpic),false)));
		mainHost.addTab(mainHost.newTabSpec("tab_2").setContent(R.id.layout2).setIndicator(setMainTab("進行中車輛",resources.getDrawable(R.drawable.taxipic),true)));
		mainHost.addTab(mainHost.newTabSpec("tab_3").setContent(R.id.layout3).setIndicator(setMainTab("歷史記錄",resources.getDrawable(R.drawable.historypic),true)));
		mainHost.addTab(mainHost.newTabSpec("tab_4").setContent(R.id.layout4).setIndicator(setMainTab("設定",resources.getDrawable(R.drawable.setuppic),true)));
		// TabWidget.setDividerDrawable(int) exists from API level 11, hence the check for a
		// version above 10.
		if(Build.VERSION.SDK_INT > 10){
			mainHost.getTabWidget().setDividerDrawable(R.drawable.transparent);
		}
		mainHost.setCurrentTab(0);
        	// Fills dm with the screen size in pixels, which the button sizing below uses.
        	dm = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(dm);
      
		btnMyFavorite = (Button) findViewById(R.id.btnMyFavorite);
		btnAddressInput = (Button) findViewById(R.id.btnAddressInput);
		btnMapInput = (Button) findViewById(R.id.btnMapInput);
		btnPhoneCall = (Button) findViewById(R.id.btnPhoneCall);
		btnPlacesCall = (Button) findViewById(R.id.btnPlacesCall);
		btnShare = (Button) findViewById(R.id.btnShare);
		btnSafeSms = (Button) findViewById(R.id.btnSafeSms);
		btnBlacklist = (Button) findViewById(R.id.btnBlacklist);
		btnPackageTravel = (Button) findViewById(R.id.btnPackageTravel);
		
		//取最小尺寸
		int intW = dm.widthPixels - 30; 
		int intH = dm.heightPixels - 120; 
		// The buttons are squares one third of the smaller of (width - 30) and (height - 120). For
		// example, on a 720 x 1280 screen intW is 690 and intH is 1160; 690 is kept and divided by
		// 3, giving 230-pixel squares.
		if(intW > intH){
			intW = intH;
		}
		intW = intW / 3;
		// One LayoutParams instance is shared by all nine menu buttons, so all of them get the
		// same size.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(intW, intW); 
		btnMyFavorite.setLayoutParams(layoutParams);
		btnAddressInput.setLayoutParams(layoutParams);
		btnMapInput.setLayoutParams(layoutParams);
		btnPhoneCall.setLayoutParams(layoutParams);
		btnPlacesCall.setLayoutParams(layoutParams);
		btnShare.setLayoutParams(layoutParams);
		btnSafeSms.setLayoutParams(layoutParams);
		btnBlacklist.setLayoutParams(layoutParams);
		btnPackageTravel.setLayoutParams(layoutParams);
		
		// Each menu handler starts an ObjEnable on the clicked view before acting.
		btnMyFavorite.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				Intent intent = new Intent();
				intent.setClass(Main.this, MyFavorite.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		btnAddressInput.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				Intent intent = new Intent();
				intent.setClass(Main.this, AddressInput.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		// Opens MapMode in MAP_CALL mode with an empty memo and integer coordinates of 0, which
		// the history menu's string coordinates do not match.
		btnMapInput.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				Intent intent = new Intent();
				intent.setClass(Main.this, MapMode.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bu = new Bundle();
				bu.putString("Mode", NetworkService.MAP_CALL);
				bu.putString("AddrMemo", "");
				bu.putInt("Lat", 0);
				bu.putInt("Lon", 0);
				intent.putExtras(bu);
				startActivityForResult(intent, 0);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		// Fleetintroduce is opened with the title "請選擇".
		btnPhoneCall.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				Bundle bu = new Bundle();
				bu.putString("Title", "請選擇");
				Intent intent = new Intent();
				intent.setClass(Main.this, Fleetintroduce.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bu);
				startActivityForResult(intent,0);
			}
		});
		// The list position the user picks is handed to PlaceSearch, where position 0 means no
		// place-type filter and any other position selects NetworkService.strPlaceTypeEngArray at
		// that same index.
		btnPlacesCall.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
					ObjEnable oe = new ObjEnable(v);
					oe.start();
					AlertDialog.Builder placeBuilder =  new AlertDialog.Builder(Main.this);
					String[] items = NetworkService.strPlaceTypeTwArray;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Main.this, android.R.layout.simple_dropdown_item_1line, items);
					placeBuilder.setTitle("請選擇");
					placeBuilder.setAdapter(adapter, 
							new DialogInterface.OnClickListener(){  
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton){
					    	dialog.dismiss();
					    	PlaceSearch place = new PlaceSearch(Main.this,whichButton,"請稍候","正在查詢週邊地標中。");
							place.start();
					    }
					});
					// Only a negative button exists, so only button2 is styled after show().
					placeBuilder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	dialog.dismiss();
					    }
					});
					
					AlertDialog alertDialog = placeBuilder.show();
					LayoutParams lp1 = new LinearLayout.LayoutParams(
				    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				    		
				    Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
				    		
				    bt2.setBackgroundResource(R.drawable.viewcorn);
				    		
				    lp1.setMargins(5, 0, 5, 10);
				    bt2.setLayoutParams(lp1);
				    bt2.setTextSize(20.0f);
			}
		});
		// The share button is hidden when the fee factor is not positive. INVISIBLE keeps the
		// button's space in the grid, so the other buttons do not shift.
		if(NetworkService.dTaxiFeeTopFactor <= 0){
			btnShare.setVisibility(Button.INVISIBLE);
		}
		btnShare.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				//呼叫計算距離的
				Intent calDestIntent = new Intent();
				calDestIntent.setClass(Main.this, CalDestActivity.class);
				startActivity(calDestIntent);
			}
		});
		//把歷史記錄的資訊
		btnSafeSms.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				AlertDialog.Builder smsBuilder = new AlertDialog.Builder(Main.this);
				smsBuilder.setTitle("通知");
				smsBuilder.setMessage("將發送叫車記錄簡訊給指定的聯絡人");
				smsBuilder.setPositiveButton("是",new DialogInterface.OnClickListener() { 
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// Reads the LastJob preferences that Action writes when a Dispatch
	                    	// reply has Result 0. If any one of the four values is empty, only a
	                    	// toast is shown.
	                    	SharedPreferences sp = getSharedPreferences("LastJob", MODE_PRIVATE);
	                    	String strCallNo = sp.getString("CallNo", "");
	                    	String strVehicleID = sp.getString("VehicleID", "");
	                    	String strFleet = sp.getString("Fleet", "");
	                    	String strCallDate = sp.getString("CallDate", "");
	                    	if(strCallNo.equals("") ||
	                    	   strVehicleID.equals("") ||
	                    	   strFleet.equals("") ||
	                    	   strCallDate.equals("")){
	                    		Toast.makeText(Main.this, "查無最後叫車記錄", Toast.LENGTH_SHORT).show();
	                    	}
	                    	else{
		                    	String strMessage = "平安簡訊\n車隊:" + strFleet + "\n"
		                    						+ "車號:" + strCallNo + 
		                    						"\n車牌:" + strVehicleID +
		                    						"\n叫車時間:" + strCallDate;
		                    	// A VIEW intent with the mms-sms type and an sms_body extra opens
		                    	// the messaging app with the text filled in; the user still
		                    	// chooses the recipient.
		                    	Intent sendIntent = new Intent("android.intent.action.VIEW"); 
		                    	sendIntent.putExtra("sms_body", strMessage); 
		                    	sendIntent.setType("vnd.android-dir/mms-sms"); 
		                    	startActivity(sendIntent); 
		                    	Toast.makeText(Main.this, "請選擇聯絡人或輸入電話", Toast.LENGTH_SHORT).show();
	                    	}
	                    }
	                });
				// A null listener means the button just closes the dialog.
				smsBuilder.setNegativeButton("否",null);
				AlertDialog alertDialog = smsBuilder.show();
				alertDialog.setCanceledOnTouchOutside(false);
				// The same LayoutParams object is applied to both buttons; setting its margins a
				// second time for bt2 does not change them.
				LayoutParams lp1 = new LinearLayout.LayoutParams(
						    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1);
						    		
						    	Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
						    		
						    	bt1.setBackgroundResource(R.drawable.viewcorn);
						    		
						    		
						    	lp1.setMargins(5, 0, 5, 10);
						    	bt1.setLayoutParams(lp1);
						    	bt1.setTextSize(20.0f);
						    	
						    	Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
					    		
					    		bt2.setBackgroundResource(R.drawable.viewcorn);
					    		lp1.setMargins(5, 0, 5, 10);
					    		bt2.setLayoutParams(lp1);
					    		bt2.setTextSize(20.0f);
			}
		});
		//傳送黑名單查詢
		btnBlacklist.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				// The reply goes to Action's GetMyBlackList branch. It either shows the list
				// through ShowBlackTaxi or shows message 10 when the list is empty.
				String send = "%Act=GetMyBlackList$";
				SendToServer sendToServer = new SendToServer(Main.this,send,"請稍後","正在查詢黑名單。");
				sendToServer.start();
			}
		});
		//包遊接送
		btnPackageTravel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Any picker still open is closed first, so only one destination dialog is tracked
				// at a time.
				if(alertDest != null){
					alertDest.dismiss();
					alertDest = null;
				}
				
				//顯示所有目的地
				if(NetworkService.listDestination.size() <= 0){
					return;
				}
				// Null and empty destinations are skipped, so list positions match the adapter
				// rows and not NetworkService.listDestination.
				final List<String> listDestination = new ArrayList<String>();
				for(String strDestination : NetworkService.listDestination){
					if(strDestination != null && strDestination.length() > 0){
						listDestination.add(strDestination);
					}
				}
				DestAdapter adapter = new DestAdapter(Main.this, listDestination);
				Builder destBuilder = new AlertDialog.Builder(Main.this);
				View custView = LayoutInflater.from(Main.this).inflate(R.layout.destinationlinearlayout, null);
				custView.setBackgroundResource(R.drawable.white);
				final ListView destinationlistview = (ListView) custView.findViewById(R.id.destinationlistview);
				destBuilder.setView(custView);
				destinationlistview.setAdapter(adapter);
				destinationlistview.setOnItemClickListener(new OnItemClickListener(){
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						if(alertDest != null){
							alertDest.dismiss();
							alertDest = null;
						}
						// Guards against a tap position outside the filtered list. The
						// GetShuttleList reply is handled by Action and shown by ShowShuttle.
						if(listDestination.size() > arg2){
							String strDestination = listDestination.get(arg2);
							String strSend = "%Act=GetShuttleList" + "^Destination=" + strDestination + "$";
							SendToServer sendToServer = new SendToServer(Main.this, strSend, "請稍後", "正在查詢。");
							sendToServer.start();
						}						
					}
				});
				destBuilder.setTitle("請選擇目的地");
				destBuilder.setNegativeButton("取消", null);
				alertDest = destBuilder.show();
				LayoutParams lp1 = new LinearLayout.LayoutParams(
		          		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		          		
		          Button bt2 = (Button) alertDest.findViewById(android.R.id.button2);
		          		
		          bt2.setBackgroundResource(R.drawable.viewcorn);
		          		
		          lp1.setMargins(5, 0, 5, 10);
		          bt2.setLayoutParams(lp1);
		          bt2.setTextSize(20.0f);
			}
		});
		//判斷目的地選項為0個
		if(NetworkService.listDestination.size() == 0){
			btnPackageTravel.setVisibility(Button.INVISIBLE);
		}
		
		// Every tab change stops the poller and empties both lists and the shared NetworkService
		// lists. Tab 2 then starts a new poller, which polls at once through ClearJob, and tab 3
		// asks the server for the order history.
		mainHost.setOnTabChangedListener(new OnTabChangeListener(){
			public void onTabChanged(String tabId){
				if(getRunningjob != null){
					getRunningjob.stopThread();
				}
				if(lstJobRunning != null){
					lstJobRunning.setAdapter(null);
					lstJobRunning.invalidateViews();
				}
				if(lstHistoryJob != null){
					lstHistoryJob.setAdapter(null);
					lstHistoryJob.invalidateViews();
				}
				NetworkService.listHistory.clear();
				NetworkService.listJob.clear();
				NetworkService.listPoint.clear();
				if(tabId.equals("tab_2")){
					getRunningjob = new GetRunningJob();
					getRunningjob.start();
				}
				else if(tabId.equals("tab_3")){
					String send = "%Act=GetAllMyOrders$";
					SendToServer sendToServer = new SendToServer(Main.this, send, "請稍後", "正在查詢歷史叫車記錄。");
					sendToServer.start();
				}
				
				// The two settings labels are in the selected state only while the settings tab is
				// showing.
				if(tabId.equals("tab_4")){
					txtSetService.setSelected(true);
					txtSetNotice.setSelected(true);
				}
				else{
					txtSetService.setSelected(false);
					txtSetNotice.setSelected(false);
				}
			}
		});
		// Message codes: 0 and 5 send the string in msg.obj to the server (5 also returns to the
		// first tab), 1 shows a dispatch result, 7 lists nearby places, 8 reports no places, 9
		// reports a failed place search, 10 opens SysMessage with the message data, and 11 opens
		// PnrInformation with it. Codes with no case are ignored.
		handler = new Handler(){
			public void handleMessage(Message msg){
				synchronized(obj){
					Bundle msgBundle = null;
					switch(msg.what){
						// msg.obj must already be a complete "%Act=...$" request. The long wait
						// text is shown because dispatch requests can keep the progress dialog up
						// for the whole read timeout.
						case 0:
							String send = String.valueOf(msg.obj);
							String strCallTitle = "請稍後";
							String strCallMsg = "正在尋找附近車輛，找車時間有時可能會達 60~90 秒，請耐心等候，謝謝。";
							SendToServer sendToServer = new SendToServer(Main.this, send, strCallTitle, strCallMsg);
							sendToServer.start();
							break;
						case 1:
							msgBundle = msg.getData();
							// The dialog appears only when all three keys are present, as Action
							// sets them for a Dispatch reply with Result 0.
							if(msgBundle.containsKey("Dispatch") && 
								msgBundle.containsKey("Message") &&
								msgBundle.containsKey("JobID")){
								final boolean blnDispatch = msgBundle.getBoolean("Dispatch");
								String strDispatchMessage = msgBundle.getString("Message");
								final String strJobID = msgBundle.getString("JobID");	
								Builder dispatchBuilder = new AlertDialog.Builder(Main.this);
					        	dispatchBuilder.setTitle("訊息");
					        	dispatchBuilder.setMessage(strDispatchMessage);
					        	dispatchBuilder.setPositiveButton(R.string.Enter, 
					        		new DialogInterface.OnClickListener(){
					        			public void onClick(DialogInterface dialog, int which){
					        				dialog.dismiss();
					        				// On a successful dispatch, confirming sends JobAccept
					        				// and stops the poller. When the JobAccept exchange
					        				// ends, SendToServer restarts the poller or switches
					        				// to the running-car tab.
					        				if(blnDispatch){
								        		String send = "%Act=JobAccept" + "^JobID=" + strJobID + "$";
								            	String strDispatchTitle = "請稍後";
								            	String strDispatchMsg = "訂單確認中。";
								            	SendToServer sendToServer = new SendToServer(Main.this, send,strDispatchTitle,strDispatchMsg);
										    	sendToServer.start();
									        	if(getRunningjob != null){
										    		getRunningjob.stopThread();
										    	}
					        				}
					        			}
					        		});
					        	// The listener returns true for every key, so all keys are
					        	// swallowed while this dialog is open. Back also closes it and
					        	// shows the running-car tab without sending JobAccept.
					        	dispatchBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					        			if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
					        				if(dialog != null){
					        					dialog.dismiss();
					        				}
					        				mainHost.setCurrentTab(1);
					           }
					        	 return true;
					    }
					});
					AlertDialog dispatchDialog = dispatchBuilder.show();
					LayoutParams Dispatchlp1 = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					Button Dispatchbt1 = (Button) dispatchDialog.findViewById(android.R.id.button1);
							Dispatchbt1.setBackgroundResource(R.drawable.viewcorn);
							int Dispatchheight = 5;
							Dispatchlp1.setMargins(Dispatchheight, 0, Dispatchheight, 10);
							Dispatchbt1.setLayoutParams(Dispatchlp1);
							Dispatchbt1.setTextSize(20.0f);
							dispatchDialog.setCanceledOnTouchOutside(false);
						}
					    break;
						case 5:
							// Same as code 0, except the wait text is shorter and the first tab is
							// shown right away.
							String sendstring = String.valueOf(msg.obj);
							String strLoadTitle = "請稍後";
							String strLoadMsg = "處理中，請稍候。";
							new SendToServer(Main.this, sendstring, strLoadTitle, strLoadMsg).start();
							mainHost.setCurrentTab(0);
							break;
						case 7:
							// An unchecked cast: only PlaceSearch sends what 7, and it always puts
							// a List<PlaceObj> in obj.
							List<PlaceObj> listplaceObj = (List<PlaceObj>)msg.obj;
							ShowPlaces(listplaceObj);
							break;
						case 8:
							Builder noneplaceBuilder = new AlertDialog.Builder(Main.this);
							noneplaceBuilder.setTitle(R.string.notify);
							noneplaceBuilder.setMessage(R.string.noneplace);
							noneplaceBuilder.setPositiveButton(R.string.Enter, 
									new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
							});
							AlertDialog alert = noneplaceBuilder.show();
							LayoutParams lp1 = new LinearLayout.LayoutParams(
							    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
							    		
							Button bt1 = (Button) alert.findViewById(android.R.id.button1);
							    		
							bt1.setBackgroundResource(R.drawable.viewcorn);
							    		
							lp1.setMargins(5, 0, 5, 10);
							bt1.setLayoutParams(lp1);
							bt1.setTextSize(20.0f);
							break;
						case 9:
							Builder faliedBuilder = new AlertDialog.Builder(Main.this);
				        	faliedBuilder.setTitle(R.string.error);
				        	faliedBuilder.setMessage(R.string.searchfiled);
				        	faliedBuilder.setPositiveButton(R.string.Enter, 
				        		new DialogInterface.OnClickListener(){
				        			public void onClick(DialogInterface dialog, int which) {
				        				dialog.dismiss();
				        			}
				        		});
				        	AlertDialog faliedDialog = faliedBuilder.show();
				        	LayoutParams faliedlp1 = new LinearLayout.LayoutParams(
				    	    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				        	Button btnFalied1 = (Button) faliedDialog.findViewById(android.R.id.button1);
				        	btnFalied1.setBackgroundResource(R.drawable.viewcorn);
				        	int faliedheight = 5;
				        	faliedlp1.setMargins(faliedheight, 0, faliedheight, 10);
				        	btnFalied1.setLayoutParams(faliedlp1);
				        	btnFalied1.setTextSize(20.0f);
				        	break;
						case 10:
							// Action fills this bundle with "Reason" and sometimes "CallNo",
							// "JobID" or "Send"; SysMessage receives it unchanged.
							Bundle sysBundle = msg.getData();
							if(sysBundle != null){
								Intent intentSys = new Intent();
								intentSys.setClass(Main.this, SysMessage.class);
								intentSys.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intentSys.putExtras(sysBundle);
								startActivity(intentSys);
							}
							break;
						case 11:
							// Keys come from Action's GetPnrData branch; the e-mail is stored
							// under the lower-case key "Pnremail".
							Bundle infoBundle = msg.getData();
							if(infoBundle != null){
								Intent intentPnrinfo = new Intent();
								intentPnrinfo.setClass(Main.this, PnrInformation.class);
								intentPnrinfo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intentPnrinfo.putExtras(infoBundle);
								startActivity(intentPnrinfo);
							}
							break;
					}
				}
			}
		};
	}
	
	private void setAboutJobLayout(){
		btnJobsearch = (Button)findViewById(R.id.btnJobsearch);
		btnHistorysearch = (Button)findViewById(R.id.btnHistorysearch);
		// A manual refresh: any running poller is stopped and a new one starts, and it polls
		// immediately.
		btnJobsearch.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				if(getRunningjob != null){
					getRunningjob.stopThread();
				}
				getRunningjob = new GetRunningJob();
				getRunningjob.start();
			}
		});
		
		btnHistorysearch.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				// Clears the lists the same way onTabChanged does before asking for the history
				// again.
				if(lstJobRunning != null){
					lstJobRunning.setAdapter(null);
					lstJobRunning.invalidateViews();
				}
				if(lstHistoryJob != null){
					lstHistoryJob.setAdapter(null);
					lstHistoryJob.invalidateViews();
				}
				NetworkService.listHistory.clear();
				NetworkService.listJob.clear();
				NetworkService.listPoint.clear();
 	
				String send = "%Act=GetAllMyOrders$";
				SendToServer sendToServer = new SendToServer(Main.this, send,"請稍後","正在查詢歷史叫車記錄。");
		    	sendToServer.start();
			}
		});
	}
	
	private void setupLayout(){
		btnSetFleet = (Button) findViewById(R.id.btnSetFleet);
		togglebtnSleep = (ToggleButton) findViewById(R.id.togglebtnSleep);
		btnSetService = (Button) findViewById(R.id.btnSetService);
		txtSetService = (TextView) findViewById(R.id.txtSetService);
		btnSetNotice = (Button) findViewById(R.id.btnSetNotice);
		txtSetNotice = (TextView) findViewById(R.id.txtSetNotice);
		setServiceLinearLayout = (LinearLayout) findViewById(R.id.setServiceLinearLayout);
		setNoticeLinearLayout = (LinearLayout) findViewById(R.id.setNoticeLinearLayout);
		
		//設定預設車隊名稱
		boolean blnFleet = false;
		for(FleetInformation f :NetworkService.listFleet){
			String fleetName = f.getName();
			if(fleetName.equals(NetworkService.FleetName)){
				blnFleet = true;
				btnSetFleet.setText(fleetName);
				break;
			}
		}
		if(!blnFleet){
			if(NetworkService.listFleet.size() > 0){
				btnSetFleet.setText(NetworkService.listFleet.get(0).getName());
			}
			else{
				btnSetFleet.setText("不拘");
			}
		}
		//設定預設車隊
		btnSetFleet.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
					final FleetAdapter FleetAd = new FleetAdapter(Main.this,NetworkService.listFleet);
					AlertDialog.Builder fleetBuilder = new AlertDialog.Builder(Main.this);
					fleetBuilder.setTitle("請選擇車隊");
					
					fleetBuilder.setAdapter(FleetAd, new DialogInterface.OnClickListener(){  
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton){
					    	dialog.dismiss();
					    	// The picked fleet name is saved through NetworkService.SaveValues and
					    	// shown on the button.
					    	String Fleet = FleetAd.getItem(whichButton).getName();
					    	NetworkService.FleetName = Fleet;
					    	NetworkService.SaveValues(Main.this);
					    	btnSetFleet.setText(Fleet);
					    }
					});
					
					fleetBuilder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	dialog.dismiss();
					    }
					});
				
				    AlertDialog alertDialog = fleetBuilder.show();
				
				    LayoutParams lp1 = new LinearLayout.LayoutParams(
				    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				    		
				    Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
				    		
				    bt2.setBackgroundResource(R.drawable.viewcorn);
				    		
				    lp1.setMargins(5, 0, 5, 10);
				    bt2.setLayoutParams(lp1);
				    bt2.setTextSize(20.0f);
			}
		});
		
		// Builds the label from the saved ';'-separated choices. Each entry is trimmed and kept
		// only if it is still offered in listTaxiService. For example, " A;B ;X" with options [A,
		// B] shows "A;B". The saved _TaxiService string itself is not changed here.
		String strService = "";
		for(String str : NetworkService._TaxiService.split(";")){
			String strServiceTemp = str.trim();
			if(!strServiceTemp.equals("") && NetworkService.listTaxiService.contains(strServiceTemp)){
				strService += strServiceTemp + ";";
			}
		}
		// Drops the trailing separator left by the join.
		if(strService.endsWith(";")){
			strService = strService.substring(0, strService.length() - 1);
		}
		txtSetService.setText(strService);
		// Same filtering as the service label, applied to the special notices.
		String strNotice = "";
		for(String str : NetworkService._SpecialNotice.split(";")){
			String strNoticeTemp = str.trim();
			if(!strNoticeTemp.equals("") && NetworkService.listSpecialNotice.contains(strNoticeTemp)){
				strNotice += strNoticeTemp + ";";
			}
		}
		if(strNotice.endsWith(";")){
			strNotice = strNotice.substring(0, strNotice.length() - 1);
		}
		txtSetNotice.setText(strNotice);
		
		btnSetService.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				// One ServiceObj is built per non-empty option. It starts checked when
				// _TaxiService contains it as an exact, untrimmed ';'-separated entry. The list is
				// rebuilt on every click, so ticks left unconfirmed are lost when the dialog is
				// cancelled.
				final List<ServiceObj> listService = new ArrayList<ServiceObj>();
				for(String strTemp : NetworkService.listTaxiService){
					if(strTemp.equals("")){
						continue;
					}
					boolean isLoad = false;
					for(String strSubTemp : NetworkService._TaxiService.split(";")){
						if(strTemp.equals(strSubTemp)){
							isLoad = true;
							break;
						}
					}
					ServiceObj serviceObj = new ServiceObj(strTemp);
					serviceObj.SetChk(isLoad);
					listService.add(serviceObj);
				}
				// With no options, only a toast is shown.
				if(listService.size() == 0){
					Toast.makeText(Main.this, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
				}
				else{
					Builder serviceBuilder = new AlertDialog.Builder(Main.this);
					LayoutInflater factory = LayoutInflater.from(Main.this);
					View custView = factory.inflate(R.layout.servicelistlayout, null);
					ListView viewls = (ListView) custView.findViewById(R.id.servicelist);
					serviceBuilder.setView(custView);
					serviceBuilder.setTitle("請選擇服務類型");
					final ServiceAdapter adapter = new ServiceAdapter(Main.this, listService);
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);
					viewls.setOnItemClickListener(new OnItemClickListener(){
						public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
							// Expects the row view's tag to be a ServiceView and its checkbox's
							// tag to be the ServiceObj of that row. A tap flips the checkbox and
							// the model together so they stay in step.
							ServiceView serviceView = (ServiceView) view.getTag();
		            		CheckBox chk = serviceView.getCheckBox();
		            		ServiceObj serviceObj = (ServiceObj) chk.getTag();
		            		boolean blnChecked = true;
		            		if(serviceObj.getIsCheck()){
		            			blnChecked = false;
		            		}
		            		chk.setChecked(blnChecked);
		            		serviceObj.SetChk(blnChecked);
						}
					});
					serviceBuilder.setPositiveButton(R.string.Enter, 
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Checked, non-blank options are joined with ';' in list order,
								// then saved and shown. Unticking everything saves an empty
								// string.
								String strAdd = "";
								for(ServiceObj serviceObj : listService){
									String strService = serviceObj.getService().trim();
									if(serviceObj.getIsCheck() && !strService.equals("")){
										strAdd += serviceObj.getService() + ";";
									}
								}
								if(strAdd.endsWith(";")){
									strAdd = strAdd.substring(0, strAdd.length() - 1);
								}
								NetworkService._TaxiService = strAdd;
								NetworkService.SaveValues(Main.this);
								txtSetService.setText(strAdd);
					    	}
						});
					serviceBuilder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					AlertDialog alertDialog = serviceBuilder.show();
					
					LayoutParams lp1 = new LinearLayout.LayoutParams(
						    		LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1);
					Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
					Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
						    		
					bt1.setBackgroundResource(R.drawable.viewcorn);
					bt2.setBackgroundResource(R.drawable.viewcorn);
						    		
					lp1.setMargins(5, 0, 5, 10);
					bt1.setLayoutParams(lp1);
					bt2.setLayoutParams(lp1);
					bt1.setTextSize(20.0f);
					bt2.setTextSize(20.0f);
				}
			}
		});
		
		btnSetNotice.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				// The same flow as the service picker, but it reads and writes
				// NetworkService.listSpecialNotice and _SpecialNotice.
				final List<ServiceObj> listNotice = new ArrayList<ServiceObj>();
				for(String strTemp : NetworkService.listSpecialNotice){
					if(strTemp.equals("")){
						continue;
					}
					boolean isLoad = false;
					for(String strSubTemp : NetworkService._SpecialNotice.split(";")){
						if(strTemp.equals(strSubTemp)){
							isLoad = true;
							break;
						}
					}
					ServiceObj serviceObj = new ServiceObj(strTemp);
					serviceObj.SetChk(isLoad);
					listNotice.add(serviceObj);
				}
				if(listNotice.size() == 0){
					Toast.makeText(Main.this, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
				}
				else{
					Builder noticeBuilder = new AlertDialog.Builder(Main.this);
					LayoutInflater factory = LayoutInflater.from(Main.this);
					View custView = factory.inflate(R.layout.servicelistlayout, null);
					ListView viewls = (ListView) custView.findViewById(R.id.servicelist);
					noticeBuilder.setView(custView);
					noticeBuilder.setTitle("請選擇特別交代事項");
					final ServiceAdapter adapter = new ServiceAdapter(Main.this, listNotice);
					viewls.setAdapter(adapter);
					viewls.setBackgroundColor(Color.WHITE);
					viewls.setOnItemClickListener(new OnItemClickListener(){
						public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
							ServiceView serviceView = (ServiceView) view.getTag();
		            		CheckBox checkBox = serviceView.getCheckBox();
		            		ServiceObj serviceObj = (ServiceObj)checkBox.getTag();
		            		boolean blnChecked = true;
		            		if(serviceObj.getIsCheck()){
		            			blnChecked = false;
		            		}
		            		checkBox.setChecked(blnChecked);
		            		serviceObj.SetChk(blnChecked);
						}
					});
					noticeBuilder.setPositiveButton(R.string.Enter, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String strAdd = "";
								// Checked, non-blank notices are joined with ';', saved to
								// _SpecialNotice and shown on the label.
								for(ServiceObj servuceObj : listNotice){
									String strService = servuceObj.getService().trim();
									if(servuceObj.getIsCheck() && !strService.equals("")){
										strAdd += servuceObj.getService() + ";";
									}
								}
								if(strAdd.endsWith(";")){
									strAdd = strAdd.substring(0, strAdd.length() - 1);
								}
								NetworkService._SpecialNotice = strAdd;
								NetworkService.SaveValues(Main.this);
								txtSetNotice.setText(strAdd);
						}
					});
					noticeBuilder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					AlertDialog alertDialog = noticeBuilder.show();
					
					LayoutParams lp1 = new LinearLayout.LayoutParams(
						    		LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1);
					Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
					Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
						    		
					bt1.setBackgroundResource(R.drawable.viewcorn);
					bt2.setBackgroundResource(R.drawable.viewcorn);
						    		
					lp1.setMargins(5, 0, 5, 10);
					bt1.setLayoutParams(lp1);
					bt2.setLayoutParams(lp1);
					bt1.setTextSize(20.0f);
					bt2.setTextSize(20.0f);
				}
			}
		});
		
		// A settings row is hidden entirely when the server offers no options for it.
		if(NetworkService.listTaxiService.size() == 0){
			setServiceLinearLayout.setVisibility(View.GONE);
		}
		if(NetworkService.listSpecialNotice.size() == 0){
			setNoticeLinearLayout.setVisibility(View.GONE);
		}
		
		// Saves the sleep flag, then broadcasts an intent whose action is strAdd when the toggle
		// is on and strClear when it is off.
		togglebtnSleep.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				NetworkService.isSleep = isChecked;
				NetworkService.SaveValues(Main.this);
				Intent intent = new Intent();
				if(isChecked){
		    		intent.setAction(strAdd);
		    	}
		    	else{
		    		intent.setAction(strClear);
		    	}
				sendBroadcast(intent);
			}
		});
		// The listener is attached before this call, so when the saved value differs from the
		// toggle's current state the listener fires during setup and saves and broadcasts at once.
		togglebtnSleep.setChecked(NetworkService.isSleep);
		
		
		btnEditPnrData = (Button) findViewById(R.id.btnEditPnrData);
		btnEditPws = (Button) findViewById(R.id.btnEditPws);
		btnSendEmail = (Button) findViewById(R.id.btnSendEmail);
		btnAboutus = (Button) findViewById(R.id.btnAboutus);
		
		btnEditPnrData.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				// The reply goes to Action's GetPnrData branch. It shows the member data through
				// message 11, or the server's reason through message 10.
				String send = "%Act=GetPnrData" + "^PnrPhone=" + NetworkService.PhoneNum + "$";
				SendToServer sendtoserver = new SendToServer(Main.this, send, "請稍後", "處理中，請稍候。");
				sendtoserver.start();
			}
		});
		
		btnEditPws.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				Intent intent = new Intent();
				intent.setClass(Main.this, EditPassword.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		btnSendEmail.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				// The subject carries the user's country code and phone number. The message/rfc822
				// type limits the chooser to e-mail apps.
				String[] mailto = {NetworkService.CompanyMail};
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, mailto);
				String strAppName = Main.this.getResources().getString(R.string.app_name);
				String title="電話:" + NetworkService.CountryCode + "-" + NetworkService.PhoneNum+"，"
						+ strAppName + "問題反應";
				intent.putExtra(Intent.EXTRA_SUBJECT,title);
				// The local time is formatted with the year, month, day, hour and minute suffixes
				// used in the body text.
				String Date=new SimpleDateFormat ("yyyy年MM月dd日HH時mm分").format(new Date());
				String txt=Date+"\r\n您好，關於\""+ strAppName + "\"，我有話要說\r\n";
				intent.putExtra(Intent.EXTRA_TEXT, txt);
				intent.setType("message/rfc822");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		btnAboutus.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				try{
				// Reads the raw resource fully in 1024-byte chunks, decodes it as Big5, and shows
				// it in SysMessage under "Reason". Any failure is ignored, and nothing opens.
				InputStream input = resources.openRawResource(R.raw.aboutme);
				String strReason = "";
				ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
				while(true){
					byte[] newbuff = new byte[1024];
					int iRead = input.read(newbuff);
					if(iRead == -1) {
						break;
					}
					bytebuffer.append(newbuff, 0, iRead);
				}
				strReason = new String(bytebuffer.toByteArray(),"Big5").trim();
				Bundle bu = new Bundle();
				bu.putString("Reason",strReason);
				Intent reasonIntent = new Intent();
				reasonIntent.setClass(Main.this, SysMessage.class);
				reasonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				reasonIntent.putExtras(bu);
				startActivity(reasonIntent);
				}
				catch(Exception e){
					
				}
			}
		});
	}	
	

	
	/**
	 * Parses one server reply for the action SendToServer is waiting on. The reply is split into
	 * messages by '$', fields by '^' and name/value by '='. Returns true when the reply was
	 * handled. Returns false when no message carries the expected Act, when a Dispatch reply has
	 * Result 4, or when parsing throws; SendToServer then keeps reading until its time budget runs
	 * out. It runs on the SendToServer thread, so all UI work is posted to the handler.
	 */
	private boolean Action(String strRead,String strActkey,String strSend){
		boolean blnHandled = true;
		try{
			String strAct = "";
			String strResult = "";
			String strReason = "";
			String strFleet = "";
			String strCallNo = "";
			String strVehicleID = "";
			String strJobID = "";
			String strRows = "";
			String strIsReserve ="";
			String strAppointDT = "";
			String strRspExpectMins = "";
			String strLat = "";
			String strLon = "";
			String strCurrStatus = "";
			String strPnrName = "";
			String strPnrTitle = "";
			String strPnrCompany = "";
			String strPnrEmail = "";
			String strBlackList = "";
			String strRecordList = "";
			String strShuttle = "";
			String strShuttleService = "";
			String strShuttleSpeicalNotice = "";
			List<Bundle> listJob = new ArrayList<Bundle>();
			// Field variables are not reset between messages, so a value from an earlier,
			// non-matching message stays in place unless the matching message sets it again.
			for(String strTemp : strRead.split("\\$")){
				// The check runs at the start of the next message, so every field of the matching
				// message has already been read and later messages are skipped. Replies name the
				// action with the tag "Act", without the '%' used in requests.
				if(strAct.equals(strActkey)){
					break;
				}
				for(String strSubTemp : strTemp.split("\\^")){
					String[] strSubArray = strSubTemp.split("=");
					// Only the first two parts are used, so a value containing '=' is cut at it,
					// and a field with no '=' is ignored.
					if(strSubArray.length >= 2){
						String strTag = strSubArray[0];
						String strValue = strSubArray[1];
						if(strTag.equals("Act")){
							strAct = strValue;
						}
						else if(strTag.equals("Result")){
							strResult = strValue;
						}
						else if(strTag.equals("Reason")){
							strReason = strValue;
						}
						else if(strTag.equals("Fleet")){
							strFleet = strValue;
						}
						else if(strTag.equals("CallNo")){
							strCallNo = strValue;
						}
						else if(strTag.equals("VehicleID")){
							strVehicleID = strValue;
						}
						else if(strTag.equals("JobID")){
							strJobID = strValue;	
						}
						else if(strTag.equals("IsReserve")){
							strIsReserve = strValue;
						}
						else if(strTag.equals("Rows")){
							strRows = strValue;
						}
						else if(strTag.equals("AppointDT")){
							strAppointDT = strValue;
						}
						else if(strTag.equals("RspExpectMins")){
							strRspExpectMins = strValue;
						}
						else if(strTag.equals("PnrName")){
							strPnrName = strValue;
						}
						else if(strTag.equals("PnrTitle")){
							strPnrTitle = strValue;
						}
						else if(strTag.equals("PnrCompany")){
							strPnrCompany = strValue;
						}
						else if(strTag.equals("Email")){
							strPnrEmail = strValue;
						}
						else if(strTag.equals("JobList")){
							// Rows must come before JobList in the same reply: while strRows is
							// still empty, parseInt throws and Action returns false. Jobs are
							// separated by '*', fields by '|' and key from value by a backtick.
							// For example, "JobID`5|CallNo`12*JobID`6" gives two bundles.
							if(Integer.parseInt(strRows) >= 1){
								for(String strSub : strValue.split("\\*")){
									Bundle jobBundle = new Bundle();
									for(String strSubSub : strSub.split("\\|")){
										String[] strValueArray = strSubSub.split("\\`");
										if(strValueArray.length >= 2){
											jobBundle.putString(strValueArray[0], strValueArray[1]);
										}
									}
									listJob.add(jobBundle);
								}
							}
						}
						else if(strTag.equals("BlackList")){
							strBlackList = strValue;
						}
						else if(strTag.equals("RecordList")){
							strRecordList = strValue;
						}
						else if(strTag.equals("Shuttle")){
							strShuttle = strValue;
						}
						else if(strTag.equals("ShuttleService")){
							strShuttleService = strValue;
						}
						else if(strTag.equals("ShuttleSpecialNotice")){
							strShuttleSpeicalNotice = strValue;
						}
					}
				}
			}
			if(strAct.equals(strActkey)){
				Message m = new Message();
				Bundle bu = new Bundle();
				if(strAct.equals("Dispatch")){
					bu.putString("CallNo", strCallNo);
					bu.putString("JobID", strJobID);
					// Results 1, 2 and 3 show the server's reason through message 10; Result 2
					// also passes along the original request under "Send". Result 4 means keep
					// waiting. A Result outside 0 to 4 posts nothing but still counts as handled.
					if(strResult.equals("1") || strResult.equals("2") || strResult.equals("3")){
						m = handler.obtainMessage(10);
						bu.putString("Reason", strReason);
						if(strResult.equals("2")){
							bu.putString("Send", strSend);
						}
						m.setData(bu);
						// Posted 300 ms later, so the CloseProgress that SendToServer posts right
						// after Action returns normally runs first.
						handler.sendMessageDelayed(m, 300);
					}
					else if(strResult.equals("4")){
						return false;
					}
					else if(strResult.equals("0")){
						// Keeps the last successful call for the safe-SMS button. The call time is
						// the phone's local time when the reply is parsed, not a server time.
						SharedPreferences sp = getSharedPreferences("LastJob", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("CallNo", strCallNo);
						editor.putString("VehicleID", strVehicleID);
						editor.putString("Fleet", strFleet);
						SimpleDateFormat simple = new SimpleDateFormat();
						simple.applyPattern("yyyy-MM-dd HH:mm");
						String strCallDate = simple.format(new Date());
						editor.putString("CallDate", strCallDate);
						editor.commit();
						m = handler.obtainMessage(1);
						bu.putBoolean("Dispatch", true);
						// Overwrites the plain CallNo put above with "CallNo(VehicleID)".
						bu.putString("CallNo", strCallNo + "(" + strVehicleID + ")");
						// The "Job" preferences use each unconfirmed JobID as both key and value.
						// SetJoblist uses them to offer "確認訂单", a JobAccept reply removes the
						// entry, and getNoneCheckOrder clears them all.
						SharedPreferences spJob = getSharedPreferences("Job", MODE_PRIVATE);
						if(!spJob.contains(strJobID)){
							editor = spJob.edit();
							editor.putString(strJobID, strJobID);
							editor.commit();
						}
						// A reserved call reports the appointment time; any other call reports the
						// expected minutes until arrival.
						if(strIsReserve.equals("Yes")){
							String strReport = "叫車成功\n車隊:" + strFleet + "\n" +
												"車號:" + strCallNo + "(" + strVehicleID + ")\n" +
												"時間:將於" + strAppointDT + "抵達。";
							bu.putBoolean("IsReserve", true);
							bu.putString("Message", strReport);
						}
						else{
							String strReport = "叫車成功\n車隊:" + strFleet + "\n" +
												"車號:" + strCallNo + "(" + strVehicleID + ")\n" +
												"時間:大約" + strRspExpectMins + "分鐘後抵達。";
							bu.putBoolean("IsReserve", false);
							bu.putString("Message", strReport);
							
						}
						m.setData(bu);
						handler.sendMessageDelayed(m, 300);
					}
				}
				else if(strAct.equals("GetAllMyOrders")){
					// Lists are handed to Runnables posted to the UI thread, because the adapters
					// must be set there.
					SetHistorylist sethistorylist = new SetHistorylist(listJob);
					handler.post(sethistorylist);
				}
				else if(strAct.equals("AllCarLocation")){
					SetJoblist setjoblist = new SetJoblist(listJob);
					handler.post(setjoblist);
				}
				else if(strAct.equals("CarLocation")){
					int intLat = (int)(Double.parseDouble(strLat) * 1e6);
					int intLon = (int)(Double.parseDouble(strLon) * 1e6);
					GeoPoint gp = new GeoPoint(intLat,intLon);
					m = handler.obtainMessage(4,gp);
					bu = new Bundle();
					bu.putString("CurrStatus", strCurrStatus);
					m.setData(bu);
					handler.sendMessageDelayed(m, 300);
				}
				else if(strAct.equals("ChangePassword")){
					if(strResult.equals("0")){
						strReason = "修改密碼成功。";
						NetworkService.PassWord = newpws;
						// The password is saved again only when a PassWord file already exists in
						// the app's private files directory; otherwise only the in-memory value
						// changes.
						URI uri = URI.create("file:///data/data/" + this.getPackageName()  + "/files/PassWord");
						File pwsdfile = new File(uri);
						if(pwsdfile.exists()){
							CallTaxi.SavePassword(this,true);//存入新密碼
						}
					}
					newpws = "";
					m = handler.obtainMessage(10);
					bu.putString("Reason", strReason);
					m.setData(bu);
					handler.sendMessageDelayed(m, 300);
				}
				else if(strAct.equals("ChangePnrData")){
					if(strResult.equals("0")){
						strReason = "修改會員資料成功。";
					}
					m = handler.obtainMessage(10);
					bu.putString("Reason", strReason);
					m.setData(bu);
					handler.sendMessageDelayed(m, 300);
				}
				else if(strAct.equals("GetPnrData")){
					// Result 0 sends the member data as message 11; any other result sends the
					// server's reason as message 10.
					m = handler.obtainMessage();
					bu = new Bundle();
					if(strResult.equals("0")){
						m.what = 11;
						bu.putString("PnrName", strPnrName);
						bu.putString("PnrTitle", strPnrTitle);
						bu.putString("PnrCompany", strPnrCompany);
						bu.putString("Pnremail", strPnrEmail);	
					}
					else{
						m.what = 10;
						bu.putString("Reason", strReason);
					}
					m.setData(bu);
					handler.sendMessageDelayed(m, 300);
				}
				else if(strAct.equals("GetMyBlackList")){
					// An empty blacklist shows an explanation through message 10 rather than an
					// empty dialog.
					final List<Bundle> listBundle = getBlackList(strBlackList);
					if(handler != null){
						NetworkService.Log("listBundle", String.valueOf(listBundle.size()));
						if(listBundle.size() == 0){
							m = handler.obtainMessage(10);
							bu = new Bundle();
							bu.putString("Reason", "您目前尚未設定黑名單，可由下方\"歷史記錄\"新增。");
							m.setData(bu);
							handler.sendMessage(m);
						}
						else{
							handler.post(new Runnable(){
								public void run() {
									ShowBlackTaxi(listBundle);
								}
							});
						}
					}
				}
				else if(strAct.equals("SetMyBlackList")){
					// On Result 0 the server's reason is replaced by a success text before the
					// toast is posted.
					if(handler!= null){
						if(strResult.equals("0")){
							strReason = "黑名單新增成功。";
						}
						final ShowToast showToast = new ShowToast(this,strReason);
						handler.post(showToast);
					}
				}
				else if(strAct.equals("RemoveMyBlackList")){
					if(handler!= null){
						if(strResult.equals("0")){
							strReason = "黑名單刪除成功。";
						}
						final ShowToast showToast = new ShowToast(this,strReason);
						handler.post(showToast);
					}
				}
				else if(strAct.equals("GetHistoryLocus")){
					//這裡調閱軌跡狀況
					NetworkService.Log("RecordList", strRecordList);
					// Runs on this worker thread; ShowHistoryLocus posts its own UI work.
					ShowHistoryLocus(strRecordList);
				}
				else if(strAct.equals("GetShuttleList")){
					// Shuttle records are separated by '|' and their fields by backticks. The
					// split limit of 14 keeps any further backticks inside the last field,
					// FleetList. Records with fewer than 14 fields are dropped.
					final List<Bundle> listShuttle = new ArrayList<Bundle>();
					for(String strSub : strShuttle.split("\\|")){
						strSub = strSub.trim();
						if(strSub.length() > 0){
							String[] strShuttleArray = strSub.split("\\`", 14);
							if(strShuttleArray.length >= 14){
								String strTravelCode = strShuttleArray[0];
								String strTravelMemo = strShuttleArray[1];
								String strAllowInputAddress = strShuttleArray[2];
								String strCounty = strShuttleArray[3];
								String strTown = strShuttleArray[4];
								String strAddrMemo = strShuttleArray[5];
								String strShuttleLon = strShuttleArray[6];
								String strShuttleLat = strShuttleArray[7];
								String strDest = strShuttleArray[8];
								String strCarType = strShuttleArray[9];
								String strCar = strShuttleArray[10];
								String strFee = strShuttleArray[11];
								String strReservationMins = strShuttleArray[12];
								String strFleetList = strShuttleArray[13];
								Bundle travelBundle = new Bundle();
								travelBundle.putString("TravelCode", strTravelCode);
								travelBundle.putString("TravelMemo", strTravelMemo);
								travelBundle.putString("AllowInputAddress", strAllowInputAddress);
								travelBundle.putString("County", strCounty);
								travelBundle.putString("Town", strTown);
								travelBundle.putString("CustAddrMemo", strAddrMemo);
								travelBundle.putString("Lon", strShuttleLon);
								travelBundle.putString("Lat", strShuttleLat);
								travelBundle.putString("Dest", strDest);
								travelBundle.putString("CarType", strCarType);
								travelBundle.putString("Car", strCar);
								travelBundle.putString("Fee", strFee);
								travelBundle.putString("ReservationMins", strReservationMins);
								travelBundle.putString("FleetList", strFleetList);
								listShuttle.add(travelBundle);
							}
						}
					}
					//取得接送服務資訊
					final String[] strServiceArray = strShuttleService.split("\\|");
					final String[] strNoticeArray = strShuttleSpeicalNotice.split("\\|");
					handler.post(new Runnable(){
						public void run() {
							ShowShuttle(listShuttle,strServiceArray,strNoticeArray);
						}
					});
				}
				else if(strAct.equals("RemoveHistoryLocus")){
					if(handler != null){
						if(strResult.equals("0")){
							strReason = "軌跡刪除成功。";
						}
						// Copied into a final local so the Runnable below can read it.
						final String strResultTemp = strResult;
						final ShowToast showToast = new ShowToast(this,strReason);
						handler.post(showToast);
						// Runs after the toast is posted. On success it removes the remembered
						// history row from the adapter; in every case it clears the remembered
						// index so a later reply cannot reuse it.
						handler.post(new Runnable(){
							public void run() {
								if(strResultTemp.equals("0") && intRemoveHistoryLocus != -1){
									HistoryAdapter historyAdapter = (HistoryAdapter) lstHistoryJob.getAdapter();
									historyAdapter.removeObj(intRemoveHistoryLocus);
									lstHistoryJob.invalidateViews();
								}
								intRemoveHistoryLocus = -1;
							}
						});
					}
				}
				else if(strAct.equals("JobAccept") || strAct.equals("JobCancel")){
					// The pending-confirmation entry is removed whatever the JobAccept result.
					if(strAct.equals("JobAccept")){
						SharedPreferences spJob = getSharedPreferences("Job", MODE_PRIVATE);
						if(spJob.contains(strJobID)){
							SharedPreferences.Editor editor = spJob.edit();
							editor.remove(strJobID);
							editor.commit();
						}
					}
					if(handler != null){
						String strTemp = "";
						if(strAct.equals("JobAccept")){
							if(strResult.equals("0")){
								strTemp = "訂單確認成功。";
							}
							else{
								strTemp = "訂單確認失敗。";
							}
						}
						else{
							if(strResult.equals("0")){
								strTemp = "訂單取消成功。";
							}
							else{
								strTemp = "訂單取消失敗。";
							}
						}
						ShowToast showToast = new ShowToast(this,strTemp);
						handler.post(showToast);
					}
				}
				else{
					m = handler.obtainMessage(10);
					strReason = "網路傳輸異常，請關開網路功能一次後再試。";
					bu.putString("Reason", strReason);
					m.setData(bu);
					handler.sendMessageDelayed(m, 300);
				}
			}
			else{
				return false;
			}
		}
		catch(Exception ex){
			NetworkService.Log("Ex", ex.getMessage());
			blnHandled = false;
		}
		return blnHandled;
	}
	
	/**
	 * Splits blacklist text into records by '*', fields by '|' and key from value by a backtick.
	 * Only records with ID, Fleet, CallNo and VehicleID are kept. For example,
	 * "ID`3|Fleet`A|CallNo`12|VehicleID`X*" gives one bundle, because the empty record after the
	 * final '*' fails the key check. An empty input gives an empty list.
	 */
	private List<Bundle> getBlackList(String str) {
		NetworkService.Log("str", str);
		List<Bundle> list = new ArrayList<Bundle>();
		String[] strArray = str.split("\\*");
		for(final String strTemp : strArray){
			Bundle blackBundle = new Bundle();
			String[] strSubArray = strTemp.split("\\|");
			for(String s : strSubArray){
				String[] strSubSubArray = s.split("\\`");
				if(strSubSubArray.length >= 2){
					blackBundle.putString(strSubSubArray[0], strSubSubArray[1]);
				}
			}
			if(blackBundle.containsKey("ID") && blackBundle.containsKey("Fleet") &&
			   blackBundle.containsKey("CallNo") && blackBundle.containsKey("VehicleID")){
				list.add(blackBundle);
			}
		}
		return list;
	}
	
	/**
	 * Tapping an entry asks the server to remove it by ID. The dialog closes without updating its
	 * list; the reply only shows a toast.
	 */
	private void ShowBlackTaxi(final List<Bundle> listObj){
		Builder blackTaxiBuilder = new AlertDialog.Builder(Main.this);
			blackTaxiBuilder.setTitle("我的黑名單");
			final BlackTaxiAdapter adapter = new BlackTaxiAdapter(Main.this, listObj);
			//點選項目即刪除該筆黑名單
			blackTaxiBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Bundle bu = adapter.getItem(which);
					if(bu != null && bu.containsKey("ID")){
						String send = "%Act=RemoveMyBlackList" + "^ID=" + bu.getString("ID") + "$";
						SendToServer sendToServer = new SendToServer(Main.this, send, "請稍後", "正在刪除...");
						sendToServer.start();
					}
					dialog.dismiss();
				}
			});
			blackTaxiBuilder.setNegativeButton(getResources().getString(R.string.Cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				}
			});
			
			AlertDialog alertDialog = blackTaxiBuilder.show();
		    LayoutParams lp1 = new LinearLayout.LayoutParams(
		    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		    		
		    Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
		    		
		    bt2.setBackgroundResource(R.drawable.viewcorn);
		    		
		    lp1.setMargins(5, 0, 5, 10);
		    bt2.setLayoutParams(lp1);
		    bt2.setTextSize(20.0f);
	}
	
	/**
	 * Keeps the '*'-separated locus records that have at least three '|' fields and passes them as
	 * raw strings in the "listPoint" array to GetHistoryLocus. If no record qualifies, a toast is
	 * shown instead. Called from the SendToServer thread, so the activity start is posted to the
	 * handler.
	 */
	private void ShowHistoryLocus(String strRecordList){
		ArrayList<String> listPoint = new ArrayList<String>();
		for(String strTemp : strRecordList.split("\\*")){
			if(strTemp == null || strTemp.equals("")){
				continue;
			}
			String[] strSubArray = strTemp.split("\\|");
			if(strSubArray.length < 3){
				continue;
			}
			listPoint.add(strTemp);
		}
		NetworkService.Log("listSize", String.valueOf(listPoint.size()));
		//取樣結束，準備進行一個Intent
		if(handler != null){
			if(listPoint.size() > 0){
				final Bundle pointBundle = new Bundle();
				pointBundle.putStringArrayList("listPoint", listPoint);
				handler.post(new Runnable(){
					public void run() {
						Intent intent = new Intent();
						intent.setClass(Main.this, GetHistoryLocus.class);
						intent.putExtras(pointBundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 0);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				});
			}
			else{
				ShowToast showToast = new ShowToast(this,"查詢不到此次軌跡，請稍後再試。");
				handler.post(showToast);
			}
		}
	}

	/**
	 * Shows nearby places with an attribution icon and a one-space title. Tapping one starts
	 * SearchPlaceAddr, which looks up the place's address and then prepares a call.
	 */
	private void ShowPlaces(List<PlaceObj> listObj){
		Builder placeBuilder = new AlertDialog.Builder(Main.this);
 		placeBuilder.setTitle(" ");
 		placeBuilder.setIcon(R.drawable.by_google);
 		final PlaceAdapter placeAdapter = new PlaceAdapter(Main.this, listObj);
 		//點選地標後查詢其地址
 		placeBuilder.setAdapter(placeAdapter, 
 			new DialogInterface.OnClickListener() {
 			    @Override
 			    public void onClick(DialogInterface dialog, int whichButton) {
 			    	dialog.dismiss();
 			    	PlaceObj obj = placeAdapter.getItem(whichButton);
 			    	String strTitle = "請稍候";
 			    	String strMessage = "處理中，請稍候。";
 					SearchPlaceAddr searchaddr = new SearchPlaceAddr(Main.this,obj, strTitle,strMessage);
 					searchaddr.start();
 			    }
 			});
 		
 		placeBuilder.setNegativeButton(getResources().getString(R.string.Cancel),
 				new DialogInterface.OnClickListener() {
 				    @Override
 				    public void onClick(DialogInterface dialog, int which) {
 				    	dialog.dismiss();
 				    }
       });
 			
 			AlertDialog alertDialog = placeBuilder.show();
 			LayoutParams lp1 = new LinearLayout.LayoutParams(
 		    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
 		    		
 		    Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
 		    		
 		    bt2.setBackgroundResource(R.drawable.viewcorn);
 		    		
 		    lp1.setMargins(5, 0, 5, 10);
 		    bt2.setLayoutParams(lp1);
 		    bt2.setTextSize(20.0f);
	}
	
	/**
	 * Asks the adapter for an unconfirmed order. If it returns one with CallNo and JobID, any
	 * earlier reminder is cancelled and a new one is shown. If it returns null, every pending
	 * JobID in the "Job" preferences is cleared.
	 */
	private void getNoneCheckOrder(final JobsAdapter jobadapter){
		Bundle bu = jobadapter.getNoneCheckOrder();
		if(bu != null){
			if(bu.containsKey("CallNo") && bu.containsKey("JobID")){
				if(job_now_chk_order != null && job_now_chk_order.isShowing()){
					job_now_chk_order.cancel();
				}
				job_now_chk_order = null;
				
				AlertDialog.Builder chkOrderBuilder = new AlertDialog.Builder(this);
	        	chkOrderBuilder.setMessage("您有訂單尚未確認，請點選尚未確認的訂單並選擇確認訂單。");
	        	chkOrderBuilder.setPositiveButton(R.string.Enter, null);
	        	chkOrderBuilder.setTitle("訊息");
	         	
	        	job_now_chk_order = chkOrderBuilder.show();
	        	LayoutParams Dispatchlp1 = new LinearLayout.LayoutParams(
	    	    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        	Button bt1 = (Button) job_now_chk_order.findViewById(android.R.id.button1);
	        	bt1.setBackgroundResource(R.drawable.viewcorn);
	        	int DispatchHeight = 5;
	        	Dispatchlp1.setMargins(DispatchHeight, 0, DispatchHeight, 10);
	        	bt1.setLayoutParams(Dispatchlp1);
	        	bt1.setTextSize(20.0f);
			}
		}
		else{
			SharedPreferences spJob = getSharedPreferences("Job", MODE_PRIVATE);
			Map<String,?> keys = spJob.getAll();
			if(keys.entrySet().size() > 0){
				Editor editor = spJob.edit();
				editor.clear();
				editor.commit();
				NetworkService.Log("JobTempData", "Clear");
			}
		}
	}
	
	
	
	/**
	 * Does nothing when the list is empty. The chosen shuttle bundle gets the shared service and
	 * notice arrays added and is passed to TravelCall.
	 */
	private void ShowShuttle(final List<Bundle> listShuttle,final String[] strServiceArray,final String[] strNoticeArray){
		if(listShuttle.size() > 0){
        	PackageTravelAdapter adapter = new PackageTravelAdapter(Main.this, listShuttle);
        	final Builder shuttleBuilder = new AlertDialog.Builder(Main.this);
        	String strTitle = "選取接送點";
        	shuttleBuilder.setTitle(strTitle);
        	shuttleBuilder.setAdapter(adapter, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					Bundle travelBundle = listShuttle.get(which);
					// Adds to the bundle held in listShuttle, so the arrays stay on it if the same
					// entry is picked again.
					travelBundle.putStringArray("ShuttleService", strServiceArray);
					travelBundle.putStringArray("ShuttleSpecialNotice", strNoticeArray);
					Intent intent = new Intent();
					intent.setClass(Main.this, TravelCall.class);
					intent.putExtras(travelBundle);
					startActivityForResult(intent, 0);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
           	});
        	
        	shuttleBuilder.setNegativeButton(getResources().getString(R.string.Cancel), null);
           	
        	AlertDialog alertDialog = shuttleBuilder.show();
           
        	LayoutParams lp1 = new LinearLayout.LayoutParams(
           		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
           	
        	Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
           		
        	bt2.setBackgroundResource(R.drawable.viewcorn);
           		
        	lp1.setMargins(5, 0, 5, 10);
        	bt2.setLayoutParams(lp1);
        	bt2.setTextSize(20.0f);
		}
	}
	
	//進行設定
	private class SetHistorylist implements Runnable{
		List<Bundle> listHistoryJob = null;
		public SetHistorylist(List<Bundle> list){
			listHistoryJob = list;
		}
		@Override
		public void run() {
			if(listHistoryJob.size() == 0){
				Toast.makeText(Main.this, "目前無歷史記錄。", Toast.LENGTH_SHORT).show();
			}
			if(lstHistoryJob == null){
				lstHistoryJob = (ListView)findViewById(R.id.lstHistoryJob);
			}
			lstHistoryJob.setAdapter(null);
			final HistoryAdapter historyadapter = new HistoryAdapter(Main.this, listHistoryJob);
			lstHistoryJob.setAdapter(historyadapter);
			lstHistoryJob.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					final int intArg2 = arg2;
					// Actions are chosen by position below (0 call, 1 track, 2 delete track, 3
					// blacklist), so this array's order must match those checks.
					String[] strArray = {"叫車","查詢軌跡","刪除軌跡","新增黑名單"};
					final String[] strSelectArray = strArray;
					AlertDialog.Builder jobBuilder = new AlertDialog.Builder(Main.this);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Main.this, android.R.layout.simple_dropdown_item_1line, strSelectArray);
					jobBuilder.setAdapter(adapter, new DialogInterface.OnClickListener(){  
					    @Override
					    public void onClick(DialogInterface dialog, int which){
					    	final Bundle historyBundle = historyadapter.getItem(intArg2);
					    	if(which == 0){
					    		// Rebuilds a one-line address from the history fields, adding the
					    		// section, lane, alley and number units and putting the memo in
					    		// parentheses. For example, County A, Town B, Street C, PSection
					    		// 2, RoadNo 5 and AddrMemo D give "ABC2段5號(D)". Lat and Lon are
					    		// passed as strings.
					    		String strMode = NetworkService.FAST_CALL;
					    		String strCounty = "", strTown = "", strStreet = "", strPSection = "", strLane = "",
					    			strAlley = "", strRoadNo = "", strLat = "", strLon = "", strAddrMemo = "";
					    		if(historyBundle.containsKey("County")){
					    			strCounty = historyBundle.getString("County");
					    		}
					    		if(historyBundle.containsKey("Town")){
					    			strTown = historyBundle.getString("Town");
					    		}
					    		if(historyBundle.containsKey("Street")){
					    			strStreet = historyBundle.getString("Street");
					    		}
					    		if(historyBundle.containsKey("PSection")){
					    			strPSection = historyBundle.getString("PSection") + "段";
					    		}
					    		if(historyBundle.containsKey("Lane")){
					    			strLane = historyBundle.getString("Lane") + "巷";
					    		}
					    		if(historyBundle.containsKey("Alley")){
					    			strAlley = historyBundle.getString("Alley") + "弄";
					    		}
					    		if(historyBundle.containsKey("RoadNo")){
					    			strRoadNo = historyBundle.getString("RoadNo") + "號";
					    		}
					    		if(historyBundle.containsKey("Lon")){
					    			strLon = historyBundle.getString("Lon");
					    		}
					    		if(historyBundle.containsKey("Lat")){
					    			strLat = historyBundle.getString("Lat");
					    		}
					    		if(historyBundle.containsKey("AddrMemo")){
					    			strAddrMemo = "(" + historyBundle.getString("AddrMemo") + ")";
					    		}
					    		String strAddress = strCounty + strTown + strStreet + strPSection + strLane
					    							+ strAlley + strRoadNo + strAddrMemo;
					    		Bundle bu = new Bundle();
					    		bu.putString("Addr", strAddress);
					    		bu.putString("Mode", strMode);
					    		bu.putString("Lat", strLat);
					    		bu.putString("Lon", strLon);
					    		Intent intent = new Intent();
							intent.setClass(Main.this, AddressInput.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtras(bu);
							startActivityForResult(intent, 0);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							mainHost.setCurrentTab(0);
					    	}
					    	//查詢軌跡
					    	else if(which == 1){
					    		String JobID = "";
					    		if(historyBundle.containsKey("JobID")){
					    			JobID = historyBundle.getString("JobID");
					    		}
					    		if(!JobID.equals("")){
					    			String send = "%Act=GetHistoryLocus";
					    			send += "^JobID=" + JobID;
					    			send += "$";
									SendToServer sendToServer = new SendToServer(Main.this, send, "請稍後", "正在查詢軌跡。");
							    	sendToServer.start();
					    		}
					    		dialog.dismiss();
					    	}
					    	else if(which == 2){
					    		String JobID = "";
					    		if(historyBundle.containsKey("JobID")){
					    			JobID = historyBundle.getString("JobID");
					    		}
					    		if(!JobID.equals("")){
					    			//記住要刪除的項目位置
					    			intRemoveHistoryLocus = intArg2;
					    			String send = "%Act=RemoveHistoryLocus";
					    			send += "^JobID=" + JobID;
					    			send += "$";
									SendToServer sendToServer = new SendToServer(Main.this, send, "請稍後", "正在刪除軌跡。");
							    	sendToServer.start();
					    		}
					    		dialog.dismiss();
					    	}
					    	else if(which == 3){
					    			Builder blacktaxibuilder = new AlertDialog.Builder(Main.this);
					    			final EditText editReasonType = new EditText(Main.this);
					    			// The reason is limited to 50 characters on one line and goes
					    			// through an EditCode text watcher.
					    			editReasonType.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
					    			editReasonType.setHint("請輸入原因");
					    			editReasonType.setTextSize(20.0f);
					    			editReasonType.setMaxLines(1);
					    			EditCode editcode = new EditCode(Main.this, editReasonType);
					    			editReasonType.addTextChangedListener(editcode);
		                   			blacktaxibuilder.setView(editReasonType);
		                   			blacktaxibuilder.setTitle("新增黑名單");
			                   		blacktaxibuilder.setPositiveButton("新增", 
			                   				new DialogInterface.OnClickListener(){
 				                   				@Override
				                   				public void onClick(DialogInterface dialog, int which) {
					                   				// Fields missing from the history record are sent as
					                   				// empty values.
					                   				String Fleet = "",CallNo = "",VehicleID = "";
					                   				String ReasonType = editReasonType.getText().toString().trim();
					                   				if(historyBundle.containsKey("Fleet")){
					                   					Fleet = historyBundle.getString("Fleet");
					                   				}
					                   				if(historyBundle.containsKey("CallNo")){
					                   					CallNo = historyBundle.getString("CallNo");
					                   				}
					                   				if(historyBundle.containsKey("VehicleID")){
					                   					VehicleID = historyBundle.getString("VehicleID");
					                   				}
					                   				String send = "%Act=SetMyBlackList";
					                   				send += "^Fleet=" + Fleet;
					                   				send += "^CallNo=" + CallNo;
					                   				send += "^VehicleID=" + VehicleID;
					                   				send += "^ReasonType=" + ReasonType;
					                   				send += "$";
					               					SendToServer sendToServer = 
					               							new SendToServer(Main.this, send, "請稍後", "正在新增黑名單。");
					               					sendToServer.start();
					               					dialog.dismiss();
				                   				}
			                    	});
			                    	blacktaxibuilder.setNegativeButton(R.string.Cancel, 
			                    		new DialogInterface.OnClickListener(){
				                    		@Override
				                    		public void onClick(DialogInterface dialog, int which) {
				                    			dialog.dismiss();
				                    			}
			                   		});
			                    	AlertDialog alertDialog = blacktaxibuilder.show();
			                    	LayoutParams lp1 = new LinearLayout.LayoutParams(
			                      		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1);
			                      		
			                    	Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
			                      		
			                      	bt1.setBackgroundResource(R.drawable.viewcorn);
			                      		
			                      	Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
			                      		
			                      	bt2.setBackgroundResource(R.drawable.viewcorn);
			                      	lp1.setMargins(5, 0, 5, 10);
			                      	bt1.setLayoutParams(lp1);
			                      	bt1.setTextSize(20.0f);
			                      	bt2.setLayoutParams(lp1);
			                      	bt2.setTextSize(20.0f);
					    		}
					    	}
					    });
					 jobBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					       @Override
					       public void onClick(DialogInterface dialog, int which) {
					    	   dialog.dismiss();
					       }
					 });
					 jobBuilder.setTitle("請選擇");
					 
					 AlertDialog alertDialog = jobBuilder.show();
					 LayoutParams lp1 = new LinearLayout.LayoutParams(
					    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					    		
					 Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
					    		
					 bt2.setBackgroundResource(R.drawable.viewcorn);
					    		
					 lp1.setMargins(5, 0, 5, 10);
					 bt2.setLayoutParams(lp1);
					 bt2.setTextSize(20.0f);
				}
			});
			lstHistoryJob.invalidateViews();
		}
	}
	
	//進行設定
	private class SetJoblist implements Runnable{
		List<Bundle> listJob = null;
		public SetJoblist(List<Bundle> list){
			listJob = list;
		}
		public void run() {
			if(listJob.size() == 0){
				Toast.makeText(Main.this, "目前無進行中車輛。", Toast.LENGTH_SHORT).show();
			}
			if(lstJobRunning == null){
				lstJobRunning = (ListView) findViewById(R.id.lstJobRunning);
			}
			lstJobRunning.setAdapter(null);
			final JobsAdapter jobadapter = new JobsAdapter(Main.this,listJob);
			lstJobRunning.setAdapter(jobadapter);
			getNoneCheckOrder(jobadapter);
			lstJobRunning.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					final int intArg2 = arg2;
					final Bundle jobBundle = jobadapter.getItem(intArg2);
					String[] strArray = {"車輛追蹤","取消叫車","撥打客服"};
					// "確認訂單" is offered only for a job whose JobID is still in the pending "Job"
					// preferences.
					if(jobBundle.containsKey("JobID")){
						String JobID = jobBundle.getString("JobID");
						SharedPreferences spJob = getSharedPreferences("Job", MODE_PRIVATE);
						if(spJob.contains(JobID)){
							strArray = new String[] {"車輛追蹤","取消叫車","撥打客服","確認訂單"};
						}
					}
					final String[] strSelectArray = strArray;
					AlertDialog.Builder JobRunningbuilder = new AlertDialog.Builder(Main.this);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Main.this, android.R.layout.simple_dropdown_item_1line, strSelectArray);
					JobRunningbuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {  
					    @Override
					    public void onClick(DialogInterface dialog, 
					      int whichButton) {
					    	// Actions are matched by label text, because the menu has three or
					    	// four entries.
					    	String strSelect = strSelectArray[whichButton];
					    	if(jobBundle.containsKey("CallNo") && jobBundle.containsKey("JobID")){
							String strCallNo = jobBundle.getString("CallNo");
							final String JobID = jobBundle.getString("JobID");
							if(strSelect.equals("車輛追蹤")){
								// This is the adapter's own bundle, so the Mode entry stays on
								// that row's data.
								Bundle bu = jobBundle;
								bu.putString("Mode", NetworkService.CAR_SEARCH);
								Intent intent = new Intent();
								intent.setClass(Main.this, MapMode.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtras(bu);
								startActivityForResult(intent, 0);
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								mainHost.setCurrentTab(0);
							}
							else if(strSelect.equals("取消叫車")){
								AlertDialog.Builder cancelDialog = new AlertDialog.Builder(Main.this);
								cancelDialog.setTitle("提醒");
								// Confirmation sends JobCancel and stops the poller; SendToServer
								// then refreshes the running-car list.
								cancelDialog.setMessage("司機:"+ strCallNo + "，您是否要取消叫車?");
								cancelDialog.setPositiveButton("是",
										new  DialogInterface.OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog, int which) {
									    	String send = "%Act=JobCancel" + "^JobID=" + JobID + "$";
									    	SendToServer sendToServer = new SendToServer(Main.this,send,"請稍後","訂單取消中。");
									    	sendToServer.start();
									    	if(getRunningjob != null){
									    		getRunningjob.stopThread();
									    	}
									    }
									});
									cancelDialog.setNegativeButton("否",
										new DialogInterface.OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog, int which) {
									    	dialog.dismiss();
									    }
									});
								cancelDialog.show();
							}
							else if(strSelect.equals("撥打客服")){
								if(jobBundle.containsKey("Fleet")){
									String strFleet = jobBundle.getString("Fleet");
									String strPhoneNum = "";
									// The customer-service number comes from the first fleet whose
									// name matches the job's fleet exactly. If none matches, no
									// call is made. ACTION_CALL dials directly and needs the
									// CALL_PHONE permission.
									for(FleetInformation fleetinfo : NetworkService.listFleet){
										if(fleetinfo.getName().equals(strFleet)){
											strPhoneNum = fleetinfo.getPhone();
											break;
										}
									}
									if(!strPhoneNum.equals("")){
										Uri uri = Uri.parse("tel:" + strPhoneNum);
										Intent intent = new Intent(Intent.ACTION_CALL, uri);
										startActivity(intent);
									}
								}
							}
							else if(strSelect.equals("確認訂單")){
								String send = "%Act=JobAccept" + "^JobID=" + JobID + "$";
						    	SendToServer sendToServer = new SendToServer(Main.this,send,"請稍後","訂單確認中。");
						    	sendToServer.start();
						    	if(getRunningjob != null){
						    		getRunningjob.stopThread();
						    	}
							}
					    	}
					    	dialog.dismiss();
					    }
					});
					JobRunningbuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	dialog.dismiss();
					    }
					});
					JobRunningbuilder.setTitle("請選擇");
					// A menu that is still open is closed first, so only one job menu is tracked.
					if(job_now_select != null && job_now_select.isShowing()){
						job_now_select.dismiss();
						job_now_select = null;
					}
					job_now_select = JobRunningbuilder.show();
					LayoutParams lp1 = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
							    		
					Button bt2 = (Button) job_now_select.findViewById(android.R.id.button2);
							    		
					bt2.setBackgroundResource(R.drawable.viewcorn);
							    		
					lp1.setMargins(5, 0, 5, 10);
					bt2.setLayoutParams(lp1);
					bt2.setTextSize(20.0f);
				}
			});
		}
	}
	
	
	//進度條
	private class ShowProgress implements Runnable{
		String strTitle = "";
		String strMessage = "";
		Context context = null;
		public ShowProgress(Context context,String strTitle,String strMessage){
			this.context = context;
			this.strTitle = strTitle;
			this.strMessage = strMessage;
		}
		public void run() {
			try{
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			catch(Exception ex){
			}
			synchronized(progressObj){
				try{
					progressDialog = new ProgressDialog(context);
					progressDialog.setTitle(strTitle);
					progressDialog.setMessage(strMessage);
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
							if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
								return true; 
							}
							else{
								return false; 
							}
						}
					});
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
				catch(Exception ex){	
				}
			}
		}
	}
	
	
	/**
	 * Lock shared by ShowProgress and CloseProgress around creating and dismissing progressDialog.
	 */
	Object progressObj = new Object();
	/**
	 * Posted by each worker thread when it finishes, to dismiss whichever progress dialog is
	 * current.
	 */
	private Runnable CloseProgress = new Runnable(){
		public void run() {
			synchronized(progressObj){
				try{
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
				catch(Exception ex){
					
				}
			}
		}
	};
	
	/**
	 * Poller thread: posts a ClearJob to the UI thread, then sleeps 30 seconds, and repeats while
	 * its flag is set. An interrupt or any other exception ends the loop. intSleep, when positive,
	 * is passed once to the next ClearJob as extra delay.
	 */
	private class GetRunningJob extends Thread{
		 volatile boolean blnRunning = false;
		 int intSleep = 0;
		 public GetRunningJob() {
		 }
		 public void stopThread(){
			 if(blnRunning){
				 blnRunning = false;
				 NetworkService.Log("SearchJob", "isStop");
			 }
		 }
		 @Override
		 public void run() {
			 blnRunning = true;
			 
			 // The flag is checked only after each sleep, so a stopped poller posts nothing more
			 // but can stay alive for up to 30 seconds.
			 while (blnRunning) {
				  try {
					   ClearJob clearJob = new ClearJob();
					   if(intSleep > 0){
						   clearJob.SetDelay(intSleep);
						   intSleep = 0;
					   }					   
					   handler.post(clearJob);
					   Thread.sleep(30000);
				  } catch (Exception e) {
					  break;
				  }
			 }
		}
	}
	
	
	/**
	 * Runs on the UI thread. It closes the job dialogs, empties both lists and the shared
	 * NetworkService lists, then starts an AllCarLocation request. The request waits 2000 ms plus
	 * any extra delay before its first attempt.
	 */
	private class ClearJob implements Runnable{
		int sleep = 0;
		public ClearJob(){
			
		}
		public void SetDelay(int sleep){
			this.sleep = sleep;
		}
		public void run() {
			if(lstJobRunning != null){
				if(job_now_select != null && job_now_select.isShowing()){
					job_now_select.dismiss();
				}
				job_now_select = null;
				if(job_now_chk_order != null && job_now_chk_order.isShowing()){
					job_now_chk_order.dismiss();
				}
				job_now_chk_order = null;
				lstJobRunning.setAdapter(null);
				lstJobRunning.invalidateViews();
			}
			if(lstHistoryJob != null){
				lstHistoryJob.setAdapter(null);
				lstHistoryJob.invalidateViews();
			}
			if(mutiItemDialog!=null && mutiItemDialog.isShowing()){
				mutiItemDialog.dismiss();
			}
			NetworkService.listHistory.clear();
			NetworkService.listJob.clear();
			NetworkService.listPoint.clear();
			String send = "%Act=AllCarLocation$";
			int wait = 2000;
			if(sleep > 0){
				wait += sleep;
			}
			SendToServer sendToServer = new SendToServer(Main.this, send, wait, "請稍後","與中心連線取得車輛位置中，請稍後。");
		    sendToServer.start();
		}
		
	}
	
	/**
	 * Worker for one request/reply exchange. It shows a progress dialog and pulls the action key
	 * out of the '%Act=' field. It writes the request once, then reads until Action accepts a
	 * reply or the time budget in ms runs out. If the connection fails, it reconnects and logs in
	 * again. At the end it closes the progress dialog and runs follow-up steps that depend on the
	 * action.
	 */
	class SendToServer extends Thread {
		String send = "";
		String strTitle = "";
		String strMessage = "";
		/**
		 * One-time delay in ms before the first attempt; only the five-argument constructor sets
		 * it.
		 */
		int intSleep = 0;
		float remainsecs = 0;
		Context context;
		private SendToServer(Context context,String send,int delay,String strTitle,String strMessage){
			this.context = context;
			this.send = send;
			intSleep = delay;
			this.strTitle = strTitle;
			this.strMessage = strMessage;
		}
		private SendToServer(Context context,String send,String strTitle,String strMessage){
			this.context = context;
			this.send = send;
			this.strTitle = strTitle;
			this.strMessage = strMessage;
		}
		public void run(){
			ShowProgress showProgress = new ShowProgress(context,strTitle,strMessage);
			
			handler.post(showProgress);
			Exception endEx = null;
			boolean blnSend = false;
			String strActKey = "";
			// Takes the value of the first "%Act=" field as the key that Action must find in the
			// reply.
			for(String strTemp : send.split("\\$")){
				for(String strSubTemp : strTemp.split("\\^")){
					String[] strSubArray = strSubTemp.split("=");
					if(strSubArray.length >= 2){
						String strTag = strSubArray[0];
						String strValue = strSubArray[1];
						if(strTag.equals("%Act")){						
							strActKey = strValue;
							break;
						}
					}
				}
			}
			Calendar startDT = null;
			// Despite the name, the budget is in milliseconds: 10000 ms by default, or
			// NetworkService.ReadTimeout for dispatch requests.
			float fNeedsecs = 10000;
			if(strActKey.equals("DispatchDetail") || strActKey.equals("DispatchShuttle") ||
			   strActKey.equals("DispatchTaxiFee")){
				// Unless the request carries "^chkpoint=false", the combined address is geocoded.
				// The distance in metres from GetCombinaddress's point to the geocoded point is
				// then added before the closing '$'. For example, "%Act=DispatchDetail^...$"
				// becomes "...^Difference=123.4$". If geocoding returns no point, the request is
				// sent unchanged.
				int index = send.indexOf("^chkpoint=false");
				if(index == -1){
					GetCombinaddress combinaddress = new GetCombinaddress(send);
					String strCombinaddress = combinaddress.getCombinaddress();
					NetworkService.Log("Combinaddress", strCombinaddress);
					AddressToLocation location = new AddressToLocation(context,strCombinaddress);
					GeoPoint gp = location.getGeoPoint();
					if(gp != null){
						Location location2 =new Location("Google");  
						location2.setLatitude(gp.getLatitudeE6() / 1e6);  
						location2.setLongitude(gp.getLongitudeE6() / 1e6); 
						float fDistance = combinaddress.getPoint().distanceTo(location2); 
						if(send.endsWith("$")){
							send = send.substring(0, send.length() - 1);
						}
						send += "^Difference=" + String.valueOf(fDistance);
						if(!send.endsWith("$")){
							send += "$";
						}
						NetworkService.Log("Distance", String.valueOf(fDistance));
					}
				}
				else{
					// The marker is removed so the server does not receive it.
					send = send.replace("^chkpoint=false", "");
				}
				fNeedsecs = NetworkService.ReadTimeout;
				// All three dispatch requests are answered with Act=Dispatch, so that becomes the
				// key Action looks for.
				strActKey = "Dispatch";
			}
			while(true){
				// The first pass only starts the clock. Each later pass subtracts the time since
				// the previous pass, including sleeps, reconnects and reads. For example, a budget
				// of 10000 ms with a 1000 ms sleep and a 4000 ms read leaves about 5000 ms.
				if(startDT == null){
					startDT = Calendar.getInstance();
				}
				else{
					Calendar endDT = Calendar.getInstance();
					float fSpan = endDT.getTimeInMillis() - startDT.getTimeInMillis();
					fNeedsecs -= fSpan;
					startDT = Calendar.getInstance();
				}
				NetworkService.Log("NeedSecs", String.valueOf(fNeedsecs));
				if(fNeedsecs <=0){
					break;
				}
				try{
					if(intSleep != 0)
					{
						Thread.sleep(intSleep);
						intSleep = 0;
					}
					// Every pass waits one second before writing or reading.
					Thread.sleep(1000);
			        // The request is written only once per connection; later passes just read
			        // again for a matching reply.
			        if(!blnSend){												//送出Send				
						NetworkService.ClientSocket.getOutputStream().write(send.getBytes());
						NetworkService.Log("Send", send);
						blnSend = true;
					}
			        // The read timeout is the remaining budget, capped at 25000 ms. A timeout
			        // throws and goes to the reconnect path below.
			        if(fNeedsecs >= 25000){
						NetworkService.ClientSocket.setSoTimeout(25000);
					}
					else if(fNeedsecs > 0){
						NetworkService.ClientSocket.setSoTimeout((int) fNeedsecs);
					}
					String strRead = "";
					ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
					// Collects bytes until the trimmed UTF-8 text ends with '$'. When the stream
					// is closed, read returns -1, which append rejects with an exception, so that
					// case also goes to reconnect.
					while(true){
						if(strRead.endsWith("$")){
							break;
						}
						byte[] newbuff = new byte[1024];
						int iRead = NetworkService.ClientSocket.getInputStream().read(newbuff);
						bytebuffer.append(newbuff, 0, iRead);
						strRead = new String(bytebuffer.toByteArray(),"UTF-8");
						strRead = strRead.trim();
					}
					NetworkService.Log("ActKey", strActKey);
					NetworkService.Log("Read", strRead);
					NetworkService.ClientSocket.setSoTimeout(0);
					// If Action returns false, the loop goes round again to read further replies
					// while budget remains.
					if(Action(strRead,strActKey,send)){
						break;
					}
				}
				catch(Exception ex){
					// During a dispatch, a failure after the request was sent shows the "expanding
					// search" toast.
					if(blnSend && strActKey.equals("Dispatch")){
						ShowToast showToast = new ShowToast(Main.this,"擴大搜車中，請耐心等待，謝謝。");
						handler.post(showToast);
					}
					// Marks the request unsent, so it is written again on the new connection.
					blnSend = false;
					boolean blnConnect = false;
					// Up to three tries. Each try closes the socket, waits 2 s, connects with a 5
					// s timeout, logs in with the stored credentials and reads one '$'-terminated
					// reply, whose content is not checked. A failed try waits 3 s more.
					for(int i = 0 ; i < 3 ; i ++){
						try {
							try {
								if(NetworkService.ClientSocket != null){
									NetworkService.ClientSocket.close();
								}
								Thread.sleep(2000);
								NetworkService.ClientSocket = new Socket();
								NetworkService.ClientSocket.connect(NetworkService.IPPORT,5000);
								String send = "%Act=PnrLogin" + "^CountyCode=" + NetworkService.CountryCode +
														"^PnrPhone=" + NetworkService.PhoneNum + 
														"^PnrPwd=" + NetworkService.PassWord +
														"^IMEICode=" + NetworkService.IMEI +
														"^PhoneOSType=" + NetworkService.PhoneType + "$";
								NetworkService.ClientSocket.getOutputStream().write(send.getBytes());
								NetworkService.ClientSocket.setSoTimeout(NetworkService.ReadTimeout);
								String strRead = "";
								ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
								while(true){
									if(strRead.endsWith("$")){
										break;
									}
									byte[] newbuff = new byte[1024];
									int iRead = NetworkService.ClientSocket.getInputStream().read(newbuff);
									bytebuffer.append(newbuff, 0, iRead);
									strRead = new String(bytebuffer.toByteArray(),"UTF-8");
									strRead = strRead.trim();
								}
								NetworkService.ClientSocket.setSoTimeout(0);
								blnConnect = true;
								break;
							} catch (Exception e) {
							}
							Thread.sleep(3000);
							continue;
						} catch (Exception e) {
						}
					}
					// After three failed tries the exchange ends and the error message below is
					// shown.
					if(!blnConnect){
						endEx = new Exception();
						break;
					}
				}
			}
			// Always posted, whether the exchange succeeded, timed out or failed.
			handler.post(CloseProgress);
			// A dispatch exchange ends with a 1.5-second vibration.
			if(strActKey.equals("Dispatch")){
				Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				myVibrator.cancel();
				myVibrator.vibrate(1500);
			}
			else if(strActKey.equals("JobAccept") || strActKey.equals("JobCancel")){
				if(handler != null){
					handler.post(new Runnable(){
						public void run() {
							int tabindex = mainHost.getCurrentTab();
							if(tabindex == 1){
								if(getRunningjob != null){
									getRunningjob.stopThread();
								}
								getRunningjob = new GetRunningJob();
 								getRunningjob.start();
							}
							else{
								mainHost.setCurrentTab(1);
							}
						}
					});
				}
			}
			// Shown when the reconnect attempts failed or the budget ran out, even if a
			// non-matching reply was read.
			if(endEx != null || fNeedsecs <= 0){
				Message m = handler.obtainMessage(10);
				String strReason = "網路傳輸異常，請關開網路功能一次後再試。";
				Bundle bu = new Bundle();
				bu.putString("Reason", strReason);
				m.setData(bu);
				handler.sendMessageDelayed(m, 300);
			}
		}
	}
	
	/**
	 * Turns a chosen place into a call address. It asks the Places details service first and falls
	 * back to reverse geocoding the place's coordinates. The result is accepted only for an
	 * address in Taiwan, and it is then passed to PrepareCall.
	 */
	class SearchPlaceAddr extends Thread {
		String strLat = "";
		String strLon = "";
		String strAddrMemo = "";
		String strTitle = "";
		String strMessage = "";
		Activity activity = null;
		Exception endEx = null;
		String strReference = "";
		public SearchPlaceAddr(Activity activity ,PlaceObj obj, String strTitle, String strMessage){
			this.activity = activity;
			strReference = obj.getReference();
			// Coordinates are converted from E6 integers to degree strings for the URLs and
			// PrepareCall.
			strLat = String.valueOf(obj.getGeoPoint().getLatitudeE6() / 1e6);
			strLon = String.valueOf(obj.getGeoPoint().getLongitudeE6() / 1e6);
			String strName = obj.getName();
			// Each entry of useCodeArray is removed from the place name as a regular expression
			// with a backslash in front. The cleaned name plus "門口" becomes the address memo.
			for(String str : NetworkService.useCodeArray){
				strName = strName.replaceAll("\\" + str, "");
			}
			strAddrMemo = strName + "門口";
			this.strTitle = strTitle;
			this.strMessage = strMessage;
		}
		public void run(){
			ShowProgress showProgress = new ShowProgress(activity,strTitle,strMessage);
			handler.post(showProgress);
			
			String IE = "https://maps.googleapis.com/maps/api/place/details/xml?sensor=true&language=zh-TW&" + 
					"key=" + NetworkService.Place_API_Key + "&reference=" + strReference;
			String strCity = "", strCounty = "", strTown = "", strRoute = "", strNumber = "";
			NetworkService.Log("Reference", strReference);
			try{
				Thread.sleep(500);
				String  strRead = NetworkService.getHttp(IE);
				if(!strRead.equals("")){
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(strRead));
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// For each long_name, only the first type that follows it is checked,
						// because the inner loop stops at the first closing type tag. A street
						// number gets "號" appended when it does not already end with it.
						if ((eventType == XmlPullParser.START_TAG) && xpp.getName().equals("long_name")) {
							eventType = xpp.next();
							String strValue = xpp.getText();
							while(eventType != XmlPullParser.END_DOCUMENT){
								if (eventType == XmlPullParser.START_TAG &&
									xpp.getName().equals("type")) {
									eventType = xpp.next();
									if(xpp.getText().equals("street_number")){
										strNumber = strValue;
										if(!strNumber.endsWith("號")){
											strNumber += "號";
										}
									}
									else if(xpp.getText().equals("route")){
										strRoute = strValue;
									}
									else if(xpp.getText().equals("locality") 
										|| xpp.getText().equals("administrative_area_level_3")){
										strTown = strValue;
									}
									else if(xpp.getText().equals("administrative_area_level_1")
										|| xpp.getText().equals("administrative_area_level_2")){
										strCounty = strValue;
									}
									else if(xpp.getText().equals("country")){
										strCity = strValue;
									}
								}
								if (eventType == XmlPullParser.END_TAG &&
									xpp.getName().equals("type")) {
									break;
								}
								eventType = xpp.next();
							}
						}
						// Parsing stops at the end of the first result element.
						if((eventType == XmlPullParser.END_TAG) && xpp.getName().equals("result")){
							break;
						}
						eventType = xpp.next();
					}
				}
				//後面action之地址資訊不足時，進行地址轉換功能
				if(strCounty.equals("") ||
				   strTown.equals("") ||
				   strRoute.equals("")){
					NetworkService.Log("GeoCode", "Run");
					strRead = NetworkService.getHttp("http://maps.google.com/maps/api/geocode/xml?latlng=" + strLat + "," + strLon + "&sensor=true&language=zh-TW");
					if(strRead.equals("")){
						// An empty geocode response is treated as a failure.
						throw new Exception("empty");
					}
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(strRead));
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if ((eventType == XmlPullParser.START_TAG) && xpp.getName().equals("long_name")) {
							eventType = xpp.next();
							String strValue = xpp.getText();
							while(eventType != XmlPullParser.END_DOCUMENT){
								if (eventType == XmlPullParser.START_TAG &&
									xpp.getName().equals("type")) {
									eventType = xpp.next();
									NetworkService.Log(xpp.getText(), strValue);
									if(xpp.getText().equals("street_number")){
										strNumber = strValue;
										if(!strNumber.endsWith("號")){
											strNumber += "號";
										}
									}
									else if(xpp.getText().equals("route")){
										strRoute = strValue;
									}
									else if(xpp.getText().equals("locality") 
											|| xpp.getText().equals("administrative_area_level_3")){
											if(strTown.equals("")){
												strTown = strValue;
											}
									}
									else if(xpp.getText().equals("administrative_area_level_1")
											|| xpp.getText().equals("administrative_area_level_2")){
											if(strCounty.equals("")){
												strCounty = strValue;
											}
									}
									else if(xpp.getText().equals("country")){
										strCity = strValue;
									}
								}
								if (eventType == XmlPullParser.END_TAG &&
									xpp.getName().equals("type")) {
									break;
								}
								eventType = xpp.next();
							}
						}
						if((eventType == XmlPullParser.END_TAG) && xpp.getName().equals("result")){
							break;
						}
						eventType = xpp.next();
					}	
				}
			}
			catch(Exception ex){
				endEx = new Exception();
			}
			String strTemp = strCounty + strTown + strRoute + strNumber;
			// Fails unless the country part read is "台灣" or "TW", so a reply with no country part
			// also fails.
			if((!strCity.equals("台灣") && !strCity.equals("TW")) || endEx != null){//ex != null時
				ShowToast showToast = new ShowToast(activity,"獲取地標地址失敗。");
				handler.post(showToast);
			}
			else{
				// Anything from the first '(' on is dropped before the memo is added in
				// parentheses. For example, county X, town Y, route Z and number 5號 give
				// "XYZ5號(name門口)".
				strTemp = strTemp.split("\\(")[0];
				strTemp = strTemp + "(" + strAddrMemo + ")";
				//進行一個叫車設定
				PrepareCall preparecall = new PrepareCall(Main.this,strTemp,strLat,strLon);
				handler.post(preparecall);
			}
			try {
				// A short pause before the progress dialog is closed.
				Thread.sleep(200);
			} catch (Exception e) {
			}
			handler.post(CloseProgress);
		}
	}
	
	/**
	 * Finds places within 500 metres of the freshest last-known location. Results go back as
	 * handler message 7 with the list, 8 when none were found, or 9 when the request or parsing
	 * failed. Without a location it shows a dialog explaining which location providers to enable.
	 */
	class PlaceSearch extends Thread {
		Context context;
		int which = 0;
		String strTitle = "";
		String strMessage = "";
		public PlaceSearch(Context context, int which, String strTitle, String strMessage){
			this.context = context;
			this.which = which;
			this.strTitle = strTitle;
			this.strMessage = strMessage;
		}
		public void run(){
			ShowProgress showProgress = new ShowProgress(context,strTitle,strMessage);
			handler.post(showProgress);
			String IE = "";
			try{
				Thread.sleep(500);
			}
			catch(Exception ex){}
			Exception endEx = null;
			List<PlaceObj> listPlaceTemp = null;
			//取得最新的已知定位
			LocationManager mlocationmanager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location mlocation = null;
			GeoPoint addresspoint = null;
			List<String> providers = mlocationmanager.getAllProviders();
			// Keeps the location with the newest timestamp among all providers; a provider that
			// throws is skipped.
			for(String strProvider : providers){
				try {
					Location loc = mlocationmanager.getLastKnownLocation(strProvider);
					if(loc != null){
						if(mlocation == null){
							mlocation = loc;
						}
						else{
							Date date = new Date(loc.getTime());
							Date date2 = new Date(mlocation.getTime());
							if(date.getTime() > date2.getTime()){
								NetworkService.Log("loc_" + loc.getProvider() + ":", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date));
								NetworkService.Log("mloc_" + mlocation.getProvider() + ":", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date2));
								mlocation = loc;
							}
						}
					}
				} catch (Exception e) {
					
				}
			}
			if(mlocation != null){
				try{
					double lat = mlocation.getLatitude();
					double lon = mlocation.getLongitude();
					addresspoint = new GeoPoint((int) (lat * 1e6),  
							(int) (lon * 1e6));
				}
				catch(Exception ex){
				}
			}
			if(addresspoint != null){
				IE = "https://maps.googleapis.com/maps/api/place/search/xml?location=" + 
		    		String.valueOf(addresspoint.getLatitudeE6() / 1e6) + "," +
		    		String.valueOf(addresspoint.getLongitudeE6() / 1e6) + "&radius=500";
				// Position 0 of the type list means no type filter.
				if(which != 0){
			    	IE += "&types=" + NetworkService.strPlaceTypeEngArray[which];
				}
				IE = IE + "&sensor=true&language=zh-TW&key=" + NetworkService.Place_API_Key;

				List<PlaceObj> listPlace = new ArrayList<PlaceObj>();			  
				try{
					String strRead = NetworkService.getHttp(IE);
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(strRead));
					int eventType = xpp.getEventType();
					listPlaceTemp = new ArrayList<PlaceObj>();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Inside one result, a text value is stored under the most recent start
						// tag, and the tag is cleared after each text. Results typed locality or
						// sublocality are skipped; after that break the outer loop ignores the
						// rest of that result.
						if ((eventType == XmlPullParser.START_TAG) && xpp.getName().equals("result")) {
							//一個result的產生
							String strName = "", strVicinity = "", strIconpath = "",strRef = "", strType = "", strTag = "";
							double dLat = 0, dLon = 0;
							boolean blnAdd = false;
							while(true){
								try{
									eventType = xpp.next();
									if (eventType == XmlPullParser.START_TAG) {
										strTag = xpp.getName(); 
									}
									else if(eventType == XmlPullParser.TEXT){
										String strSubTemp = xpp.getText(); 
										if(strTag.equals("name")){
											strName = strSubTemp;
										}
										else if(strTag.equals("vicinity")){
											strVicinity = strSubTemp;
										}
										else if(strTag.equals("icon")){
											strIconpath = strSubTemp;
										}
										else if(strTag.equals("lat")){
											// A coordinate that fails to parse is ignored and
											// stays 0.
											dLat = Double.parseDouble(strSubTemp);
										}
										else if(strTag.equals("lng")){
											dLon = Double.parseDouble(strSubTemp);
										}
										else if(strTag.equals("reference")){
											strRef = strSubTemp;
										}
										else if(strTag.equals("type")){
											if(strSubTemp.equals("sublocality") || strSubTemp.equals("locality")){
												blnAdd = true;
												break;
											}
											strType = strType + strSubTemp + ",";
										}
										strTag = "";
									}
									else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("result")){
										break;
									}
									else if(eventType == XmlPullParser.END_DOCUMENT){
										// A result cut off by the end of the document raises an
										// error and stops parsing; places already collected are
										// still shown.
										throw new Exception("result cut off");
									}
								}
								catch(NumberFormatException ex){
									
								}
							}
							GeoPoint gp = new GeoPoint((int) (dLat * 1e6),(int) (dLon * 1e6));
							PlaceObj placeObj = new PlaceObj(strName,gp,strVicinity,strIconpath,strRef);

							//檢查複本
							for(final PlaceObj p : listPlaceTemp){
								final GeoPoint placegp = p.getGeoPoint();
								if(placegp.getLatitudeE6() == gp.getLatitudeE6() &&
								   placegp.getLongitudeE6() == gp.getLongitudeE6()){
									blnAdd = true;
									NetworkService.Log("重複", p.getName() + "_" + placeObj.getName());
									break;
								}
							}
							if(!blnAdd){
								NetworkService.Log("Types", strType.trim());
								listPlace.add(placeObj);
								listPlaceTemp.add(placeObj);
							}
						}
						// If next() throws, nextToken() is used to step past the problem event.
						try{
				        	eventType = xpp.next();
						}
						catch(Exception ex){
							eventType = xpp.nextToken();
						}
					}
				}catch(Exception ex){
					endEx = ex;
					NetworkService.Log("Exception", ex.getMessage());
				}
				if(listPlace.size() > 0){
					Message m = handler.obtainMessage();
					m.obj = listPlace;
					m.what = 7;		//查詢成功
					handler.sendMessageDelayed(m, 300);
				}
				else{
					if(endEx == null){
						handler.sendEmptyMessageDelayed(8, 300);
					}
					else{
						handler.sendEmptyMessageDelayed(9, 300);
					}
				}
			}
			else{
				//通報無法搜尋到GEO
				handler.post(new Runnable(){
					public void run(){
						Builder gpsErrorBuilder = new AlertDialog.Builder(context);
						gpsErrorBuilder.setTitle("錯誤");
						// The message depends on which location providers are enabled. The "設定"
						// button, shown only when a provider is off, opens the system location
						// settings.
						if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
							!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
							gpsErrorBuilder.setMessage("搜尋失敗:定位資訊不足，請開啟GPS並於室外定位。");
							gpsErrorBuilder.setNegativeButton("設定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									Toast.makeText(Main.this, "請開啟無線網路或GPS衛星定位。", Toast.LENGTH_SHORT).show();
								}
							});
						}
						else if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
							gpsErrorBuilder.setMessage("搜尋失敗:定位資訊不足，請於室外定位或開啟無線網路定位。");
							gpsErrorBuilder.setNegativeButton("設定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									Toast.makeText(Main.this, "請開啟無線網路定位。", Toast.LENGTH_SHORT).show();
								}
							});
						}
						else{
							gpsErrorBuilder.setMessage("搜尋失敗:定位資訊不足，請於室外定位或稍後再試。");
						}
						gpsErrorBuilder.setPositiveButton("關閉",new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {
				    			dialog.dismiss();
				    		}
			    		});
			    		
			    		AlertDialog alertDialog = gpsErrorBuilder.show();
			    		LayoutParams lp1 = new LinearLayout.LayoutParams(
			    		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1);
			    		
			    		Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
			    		Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
			    		
			    		bt1.setBackgroundResource(R.drawable.viewcorn);
			    		bt2.setBackgroundResource(R.drawable.viewcorn);
			    		
			    		lp1.setMargins(5, 0, 5, 10);
			    		bt1.setLayoutParams(lp1);
			    		bt2.setLayoutParams(lp1);
			    		bt1.setTextSize(20.0f);
			    		bt2.setTextSize(20.0f);
					}
				});
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			handler.post(CloseProgress);
		}
	}
	
	/**
	 * Builds one tab indicator from the maintab layout with the given icon and white label. The
	 * separator line is hidden when blnShowLine is false. The label's TextView is stored as the
	 * view's tag.
	 */
	public View setMainTab(String strText, Drawable drawable,boolean blnShowLine) {
		View view = LayoutInflater.from(this).inflate(R.layout.maintab,null);
		ImageView imgTab = (ImageView)view.findViewById(R.id.imgTab);
		TextView txtView = (TextView)view.findViewById(R.id.txtTab);
		View viewline = view.findViewById(R.id.txtTabline);
		if(!blnShowLine){
			viewline.setVisibility(View.GONE);
		}
		imgTab.setBackgroundDrawable(drawable);
		txtView.setTextColor(Color.WHITE);
		txtView.setText(strText);
		view.setTag(txtView);
		return view;
	}
}
