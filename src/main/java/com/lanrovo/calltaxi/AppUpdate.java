/*
 * Full-screen prompt that either opens the app's store listing or dismisses itself; in both cases,
 * and on a first Back press, it finishes and posts empty message 0 to CallTaxi.handler after 200
 * ms.
 */
package com.lanrovo.calltaxi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppUpdate extends BaseActivity{
	Button btnUpdateEnter=null;
	Button btnUpdateCancel=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appupdatelayout);
        
        btnUpdateEnter=(Button)findViewById(R.id.btnUpdateEnter);
        btnUpdateCancel=(Button)findViewById(R.id.btnUpdateCancel);
        
        btnUpdateEnter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+getPackageName()));
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
					return;
				}
				
				// Finishing and notifying happen only when CallTaxi.handler exists; with a null
				// handler, neither button leaves the screen.
				if(CallTaxi.handler!=null){
					finish();
					CallTaxi.handler.sendEmptyMessageDelayed(0, 200);
				}
			}
		});
        
        btnUpdateCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(CallTaxi.handler!=null){
					finish();
					CallTaxi.handler.sendEmptyMessageDelayed(0, 200);
				}
			}
		});
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // A repeat count of 0 limits this to the first key event of a press, so holding Back posts
	    // the message only once.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && CallTaxi.handler!=null){
			finish();
			CallTaxi.handler.sendEmptyMessageDelayed(0, 200);
	    }
	    return super.onKeyDown(keyCode, event);
    }
}
