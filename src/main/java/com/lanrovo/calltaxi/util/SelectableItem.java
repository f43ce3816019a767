/*
 * Renames the inherited service accessors: its text becomes the name, its check flag becomes
 * checked.
 */
package com.lanrovo.calltaxi.util;

import com.lanrovo.obj.ServiceObj;

/** 可勾選的項目 (服務、特殊需求) */
public class SelectableItem extends ServiceObj {
	public SelectableItem(String text) {
		super(text);
	}

	public String getName() {
		return getService();
	}

	public boolean isChecked() {
		return getIsCheck();
	}

	public void setChecked(boolean checked) {
		SetChk(checked);
	}
}
