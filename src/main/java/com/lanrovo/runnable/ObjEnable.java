/*
 * Blocks clicks on a view for about 300 ms after the thread starts, then restores them on the
 * thread that built it.
 */
package com.lanrovo.runnable;

import android.os.Handler;
import android.view.View;

public class ObjEnable extends Thread {
	Handler handler = null;
	View v = null;
	
	public ObjEnable(View v){
		// Binds to the constructing thread's Looper, which must exist; the re-enable step runs
		// there.
		handler = new Handler();
		this.v = v;
		
		if(this.v!=null) this.v.setClickable(false);
	}
	
	@Override
	public void run() {
		try{
			Thread.sleep(300);
		}catch(Exception e){}

		handler.post(new Runnable(){
			@Override
			public void run(){
				if(v!=null){
					try{
						v.setClickable(true);						
					}catch(Exception e){}
				}
			}
		});
	}
}
