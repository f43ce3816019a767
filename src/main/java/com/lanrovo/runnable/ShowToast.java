/*
 * Shows the given text as a long toast when run, so it should be posted to a thread with a Looper,
 * such as the UI thread.
 */
package com.lanrovo.runnable;

import android.content.Context;
import android.widget.Toast;

public class ShowToast implements Runnable {
	Context context;
	String strText = "";
	
	public ShowToast(Context context, String strText){
		this.context = context;
		this.strText = strText;
	}
	
	@Override
	public void run() {
			Toast.makeText(context, strText, Toast.LENGTH_LONG).show();
	}
	
}
