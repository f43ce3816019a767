/*
 * Renders each Bundle in a list as a row of four labelled text fields, read from the Fleet,
 * CallNo, VehicleID and ReasonType keys. The row's LinearLayout is stored as the view tag, so a
 * recycled row skips that lookup, and a missing key shows as an empty value after its label.
 */
package com.lanrovo.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.List;

public class BlackTaxiAdapter extends ArrayAdapter<Bundle>
{
	private LayoutInflater inflater = null;
	/**
	 * This is the same list handed to the ArrayAdapter superclass; getView reads rows from it
	 * directly by position.
	 */
	List<Bundle> list = null;
	
	public BlackTaxiAdapter(Context context, List<Bundle> objects) 
	{
		super(context, R.layout.blacktaxilayout, objects);
		inflater = LayoutInflater.from(context);
		this.list = objects;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		LinearLayout BlackTaxiLinearlayout = null; 
		
		// Only a fresh inflate runs findViewById for the container, and a recycled row gets it
		// back from the tag set here, so the tag must always hold that LinearLayout.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.blacktaxilayout, null);
			BlackTaxiLinearlayout = (LinearLayout)convertView.findViewById(R.id.BlackTaxiLinearlayout);
			convertView.setTag(BlackTaxiLinearlayout);
		}
		else
		{
			BlackTaxiLinearlayout = (LinearLayout)convertView.getTag();
		}
		
		TextView txtBlackTaxiFleet = (TextView)BlackTaxiLinearlayout.findViewById(R.id.txtBlackTaxiFleet);
		TextView txtBlackTaxiCallNo = (TextView)BlackTaxiLinearlayout.findViewById(R.id.txtBlackTaxiCallNo);
		TextView txtBlackTaxiVehicleID = (TextView)BlackTaxiLinearlayout.findViewById(R.id.txtBlackTaxiVehicleID);
		TextView txtBlackTaxiReasonType = (TextView)BlackTaxiLinearlayout.findViewById(R.id.txtBlackTaxiReasonType);
		
		String strFleet = "";
		String strCallNo = "";
		String strVehicleID = "";
		String strReasonType = "";
		
		// Each key is read only if it is present. Without the guard, getString returns null for a
		// missing key, and concatenation would print the literal null after the label.
		Bundle bundle = list.get(position);
		
		if(bundle.containsKey("Fleet"))
		{
			strFleet = bundle.getString("Fleet");
		}
		
		if(bundle.containsKey("CallNo"))
		{
			strCallNo = bundle.getString("CallNo");
		}
		if(bundle.containsKey("VehicleID"))
		{
			strVehicleID = bundle.getString("VehicleID");
		}
		
		if(bundle.containsKey("ReasonType"))
		{
			strReasonType = bundle.getString("ReasonType");
		}
		
		txtBlackTaxiFleet.setText("車隊:" + strFleet);
		txtBlackTaxiCallNo.setText("呼號:" + strCallNo);
		txtBlackTaxiVehicleID.setText("車牌:" + strVehicleID);
		txtBlackTaxiReasonType.setText("原因:" + strReasonType);
		
		return convertView;
	}

}
