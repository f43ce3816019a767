/*
 * Renders PlaceObj items as rows with a title, address and icon, taking items from the
 * ArrayAdapter's own list via getItem. The place layout is inflated once per row view, and its
 * LinearLayout is cached as the view's tag so recycled views skip the lookup.
 */
package com.lanrovo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.obj.PlaceObj;

import java.util.List;

public class PlaceAdapter  extends ArrayAdapter<PlaceObj>{
	private LayoutInflater inflater;
	public PlaceAdapter(Context context,
			 List<PlaceObj> listPlan) { 
		super(context,R.layout.placelayout,listPlan); 
		inflater = LayoutInflater.from(context); 
	}
	 @Override
	 public View getView(int position, View convertView, 
	         ViewGroup parent) { 
		 LinearLayout linearLayout; 
	  if (convertView == null) { 
	   convertView = inflater.inflate(R.layout.placelayout, null); 
	   linearLayout=(LinearLayout)convertView.findViewById(R.id.placeLinearLayout);
	   
	   convertView.setTag(linearLayout); 
	  } else { 
	   linearLayout=(LinearLayout)convertView.getTag();
	  } 
	  TextView txtPlaceAddress=(TextView)linearLayout.findViewById(R.id.txtPlaceAddress);
	  TextView txtPlaceTitle=(TextView)linearLayout.findViewById(R.id.txtPlaceTitle);
	  ImageView imgPlaceIcon=(ImageView)linearLayout.findViewById(R.id.imgPlaceIcon);
	  PlaceObj placeObj=getItem(position);
	  
	  txtPlaceTitle.setText(placeObj.getName());
	  txtPlaceAddress.setText(placeObj.getAddr());
	  // Both branches set the image because a recycled row would otherwise keep the previous
	  // place's icon; a null icon falls back to the bundled placeicon drawable.
	  Drawable drawable=placeObj.getIcon();
	  if(drawable!=null){
		  imgPlaceIcon.setImageDrawable(drawable);
	  }else{
		  imgPlaceIcon.setImageResource(R.drawable.placeicon);
	  }
	  return convertView; 
	 } 
	
}
