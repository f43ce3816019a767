/*
 * Adds nothing to ObjEnable; the constructor passes the view straight through.
 */
package com.lanrovo.calltaxi.util;

import android.view.View;

import com.lanrovo.runnable.ObjEnable;

/** 防止連續點擊: 按下後 300 毫秒內不可再按 */
public class ClickLogTask extends ObjEnable {
	public ClickLogTask(View v) {
		super(v);
	}
}
