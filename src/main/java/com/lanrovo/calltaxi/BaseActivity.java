/*
 * Base activity that keeps the screen on or lets it sleep in response to package-scoped
 * broadcasts, and offers helpers for a resized banner ad, country picking, exact decimal division
 * and a fading exit. onCreate builds the action names, registers the screen receiver and
 * broadcasts Add or Clear according to NetworkService.isSleep, so every registered subclass
 * switches together. LoadAD must run before getADDrawable, since it sets the display metrics that
 * sizing reads. When asked, LoadAD also registers a second receiver that swaps the banner whenever
 * NetworkService announces a new ad. onDestroy unregisters whichever receivers are held.
 */
package com.lanrovo.calltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanrovo.runnable.ObjEnable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity{
	/**
	 * Static action suffixes; onCreate prefixes them with the package name, so after the first
	 * activity they hold full action strings shared by all subclasses.
	 */
	public static String strAdd=".Add";
	public static String strClear=".Clear";
	ImageView imgAD=null;
	/**
	 * Tracks whether FLAG_KEEP_SCREEN_ON is currently set, so repeated Add or Clear broadcasts do
	 * not touch the window again.
	 */
	boolean blnAdd=false;
	/**
	 * Lock that serializes banner updates between the initial load and the ad receiver.
	 */
	Object obj=new Object();
	DisplayMetrics dm=null;
	
	BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String strAction=intent.getAction();
            
            if(strAction.equals(strAdd)){
	            if(blnAdd==false){
	            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	            	blnAdd=true;
	            }
            }
            else if(strAction.equals(strClear)){
	            if(blnAdd==true){
		        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        	blnAdd=false;
	            }
            }
            
        }
    };
    private BroadcastReceiver adreceiver=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String strPackageName=this.getPackageName();
		// The indexOf check keeps the prefix from being added twice, since the fields are static
		// and each later onCreate runs this again; for package com.x the Add action becomes
		// com.x.Add.
		if(strAdd.indexOf(strPackageName) ==-1){
			strAdd=strPackageName+strAdd;
		}
		if(strClear.indexOf(strPackageName) ==-1){
			strClear=strPackageName+strClear;
		}
		IntentFilter filter1=new IntentFilter();
        filter1.addAction(strAdd);
        filter1.addAction(strClear);
        registerReceiver(receiver, filter1);
        
        // The broadcast reaches this activity's just-registered receiver and any other registered
        // subclass, syncing the keep-screen-on flag with NetworkService.isSleep.
        Intent ii1=new Intent();
        if(NetworkService.isSleep){
        	ii1.setAction(strAdd);
        }
        else{
        	ii1.setAction(strClear);
        	
        }
        sendBroadcast(ii1);
	}
	/**
	 * Converting through Double.toString makes each BigDecimal start from the short decimal form
	 * of the double, and the quotient rounds half up at the given scale: div(2, 3, 2) returns 0.67
	 * and div(10, 4, 0) returns 3, since 2.5 rounds up. A zero divisor makes BigDecimal.divide
	 * throw ArithmeticException; a negative scale is rejected first.
	 */
	public double div(double v1,double v2,int scale){ 
		if(scale<0){ 
			throw new IllegalArgumentException( 
			"The scale must be a positive integer or zero"); 
		} 
		BigDecimal b1 = new BigDecimal(Double.toString(v1)); 
		BigDecimal b2 = new BigDecimal(Double.toString(v2)); 
		
		return b1.divide(b2, scale,BigDecimal.ROUND_HALF_UP).doubleValue(); 
	} 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling each field after unregistering keeps a second pass from unregistering it again;
		// adreceiver is set only when LoadAD ran with true.
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		receiver=null;
		
		if(adreceiver!=null){
			unregisterReceiver(adreceiver);
		}
		adreceiver = null;
		
		blnAdd=false;
	}
	
	/**
	 * 載入廣告
	 */
	public void LoadAD(){
		// Delegates with blnReceiver true, so the banner also follows later ad broadcasts.
		LoadAD(true);
	}
	/**
	 * 載入廣告
	 * @param blnReceiver
	 */
	public void LoadAD(boolean blnReceiver){
		// Display metrics are captured here and read later by getADDrawable, including from the ad
		// receiver, so this must run before any banner resizing.
		dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		imgAD = (ImageView)findViewById(R.id.imgAD); 
		
	    // The bundled logo is shown first, scaled to the banner size, until an ad from
	    // NetworkService replaces it.
	    Drawable ADdrawable = getResources().getDrawable(R.drawable.logo);
	    ADdrawable=getADDrawable(ADdrawable);
	    
	    imgAD.setBackgroundDrawable(ADdrawable);
	    
		if(blnReceiver){
			adreceiver=new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context,Intent intent)
		        {
		            String strAction=intent.getAction();
		            
		            // On each ad broadcast, the banner is rebuilt from NetworkService.srcdrawable
		            // and its click handler is cleared, so a new ad with an empty srcPatch leaves
		            // the banner unclickable.
		            if(strAction.equals(NetworkService.ADbroadcast)){
			            synchronized(obj){
				            try {
					            Drawable ADdrawable = getADDrawable(NetworkService.srcdrawable);
					            imgAD.setBackgroundDrawable(ADdrawable);
					            
					            imgAD.setOnClickListener(null);
					            // With a non-empty srcPatch, a click starts an ObjEnable on the
					            // banner view and opens MyWeb with srcPatch as the uri extra,
					            // closing activities above an existing MyWeb in the task.
					            if(!NetworkService.srcPatch.equals("")){
					            	imgAD.setOnClickListener(new View.OnClickListener() {
						    			
						    			public void onClick(View arg0) {
						    				ObjEnable oe=new ObjEnable(arg0);
						    				oe.start();
						    				Intent intentWeb=new Intent(); 
					                        intentWeb.setClass(BaseActivity.this.getBaseContext(), 
					                        					MyWeb.class); 
					                //為Web的Activity清除而外的Activity 
					                        intentWeb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					                        Bundle bu=new Bundle(); 
					                        bu.putString("uri", NetworkService.srcPatch);
					                        intentWeb.putExtras(bu); 

					                        //啟動WEB頁面 
					                        startActivity(intentWeb); 
						    			}
						    		});
					            }
				            	
				            }
				            catch (Exception ex) {
				    		}
				            
			            }
		            }
	            
		        }
		    };
		    
		    // If an ad drawable already exists when this activity loads, it is applied at once
		    // instead of waiting for the next broadcast.
		    if(NetworkService.srcdrawable!=null){
                synchronized(obj){
		            Drawable drawable = getADDrawable(NetworkService.srcdrawable);
		            imgAD.setBackgroundDrawable(drawable);
		            imgAD.setOnClickListener(null);
		            if(!NetworkService.srcPatch.equals("")){
		            	imgAD.setOnClickListener(new View.OnClickListener() {
			    			
			    			public void onClick(View arg0) {
			    				ObjEnable oe=new ObjEnable(arg0);
			    				oe.start();
			    				Intent intentWeb=new Intent(); 
		                        intentWeb.setClass(BaseActivity.this.getBaseContext(), 
		                        					MyWeb.class); 
		                //為Web的Activity清除而外的Activity 
		                        intentWeb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                        Bundle bu=new Bundle(); 
		                        bu.putString("uri", NetworkService.srcPatch);
		                        intentWeb.putExtras(bu); 

		                        //啟動WEB頁面 
		                        startActivity(intentWeb); 
			    			}
			    		});
		            }
	            }
            }
		    
		    // The receiver kept in adreceiver is unregistered in onDestroy.
		    registerReceiver(adreceiver, new IntentFilter(NetworkService.ADbroadcast)); 
		}
	}
	
	/**
	 * Closes the activity with a fade in and out in place of the default transition;
	 * overridePendingTransition follows finish so it applies to this exit.
	 */
	protected void exit() {
		finish();
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}
	
		
	AlertDialog alertSelect=null;
	/**
	 * 選擇國家
	 * @param context
	 */
	public void SelectCountry(final Context context,final Button btn){
		// Any dialog still showing from an earlier call is dismissed before a new one replaces it.
		if(alertSelect!=null){
			if(alertSelect.isShowing()){
				alertSelect.dismiss();
				alertSelect=null;
			}
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("請選擇國家");
	    
	    String[] countryArray=NetworkService.countryArray;
	    String strCounty="";
		String strCode="";
		final List<String> countyNames=new ArrayList<String>();
		final List<String> codeNames=new ArrayList<String>();
		// Each countryArray entry is split at commas into a display name and a code; empty entries
		// and ones without a comma are skipped, so the two lists stay index-aligned. Example:
		// "A,01" adds A to the names and 01 to the codes.
		for(String str:countryArray){
			if(!str.equals("") && str.indexOf(",")!=-1){
				String[] strArray=str.split(",");
				strCounty=strArray[0];
				strCode=strArray[1];				
				countyNames.add(strCounty);
				codeNames.add(strCode);
				
			}
			
		}
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_dropdown_item_1line,countyNames);
	    builder.setAdapter(adapter,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The chosen name becomes the button text and its code the button tag.
            	btn.setText(countyNames.get(which));
            	btn.setTag(codeNames.get(which));
            }
         });

        builder.setNegativeButton("取消",null);
        alertSelect=builder.show();
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(   
        		LinearLayout.LayoutParams.FILL_PARENT, 
        		LinearLayout.LayoutParams.WRAP_CONTENT); 

        // The negative button exists only after show, so its styling is applied here; button2 is
        // the dialog's negative button.
        Button bt2=(Button)alertSelect.findViewById(android.R.id.button2);    
        bt2.setBackgroundResource(R.drawable.viewcorn);
        lp1.setMargins(5, 0, 5, 10);
        bt2.setLayoutParams(lp1);
        bt2.setTextSize(20);
	}
	
	
	private Drawable getADDrawable(Drawable ADdrawable){
		int width=dm.widthPixels;
	    
	    // Height keeps a fixed 1138:345 ratio to the screen width: on a 1080-pixel-wide screen it
	    // is (1080/1138.0)*345 = 327.4, truncated to 327.
	    int height=(int)((width/1138.0)*345);
	    
	    Drawable drawable=getResizeDrawable(ADdrawable,  width, height);
	    
	    NetworkService.Log("Size",""+drawable.getIntrinsicWidth()+","+drawable.getIntrinsicHeight());
	    return drawable;
	    
	}
	
     public Drawable getResizeDrawable(Drawable drawable, int width,
             int height) {
         // The drawable must be a BitmapDrawable or this cast throws ClassCastException; the
         // bitmap is scaled with filtering into a new drawable, leaving the source drawable
         // unchanged.
         Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
         Drawable newDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, width, height, true));
         return newDrawable;

 }

}
