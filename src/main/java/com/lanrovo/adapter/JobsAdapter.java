/*
 * Renders job Bundles as rows showing fleet and vehicle, status, address, and either the
 * reservation time or the expected minutes and distance. A job whose non-empty JobID exists as a
 * key in the private Job SharedPreferences file is highlighted with red-on-yellow status text and
 * a longer hint line. getNoneCheckOrder applies the same preference test to the whole list and
 * returns the first match, so it and getView must agree on that file name and key.
 */
package com.lanrovo.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.List;

public class JobsAdapter extends ArrayAdapter<Bundle>
{
	private LayoutInflater inflater = null;
	List<Bundle> list = null;
	Context context = null;
	
	public JobsAdapter(Context context, List<Bundle> objects) {
		super(context, R.layout.jobslayout, objects);
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = objects;
	}
	
	/**
	 * Scans in list order and returns the first Bundle whose JobID is a key in the Job
	 * preferences. It returns null when nothing matches or the list is empty, and it skips entries
	 * with no JobID key or an empty one. For JobIDs A, B and C where only B is stored, it returns
	 * B's Bundle.
	 */
	public Bundle getNoneCheckOrder()
	{
		Bundle bundle = null;
		SharedPreferences sharepreferences = context.getSharedPreferences("Job", Context.MODE_PRIVATE);
		
		for(Bundle bu: list)
		{
			String JobID = null;
			
			if(!bu.containsKey("JobID")) continue;
				
			JobID = bu.getString("JobID");		
				
			if(!JobID.equals(""))
			{
				if(sharepreferences.contains(JobID))
				{
					bundle = bu;
					break;
				}
			}
		}
		
		return bundle;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout jobLinearLayout = null; 
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.jobslayout, null);
			jobLinearLayout = (LinearLayout)convertView.findViewById(R.id.jobLinearLayout);
			convertView.setTag(jobLinearLayout);
		}	
		else
		{
			jobLinearLayout = (LinearLayout)convertView.getTag();
		}
		
		final TextView txtJobCallno = (TextView)jobLinearLayout.findViewById(R.id.txtJobCallno);
		final TextView txtJobStatus = (TextView)jobLinearLayout.findViewById(R.id.txtJobStatus);
		TextView txtJobAppointTime = (TextView)jobLinearLayout.findViewById(R.id.txtJobAppointTime);
		TextView txtJobAddress = (TextView)jobLinearLayout.findViewById(R.id.txtJobAddress);
		TextView txtJobIndex = (TextView)jobLinearLayout.findViewById(R.id.txtJobIndex);
		
		// Colours are reset on every bind because a recycled row may still have the red text and
		// yellow background set for an earlier highlighted job.
		txtJobCallno.setTextColor(Color.BLACK);
		txtJobStatus.setTextColor(Color.BLACK);
		txtJobStatus.setBackgroundColor(Color.TRANSPARENT);
		txtJobAppointTime.setTextColor(Color.BLACK);
		txtJobAddress.setTextColor(Color.BLACK);
		txtJobIndex.setTextColor(Color.RED);
		
		txtJobCallno.setMaxLines(2);
		txtJobStatus.setMaxLines(2);
		txtJobAppointTime.setMaxLines(2);
		txtJobAddress.setMaxLines(2);
		txtJobIndex.setMaxLines(2);
		
		String strFleet = "";
		String strCallNo = "";
		String strVehicleID = "";
		String strStatus = "";
		String strAddressLat = "";
		String strAddressLon = "";
		String strEndLat = "";
		String strEndLon = "";
		String strIsReserve = "";
		String strAppointDT = "";
		String strCombineAddress = "";
		String strExpectMins = "";
		String strCurrentDistance = "";
		String strJobID = "";
		
		Bundle bundle = list.get(position);
		
		// A null entry renders with every field empty instead of failing.
		if(bundle != null)
		{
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
				strVehicleID = "(" + bundle.getString("VehicleID") + ")";
			}
			
			if(bundle.containsKey("CurrStatus"))
			{
				strStatus = bundle.getString("CurrStatus");
			}
			
			if(bundle.containsKey("Lon"))
			{
				strAddressLon = bundle.getString("Lon");
			}
			
			if(bundle.containsKey("Lat"))
			{
				strAddressLat = bundle.getString("Lat");
			}
			
			if(bundle.containsKey("CurrentLon"))
			{
				strEndLon = bundle.getString("CurrentLon");
			}
			
			if(bundle.containsKey("CurrentLat"))
			{
				strEndLat =  bundle.getString("CurrentLat");
			}
			
			if(bundle.containsKey("IsReserve"))
			{
				strIsReserve = bundle.getString("IsReserve");
			}
			
			if(bundle.containsKey("AppointDT"))
			{
				strAppointDT = bundle.getString("AppointDT");
			}
			
			if(bundle.containsKey("ExpectMins"))
			{
				strExpectMins = bundle.getString("ExpectMins");
			}
			
			if(bundle.containsKey("CombineAddress"))
			{
				strCombineAddress = bundle.getString("CombineAddress");
			}
			
			if(bundle.containsKey("CurrentDistance"))
			{
				strCurrentDistance = bundle.getString("CurrentDistance");
			}
			
			if(bundle.containsKey("JobID"))
			{
				strJobID = bundle.getString("JobID");
			}
		}
		
		// VehicleID was already wrapped in parentheses above, so call number 7 with vehicle X
		// reads 7(X).
		txtJobCallno.setText("車隊:" + strFleet + "    車號:" + strCallNo + strVehicleID);
		
		float[] result = {0};
		//計算距離
		try
		{
			Location.distanceBetween(Double.parseDouble(strAddressLat), Double.parseDouble(strAddressLon), Double.parseDouble(strEndLat), 
					Double.parseDouble(strEndLon), result);
		}catch(Exception ex)
		{
			
		}
		
		// This is an exact, case-sensitive match, so only Yes shows the appointment time. Any
		// other value, including a missing key, shows the expected minutes and distance as given
		// in the Bundle.
		if(strIsReserve.equals("Yes"))
		{
			txtJobAppointTime.setText("預約時間:"+ strAppointDT);
		}else
		{
			txtJobAppointTime.setText("需時:" + strExpectMins + "    距離:" + strCurrentDistance);
		}

		txtJobStatus.setText("狀態:" + strStatus);
		txtJobAddress.setText("地址:" + strCombineAddress);
		
		String strIndex = "點選後即可進行追蹤、取消叫車或撥打客服。";

		// The preference file is re-read for every row. A match overrides the status text and
		// colours set above and swaps in the longer hint.
		if(!strJobID.equals(""))
		{
			SharedPreferences spJob = context.getSharedPreferences("Job", Context.MODE_PRIVATE);
			if(spJob.contains(strJobID))
			{
				txtJobStatus.setText("狀態:" + strStatus + "(尚未確認)");
				txtJobStatus.setTextColor(Color.RED);
				txtJobStatus.setBackgroundColor(Color.YELLOW);
				
				strIndex = "點選後即可進行追蹤、取消叫車、撥打客服或確認訂單。";
			}
		}
		
		
		txtJobIndex.setText(strIndex);

		return convertView;
	}
}
