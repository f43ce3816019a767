/*
 * Lists FleetInformation entries, and each row shows a name, phone, service area and a call
 * button. One adapter-wide flag, set through SetCall, decides whether the phone text and the
 * button appear. When the flag is on and an entry has a phone number, tapping the button closes
 * the hosting Activity and places a call to that number.
 */
package com.lanrovo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.obj.FleetInformation;

import java.util.List;

public class FleetAdapter extends ArrayAdapter<FleetInformation> 
{
	
	private LayoutInflater inflater;
	Activity activity;
	/**
	 * Defaults to false, so until SetCall(true) is invoked every row hides its phone line and call
	 * button. A change only affects rows as they are next bound.
	 */
	boolean blnCall = false;
	
	public FleetAdapter(Activity activity, List<FleetInformation> objects) {
		super(activity, R.layout.fleetlayout, objects);
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}
	
	public void SetCall(boolean isCall)
	{
		this.blnCall = isCall;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		LinearLayout fleetLinearLayout = null; 
		
		final FleetInformation fleetinfo = getItem(position);
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.fleetlayout, null);
			fleetLinearLayout = (LinearLayout)convertView.findViewById(R.id.fleetLinearLayout);
			convertView.setTag(fleetLinearLayout);
		}	
		else
		{
			fleetLinearLayout = (LinearLayout)convertView.getTag();
		}
		
		TextView txtFleetName = (TextView)fleetLinearLayout.findViewById(R.id.txtFleetName);
		TextView txtFleetPhone = (TextView)fleetLinearLayout.findViewById(R.id.txtFleetPhone);
		TextView txtFleetArea = (TextView)fleetLinearLayout.findViewById(R.id.txtFleetArea);
		Button btnFleetCall = (Button)fleetLinearLayout.findViewById(R.id.btnFleetCall);
		
		txtFleetName.setText(fleetinfo.getName());
		txtFleetPhone.setText("車隊電話:" + fleetinfo.getPhone());
		txtFleetArea.setText("服務區域:" + fleetinfo.getServiceArea());
		
		// A TextView runs marquee scrolling only while it is selected, so this lets long text
		// scroll if the layout uses marquee ellipsizing.
		txtFleetName.setSelected(true);
		txtFleetPhone.setSelected(true);
		txtFleetArea.setSelected(true);
		
		if(!blnCall)
		{
			txtFleetPhone.setVisibility(View.GONE);
			btnFleetCall.setVisibility(View.GONE);
		}
		
		// Runs after the blnCall check and overrides the button's visibility. An empty phone
		// leaves a disabled, invisible button that still takes up space. Otherwise the button is
		// shown only when blnCall is true. getPhone must not return null here.
		if(fleetinfo.getPhone().equals(""))
		{
			btnFleetCall.setEnabled(false);
			btnFleetCall.setVisibility(View.INVISIBLE);
		}else
		{
			btnFleetCall.setEnabled(true);
			btnFleetCall.setVisibility(blnCall ? View.VISIBLE : View.GONE);
			btnFleetCall.setOnClickListener(new Button.OnClickListener()
			{
	
				@Override
				public void onClick(View v) {
					
					// The Activity finishes before the call intent starts. ACTION_CALL dials at
					// once instead of opening the dialer, and it needs the CALL_PHONE permission.
					activity.finish();
					
					Uri uri = Uri.parse("tel:" + fleetinfo.getPhone());
					Intent intentPhone = new Intent(Intent.ACTION_CALL, uri);
					activity.startActivity(intentPhone);
				}
				
			});
		}
		
		return convertView;
	}
}
