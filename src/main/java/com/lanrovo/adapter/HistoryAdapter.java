/*
 * Renders call-history Bundles as rows showing fleet and call number, appointment time, an
 * optional pickup time, an address assembled from its parts, and a 1-based record label in red.
 * Text colours and a two-line limit are applied on every bind. removeObj deletes straight from the
 * list the ArrayAdapter superclass also holds, so the list and the adapter stay in step.
 */
package com.lanrovo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<Bundle>
{
	private LayoutInflater inflater = null;
	/**
	 * The constructor replaces this initial ArrayList with its argument, so the field holds the
	 * caller's list, which is shared with the superclass.
	 */
	List<Bundle> list = new ArrayList<Bundle>();

	public HistoryAdapter(Context context, List<Bundle> objects) 
	{
		super(context, R.layout.historylayout, objects);
		inflater = LayoutInflater.from(context);
		this.list = objects;
	}
	
	/**
	 * Ignores an index at or past the end, though a negative index still throws. The ListView is
	 * not refreshed here, so the caller has to call notifyDataSetChanged afterwards.
	 */
	public void removeObj(int index)
	{
		if(list.size() > index)
		{
			list.remove(index);
		}
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout historyLinearLayout = null; 
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.historylayout, null);
			historyLinearLayout = (LinearLayout)convertView.findViewById(R.id.historyLinearLayout);
			convertView.setTag(historyLinearLayout);
		}	
		else
		{
			historyLinearLayout = (LinearLayout)convertView.getTag();
		}
		
		final TextView txtHstoryAppointTime = (TextView)historyLinearLayout.findViewById(R.id.txtHstoryAppointTime);
		final TextView txtHistoryCallno = (TextView)historyLinearLayout.findViewById(R.id.txtHistoryCallno);
		final TextView txtHistoryStatus = (TextView)historyLinearLayout.findViewById(R.id.txtHistoryStatus);
		final TextView txtHistoryAddress = (TextView)historyLinearLayout.findViewById(R.id.txtHistoryAddress);
		final TextView txtHistoryPickuptime = (TextView)historyLinearLayout.findViewById(R.id.txtHistoryPickuptime);
		TextView txtHistoryIndex = (TextView)historyLinearLayout.findViewById(R.id.txtHistoryIndex);
		
		txtHstoryAppointTime.setTextColor(Color.BLACK);
		txtHistoryCallno.setTextColor(Color.BLACK);
		txtHistoryStatus.setTextColor(Color.BLACK);
		txtHistoryPickuptime.setTextColor(Color.BLACK);
		txtHistoryAddress.setTextColor(Color.BLACK);
		txtHistoryIndex.setTextColor(Color.RED);
		
		txtHstoryAppointTime.setMaxLines(2);
		txtHistoryCallno.setMaxLines(2);
		txtHistoryStatus.setMaxLines(2);
		txtHistoryPickuptime.setMaxLines(2);
		txtHistoryAddress.setMaxLines(2);
		txtHistoryIndex.setMaxLines(2);
		
		String strCallNo = "";
		String strVehicleID = "";
		String strFleet = "";
		String strStatus = "";
		String strAppointDT = "";
		String strCounty = "";
		String strTown = "";
		String strStreet = "";
		String strPSection = "";
		String strLane = "";
		String strAlley = "";
		String strRoadNo = "";
		String strAddrMemo = "";
		String strPickupDT = "";
		
		Bundle bundle = list.get(position);
			
		if(bundle.containsKey("CallNo"))
		{
			strCallNo = bundle.getString("CallNo");
		}
		
		if(bundle.containsKey("VehicleID"))
		{
			// Wrapped in parentheses so it follows the call number directly. For example, call
			// number 123 with vehicle ID ABC reads 123(ABC).
			strVehicleID = "(" + bundle.getString("VehicleID") + ")";
		}
		
		if(bundle.containsKey("Fleet"))
		{
			strFleet = bundle.getString("Fleet");
		}
		
		if(bundle.containsKey("CurrStatus"))
		{
			strStatus = bundle.getString("CurrStatus");
		}
		
		if(bundle.containsKey("AppointDT"))
		{
			strAppointDT = bundle.getString("AppointDT");
		}
		
		if(bundle.containsKey("PickupTime"))
		{
			strPickupDT = bundle.getString("PickupTime");
		}
		
		if(bundle.containsKey("County"))
		{
			strCounty = bundle.getString("County");
		}
		
		if(bundle.containsKey("Town"))
		{
			strTown = bundle.getString("Town");
		}
		
		if(bundle.containsKey("Street"))
		{
			strStreet = bundle.getString("Street");
		}
		
		// Each address unit that is present gets its unit character appended. Absent units stay
		// empty and drop out of the concatenation.
		if(bundle.containsKey("PSection"))
		{
			strPSection = bundle.getString("PSection") + "段";
		}
		
		if(bundle.containsKey("Lane"))
		{
			strLane = bundle.getString("Lane") + "巷";
		}
		
		if(bundle.containsKey("Alley"))
		{
			strAlley = bundle.getString("Alley") + "弄";
		}
		
		if(bundle.containsKey("RoadNo"))
		{
			strRoadNo = bundle.getString("RoadNo") + "號";
		}
		
		if(bundle.containsKey("AddrMemo"))
		{
			strAddrMemo = "(" + bundle.getString("AddrMemo") + ")";
		}
		
		// Example: with only Street S and RoadNo 5 set, the result is S followed by 5 and its
		// number suffix. Adding AddrMemo M makes the text end in (M).
		String strAddress = strCounty + strTown + strStreet + strPSection + strLane + strAlley + strRoadNo + strAddrMemo;
		
		// position is zero-based, so the first row is labelled as record 1.
		String strIndex = "記錄" + String.valueOf(position + 1) + "點選後可叫車、查詢.刪除軌跡或加黑名單。";
		
		txtHistoryCallno.setText("車隊:" + strFleet + "    車號:" + strCallNo + strVehicleID);
		txtHistoryStatus.setText("狀態:" + strStatus);
		// The status text is filled in, but this view is always hidden.
		txtHistoryStatus.setVisibility(View.GONE);
		
		// Every T becomes a space and everything from the first dot on is dropped, so
		// 12T08:30:15.250 shows as 12 08:30:15. An empty or missing value shows just the label.
		txtHstoryAppointTime.setText("叫車日期:" + strAppointDT.replace("T", " ").split("\\.")[0]);
		// Visibility is set on both branches because a recycled row may still carry the previous
		// item's state.
		if(!strPickupDT.equals(""))
		{
			txtHistoryPickuptime.setVisibility(View.VISIBLE);
			txtHistoryPickuptime.setText("上車時間:" + strPickupDT.replace("T", " ").split("\\.")[0]);
		}else
		{
			txtHistoryPickuptime.setVisibility(View.GONE);
		}
		
		txtHistoryAddress.setText("地址:" + strAddress);
		
		txtHistoryIndex.setText(strIndex);
		
		
		return convertView;
	}

}
