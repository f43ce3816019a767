/*
 * Drives the passenger login screen of a taxi-calling app and the account actions reachable from
 * it: startup preparation, saved-credential restore, login, registration, password lookup and SMS
 * account activation. onCreate prepares local files and the network service, then setLoginButton
 * shows a timed splash before revealing the login form. Network work runs on background threads
 * (the Connection runnable for login, PassengerCommand for everything else). Each one opens a
 * fresh NetworkService.ClientSocket, sends a "%Act=...^Key=Value$" command, reads until a trailing
 * '$' and parses the reply into tag/value pairs. Those threads report back only through the static
 * handler, whose integer message codes open the main screen, show system messages or send SMS,
 * while a ProgressDialog in the shared progress field, guarded by obj, covers each request.
 */
package com.lanrovo.calltaxi;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.lanrovo.obj.Checkpassword;
import com.lanrovo.obj.FleetInformation;
import com.lanrovo.runnable.ObjEnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class CallTaxi extends BaseActivity {
	
	/**
	 * Action string shared by the PendingIntent built in SendSms and the IntentFilter of
	 * Smsreceiver, so the result of each sent SMS comes back to this activity; both sides must
	 * keep using this same value.
	 */
	public static String SMS_SEND="com.lanrovo.sendmsg";	
	/**
	 * Main-thread handler created in onCreate; background threads post here. Codes: 0 ends the
	 * app, 1 toasts msg.obj, 2 finishes a successful login, 3 opens SysMessage with the message
	 * bundle, 4 runs msg.obj as a PassengerCommand, 5 sends an activation SMS. It stays null until
	 * onCreate gets past its brought-to-front check.
	 */
	public static Handler handler=null;	
	TelephonyManager telMgr=null;
	Button btnCountry=null;
	Button btnLogin=null;
	Button btnCellPhone=null;
	Button btnSearchpws=null;
	Button btnRegister=null;
	Button btnOpenCode=null;	
	EditText editRegisterID=null;
	EditText editPassword=null;
	CheckBox chkAutoSave=null;			
	LocationManager mlocationmanager=null;
	ProgressDialog progress=null;	
	SQLiteDatabase db=null;
	URI uri=null;
	/**
	 * Lock shared by the handler's switch, ShowProgress and CloseProgress, so creating, dismissing
	 * and clearing the progress field each happen as one step.
	 */
	Object obj=new Object();	
	LinearLayout loginLinearlayout=null;
	View loadingView=null;
	
	/**
	 * Login inputs copied by PnrLogin on the UI thread and read later by the Connection thread
	 * when it builds the command; on success Connection also copies them into NetworkService.
	 */
	String strCountryCode="";
	String strPhoneNum="";
	String strPhonePws="";	
	LocationManager locationManager = null; 	
	/**
	 * A back press with no repeat ends the whole app instead of just leaving this screen: appKill
	 * stops GPS updates and NetworkService, then kills the process.
	 */
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {        	
        	appKill();
        }	
        return super.onKeyDown(keyCode, event);
   }
	
	public void onDestroy(){
		super.onDestroy();
		// Unregistering throws IllegalArgumentException for a receiver that was never registered,
		// as when onCreate finished at its first check; the catch swallows that so the location
		// cleanup below still runs. progress is set to null only when it was showing.
		try{
			if(progress!=null){
				if(progress.isShowing()){
					progress.dismiss();
					progress=null;
				}				
			}
			unregisterReceiver(mHandleMessageReceiver);
			unregisterReceiver(Smsreceiver);
		}catch(Exception e){			
		}		
		if(locationManager!=null){
			locationManager.removeUpdates(mlocationlistener);
		}
	}
	
	/**
	 * Order matters: location updates and the service are stopped first, because killProcess on
	 * this process's own pid ends execution and nothing after it runs.
	 */
	private void appKill(){
		if(locationManager!=null){
			locationManager.removeUpdates(mlocationlistener);
		}		
		Intent service = new Intent(CallTaxi.this, NetworkService.class); 
		stopService(service);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Refills the login form from the saved PassWord file when the user returns to this activity.
	 * chkAutoSave is non-null only after setLoginButton has inflated the layout, which
	 * LoadPassWord needs; false means no automatic login.
	 */
	public void onRestart(){
		if(chkAutoSave!=null){
			LoadPassWord(false);			
		}
		super.onRestart();
	}	
	
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);

		// An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT makes this instance finish at once,
		// skipping receiver registration, handler creation and all setup.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
        }else{
		
    	// Lets mHandleMessageReceiver refresh NetworkService.DeviceToken whenever a
    	// DISPLAY_MESSAGE broadcast arrives; onDestroy unregisters it.
    	registerReceiver(mHandleMessageReceiver, new IntentFilter("com.lanrovo.calltaxi.DISPLAY_MESSAGE"));
        // 背景取得 GCM 註冊 ID
        Thread getToken=new Thread(new Runnable() { 			
			public void run() { 		        
		        GCMRegistrar.checkDevice(CallTaxi.this);
		        GCMRegistrar.checkManifest(CallTaxi.this);  
		        SharedPreferences pref = getSharedPreferences("SoBus", MODE_PRIVATE);		        
		        String SENDER_ID=pref.getString("SENDER_ID", "");		        
		        // Sets the shared token now, possibly to an empty string; mHandleMessageReceiver
		        // reads it again on each DISPLAY_MESSAGE broadcast.
		        NetworkService.DeviceToken = GCMRegistrar.getRegistrationId(CallTaxi.this);		        
		        // Runs off the UI thread. Registration is requested when there is no registration
		        // ID, when the SoBus preferences hold no SENDER_ID, or when the stored SENDER_ID
		        // differs from the literal passed to register. That literal is then saved, so a
		        // later start with a token present only logs it.
		        if (NetworkService.DeviceToken.equals("") || SENDER_ID.equals("")|| !SENDER_ID.equals("YOUR_GCM_SENDER_ID")) {
		          GCMRegistrar.register(CallTaxi.this, "YOUR_GCM_SENDER_ID");
		          SharedPreferences.Editor editor = pref.edit();		          
		          editor.putString("SENDER_ID", "YOUR_GCM_SENDER_ID");
		          editor.commit();		          
		        } else {		          
		        	NetworkService.Log("regId", "regId="+NetworkService.DeviceToken);
		        	NetworkService.Log("GCMRegistrar", "Already registered");		        	
		        }				
			}        	
        });            
        getToken.start();           
		// Created before setLoginButton and before any Connection or PassengerCommand thread can
		// start, because all of them post to it; it is bound to the main thread because onCreate
		// runs there.
		handler=new Handler(){
			public void handleMessage(final Message msg) {				
				synchronized(obj){									
					// Each case runs while holding obj, so a message cannot interleave with
					// ShowProgress or CloseProgress touching the progress field.
					switch(msg.what){ 						
						case 0:
							appKill();							
							break;							
						case 1:
							Toast.makeText(CallTaxi.this, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();							
							break;							
						// Sent by Connection after it stored CountryCode, PhoneNum and PassWord in
						// NetworkService. SavePassword writes those values when the box is checked
						// and deletes the file when it is not, then Main is started for result
						// with request code 0.
						case 2:{
								// 登入成功
								SavePassword(CallTaxi.this, chkAutoSave.isChecked());
								btnCellPhone.setVisibility(View.VISIBLE);							
								Intent intent = new Intent();
								intent.setClass(CallTaxi.this, Main.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivityForResult(intent, 0);
								overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);	
								break;								
							}							
						// Sent by ShowNotice, Connection and PassengerCommand with a "Reason"
						// string; the whole data bundle is forwarded as extras to SysMessage.
						case 3:{
								// 顯示系統訊息
								Bundle sysBundle=msg.getData();
								if(sysBundle!=null){								
									Intent intentSys = new Intent();
									intentSys.setClass(CallTaxi.this, SysMessage.class);
									intentSys.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
									intentSys.putExtras(sysBundle);
									startActivity(intentSys);						
								}
								break;							
							}
						// msg.obj is sent as-is, so it must already be a full "%Act=...$" command;
						// PassengerCommand derives the Act it expects in the reply from it.
						case 4:{
								// 送出註冊指令
								String strRegister=String.valueOf(msg.obj);
								PassengerCommand Register=new PassengerCommand(strRegister);
								Register.start();								
								break;								
							}							
							// Sent by PassengerCommand after a successful AccountStatus reply;
							// both keys must be present or nothing is sent.
							case 5:{
								// 發送開通簡訊
								String SMSMessage;
								String SMSPhoneNo;							
								Bundle smsBundle=msg.getData();
								if(smsBundle!=null){								
									if(smsBundle.containsKey("SMSMessage") && smsBundle.containsKey("SMSPhoneNo")){									
										SMSMessage=smsBundle.getString("SMSMessage");
										SMSPhoneNo=smsBundle.getString("SMSPhoneNo");
										SendSms(SMSMessage,SMSPhoneNo);									
									}										
								}								
								break;								
							}							
						}
					}
				}
			};			
        Intent intent = getIntent();        
		// When started without the LAUNCHER category, this instance finishes and starts the intent
		// again as MAIN/LAUNCHER in a new task, so the setup in the else branch runs only for
		// instances started with that category.
		if(!intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			//非正常Launcher模式啟動
			finish();
				
			//將Intent改成android.intent.action.MAIN
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);			
			// setFlags replaces every flag the incoming intent had; NEW_TASK and
			// RESET_TASK_IF_NEEDED are then added on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);				
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);					
			startActivity(intent);			
		}else{
    		// PrepareLoad loads NetworkService values and the device ID before the service starts,
    		// and setLoginButton needs handler, which was created above.
    		PrepareLoad();
    		Intent service = new Intent(CallTaxi.this, NetworkService.class);
	    	startService(service);	    	
	    	dm = new DisplayMetrics();    		
	        getWindowManager().getDefaultDisplay().getMetrics(dm); 	                
	        setLoginButton();  
	        }	
	       // Registered on both launcher branches, but not when the first check finished the
	       // activity, so SMS send results reach Smsreceiver; onDestroy unregisters it.
	       registerReceiver(Smsreceiver,new IntentFilter(SMS_SEND));     
	    }
	}
	
	/**
	 * Runs once per launcher start. It ensures Location.sqlite exists and replaces local.sqlite
	 * with a fresh copy of the raw location resource. It then creates the AddressConfig table in
	 * Location.sqlite, loads NetworkService settings, broadcasts strAdd or strClear and stores the
	 * Android ID.
	 */
	private void PrepareLoad(){  
		URI uri=URI.create("file:///data/data/" + getPackageName() + "/files/Location.sqlite");						
		URI local=URI.create("file:///data/data/"+getPackageName()+"/files/local.sqlite");		
    	File localfile=new File(uri);    	
    		
    	// createNewFile leaves an empty file, which SQLite opens as an empty database below; a
    	// failure to create it is ignored.
    	if(!localfile.exists()){	    			    			
    			try {
					localfile.createNewFile();
				} catch (IOException e) {}    		    			
    	}
    	            	            	
    	File Datafile=new File(local);
    	// The delete result is only logged; the copy below writes local.sqlite again through
    	// openFileOutput, which resolves to this same files-directory path.
    	if(Datafile.exists()){    		
    		NetworkService.Log("Local", String.valueOf(Datafile.delete()));    		
    	} 
    	    	 
    	// Copies 1024 bytes at a time until read returns 0 or -1; any exception leaves
    	// local.sqlite partly written or absent and is ignored.
    	try{
    		InputStream input=getResources().openRawResource(R.raw.location);
    		OutputStream output=openFileOutput("local.sqlite", Context.MODE_PRIVATE);    		
    		byte[] buffer=new byte[1024];    		
    		int count;
    		while((count=input.read(buffer))>0){
    			output.write(buffer, 0, count);
    		}
    		output.close();
    		input.close();    		
    	}catch(Exception e){
    	}    	        	    
    	    	
    	// localfile is the Location.sqlite path. The table is created only if absent, so saved
    	// address rows survive restarts, and the database is closed right away.
    	db=SQLiteDatabase.openOrCreateDatabase(localfile, null);
		String tsqlString = "CREATE TABLE IF NOT EXISTS AddressConfig (ID INTEGER PRIMARY KEY, Title VARCHAR, Address VARCHAR, GeoPoint VARCHAR)";				
		db.execSQL(tsqlString);	    	
		db.close();    		

        // LoadValues must run before isSleep is read just below.
        NetworkService.LoadValues(this);         
        Intent intent = new Intent();
        
		// The broadcast action follows NetworkService.isSleep: strAdd when it is set, strClear
		// otherwise.
		if(NetworkService.isSleep){					
			intent.setAction(strAdd);
		}else{
			intent.setAction(strClear);										
		}
		sendBroadcast(intent);
		telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);		
		// 取得裝置ID
		try{			
			// The Android ID is stored as NetworkService.IMEI and later sent as IMEICode in the
			// login command; a failure leaves the previous value.
			String strAndroidID=Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
			NetworkService.IMEI=strAndroidID;			
		}catch(Exception e){
		}		
	}	
	/**
	 * Inflates the main layout and shows loadingView fading in while the form is hidden, then
	 * after 3 s swaps them and fills the form. It also wires every button and starts GPS updates.
	 * It posts through handler, so handler must already exist.
	 */
	public void setLoginButton(){		
		setContentView(R.layout.main);		
		LoadAD(false);			
		chkAutoSave=(CheckBox)findViewById(R.id.chkAutoSave);
		editRegisterID=(EditText)findViewById(R.id.editRegisterID);
		editPassword=(EditText)findViewById(R.id.editJoinPws);
		btnCountry=(Button)findViewById(R.id.btnCountry);
		btnLogin=(Button)findViewById(R.id.btnLogin);
		btnCellPhone=(Button)findViewById(R.id.btnCellPhone);
		btnSearchpws=(Button)findViewById(R.id.btnSearchpws);
		btnRegister=(Button)findViewById(R.id.btnRegister);
		btnOpenCode=(Button)findViewById(R.id.btnOpenCode);		
		loginLinearlayout=(LinearLayout)findViewById(R.id.loginlayout);
		loadingView=findViewById(R.id.loadinglayout);
		loginLinearlayout.setVisibility(View.GONE);
		loadingView.setClickable(true);
		loadingView.setFocusable(true);			
			
		// Alpha goes from 0.1 to 1.0 over 2500 ms and the reveal waits 3000 ms, so the fade ends
		// about half a second before the swap.
		Animation alpha=new AlphaAnimation(0.1f, 1.0f);
		alpha.setDuration(2500);
		loadingView.startAnimation(alpha);			
		// Sleeps on a plain thread and posts back, because views may only be changed on the main
		// thread.
		Thread visiable=new Thread(new Runnable() {			
			@Override
			public void run() {
				try{
					Thread.sleep(3000);
					handler.post(new Runnable() {						
						@Override
						public void run() {
							loginLinearlayout.setVisibility(View.VISIBLE);		    			
			    			loadingView.setVisibility(View.GONE);
			    			// setCountyCode first puts the first countryArray entry on btnCountry,
			    			// and LoadPassWord then overrides it with the saved CountyCode if
			    			// there is one; swapping these two calls would lose the saved country.
			    			// LoadFleetList then decides whether btnCellPhone is visible.
			    			setCountyCode();
			    			LoadPassWord(false); 
			    			LoadFleetList();
			    			if(NetworkService.handler!=null){
			    				NetworkService.handler.sendEmptyMessage(1);
			    			}
						}
					});				
				}catch(Exception e){}		    		
			}
		});
		visiable.start();		
		
		btnCountry.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SelectCountry(CallTaxi.this,btnCountry);				
			}			
		});
		editPassword.addTextChangedListener(new Checkpassword(CallTaxi.this, editPassword));
		btnLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				ObjEnable oe=new ObjEnable(v);
				oe.start();				
				PnrLogin();				
			}			
		});		
		btnCellPhone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				ObjEnable oe=new ObjEnable(v);
				oe.start();
				
				Bundle bundle=new Bundle();
				bundle.putString("Title", "請選擇");
				
				Intent intent=new Intent();
				intent.setClass(CallTaxi.this, Fleetintroduce.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);				
			}			
		});
		btnRegister.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				ObjEnable oe=new ObjEnable(v);
				oe.start();				
				
				Intent intent=new Intent();
				intent.setClass(CallTaxi.this, Pnrjoin.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				 
				startActivityForResult(intent, 0);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}			
		});
		btnOpenCode.setText("簡訊開通帳號");
		btnOpenCode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {					
				ObjEnable oe=new ObjEnable(v);
				oe.start();				
				
				// The button's label chooses the action: with the label "輸入開通碼" it opens the
				// open-code dialog for the typed phone, otherwise it asks the server for the
				// activation SMS content.
				if(btnOpenCode.getText().toString().equals("輸入開通碼")){									
					ShowOpenCode(editRegisterID.getText().toString().trim(),"");							
				}else{					
					// The reply is handled by PassengerCommand's GiveMeActivateSMSContent branch,
					// which offers to open an SMS compose screen prefilled with that content.
					String send="%Act=GiveMeActivateSMSContent$";
					PassengerCommand passengerCommand=new PassengerCommand(send);
					passengerCommand.start();					
				}				
			}			
		});
		
		btnSearchpws.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				ObjEnable oe=new ObjEnable(v);
				oe.start();
				
				SearchPws(editRegisterID.getText().toString().trim());				
			}			
		});
		 chkAutoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){			 
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				// Unchecking deletes the saved credentials at once; checking writes nothing here,
				// because the file is written only by SavePassword after a successful login.
				if(isChecked==false){					
					URI uri=URI.create("file:///data/data/" + getPackageName() + "/files/PassWord");
			    	File file=new File(uri);			    	
			    	if(file.exists()){
			    		file.delete();
			    	}
				}				
			}             
         });		
		
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);		
		// GPS updates with no minimum interval and a 10 m minimum distance; mlocationlistener
		// ignores every callback, and onDestroy and appKill remove the registration.
		locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 10, mlocationlistener);	
   }
	public LocationListener mlocationlistener = new LocationListener() { 
		public void onLocationChanged(Location location) {		
		
		}		
		public void onProviderDisabled(String provider) { 
		} 
		public void onProviderEnabled(String provider) { 
		} 
		public void onStatusChanged(String provider, int status, Bundle extras) { 
		} 
	}; 
	//顯示查詢密碼輸入框
   private void SearchPws(String strPhone){
	   // Builds the password-lookup dialog with the phone prefilled from the login form. Its
	   // country button defaults to the first countryArray entry, then switches to the entry whose
	   // name matches btnCountry's text. Confirming sends RequestPassword with the chosen code,
	   // and an empty phone shows an error toast instead.
	   AlertDialog.Builder dialogSearch=new AlertDialog.Builder(this);
	   LayoutInflater factory = LayoutInflater.from(this);
	   View custView =factory.inflate(R.layout.searchpassword, null);
	   dialogSearch.setView(custView);
	   final EditText editSearch=(EditText)custView.findViewById(R.id.editSearchPhone);
	   final Button btnSearchCountryCode=(Button)custView.findViewById(R.id.btnSearchCountryCode);
	   // Each countryArray entry is "name,code", so an entry "Name,886" gives text "Name" and tag
	   // "886"; this first entry must contain a comma or index 1 throws.
	   String[] strArray=NetworkService.countryArray[0].split(",");
	   String strCountry=strArray[0];
	   String strCode=strArray[1];
	   btnSearchCountryCode.setText(strCountry);
	   btnSearchCountryCode.setTag(strCode);
	   
	   strCountry=btnCountry.getText().toString();
	   // Entries without a comma are skipped, and the loop stops at the first name equal to
	   // btnCountry's text; with no match the defaults above stay.
	   for(String strCountyCode: NetworkService.countryArray){
		   if(strCountyCode.indexOf(",")!=-1){
				String[] strCountyArray=strCountyCode.split(",");
				
				String strCounty=strCountyArray[0];
				strCode=strCountyArray[1]; 
			if(strCountry.equals(strCounty)){				
				btnSearchCountryCode.setText(strCounty);
				btnSearchCountryCode.setTag(strCode);
				break;				
			}				
		   }					
	    }	         
	   btnSearchCountryCode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SelectCountry(CallTaxi.this,btnSearchCountryCode);				
			}			
		});		 
	   editSearch.setText(strPhone);
	   editSearch.setSelection(strPhone.length());	   
	   dialogSearch.setTitle("查詢密碼");
	   dialogSearch.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String strPhoneNum=editSearch.getText().toString();
				if(strPhoneNum.length()>0){
					// Only emptiness is checked, and the phone is not trimmed. Example: phone
					// 912345678 with tag 886 gives
					// "%Act=RequestPassword^PnrPhone=912345678^CountryCode=886$".
					String send="%Act=RequestPassword^"+"PnrPhone="+strPhoneNum+"^CountryCode="+btnSearchCountryCode.getTag().toString()+"$";
					PassengerCommand search=new PassengerCommand(send);
					search.start();					
				}else{
					Toast.makeText(CallTaxi.this, "輸入有誤，請重新操作。", Toast.LENGTH_SHORT).show();
				}				
			}
		});	   
		dialogSearch.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
			}
		});		
		AlertDialog alert=dialogSearch.show();   
		//-----Modifiy Button Style------------------------
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f);
		// Restyled after show(), because the dialog's buttons exist only once it is shown. button1
		// is the positive and button2 the negative button, and equal weight makes them share the
		// row.
		Button bt1 = (Button) alert.findViewById(android.R.id.button1);
		Button bt2 = (Button) alert.findViewById(android.R.id.button2);		
		bt1.setBackgroundResource(R.drawable.viewcorn);
		bt2.setBackgroundResource(R.drawable.viewcorn);		
		lp1.setMargins(5, 0, 5, 10);
		bt1.setLayoutParams(lp1); 
		bt2.setLayoutParams(lp1);
		bt1.setTextSize(20);
		bt2.setTextSize(20);
   }

   //顯示開通碼輸入框
   private void ShowOpenCode(String strPhoneNum,String strOpenCode){
	   // Same dialog pattern as SearchPws, with a phone field starting at strPhoneNum and an
	   // open-code field. Confirming sends VerifyOpenCode only when both are non-empty, e.g. phone
	   // 912345678 and code 1234 give "%Act=VerifyOpenCode^PnrPhone=912345678^OpenCode=1234$".
	   AlertDialog.Builder dialogSearch=new AlertDialog.Builder(this);
	   LayoutInflater factory = LayoutInflater.from(this);
	   View custView =factory.inflate(R.layout.opencode, null);
	   dialogSearch.setView(custView);
	   final EditText editPhoneNum=(EditText)custView.findViewById(R.id.editPhoneNum);
	   final EditText editOpenCode=(EditText)custView.findViewById(R.id.editOpenCode);
	   editPhoneNum.setText(strPhoneNum);
	   editPhoneNum.setSelection(editPhoneNum.getText().length());
	   dialogSearch.setTitle("帳號開通");
	   dialogSearch.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String strPhoneNum=editPhoneNum.getText().toString();
				String strOpenCode=editOpenCode.getText().toString();				
				if(strPhoneNum.length()>0 && strOpenCode.length()>0){
					String send="%Act=VerifyOpenCode^"+"PnrPhone="+strPhoneNum+"^OpenCode="+strOpenCode+"$";
					PassengerCommand passengerCommand=new PassengerCommand(send);
					passengerCommand.start();					
				}else{
					Toast.makeText(CallTaxi.this, "輸入有誤，請重新操作。", Toast.LENGTH_SHORT).show();
				}				
			}
		});	   
		dialogSearch.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
			}
		});		
		AlertDialog alert=dialogSearch.show();   		
		//-----Modifiy Button Style------------------------
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f);
		Button bt1 = (Button) alert.findViewById(android.R.id.button1);
		Button bt2 = (Button) alert.findViewById(android.R.id.button2);		
		bt1.setBackgroundResource(R.drawable.viewcorn);
		bt2.setBackgroundResource(R.drawable.viewcorn);		
		lp1.setMargins(5, 0, 5, 10);
		bt1.setLayoutParams(lp1); 
		bt2.setLayoutParams(lp1); 
		bt1.setTextSize(20);
		bt2.setTextSize(20);
   }
   
    //載入加盟車隊清單
      public void LoadFleetList(){    	  
    	// Reads the FleetList file written by SaveFleetList and rebuilds NetworkService.listFleet
    	// from it; btnCellPhone is shown after a successful parse and hidden when the file does
    	// not exist.
    	URI uri=URI.create("file:///data/data/" + getPackageName() + "/files/FleetList");    	
    	File file=new File(uri);    
    	if(file.exists()){    		
    		// Any exception is swallowed, leaving listFleet and btnCellPhone as they were.
    		try{    		
    			FileInputStream input=new FileInputStream(file);
    			byte[] buffer=new byte[1024];    		
    			int iRead=0;    		
    			ByteArrayBuffer bytebuffer=new ByteArrayBuffer(0);		
    			while((iRead=input.read(buffer))!=-1){			
    				bytebuffer.append(buffer, 0, iRead);			
    			}    		
    			input.close();
    			String strFleetList=new String(bytebuffer.toByteArray(),"UTF-8").trim();
    		
				List<FleetInformation> listFleet=new ArrayList<FleetInformation>();    		
    			// Records are split on '|' and fields on '`'. Blank records and records with fewer
    			// than three fields are skipped, and extra fields are ignored; for example
    			// "A`0212`North|B`03" gives one entry (A, 0212, North).
    			for(String strFleet: strFleetList.split("\\|")){						
    				if(strFleet.trim().length()>0){																
    					String[] strFleetArray=strFleet.split("\\`");							    					
    					if(strFleetArray.length>=3){
    						String strFleetName=strFleetArray[0];
    						String strFleetPhone=strFleetArray[1];
    						String strFleetArea=strFleetArray[2];					
    						FleetInformation newfleet=new FleetInformation(strFleetName,strFleetPhone,strFleetArea);					
    						listFleet.add(newfleet);							
    					}					    					
    				}				
    			}				
    			// clear() empties the list object held before the new one replaces it, so anything
    			// still holding the old reference sees it empty rather than stale.
    			NetworkService.listFleet.clear();				
    			NetworkService.listFleet=listFleet;				
				btnCellPhone.setVisibility(View.VISIBLE);
    		}catch(Exception e){}			
    	}else{
    		btnCellPhone.setVisibility(View.INVISIBLE);
    	}
    }	
    /**
     * Overwrites FleetList with the raw FleetList value from the login reply, so LoadFleetList can
     * rebuild the list on the next start before any login; write failures are ignored.
     */
    public void SaveFleetList(Context context,String list){
    	URI uri=URI.create("file:///data/data/" + context.getPackageName() + "/files/FleetList");    	
    	File file=new File(uri);        	
    	try {			
    		FileOutputStream output=new FileOutputStream(file);
    		output.write(list.getBytes());			
    		output.close();
    	} catch (Exception e) {}
    }    
    
    /**
     * Fills the login form from the PassWord file and ticks chkAutoSave when the file exists; with
     * blnAuto true it also logs in right away. Lines are split on CRLF and must be
     * "tag<TAB>value"; the "#" marker lines have no tab and are skipped.
     */
    public void LoadPassWord(boolean blnAuto){    	
    	URI uri=URI.create("file:///data/data/" + getPackageName() + "/files/PassWord");    	
    	File file=new File(uri);    
    	if(file.exists()){
    		chkAutoSave.setChecked(true);
    		try{    		
    			FileInputStream input=new FileInputStream(file);
    			byte[] buffer=new byte[1024];    		
    			int iRead=0;    		
    			ByteArrayBuffer bytebuffer=new ByteArrayBuffer(0);
    		
    			while((iRead=input.read(buffer))!=-1){		
					bytebuffer.append(buffer, 0, iRead);
					}    		
					input.close();
					String strRead=new String(bytebuffer.toByteArray());    		
					String[] strArray=strRead.split("\r\n");
					for(String str: strArray){					
						String[] strSubArray=str.split("\t");
					if(strSubArray.length>=2){						
						String strTag=strSubArray[0];
						String strValue=strSubArray[1];						
						if(strTag.equals("PhoneNum")){
							editRegisterID.setText(strValue);
							editRegisterID.setSelection(strValue.length());
						}else if(strTag.equals("PassWord")){
							editPassword.setText(strValue);
							editPassword.setSelection(strValue.length());
						}else if(strTag.equals("CountyCode")){							
								// CountyCode holds the code, not the name, so the button text
								// comes from the entry whose code part matches; an unknown code
								// leaves the button as setCountyCode set it.
								if(!strValue.equals("")){
									for(String strCountyCode: NetworkService.countryArray){									
										if(strCountyCode.indexOf(",")!=-1){											
											String[] strCountyArray=strCountyCode.split(",");											
											String strCounty=strCountyArray[0];											
											String strCode=strCountyArray[1];											
											if(strValue.equals(strCode)){												
												btnCountry.setText(strCounty);
												btnCountry.setTag(strCode);												
												break;												
											}											
										}										
									}										
								}						
						   }					
						}					
					}                        
					// Auto-login reads the values just put into the form, since PnrLogin takes its
					// input from the views.
					if(blnAuto){ 
						ObjEnable oe=new ObjEnable(btnLogin);
						oe.start();					
						PnrLogin();                
					}                 
				}catch (IOException e) {}   		  			
		 	}    		    	
		}
    
    /**
     * Static, so it needs only a Context. With blnSave it writes NetworkService's current
     * CountryCode, PhoneNum and PassWord, otherwise it deletes the file; Connection sets those
     * values just before message 2 calls this.
     */
    public static void SavePassword(Context context,boolean blnSave){    	
    	URI uri=URI.create("file:///data/data/" + context.getPackageName() + "/files/PassWord");    	
    	File file=new File(uri);    	
    	if(blnSave){    		
    		try {				
    			// Layout: "#", then the CountyCode, PhoneNum and PassWord lines, then "#", joined
    			// by CRLF with a tab between tag and value, which is exactly what LoadPassWord
    			// splits on.
    			String strWrite="#\r\n"+
    						"CountyCode"+"\t"+NetworkService.CountryCode+
    						"\r\n"+"PhoneNum"+"\t"+NetworkService.PhoneNum+ 
    						"\r\n"+"PassWord"+"\t"+NetworkService.PassWord+
    						"\r\n#";    			
    			
    			FileOutputStream output=new FileOutputStream(file);
    			output.write(strWrite.getBytes());
    			output.flush();
    			output.close();    			    			
    		}catch (IOException e) {}	        	
    	}else{    		
    		if(file.exists()){    		
    			file.delete();			
    		}    	
    	}
    }
       
	/**
	 * Captures the country tag, phone and password into fields that the Connection thread reads
	 * after it starts. btnCountry must already carry a tag, set by setCountyCode, LoadPassWord or
	 * SelectCountry, or toString throws. An empty phone or password shows a toast and re-enables
	 * btnLogin without sending anything.
	 */
	private void PnrLogin(){		 		        	    
		strCountryCode=btnCountry.getTag().toString();
		strPhoneNum=editRegisterID.getText().toString().trim();
		strPhonePws=editPassword.getText().toString().trim();         
		if(strPhoneNum.length()==0){        	 
			Toast.makeText(this, "帳號輸入錯誤，請重新輸入。", Toast.LENGTH_SHORT).show();        	 
			btnLogin.setEnabled(true);        	 
		}else if(strPhonePws.length()==0){        	 
			Toast.makeText(this, "請輸入密碼。", Toast.LENGTH_SHORT).show();        	 
			btnLogin.setEnabled(true);        	 
		}else{        		 
			Thread connection=new Thread(Connection);
			connection.start();
	 	}            
    }
   /**
    * Sends strSMSMessage as one text to strSMSPhoneNo. The sent PendingIntent broadcasts SMS_SEND,
    * which Smsreceiver turns into a success or failure notice; an exception here is swallowed and
    * produces no notice.
    */
   private void SendSms(String strSMSMessage,String strSMSPhoneNo){
	   SmsManager smsManager=SmsManager.getDefault();
	   String strMsg=strSMSMessage;	   
	   try{
		   Intent smsIntent=new Intent(SMS_SEND);		   
		   // Request code 0 and flags 0 mean every call gets the same PendingIntent for SMS_SEND.
		   PendingIntent sentIntent = PendingIntent.getBroadcast(CallTaxi.this, 0, smsIntent, 0);		   
		   smsManager.sendTextMessage(strSMSPhoneNo, null, strMsg, sentIntent, null);
	   }catch(Exception e){
	   }
    }
   /**
    * Shows strNotice through message 3, the same path as server reasons, so it opens SysMessage;
    * empty text is skipped.
    */
   private void ShowNotice(String strNotice){
	   if(!strNotice.equals("")){
		   Message msg=handler.obtainMessage(3);
		   Bundle reasonBundle=new Bundle();
		   reasonBundle.putString("Reason",strNotice);
		   msg.setData(reasonBundle);			        
		   handler.sendMessage(msg);				   
	   }
   }
   
   /**
    * Posted when a login reply has MustUpdate=Y; it opens AppUpdate, and that login stops there.
    */
   private Runnable Update=new Runnable(){
	   public void run(){		
		   Intent intent = new Intent();
		   intent.setClass(CallTaxi.this, AppUpdate.class);
		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   startActivity(intent);
	   }		
   };
   
   /**
    * Background login: shows a progress dialog and connects to NetworkService.IPPORT, trying up to
    * three times, then sends PnrLogin and reads until the reply ends in '$'. A reply whose Act is
    * not PnrLogin restarts the cycle on a new socket. Success fills NetworkService from the reply
    * and sends message 2, a rejection sends message 3 with the server's reason, and any exception
    * sends the generic network message. The progress dialog is closed at the end in every case.
    */
   public Runnable Connection =new Runnable(){	
	   public void run(){
		   ShowProgress showProgress=new ShowProgress(CallTaxi.this,"請稍候","登入中，請稍候。");
		   handler.post(showProgress);
		   try {
				Thread.sleep(1000);			
				String strActKey = "PnrLogin";
				// 回應的 Act 不符時重新連線送出
				loop:while(true){
	 				// Any previous socket in NetworkService is closed before a new one replaces
	 				// it.
	 				if(NetworkService.ClientSocket!=null){
	 					NetworkService.ClientSocket.close();
	 				}	 				
	 				int intTimes=0;
	                // intTimes 0 fails, becomes 1 and waits 2 s; 1 fails, becomes 2 and waits 2 s;
	                // a third failure breaks out. That makes at most three tries, each with a 5 s
	                // connect timeout. After three failures the socket is unconnected, so the
	                // write below throws and lands in the catch with its network error message.
	                while(true){
	        			try {
	        				NetworkService.ClientSocket =new Socket();
	                		NetworkService.ClientSocket.connect(NetworkService.IPPORT,5000);	        				        					
	        				break;
	                	} catch (Exception e) {	                		
	                		if(intTimes!=2){
	                			intTimes++;
	                			try{
	                				Thread.sleep(2000);
	                			}catch(Exception err){} 
	                		}else{
	                			break;
	                		}
	                	}
	                }
					// Values are concatenated as they are, so a '^', '=' or '$' inside a value
					// changes how the command splits.
					String send = "%Act=PnrLogin^CountryCode="+strCountryCode+"^PnrPhone="+strPhoneNum+"^PnrPwd="+strPhonePws+"^GCMRegistrationID="+NetworkService.DeviceToken+"^IMEICode="+NetworkService.IMEI+"^PhoneOSType="+NetworkService.PhoneType+"^Version="+NetworkService.Version+"$";					
					NetworkService.ClientSocket.getOutputStream().write(send.getBytes());
					NetworkService.ClientSocket.setSoTimeout(10000);					
					String strRead = "";
					ByteArrayBuffer bytebuffer=new ByteArrayBuffer(0);					
					// Each read appends to bytebuffer, the whole buffer is decoded again as UTF-8
					// and trimmed, and the loop ends once that text ends with '$'. A silent server
					// trips the 10 s timeout set above and lands in the catch; after a full reply
					// the timeout goes back to 0, meaning none.
					while (true) {						
						if (strRead.endsWith("$")) {
		 					break;	
						}			
						byte[] newbuff = new byte[1024];						
		 				int iRead = NetworkService.ClientSocket.getInputStream().read(newbuff);
		 				bytebuffer.append(newbuff, 0, iRead);
		 				strRead = new String(bytebuffer.toByteArray(),"UTF-8").trim();		 				
					}
					NetworkService.ClientSocket.setSoTimeout(0);
					NetworkService.Log("Read", strRead);					
					String strAct="";
		 			String strResult = "";
		 			String strReason = "";
		 			String strFleetList="";		 			
		 			String strVersion = "";
		 			String strMustUpdate = "";
		 			String strTaxiService = "";
		 			String strSpecialNotice = "";
		 			String strShuttleDestination="";		 			
		 			String strTaxiBasicFee="";        
		 			String strTaxiBasicDistance="";
		 			String strTaxiUnitFee="";		        		        
		 			String strTaxiUnitDistance="";
		 			String strTaxiFeeTopFactor="";	        
		 			String strTaxiFeeBottomFactor="";
		 			
		 			// Segments are split on '$', those containing '^' are split on '^', and each
		 			// "tag=value" piece keeps only the text between the first and second '='. For
		 			// example "Act=PnrLogin^Result=0^PnrID=7$" sets strAct to PnrLogin, strResult
		 			// to 0 and PnrID to 7. A segment without '^' is ignored, as are unknown tags.
		 			for (String strTemp: strRead.split("\\$")) {
		 				if (strTemp.indexOf("^") != -1) {
		 					String[] strArray = strTemp.split("\\^");
		 					for (String strSubTemp: strArray) {	
		 						if (strSubTemp.indexOf("=") != -1) {
		 							String[] strSubArray = strSubTemp.split("=");
		 							if (strSubArray.length >= 2) {
		 								String strTag = strSubArray[0];
		 								String strValue = strSubArray[1];
		 								if(strTag.equals("Act")){
		 									strAct=strValue;
		 								}else if (strTag.equals("PnrID")) {
		 									NetworkService.PnrID = strValue;	
		 								}else if (strTag.equals("Result")) {
		 									strResult = strValue;		
		 								}else if (strTag.equals("Reason")) {
		 									strReason = strValue;
		 								}else if (strTag.equals("FleetList")) {
		 									strFleetList = strValue;
		 								}else if (strTag.equals("Version")) {
		 									strVersion = strValue;
		 								}else if (strTag.equals("MustUpdate")) {
		 									strMustUpdate = strValue;
		 								}else if (strTag.equals("TaxiService")) {
		 									strTaxiService = strValue;
		 								}else if (strTag.equals("SpecialNotice")) {
		 									strSpecialNotice = strValue;
		 								}else if (strTag.equals("ShuttleDestination")) {
		 									strShuttleDestination = strValue;				
		 								}else if (strTag.equals("TaxiBasicFee")) {
		 									strTaxiBasicFee = strValue;
		 								}else if (strTag.equals("TaxiBasicDistance")) {
		 									strTaxiBasicDistance = strValue;
		 								}else if (strTag.equals("TaxiUnitFee")) {
		 									strTaxiUnitFee = strValue;
		 								}else if (strTag.equals("TaxiUnitDistance")) {
		 									strTaxiUnitDistance = strValue;
		 								}else if (strTag.equals("TaxiFeeTopFactor")) {
		 									strTaxiFeeTopFactor = strValue;	
		 								}else if (strTag.equals("TaxiFeeBottomFactor")) {
		 									strTaxiFeeBottomFactor = strValue;
		 								}		 															
		 							}
								}
		 					}
		 				}
		 			}
		 			
		 			// A reply with a different Act goes round the loop again, closing the socket
		 			// and sending the same command anew.
		 			if(strAct.equals(strActKey)){
			 			// MustUpdate=Y takes precedence over Result: the update screen opens and
			 			// nothing from the reply is stored.
			 			if(strMustUpdate.equals("Y")){
			 				handler.post(Update);		 				
			 				NetworkService.Log("mustUpdate",strMustUpdate);
			 				NetworkService.Log("Version",strVersion);
			 				break loop;
			 			}else{
			 				// Result "0" is the only success value. The credentials go into
			 				// NetworkService first, because message 2 makes SavePassword write
			 				// exactly these values.
			 				if(strResult.equals("0")){
			 					NetworkService.CountryCode=strCountryCode;
			 					NetworkService.PhoneNum = strPhoneNum;
			 					NetworkService.PassWord = strPhonePws;	
			 					SaveFleetList(CallTaxi.this,strFleetList);
			 					List<FleetInformation> listFleet=new ArrayList<FleetInformation>();								
		    					for(String strFleet: strFleetList.split("\\|")){									
		    						if(strFleet.trim().length()>0){																				
			    						String[] strFleetArray=strFleet.split("\\`");									    						
		    							if(strFleetArray.length>=3){
		    								String strFleetName=strFleetArray[0];
		    								String strFleetPhone=strFleetArray[1];
		    								String strArea=strFleetArray[2];
		    								FleetInformation newfleet=new FleetInformation(strFleetName,strFleetPhone,strArea);
		    								listFleet.add(newfleet);										
		    							}										
		    						}									
		    					}
		    					// Fleet records use the same '|' and '`' format as LoadFleetList,
		    					// so the saved file and this list parse alike.
		    					NetworkService.listFleet=listFleet;
		    					List<String> listService=new ArrayList<String>();
		    					// Service names and notices are split on '|' and trimmed, with
		    					// blanks dropped, so "A| |B" gives [A, B]. Each item is also
		    					// appended to the list NetworkService held before the new list
		    					// replaces it.
		    					for(String strTemp :strTaxiService.split("\\|")){
		    						strTemp=strTemp.trim();
		    						if(strTemp.length()>0){
		    						listService.add(strTemp);
		    						NetworkService.listTaxiService.add(strTemp);
		    						}
		    					}
		    					NetworkService.listTaxiService=listService;
		    					List<String> listSpecialNotice=new ArrayList<String>();
		    					for(String strTemp :strSpecialNotice.split("\\|")){
		    						strTemp=strTemp.trim();
		    						if(strTemp.length()>0){
		    							listSpecialNotice.add(strTemp);
		    							NetworkService.listSpecialNotice.add(strTemp);
		    						}
		    					}
		    					NetworkService.listSpecialNotice=listSpecialNotice;
		    					NetworkService.listTaxiService=listService;		    					
		    					List<String> listDestination=new ArrayList<String>();		    					
		    					for(String strTemp :strShuttleDestination.split("\\|")){
		    						strTemp=strTemp.trim();
		    						if(strTemp.length()>0){
		    							listDestination.add(strTemp);
		    						}
		    					}		    					
		    					NetworkService.listDestination=listDestination;
		    					// Each fare value is overwritten only when present. A non-numeric
		    					// value makes parseDouble throw, which sends the generic network
		    					// message instead of message 2, with the earlier fields already
		    					// stored.
		    					if(!strTaxiBasicFee.equals("")){
		    						NetworkService.dTaxiBasicFee=Double.parseDouble(strTaxiBasicFee);
		    					}
		    					if(!strTaxiBasicDistance.equals("")){
		    						NetworkService.dTaxiBasicDistance=Double.parseDouble(strTaxiBasicDistance);
		    					}		        				
		    					if(!strTaxiUnitFee.equals("")){
		    						NetworkService.dTaxiUnitFee=Double.parseDouble(strTaxiUnitFee);
		    					}		        				
		    					if(!strTaxiUnitDistance.equals("")){
		    						NetworkService.dTaxiUnitDistance=Double.parseDouble(strTaxiUnitDistance);
		    					}		        				
		    					if(!strTaxiFeeTopFactor.equals("")){
		    						NetworkService.dTaxiFeeTopFactor=Double.parseDouble(strTaxiFeeTopFactor);
		    					}		        				
		    					if(!strTaxiFeeBottomFactor.equals("")){
		    						NetworkService.dTaxiFeeBottomFactor=Double.parseDouble(strTaxiFeeBottomFactor);
		    					}
		    					// Message 2 runs on the main thread, where it saves or deletes the
		    					// credentials and opens Main.
		    					Message m = handler.obtainMessage(2);
		    					handler.sendMessage(m);		    					
		    					break loop;
			 				}else{	
			 					// A rejected login clears NetworkService.PhoneNum and PassWord
			 					// before showing the server's Reason, which may be empty.
			 					NetworkService.PhoneNum = "";
		    					NetworkService.PassWord = "";		    					
		    					Message m = handler.obtainMessage(3);
		    					Bundle bundle=new Bundle();
		    					bundle.putString("Reason",strReason);
		    					m.setData(bundle);			        
		    					handler.sendMessage(m);
		    					break loop;		    					
			 				}			 			
			 			}		 			
		 			}		 			
				}							
	        } catch (Exception e) {
        		// Any exception in the exchange (connect, timeout or parse) closes the socket. The
        		// finally block then sends the generic network message even if closing or logging
        		// throws.
        		try{
        			if(NetworkService.ClientSocket!=null){
        				NetworkService.ClientSocket.close();
        			}            	
        			NetworkService.Log("Exception", e.getMessage());
        		}catch(Exception err){        		
        		}finally{
    				Message m = handler.obtainMessage(3);
    				String Reason="網路傳輸異常，請關開網路功能一次後再試。";
					Bundle bundle=new Bundle();
					bundle.putString("Reason",Reason);
					m.setData(bundle);			        
    				handler.sendMessage(m);        			
    			}
	        } 
			// Reached after success, rejection and exceptions alike, so the dialog from
			// ShowProgress is always dismissed after the result message is queued.
			handler.post(CloseProgress);
	   }
   };
   
   /**
    * Thread that sends one prebuilt command and handles its reply like Connection, but with a
    * single connect try and a result per Act. The command must contain "%Act=<name>", and that
    * name is the Act the reply must carry. It is started by the buttons, SearchPws, ShowOpenCode
    * and handler message 4.
    */
   class PassengerCommand extends Thread{
	   String send="";	   
	   public PassengerCommand(String send){
		   this.send=send;
	   }
	   public void run(){
		   ShowProgress showProgress=new ShowProgress(CallTaxi.this,"請稍候","處理中，請稍候。");
		   handler.post(showProgress);		   		   
		   try {
				Thread.sleep(500);
				String strActKey="";				
				// "%Act=RequestPassword^PnrPhone=9^CountryCode=886$" gives one segment whose first
				// piece, "%Act=RequestPassword", sets strActKey to RequestPassword. The break
				// leaves only the inner loop, and without a %Act tag strActKey stays empty.
				for(String strTemp : send.split("\\$")){					
					for(String strSubTemp: strTemp.split("\\^")){						
						String[] strSubArray=strSubTemp.split("=");
						if(strSubArray.length>=2){							
							String strTag=strSubArray[0];
							String strValue=strSubArray[1];
							if(strTag.equals("%Act")){
								strActKey=strValue;
								break;
							}								
						}							
					}					
				}			
				// 回應的 Act 不符時重新連線送出
				loop:while(true){
				// Unlike Connection there is only one connect try, with a 5 s timeout, and a
				// failure goes straight to the catch and the generic message. A reply with a
				// different Act repeats this block on a new socket.
				if(NetworkService.ClientSocket!=null){					
					NetworkService.ClientSocket.close();				
				}				
				NetworkService.ClientSocket=new Socket();
				NetworkService.ClientSocket.connect(NetworkService.IPPORT, 5000);				
				NetworkService.ClientSocket.getOutputStream().write(send.getBytes());
				NetworkService.ClientSocket.setSoTimeout(10000);					
				String strRead="";				
				ByteArrayBuffer bytebuffer=new ByteArrayBuffer(0);				
				while(true){					
					if(strRead.endsWith("$")){
						NetworkService.Log("Read", strRead);
						break;
					}			
					byte[] newbuff=new byte[1024];						
	 				int iRead=NetworkService.ClientSocket.getInputStream().read(newbuff);
	 				bytebuffer.append(newbuff, 0, iRead);
	 				strRead=new String(bytebuffer.toByteArray(),"UTF-8").trim();
				}				
				NetworkService.ClientSocket.setSoTimeout(0);				
				String strAct="";
				String strResult="";
				String strReason="";
				String strEmail="";
				String strPnrPhone="";
				String strSMSPhoneNo="";
				String strSMSMachinePhoneNo="";
				String strSMSContent="";				
				// Parsing matches Connection's: only pieces inside '^'-separated segments count,
				// and a value is the text between the first and second '='.
				for(String strResponse : strRead.split("\\$")){					
					if(strResponse.indexOf("^")!=-1){
						for(String strSubTemp: strResponse.split("\\^")){
							if(strSubTemp.indexOf("=")!=-1){
								String[] strSubArray=strSubTemp.split("=");
								if(strSubArray.length>=2){									
									String strTag=strSubArray[0];
									String strValue=strSubArray[1];									
									if(strTag.equals("PnrID")){
										NetworkService.PnrID = strValue;
									}else if(strTag.equals("Act")){										
										strAct=strValue;										
									}else if(strTag.equals("Result")){
										strResult=strValue;
									}else if(strTag.equals("Reason")){
										strReason=strValue;
									}else if(strTag.equals("Email")){							    		 
										strEmail=strValue;
									}else if(strTag.equals("PnrPhone")){
										strPnrPhone=strValue;
									}else if(strTag.equals("SMSPhoneNo")){
										strSMSPhoneNo=strValue;
									}else if(strTag.equals("SMSMachinePhoneNo")){
										strSMSMachinePhoneNo=strValue;
									}else if(strTag.equals("SMSContent")){
										strSMSContent=strValue;
									}										
								}								
							}							
						}						
					}					
				}
				NetworkService.Log("Join", strAct);				
				// Only a reply carrying the expected Act is acted on; any other goes round the
				// loop again.
				if(strAct.equals(strActKey)){
					// Register, VerifyOpenCode and RequestPassword all end in message 3. On Result
					// "0" a fixed success text replaces the reason; otherwise the server's Reason
					// is shown as it is, even when empty.
					if(strAct.equals("Register")){
						if(strResult.equals("0")){
							strReason="註冊成功，請按簡訊開通帳號。";
						}
						Message m = handler.obtainMessage(3);
						Bundle bundle=new Bundle();
						bundle.putString("Reason",strReason);
						m.setData(bundle);			        
						handler.sendMessage(m);						
					}else if(strAct.equals("VerifyOpenCode")){
						if(strResult.equals("0")){
							strReason="開通成功，您的帳戶已可使用。";							
						}
						Message m = handler.obtainMessage(3);
						Bundle bundle=new Bundle();
						bundle.putString("Reason",strReason);
						m.setData(bundle);			        
						handler.sendMessage(m);						
					}else if(strAct.equals("RequestPassword")){
						if(strResult.equals("0")){
							if(!strEmail.equals("")){
								strReason="查詢成功，密碼已送至您的信箱:\r\n"+strEmail+"。";								
							}else{
								strReason="查詢成功，密碼已送至您的信箱。";								
							}
						}						
						Message m = handler.obtainMessage(3);
						Bundle bundle=new Bundle();
						bundle.putString("Reason",strReason);
						m.setData(bundle);
						handler.sendMessage(m);						
					}else if(strAct.equals("GiveMeActivateSMSContent")){						
						// Copied into finals so the posted Runnable can read them; the dialog is
						// built through handler.post because it must be built on the main thread.
						final String _strSMSContent=strSMSContent;
						final String _strSMSMachinePhoneNo=strSMSMachinePhoneNo;
						handler.post(new Runnable(){
							@Override
							public void run() {
										AlertDialog.Builder builder=new AlertDialog.Builder(CallTaxi.this);
										builder.setTitle(R.string.notify);										
										builder.setMessage(_strSMSContent);
										builder.setPositiveButton(R.string.Enter,new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which){												
												// Opens an SMS compose screen prefilled with the
												// server's number and text through the
												// vnd.android-dir/mms-sms type; the negative button
												// has no listener and only closes the dialog.
												Intent smsIntent = new Intent(Intent.ACTION_VIEW);
												smsIntent.setType("vnd.android-dir/mms-sms");
												smsIntent.putExtra("address",_strSMSMachinePhoneNo);
												smsIntent.putExtra("sms_body",_strSMSContent);
												startActivity(smsIntent);												
											}										
										});
										builder.setNegativeButton(R.string.Cancel, null); 										
										AlertDialog alert=builder.show();										
										//-----Modifiy Button Style------------------------
										LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f);
										Button bt1 = (Button) alert.findViewById(android.R.id.button1);
										Button bt2 = (Button) alert.findViewById(android.R.id.button2);		
										bt1.setBackgroundResource(R.drawable.viewcorn);
										bt2.setBackgroundResource(R.drawable.viewcorn);		
										lp1.setMargins(5, 0, 5, 10);
										bt1.setLayoutParams(lp1); 
										bt2.setLayoutParams(lp1);
										bt1.setTextSize(20);
										bt2.setTextSize(20);							
							}							
						});
					}else if(strAct.equals("AccountStatus")){
						// Success sends message 5, which calls SendSms directly with no dialog,
						// using the PnrPhone value as text and SMSPhoneNo as destination. A
						// failure with an empty Reason shows nothing.
						if(strResult.equals("0")){
							Message m = handler.obtainMessage(5);							
							Bundle bundle=new Bundle();
							bundle.putString("SMSMessage", strPnrPhone);
							bundle.putString("SMSPhoneNo", strSMSPhoneNo);
							m.setData(bundle);
							handler.sendMessage(m);
						}else{
							if(!strReason.equals("")){
								Message m = handler.obtainMessage(3);
								Bundle bundle=new Bundle();
								bundle.putString("Reason",strReason);
								m.setData(bundle);			        
								handler.sendMessage(m);
							}							
						}						
					}else{
						// Any other Act shows its Reason, or the generic network text when the
						// server gave none.
						Message m = handler.obtainMessage(3);						
						if(strReason.equals("")){
							strReason="網路傳輸異常，請關開網路功能一次後再試。";
						}
						Bundle bundle=new Bundle();
						bundle.putString("Reason",strReason);
						m.setData(bundle);			        
						handler.sendMessage(m);
					}
					// Reached only after a reply with the expected Act, ending the loop.
					break loop;
				}
				}						
	   } catch (Exception e) {
    		try{
    			if(NetworkService.ClientSocket!=null){
    				NetworkService.ClientSocket.close();
    			}            	
    			NetworkService.Log("Exception", e.getMessage());
    		}catch(Exception err){        		
    		}finally{
    			Message m = handler.obtainMessage(3);
				String Reason="網路傳輸異常，請關開網路功能一次後再試。";
				Bundle bundle=new Bundle();
				bundle.putString("Reason",Reason);
				m.setData(bundle);			        
				handler.sendMessage(m);        			
			}
        } 
		// As in Connection, the progress dialog is always closed, after any result message is
		// queued.
		handler.post(CloseProgress);		   
   }
   }
   
   /**
    * Posted to the main thread before each request. It dismisses any dialog already in progress,
    * then shows a new one with the given title and message. The back key and taps outside do not
    * close it, so it closes through CloseProgress.
    */
   private class ShowProgress implements Runnable{
	   Context context;
	   String strTitle="";
	   String strMessage="";       
	   ShowProgress(Context context,String strTitle,String strMessage){		
		   this.context=context;		
		   this.strTitle=strTitle;		
		   this.strMessage=strMessage;
	   }
	   
	   public void run() {		
		   try{				
			   if(progress!=null){					
				   if(progress.isShowing()){					
				   		progress.dismiss();				
				   }
			   }			
			   progress=null;		
			   }catch(Exception e){} 
		   
		   synchronized(obj){	            
			   try{		
				   progress=new ProgressDialog(context);               
				   progress.setTitle(strTitle);               
				   progress.setMessage(strMessage);                
				   progress.setOnKeyListener(new DialogInterface.OnKeyListener(){			 		
					   @Override			
					   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					      {		
					      // Returning true consumes a non-repeated back key so the dialog stays;
					      // every other key gets default handling.
					      if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){  		
						      return true;		
					      }			
					      return false;		
					      }        
				   });               
				   progress.setCanceledOnTouchOutside(false);           
				   progress.show();		
			   }catch(Exception e){
		   	   }
           }
	  }
   }	    
   
   /**
    * Dismisses and clears progress under obj; a null or hidden dialog is skipped, and progress
    * always ends up null.
    */
   private Runnable CloseProgress=new Runnable(){
	   @Override
	   public void run(){
		    synchronized(obj){	
		    	try{				
			   		if(progress!=null){					
			   			if(progress.isShowing()){					
			   				progress.dismiss();
			   			}
			   		}			
			   		progress=null;		
			   	}catch(Exception e){} 
		    } 
	   }
   };
      
   /**
    * Puts the first countryArray entry on btnCountry, name as text and code as tag, so "Name,886"
    * gives text Name and tag 886. This gives PnrLogin a tag even when no country was saved, which
    * requires a comma in that entry.
    */
   private void setCountyCode(){	     
   	   String strCountry=NetworkService.countryArray[0];
 	   String[] strArray=strCountry.split(",");
 	   String strCountry1=strArray[0];
 	   String strCountry2=strArray[1];
 	   
 	  btnCountry.setText(strCountry1);
 	  btnCountry.setTag(strCountry2);	       
   }   
   
   /**
    * Called for the DISPLAY_MESSAGE broadcast registered in onCreate. It logs the "message" extra
    * and reads the GCM registration ID into NetworkService.DeviceToken again, so a token obtained
    * after startup goes into the next login command.
    */
   private BroadcastReceiver mHandleMessageReceiver =
           new BroadcastReceiver() {			
		    @Override
		    public void onReceive(Context context, Intent intent) {
			        String newMessage = intent.getExtras().getString("message");			        
			        NetworkService.Log("Receive", newMessage);			        
			        NetworkService.DeviceToken = GCMRegistrar.getRegistrationId(CallTaxi.this);
			        NetworkService.Log("regId", NetworkService.DeviceToken);				       
		      }
   };
   
   //發送開通簡訊後的廣播事件
   private BroadcastReceiver Smsreceiver=new BroadcastReceiver(){        
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   String strAction=intent.getAction();		
	   		if(strAction.equals(SMS_SEND)){    
	   			// Result code of each SMS sent by SendSms: RESULT_OK shows the success notice and
	   			// every other code shows the failure notice, both through ShowNotice and message
	   			// 3.
	   			int ResultCode=getResultCode();    
	   			switch(ResultCode){        
	   				case RESULT_OK:           
	   					ShowNotice("開通簡訊發送成功");
		   			break;        
		   			default:        
		   				ShowNotice("開通簡訊發送失敗");
		   			break;						      
		   			}				   		
	   		}	   		
	   	}   	
	   };   	   
}
