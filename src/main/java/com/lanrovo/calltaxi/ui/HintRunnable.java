/*
 * Shows the message as a Toast each time it runs; duration starts as Toast.LENGTH_LONG and may be
 * changed before running.
 */
package com.lanrovo.calltaxi.ui;

import android.content.Context;
import android.widget.Toast;

/** 以 Toast 顯示提示; duration 0 短, 1 長 */
public class HintRunnable implements Runnable {
	public int duration = Toast.LENGTH_LONG;
	public int mode = 0;
	Context context;
	String message;

	public HintRunnable(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(context, message, duration).show();
	}
}
