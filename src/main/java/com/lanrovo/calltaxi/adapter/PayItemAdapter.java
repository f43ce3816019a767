/*
 * Shows each payment record as one line per non-empty field, labelled and ordered by FIELDS; rows
 * accept clicks only after setClickable(true).
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** 付款記錄 (RecordList) 的清單, 每列列出記錄的欄位; 可點選時 (公司付款) 點選的列可補填地址與事由 */
public class PayItemAdapter extends ArrayAdapter<Bundle> {
	public List<Bundle> items;
	/**
	 * Pairs of Bundle key and Chinese label; their order sets the order of lines within a row.
	 */
	static final String[][] FIELDS = {{"PayTime", "時間"}, {"Fleet", "車隊"}, {"CallNo", "隊編"}, {"Amount", "金額"}, {"PayReason", "事由"},
			{"CombineAddress", "上車地點"}, {"Destination", "目的地"}, {"PayConfirmNo", "付款代碼"}};
	boolean clickable = false;

	public PayItemAdapter(Context context, List<Bundle> items) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.items = items;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	@Override
	public boolean isEnabled(int position) {
		return clickable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		String text = "";
		for (String[] field : FIELDS) {
			// Reads the public items field rather than getItem. For PayTime "10:00" and Amount
			// "200", with every other field empty, the row reads "時間:10:00\n金額:200".
			String value = items.get(position).getString(field[0], "");
			if (!value.equals("")) {
				text += (text.equals("") ? "" : "\n") + field[1] + ":" + value;
			}
		}
		view.setText(text);
		return view;
	}
}
