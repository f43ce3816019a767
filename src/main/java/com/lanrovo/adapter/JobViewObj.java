/*
 * Holds the five TextViews of one job list row, so a recycled row can be refilled through the
 * getters without new view lookups.
 */
package com.lanrovo.adapter;

import android.widget.TextView;

/**
 * View Variable
 *
 */
public class JobViewObj {
	TextView txtCallNo = null;
	TextView txtAppointDT = null;
	TextView txtStatus = null;
	TextView txtAddress = null;
	TextView txtIndex = null;
	
	/**
	 * Status comes second here, before the appoint time, which differs from the field order;
	 * callers must pass the views in this order.
	 */
	public JobViewObj(
			TextView txtCallNo,
			TextView txtStatus,
			TextView txtAppointDT,
			TextView txtAddress,
			TextView txtIndex
			) {
		this.txtCallNo = txtCallNo;
		this.txtStatus = txtStatus;
		this.txtAppointDT = txtAppointDT;
		this.txtAddress = txtAddress;
		this.txtIndex = txtIndex;
	}
	public TextView getCallNo() {
		return txtCallNo;
	}
	public TextView getStatus() {
		return txtStatus;
	}
	public TextView getAppointDT() {
		return txtAppointDT;
	}
	public TextView getAddress() {
		return txtAddress;
	}
	public TextView getIndex() {
		return txtIndex;
	}
}
