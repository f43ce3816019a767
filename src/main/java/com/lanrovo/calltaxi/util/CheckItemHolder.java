/*
 * Adds nothing to ItemHolder; ServiceListAdapter tags its rows with this type.
 */
package com.lanrovo.calltaxi.util;

import android.widget.CheckBox;
import android.widget.TextView;

/** ServiceListAdapter 每一列的文字與勾選框 (與 ItemHolder 相同) */
public class CheckItemHolder extends ItemHolder {
	public CheckItemHolder(TextView text, CheckBox checkBox) {
		super(text, checkBox);
	}
}
