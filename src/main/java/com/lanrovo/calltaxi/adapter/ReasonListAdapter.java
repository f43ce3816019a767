/*
 * Lists company payment reasons, both icons acting on the hosting CompanyPayReasonActivity. The
 * edit icon calls showReasonDialog with the row's position and text; the delete icon calls
 * confirmDelete with its position.
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.activity.CompanyPayReasonActivity;

import java.util.List;

/** 公司付款事由的清單; 每列可修改或刪除該事由 */
public class ReasonListAdapter extends ArrayAdapter<String> {
	public ReasonListAdapter(Context context, List<String> reasons) {
		super(context, R.layout.pay_reason_item, reasons);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; its listeners are replaced below, so they carry this row's
		// position and text.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.pay_reason_item, parent, false);
		final String reason = getItem(position);
		// The context must be a CompanyPayReasonActivity, else this cast throws.
		final CompanyPayReasonActivity activity = (CompanyPayReasonActivity) getContext();
		((TextView) view.findViewById(R.id.txtPayReasonItem)).setText(reason);
		view.findViewById(R.id.imgPayReasonEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showReasonDialog(position, reason);
			}
		});
		view.findViewById(R.id.imgPayReasonDel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.confirmDelete(position);
			}
		});
		return view;
	}
}
