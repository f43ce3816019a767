/*
 * Keeps a row's name view, title view and check box together, so a recycled list row can be
 * refilled without repeated view lookups.
 */
package com.lanrovo.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

public class PlanetViewHolderLocal {
	private CheckBox checkBox;
	private TextView txtView, txtTitle;

	public PlanetViewHolderLocal(TextView txtView, TextView txtTitle,
			CheckBox checkBox) {
		this.checkBox = checkBox;
		this.txtView = txtView;
		this.txtTitle = txtTitle;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public TextView getTextView() {
		return txtView;
	}
	
	public TextView getTitleView(){
		return txtTitle;
	}
}
