/*
 * Caches the four child views of one fleet row; the adapters store it as the row's tag on
 * inflation and read it back when the row is recycled, avoiding repeated findViewById calls.
 */
package com.lanrovo.fleet;

import android.widget.Button;
import android.widget.TextView;

public class FleetView {
	private TextView txtFleetName;
	private TextView txtFleetPhone;
	private TextView txtFleetArea;
	private Button btn;
	public FleetView(TextView txtFleetName,TextView txtFleetPhone,TextView txtFleetArea,Button btn) {
		this.txtFleetName = txtFleetName;
		this.txtFleetPhone = txtFleetPhone;
		this.txtFleetArea=txtFleetArea;
		this.btn = btn;
	}
	
	public TextView getFleetName()
	{
		return txtFleetName;
	}
	
	public TextView getFleetPhone()
	{
		return txtFleetPhone;
	}
	
	public TextView getFleetArea()
	{
		return txtFleetArea;
	}
	
	public Button getButton()
	{
		return btn;
	}
}
