/*
 * Caches the title, address and icon views of one place row so PlaceAdapter can rebind a recycled
 * row without looking them up again.
 */
package com.lanrovo.place;

import android.widget.ImageView;
import android.widget.TextView;

public class PlaceView {
	private TextView txtTitle;
	private TextView txtAddress;
	private ImageView img;
	
	public PlaceView(TextView txtTitle,TextView txtAddress,ImageView img) {
		this.txtAddress = txtAddress;
		this.txtTitle = txtTitle;
		this.img = img;
	}
	
	public ImageView getimage()
	{
		return img;
	}
	
	public TextView getTitleView()
	{
		return txtTitle;
	}
	
	public TextView getAddrView()
	{
		return txtAddress;
	}
}
