/*
 * Holds the four TextViews of one list row (fleet, call number, vehicle ID, reason type), so a
 * row's child views are looked up once and then reached through the getters.
 */
package com.lanrovo.adapter;

import android.widget.TextView;

public class BlackTaxiViewObj {
	TextView txtFleet = null;
	TextView txtCallNo = null;
	TextView txtVehicleID = null;
	TextView txtReasonType = null;
	
	public BlackTaxiViewObj(
			TextView txtFleet,
			TextView txtCallNo,
			TextView txtVehicleID,
			TextView txtReasonType
			) {
		this.txtFleet = txtFleet;
		this.txtCallNo = txtCallNo;
		this.txtVehicleID = txtVehicleID;
		this.txtReasonType = txtReasonType;
	}
	public TextView getTxtFleet() {
		return txtFleet;
	}
	public TextView getTxtCallNo() {
		return txtCallNo;
	}
	public TextView getTxtVehicleID() {
		return txtVehicleID;
	}
	public TextView getTxtReasonType() {
		return txtReasonType;
	}

}
