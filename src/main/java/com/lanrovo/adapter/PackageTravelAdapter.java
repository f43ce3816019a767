/*
 * Binds each Bundle in the list to a row of the package travel layout, turning its string entries
 * into labeled lines for code, memo, pickup area, destination, car type, car, fee and a call hint.
 * Rows are recycled: the inner LinearLayout is stored as the view's tag on first inflation and
 * looked up again for reused views. Each bind rewrites every field, so no stale text survives. A
 * key missing from a Bundle, or a null Bundle, leaves the matching value empty.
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

public class PackageTravelAdapter extends ArrayAdapter<Bundle>{
	private LayoutInflater inflater;
	/**
	 * Holds the same list passed to the ArrayAdapter; getView reads items from it directly by
	 * position.
	 */
	List<Bundle> list=null;
	public PackageTravelAdapter(Context context,
			 List<Bundle> list) { 
		super(context,R.layout.packagetravellayout,list); 
		inflater = LayoutInflater.from(context); 
		
		this.list=list;
	}
	 @Override
	 public View getView(int position, View convertView, 
	         ViewGroup parent) { 
		 LinearLayout linearLayout; 
	  if (convertView == null) { 
	   convertView = inflater.inflate(R.layout.packagetravellayout, null); 
	   linearLayout=(LinearLayout)convertView.findViewById(R.id.TravelLinearlayout);
	   
	   convertView.setTag(linearLayout); 
	  } else { 
	   linearLayout=(LinearLayout)convertView.getTag();
	  } 
	  TextView txtTravelCode=(TextView)linearLayout.findViewById(R.id.txtTravelCode);
	  TextView txtTravelMemo=(TextView)linearLayout.findViewById(R.id.txtTravelMemo);
	  TextView txtTravelPickup=(TextView)linearLayout.findViewById(R.id.txtTravelPickup);
	  
	  TextView txtTravelDest=(TextView)linearLayout.findViewById(R.id.txtTravelDest);
	  TextView txtTravelCarType=(TextView)linearLayout.findViewById(R.id.txtTravelCarType);
	  TextView txtTravelCar=(TextView)linearLayout.findViewById(R.id.txtTravelCar);
	  TextView txtTravelFee=(TextView)linearLayout.findViewById(R.id.txtTravelFee);
	  TextView txtTravelCall=(TextView)linearLayout.findViewById(R.id.txtTravelCall);
	  
	  Bundle b=list.get(position);
	  
	  String strTravelCode="";
	  String strTravelMemo="";
	  String strAllowInputAddress="";
	  
	  String strCounty="";
	  String strTown="";
	  String strCustAddrMemo="";
	  String strDest="";
	  String strCarType="";
	  String strCar="";
	  String strFee="";
	  // Each value defaults to an empty string, so a missing key or a null Bundle still yields
	  // displayable text, and the empty checks below hide or reword rows.
	  if(b!=null){
		  if(b.containsKey("TravelCode"))strTravelCode=b.getString("TravelCode");
		  if(b.containsKey("TravelMemo"))strTravelMemo=b.getString("TravelMemo");
		  if(b.containsKey("AllowInputAddress"))strAllowInputAddress=b.getString("AllowInputAddress").toUpperCase();
		  
		  if(b.containsKey("County"))strCounty=b.getString("County");
		  if(b.containsKey("Town"))strTown=b.getString("Town");
		  if(b.containsKey("CustAddrMemo"))strCustAddrMemo=b.getString("CustAddrMemo");
		  if(b.containsKey("Dest"))strDest=b.getString("Dest");
		  if(b.containsKey("CarType"))strCarType=b.getString("CarType");
		  if(b.containsKey("Car"))strCar=b.getString("Car");
		  if(b.containsKey("Fee"))strFee=b.getString("Fee");
	  }
	  txtTravelCode.setText("代碼:"+strTravelCode);
	  txtTravelMemo.setText(strTravelMemo);
	  
	  // With no Town value, the pickup line shows the County followed by a whole-area marker
	  // instead of a town name.
	  if(strTown.equals("")){
		  txtTravelPickup.setText("起:"+strCounty+"全區"+strCustAddrMemo);
	  }
	  else{
		  txtTravelPickup.setText("起:"+strCounty+strTown+strCustAddrMemo);
	  }
	  
	  txtTravelDest.setText("訖:"+strDest);
	  txtTravelCarType.setText("車型:"+strCarType);
	  // Visibility is set in both branches because a recycled row may still be hidden from a
	  // previous item.
	  if(strCarType.equals("")){
		  txtTravelCarType.setVisibility(View.GONE);
	  }
	  else{
		  txtTravelCarType.setVisibility(View.VISIBLE);
	  }
	  txtTravelCar.setText("車種:"+strCar);
	  if(strCar.equals("")){
		  txtTravelCar.setVisibility(View.GONE);
	  }
	  else{
		  txtTravelCar.setVisibility(View.VISIBLE);
	  }
	  txtTravelFee.setText("價格:"+strFee);
	  
	  // An AllowInputAddress of "0" gets the hint that the pickup cannot be changed; otherwise the
	  // hint depends on how many ';'-separated entries Town holds.
	  if(strAllowInputAddress.equals("0")){
		  txtTravelCall.setText("點選後即可進行叫車(不可修改上車地)");
	  }
	  else{
		  String[] strTownArray=strTown.split("\\;");
		  // Example: Town "A" splits to one entry and is non-empty, so the restricted hint shows;
		  // "A;B" gives two entries and "" gives one empty entry, and both fall through to the
		  // plain hint.
		  if(strTownArray.length<2 && !strTown.equals("")){
			  txtTravelCall.setText("點選後即可進行叫車(僅可修改  路/街/大道)");
		  }
		  else{
			  txtTravelCall.setText("點選後即可進行叫車");
		  }
		  
	  }
	  
	  return convertView; 
	 } 
	
}
