/*
 * Shows running orders with JobsAdapter's rows; tapping a row starts CarLocationActivity with that
 * order's JobID and AppointDT as extras.
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanrovo.adapter.JobsAdapter;
import com.lanrovo.calltaxi.activity.CarLocationActivity;

import java.util.List;

/** 進行中的訂單; 點選一列即開啟該訂單的車輛追蹤 (可在追蹤畫面取消叫車) */
public class JobListAdapter extends JobsAdapter {
	public JobListAdapter(Context context, List<Bundle> jobs) {
		super(context, jobs);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Captured at bind time, so the click opens the order this row shows now; keys missing
		// from the Bundle are sent as empty strings.
		final Bundle job = getItem(position);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CarLocationActivity.class);
				intent.putExtra("JobID", job.getString("JobID", ""));
				intent.putExtra("AppointDT", job.getString("AppointDT", ""));
				getContext().startActivity(intent);
			}
		});
		return view;
	}
}
