/*
 * Adds nothing to AddrMemoWatcher, so it filters input exactly as that class does.
 */
package com.lanrovo.calltaxi.util;

import android.content.Context;
import android.widget.EditText;

/** 輸入時去除通訊協定的分隔符號 (與 AddrMemoWatcher 相同) */
public class InputTextWatcher extends AddrMemoWatcher {
	public InputTextWatcher(Context context, EditText editText) {
		super(context, editText);
	}
}
