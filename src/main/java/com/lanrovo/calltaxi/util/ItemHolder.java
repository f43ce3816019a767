/*
 * Adds nothing to ServiceView; the constructor passes the text view and check box straight to it.
 */
package com.lanrovo.calltaxi.util;

import android.widget.CheckBox;
import android.widget.TextView;

import com.lanrovo.obj.ServiceView;

/** ServiceListAdapter 每一列的文字與勾選框 */
public class ItemHolder extends ServiceView {
	public ItemHolder(TextView text, CheckBox checkBox) {
		super(text, checkBox);
	}
}
