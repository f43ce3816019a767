/*
 * Pairs the TextView and CheckBox of one service row, set in the constructor and returned by
 * getters.
 */
package com.lanrovo.obj;

import android.widget.CheckBox;
import android.widget.TextView;

public class ServiceView 
{
	TextView txt = null;
	CheckBox chk = null;
	
	public ServiceView(TextView txt,CheckBox chk)
	{
		this.txt = txt;
		this.chk = chk;
	}
	
	public TextView getTextView()
	{
		return txt;
	}
	
	public CheckBox getCheckBox()
	{
		return chk;
	}
}
