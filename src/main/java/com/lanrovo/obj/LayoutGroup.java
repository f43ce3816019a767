/*
 * A LinearLayout that watches touches headed for its children and turns a quick horizontal swipe
 * into a broadcast. ACTION_DOWN records the start point and time. On ACTION_UP within 500 ms, a
 * move that is horizontal enough sends an Intent with action NetworkService.Touch and the signed x
 * distance under "move", and the gesture is consumed.
 */
package com.lanrovo.obj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lanrovo.calltaxi.NetworkService;

import java.util.Calendar;

public class LayoutGroup extends LinearLayout
{
	String TAG 		= "LayoutGroup";
	float x 		= 0;
	float y 		= 0; 
	Context context;
	Calendar startDT;
	
	public LayoutGroup(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.context = context;
		NetworkService.Log(TAG, TAG);
	}
		
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();
		

		switch(action)
		{
			case MotionEvent.ACTION_UP:
				Calendar endDT = Calendar.getInstance();
				// startDT is set only by ACTION_DOWN, so an UP must follow a DOWN seen here.
				if( (float)(endDT.getTimeInMillis()-startDT.getTimeInMillis()) <500f)
				{
					int w = getWidth();
					int h = getHeight();
					// Start minus end, so a leftward swipe is positive. Example: on a 1080×1920
					// view, 200 px left with 50 px vertical passes, because 200 > 108 and 50 <
					// 192.
					float moveX = x-ev.getX(); 
					float moveY = y-ev.getY(); 
					
					if( Math.abs(moveX) > (w/10f) && Math.abs(moveY )< (h/10f) )
					{
						Intent intent = new Intent();
						intent.setAction( NetworkService.Touch);
						Bundle bu = new Bundle();
						bu.putFloat("move", moveX);
						intent.putExtras(bu);
						context.sendBroadcast(intent); 
						// Returning true intercepts the gesture, so the children receive
						// ACTION_CANCEL.
						return true;
					}
				}
			break;
				
			
			case MotionEvent.ACTION_DOWN:
			{
				x = ev.getX();
				y = ev.getY();
				startDT = Calendar.getInstance();
			}
			break;
			
		}

		return false;
	}
}
