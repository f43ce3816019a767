/*
 * Binds each FleetInformation to a recycled row showing name, phone and service area, with a call
 * button that closes the hosting activity and dials the fleet's number. Child views are looked up
 * once per new row and cached in a FleetView tag, so reused rows skip the lookups.
 */
package com.lanrovo.fleet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.List;

public class FleetAdapter extends ArrayAdapter<FleetInformation> {
	Activity context;
	private LayoutInflater inflater;

	public FleetAdapter(Activity context, List<FleetInformation> fleetls) {
		super(context, R.layout.fleetsample, fleetls);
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
		
		// Selected state is what a marquee-ellipsized TextView needs before it scrolls its
		// overflowing text.
		txtFleetName.setSelected(true);
		txtFleetPhone.setSelected(true);
		txtFleetArea.setSelected(true);
		
		
		// Enabled state, visibility and listener are set in both branches because a recycled row
		// may still carry the previous item's settings; INVISIBLE keeps the button's space in the
		// layout.
		if(fleetinfo.getPhone().equals(""))
		{
			btnFleetCall.setEnabled(false);
			btnFleetCall.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnFleetCall.setEnabled(true);
			btnFleetCall.setVisibility(View.VISIBLE);
			btnFleetCall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					// finish() only schedules the close, so this Activity can still start the
					// ACTION_CALL intent right after it.
					context.finish();
					Uri uri = Uri.parse("tel:" + fleetinfo.getPhone());
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					context.startActivity(intent);
				}
			});
		}

		return convertView;
	}
}
