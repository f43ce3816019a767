/*
 * Renders fleets in the same row layout as the call list but for selection only: the phone line
 * and call button are removed, leaving name and service area. Rows are recycled through a
 * FleetView tag as in FleetAdapter, and no click handling happens here.
 */
package com.lanrovo.fleet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.List;

public class SelectFleetAdapter extends ArrayAdapter<FleetInformation>{
	Context context;
	LayoutInflater inflater;
	
	public SelectFleetAdapter(Context context,List<FleetInformation> listFleet) {
		super(context, R.layout.fleetsample, listFleet);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final FleetInformation fleetinfo = getItem(position);
		TextView txtFleetName;
		TextView txtFleetPhone;
		TextView txtFleetArea;
		Button btnFleetCall;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fleetsample, null);
			txtFleetName = (TextView) convertView.findViewById(R.id.txtFleetName);
			txtFleetPhone = (TextView) convertView.findViewById(R.id.txtFleetPhone);
			txtFleetArea = (TextView) convertView.findViewById(R.id.txtFleetArea);
			btnFleetCall = (Button) convertView.findViewById(R.id.btnFleetCall);
			convertView.setTag(new FleetView(txtFleetName,txtFleetPhone,txtFleetArea,btnFleetCall));
		} else {
			FleetView fleetview = (FleetView) convertView.getTag();
			txtFleetName = fleetview.getFleetName();
			txtFleetPhone = fleetview.getFleetPhone();
			txtFleetArea = fleetview.getFleetArea();
			btnFleetCall = fleetview.getButton();
		}

		txtFleetName.setText(fleetinfo.getName());
		txtFleetPhone.setText("車隊電話:"+fleetinfo.getPhone());
		txtFleetArea.setText("服務區域:"+fleetinfo.getServiceArea());
		
		txtFleetName.setSelected(true);
		txtFleetPhone.setSelected(true);
		txtFleetArea.setSelected(true);
		
		// A focusable button inside a list row keeps the row itself from receiving item clicks, so
		// the button is made unfocusable as well as disabled.
		btnFleetCall.setFocusable(false);
		btnFleetCall.setEnabled(false);
		// GONE, unlike INVISIBLE, frees the space, so the row collapses to two lines; this is
		// applied on every bind, so recycled rows stay hidden too.
		txtFleetPhone.setVisibility(View.GONE);
		btnFleetCall.setVisibility(View.GONE);

		return convertView;
	}
}
