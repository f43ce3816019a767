/*
 * Adds nothing to EditCode; the constructor hands the context and the watched field straight to
 * it.
 */
package com.lanrovo.calltaxi.util;

import android.content.Context;
import android.widget.EditText;

import com.lanrovo.obj.EditCode;

/** 輸入時去除通訊協定的分隔符號 */
public class AddrMemoWatcher extends EditCode {
	public AddrMemoWatcher(Context context, EditText editText) {
		super(context, editText);
	}
}
