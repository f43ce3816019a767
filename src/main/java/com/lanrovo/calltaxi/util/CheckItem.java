package com.lanrovo.calltaxi.util;

/** 可勾選的項目 (與 SelectableItem 相同) */
public class CheckItem extends SelectableItem {
	public CheckItem(String text) {
		super(text);
	}
}
