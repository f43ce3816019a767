/*
 * Adds nothing to Checkpassword, so the watched field keeps only ASCII letters and digits.
 */
package com.lanrovo.calltaxi.common;

import android.content.Context;
import android.widget.EditText;

import com.lanrovo.obj.Checkpassword;

/** 密碼只允許英文字母與數字 */
public class PasswordWatcher extends Checkpassword {
	public PasswordWatcher(Context context, EditText editText) {
		super(context, editText);
	}
}
