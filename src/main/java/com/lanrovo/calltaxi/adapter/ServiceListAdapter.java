/*
 * Shows selectable items with ServiceAdapter's rows, passing the SelectableItem list through an
 * unchecked cast to ServiceObj. Each row's ServiceView tag is swapped for a CheckItemHolder with
 * the same text view and check box.
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanrovo.adapter.ServiceAdapter;
import com.lanrovo.calltaxi.util.CheckItemHolder;
import com.lanrovo.calltaxi.util.SelectableItem;
import com.lanrovo.obj.ServiceObj;
import com.lanrovo.obj.ServiceView;

import java.util.List;

/** 可勾選項目的清單; 每列的 tag 為 CheckItemHolder (也是 ItemHolder), 勾選框的 tag 為項目 */
public class ServiceListAdapter extends ServiceAdapter {
	@SuppressWarnings("unchecked")
	public ServiceListAdapter(Context context, List<? extends SelectableItem> items) {
		super(context, (List<ServiceObj>) (List<?>) items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ServiceView holder = (ServiceView) view.getTag();
		// Only the first bind swaps the tag; a recycled view that already holds a CheckItemHolder
		// keeps it.
		if (!(holder instanceof CheckItemHolder)) {
			view.setTag(new CheckItemHolder(holder.getTextView(), holder.getCheckBox()));
		}
		return view;
	}
}
