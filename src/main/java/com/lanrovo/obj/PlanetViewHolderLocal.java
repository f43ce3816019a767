/*
 * Groups the text TextView, title TextView and CheckBox of one list row, taken by the constructor
 * in that order and returned by getters.
 */
package com.lanrovo.obj;

import android.widget.CheckBox;
import android.widget.TextView;

public class PlanetViewHolderLocal
{
    private CheckBox cb 		= null;
    private TextView txt		= null;
    private TextView title	= null;
    
    public PlanetViewHolderLocal(TextView txt,TextView title,CheckBox cb)
    {
    	this.cb 	= cb;
    	this.txt 	= txt;
    	this.title 	= title;
    }
    
    public CheckBox getCheckBox()
    {
    	return cb;
    }
    
    public TextView getTextView()
    {
    	return txt;
    }
    
    public TextView getTitleView()
    {
    	return title;
    }
}
