/*
 * Shows each PlaceObj as a row with title, address and icon, inflating placessample only for new
 * rows and reusing the PlaceView stored in a recycled row's tag. The icon is already loaded when
 * the PlaceObj is built, so binding does no network work.
 */
package com.lanrovo.place;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.List;

public class PlaceAdapter extends ArrayAdapter<PlaceObj>{
	private LayoutInflater inflater;
	
	public PlaceAdapter(Context context, List<PlaceObj> listPlace) {
		super(context, R.layout.placessample, listPlace);
		inflater=LayoutInflater.from(context);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaceObj placeobj =getItem(position);
		TextView txtPlaceTitle;
		TextView txtPlaceAddress;
		ImageView imgPlaceIcon;
		
		if(convertView==null) {
			convertView=inflater.inflate(R.layout.placessample,null);						
		
			txtPlaceAddress=(TextView)convertView.findViewById(R.id.txtPlaceAddress);
			txtPlaceTitle=(TextView)convertView.findViewById(R.id.txtPlaceTitle);
			imgPlaceIcon=(ImageView)convertView.findViewById(R.id.imgPlaceIcon);
			convertView.setTag(new PlaceView(txtPlaceTitle,txtPlaceAddress,imgPlaceIcon));
		} 
		else 
		{
			PlaceView viewHolder = (PlaceView) convertView.getTag();
			txtPlaceTitle = viewHolder.getTitleView();
			txtPlaceAddress = viewHolder.getAddrView();
			imgPlaceIcon = viewHolder.getimage();
		}
		
		txtPlaceTitle.setText(placeobj.getName());
		txtPlaceAddress.setText(placeobj.getAddr());
		Drawable dr = placeobj.getIcon();
		// The fallback branch is needed because a recycled ImageView still holds the previous
		// row's icon; a PlaceObj whose download failed has a null drawable and gets the bundled
		// placeicon.
		if(dr != null)
			imgPlaceIcon.setImageDrawable(dr);
		else
			imgPlaceIcon.setImageResource(R.drawable.placeicon);

		return convertView;
	}
}
