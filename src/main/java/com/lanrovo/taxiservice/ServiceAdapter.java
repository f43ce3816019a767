/*
 * Binds ServiceObj items to rows holding a label and a checkbox. Recycled rows reuse the views
 * cached in a ServiceView row tag, and each checkbox click writes its state back into the item the
 * row currently shows.
 */
package com.lanrovo.taxiservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.List;

public class ServiceAdapter extends ArrayAdapter<ServiceObj>
{
	private LayoutInflater inflater;
	public ServiceAdapter(Context context, List<ServiceObj> servicearray)
	{
		super(context, R.layout.servicesample, servicearray);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ServiceObj serviceobj = getItem(position);
		TextView txtSelect = null;
		CheckBox chkSelect = null;
		if (convertView == null)	{
	        convertView = inflater.inflate(R.layout.servicesample, null);
	        txtSelect = (TextView)convertView.findViewById(R.id.txtSelect);
	        chkSelect = (CheckBox)convertView.findViewById(R.id.chkSelect);
	        // Registered once per inflated row; it reads its item from the checkbox tag at click
	        // time, so it stays correct after the row is recycled.
	        chkSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					CheckBox ckb = (CheckBox) v;
			        boolean isChecked = ckb.isChecked();
			        ServiceObj serviceobj = (ServiceObj) ckb.getTag();
			        serviceobj.SetChk(isChecked);
				}
			});
	        ServiceView serviceview = new ServiceView(txtSelect, chkSelect);
	        convertView.setTag(serviceview);

	    }  else   {

	        ServiceView serviceview = (ServiceView) convertView.getTag();
	        txtSelect = serviceview.getTextView();
	        chkSelect = serviceview.getCheckBox();
	        
	     }
	
		// Reset on every call, since a reused row's checkbox still points at the item it showed
		// before.
		chkSelect.setTag(serviceobj);
		chkSelect.setChecked(serviceobj.getIsCheck());
		txtSelect.setText(serviceobj.getService());

		return convertView;
	}
}
