/*
 * Lists saved addresses with PlanetArrayAdapterLocal's rows and hides each row's chkLocal box. The
 * AddressItem list is passed through an unchecked cast, which holds because AddressItem extends
 * PlanetLocal.
 */
package com.lanrovo.calltaxi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lanrovo.adapter.PlanetArrayAdapterLocal;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.util.AddressItem;
import com.lanrovo.obj.PlanetLocal;

import java.util.List;

/** 常用地址清單: 每列顯示地址與名稱, 點選由畫面處理 */
public class AddressListAdapter extends PlanetArrayAdapterLocal {
	@SuppressWarnings("unchecked")
	public AddressListAdapter(Activity activity, List<AddressItem> items) {
		super(activity, (List<PlanetLocal>) (List<?>) items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Done on every call, so a recycled row that once showed the box still ends up hidden.
		view.findViewById(R.id.chkLocal).setVisibility(View.GONE);
		return view;
	}
}
