/*
 * Removes forbidden strings from an EditText while the user types. As a TextWatcher, onTextChanged
 * reads the whole field and strips every entry of NetworkService.useCodeArray that it contains. It
 * then writes the cleaned text back, moves the cursor to the end and shows a toast listing the
 * removed symbols.
 */
package com.lanrovo.obj;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrovo.calltaxi.NetworkService;

public class EditCode implements TextWatcher
{
	EditText editText = null;
	Context context;

	public EditCode(Context context, EditText editText)
	{
		this.editText = editText;
		this.context = context;
	}
	
	public void afterTextChanged(Editable s)
	{}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{}
	
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(editText!=null)
		{
			String strPnrAddMemo = editText.getText().toString();
			String strUsed="";
			boolean blnHas = false;
			// 替換掉無用的文字
			for(String str:NetworkService.useCodeArray)
			{
				if( strPnrAddMemo.indexOf(str)!=-1 )
				{
					// The backslash prefix makes a single regex metacharacter such as "^" match
					// literally.
					strPnrAddMemo = strPnrAddMemo.replaceAll("\\"+str, "");
					strUsed+=str+" ";
					blnHas = true;
				}
			}
			
			if(blnHas)
			{
				// setText fires onTextChanged again; that second pass finds nothing to remove, so
				// it stops there.
				editText.setText(strPnrAddMemo);
				editText.setSelection( editText.getText().length());
				Toast.makeText(context, "輸入內容不得包含有"+strUsed+"符號。", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
