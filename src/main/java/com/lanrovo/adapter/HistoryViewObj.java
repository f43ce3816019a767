/*
 * Holds the six TextViews of one history list row, set once through the constructor and read back
 * through getters, so a recycled row can be refilled without looking its child views up again.
 */
package com.lanrovo.adapter;

import android.widget.TextView;

/**
 * View Variable
 *
 */
public class HistoryViewObj {
	TextView txtHistoryCallNo = null;
	TextView txtHistoryAppointTime = null;
	TextView txtHistoryStatus = null;
	TextView txtHistoryPickupTime = null;
	TextView txtHistoryAddress = null;
	TextView txtHistoryIndex = null;
	
	/**
	 * Each parameter is stored in the matching txtHistory field; getAppointDT and getPickupDT
	 * return the appoint-time and pickup-time views.
	 */
	public HistoryViewObj(
			TextView txtCallNo,
			TextView txtAppointTime,
			TextView txtStatus,
			TextView txtPickupTime,
			TextView txtAddress,
			TextView txtIndex
			) {
		this.txtHistoryCallNo = txtCallNo;
		this.txtHistoryAppointTime = txtAppointTime;
		this.txtHistoryStatus = txtStatus;
		this.txtHistoryPickupTime = txtPickupTime;
		this.txtHistoryAddress = txtAddress;
		this.txtHistoryIndex = txtIndex;
	}
	public TextView getCallNo() {
		return txtHistoryCallNo;
	}
	public TextView getStatus() {
		return txtHistoryStatus;
	}
	public TextView getAppointDT() {
		return txtHistoryAppointTime;
	}
	public TextView getAddress() {
		return txtHistoryAddress;
	}
	public TextView getPickupDT() {
		return txtHistoryPickupTime;
	}
	public TextView getIndex() {
		return txtHistoryIndex;
	}
}
