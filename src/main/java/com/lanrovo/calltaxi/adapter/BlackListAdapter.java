/*
 * Shows blacklist rows with BlackTaxiAdapter's layout; tapping a row sends RemoveMyBlackList with
 * that row's ID through the hosting BlackTaxiActivity.
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanrovo.adapter.BlackTaxiAdapter;
import com.lanrovo.calltaxi.activity.BlackTaxiActivity;

import java.util.List;

/** 黑名單的清單; 點選一列即刪除該筆黑名單 */
public class BlackListAdapter extends BlackTaxiAdapter {
	public BlackListAdapter(Context context, List<Bundle> items) {
		super(context, items);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Set again on each bind, so a recycled view removes the row it now shows. A context that
		// is not a BlackTaxiActivity throws ClassCastException on click.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BlackTaxiActivity) getContext()).sendRequest("%Act=RemoveMyBlackList^ID=" + getItem(position).getString("ID") + "$",
						"請稍後", "正在刪除...");
			}
		});
		return view;
	}
}
