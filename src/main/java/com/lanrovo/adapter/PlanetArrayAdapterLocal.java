/*
 * Shows PlanetLocal items as rows with a name, title and checkbox, and writes checkbox clicks back
 * into the item's checked state. Each new row gets a PlanetViewHolderLocal stored as its tag and a
 * single click listener. Every bind then points the checkbox's tag at the current item, so the
 * listener always updates the item the row shows now.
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
import com.lanrovo.obj.PlanetLocal;
import com.lanrovo.obj.PlanetViewHolderLocal;

import java.util.List;

public class PlanetArrayAdapterLocal extends ArrayAdapter<PlanetLocal>{
	
	private LayoutInflater inflater;
	
	 public PlanetArrayAdapterLocal(Context context,
			 List<PlanetLocal> listPlan) { 
		super(context,R.layout.samplelocal,listPlan); 
		inflater = LayoutInflater.from(context); 
	}
	 
	 @Override
	 public View getView(int position, View convertView, 
	         ViewGroup parent) { 
		 PlanetViewHolderLocal holder; 
	  if (convertView == null) { 
	   convertView = inflater.inflate(R.layout.samplelocal, null); 
	   TextView textView=(TextView)convertView.findViewById(R.id.txtLocalRow);
	   TextView titleView=(TextView)convertView.findViewById(R.id.txtLocalTop);
	   CheckBox chkbox=(CheckBox)convertView.findViewById(R.id.chkLocal);
	   
		// The listener is attached only when the row is first inflated; it finds its item through
		// the checkbox tag rather than capturing one, which keeps it correct after the row is
		// recycled.
		ckbOnClick(chkbox);
	   
		 holder = new PlanetViewHolderLocal(textView,titleView,chkbox); 
	   convertView.setTag(holder); 
	  } else { 
	   holder = (PlanetViewHolderLocal) convertView.getTag(); 
	   
	  } 
	  PlanetLocal planetLocal = getItem(position); 
	 
	  holder.getCheckBox().setTag(planetLocal); 
	  // setChecked does not fire the click listener, so restoring state from the item here does
	  // not write back into it.
	  holder.getCheckBox().setChecked(planetLocal.isChecked()); 
	  holder.getTextView().setText(planetLocal.getName()); 
	  holder.getTitleView().setText(planetLocal.getTitle()); 
	  return convertView; 
	 } 
	 
	 private void ckbOnClick(CheckBox chk){
		 chk.setOnClickListener(new CheckBox.OnClickListener(){

				public void onClick(View v) {
					CheckBox mCB = (CheckBox) v;
					PlanetLocal mPlanet = (PlanetLocal) mCB.getTag();
					mPlanet.setChecked( mCB.isChecked() );
				}
		    	  
		      });	
	 }
	
}
