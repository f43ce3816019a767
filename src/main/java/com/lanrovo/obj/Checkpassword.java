/*
 * On each change, strips everything but ASCII letters and digits from the watched field, moves the
 * cursor to the end and shows a short Toast.
 */
package com.lanrovo.obj;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

public class Checkpassword extends EditCode
{
	public Checkpassword(Context context, EditText editText)
	{
		super(context, editText);
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(editText!=null)
		{
			String strPassword = editText.getText().toString();
			// 密碼只保留英文字母與數字
			String strCheck = strPassword.replaceAll("[^A-Za-z0-9]", "");
			
			if(!strCheck.equals(strPassword))
			{
				// setText calls onTextChanged again, but the text is clean by then, so the check
				// stops there.
				editText.setText(strCheck);
				editText.setSelection( editText.getText().length());
				Toast.makeText(context, "密碼只能輸入英文字母或數字。", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
