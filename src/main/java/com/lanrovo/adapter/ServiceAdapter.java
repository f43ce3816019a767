/*
 * Lists ServiceObj entries as a text label with a checkbox and keeps each entry's check flag in
 * step with user clicks. New rows cache a ServiceView holder as their tag and get one click
 * listener. Binding stores the current ServiceObj in the checkbox tag, so the listener, via
 * SetChk, updates whichever entry the recycled row currently shows.
 */
package com.lanrovo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.obj.ServiceObj;
import com.lanrovo.obj.ServiceView;

import java.util.List;

public class ServiceAdapter  extends ArrayAdapter<ServiceObj>{

	private LayoutInflater inflater;
	public ServiceAdapter(Context context, List<ServiceObj> listService) { 
		super(context,R.layout.servicelayout,listService); 
		inflater = LayoutInflater.from(context); 
	}
	 @Override
	 public View getView(int position, View convertView, 
	         ViewGroup parent) { 
		 ServiceView holder; 
	  if (convertView == null) { 
	   convertView = inflater.inflate(R.layout.servicelayout, null); 
	   TextView textView=(TextView)convertView.findViewById(R.id.txtSelect);
	   CheckBox chkbox=(CheckBox)convertView.findViewById(R.id.chkSelect);
	   ckbOnClick(chkbox);
		 holder = new ServiceView(textView,chkbox); 
	   convertView.setTag(holder); 
	  } else { 
		  holder = (ServiceView) convertView.getTag();
	  } 
	  ServiceObj serviceObj= getItem(position);
	  holder.getCheckBox().setTag(serviceObj); 
	  // Checked state is restored from the item on every bind because a recycled checkbox still
	  // holds the previous row's state; setChecked does not trigger the click listener.
	  holder.getCheckBox().setChecked(serviceObj.getIsCheck()); 
	  holder.getTextView().setText(serviceObj.getService()); 
	  return convertView; 
	 } 
	 
	 private void ckbOnClick(CheckBox chk){
		 chk.setOnClickListener(new CheckBox.OnClickListener(){

				public void onClick(View v) {
					CheckBox mCB = (CheckBox) v;
					boolean blnCheck=mCB.isChecked();
					ServiceObj serviceobj = (ServiceObj) mCB.getTag();
					serviceobj.SetChk(blnCheck);
				}
		    	  
		      });	
	 }

}
