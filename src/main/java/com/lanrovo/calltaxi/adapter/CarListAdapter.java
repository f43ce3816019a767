/*
 * Shows nearby cars in the platform's two-line list item. The first line has the fleet, call
 * number and vehicle ID; the second has year and model, distance in metres, minutes away and
 * score.
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** 指定車輛時的附近車輛: 車隊-車號 (車牌), 車型, 距離、所需時間與評分; 點選由畫面處理 */
public class CarListAdapter extends ArrayAdapter<Bundle> {
	public CarListAdapter(Context context, List<Bundle> cars) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, cars);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// A missing key shows as an empty string, so a car with only Fleet "A" and CallNo "12"
		// reads "A-12 ()".
		Bundle car = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(car.getString("Fleet", "") + "-"
				+ car.getString("CallNo", "") + " (" + car.getString("VehicleID", "") + ")");
		((TextView) view.findViewById(android.R.id.text2)).setText(car.getString("ManufactureYear", "")
				+ car.getString("CarModel", "") + "\n約 " + car.getString("Distance", "") + " 公尺,"
				+ car.getString("ExpectMins", "") + " 分鐘  評分:" + car.getString("Score", ""));
		return view;
	}
}
