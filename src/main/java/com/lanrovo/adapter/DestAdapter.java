/*
 * Shows a list of strings, one per row, in a single TextView inflated from the viewmode layout,
 * with that TextView cached as the row's tag.
 */
package com.lanrovo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;

import java.util.List;

public class DestAdapter extends ArrayAdapter<String>
{
	/**
	 * This is the same list the superclass holds; rows are read from it by position.
	 */
	List<String> listDest = null;
	Context context = null;
	private LayoutInflater inflater;

	public DestAdapter(Context context, List<String> objects) 
	{
		super(context, R.layout.viewmode, objects);
		inflater = LayoutInflater.from(context);
		this.context = context;
		listDest = objects;
	}
	
	
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		TextView txtSingle = null;
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.viewmode, null);
			txtSingle = (TextView)convertView.findViewById(R.id.txtSingle);
			convertView.setTag(txtSingle);
		}
		else
		{
			txtSingle = (TextView)convertView.getTag();
		}
		
		// The tag is null if the layout has no txtSingle, in which case the row is returned
		// without text instead of throwing.
		if(txtSingle != null)
		{
			String strText = listDest.get(position);
		
			txtSingle.setText(strText);
		}
		
		
		return convertView;
		
	}

}
