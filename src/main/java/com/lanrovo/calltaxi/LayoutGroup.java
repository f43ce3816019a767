/*
 * Intercepts touches before the child views get them and turns a quick, mostly sideways swipe into
 * a broadcast carrying its horizontal distance; the up event is compared against the start point
 * and time that a down event stored.
 */
package com.lanrovo.calltaxi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.Calendar;

public class LayoutGroup extends LinearLayout {
	String TAG="LayoutGroup";
	Context context;
	
	public LayoutGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		NetworkService.Log(TAG,TAG);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		int action = ev.getAction(); 

		switch (action) { 
	    	case MotionEvent.ACTION_DOWN : 
	    		x = ev.getX(); 
	    		y = ev.getY();
	    		startDT = Calendar.getInstance();
	    		break; 
	    	case MotionEvent.ACTION_MOVE : 
	    		break; 
	    	case MotionEvent.ACTION_UP :
	    		Calendar endDT = Calendar.getInstance();
	    		long Pasttime = endDT.getTimeInMillis() - startDT.getTimeInMillis();
	    		// a quick, mostly horizontal swipe is broadcast instead of passed to the children
	    		if(Pasttime < 500)
	    		{ 		    
		    		int w = this.getWidth();
		    		int h = this.getHeight();
		    		float x2 = this.x - ev.getX();
		    		float y2 = this.y - ev.getY();
		    		// Example on a 480x800 view: the limits are 48 and 80 px, so moving x from 300
		    		// to 200 with 20 px of vertical drift gives x2=100 and qualifies. x2 is start
		    		// minus end, so left swipes give a positive value.
		    		if (Math.abs(x2) > w/10.0F && Math.abs(y2) < h/10.0F)
		    		{
		    			Intent intent = new Intent();
		    			intent.setAction(Main.Touch);
						Bundle bu = new Bundle();  
						bu.putFloat("move",x2);
						intent.putExtras(bu);
						context.sendBroadcast(intent);
						
		    			// Returning true hands the gesture to this layout, so the children get a
		    			// cancel instead of the up.
		    			return true;
		    		}
	    		}
	    	default : 
	    		break; 
    	} 
		
		return false;	
	}
	
	float x=0;
	float y=0;
	Calendar startDT ;
}
