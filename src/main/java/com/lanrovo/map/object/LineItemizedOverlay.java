/*
 * Draws a route on a map as semi-transparent straight segments joining each consecutive pair of
 * GeoPoints in a caller-supplied list. draw projects the points to screen pixels on every call, so
 * changes the caller makes to that list show at the next redraw.
 */
package com.lanrovo.map.object;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.lanrovo.calltaxi.NetworkService;

import java.util.ArrayList;

public class LineItemizedOverlay extends Overlay {
	/**
	 * Alpha 120 out of 255, so the line stays partly see-through over the map.
	 */
	private static final int ALPHA = 120;
	private static final float STROKE = 6F;
	private ArrayList<GeoPoint> mOverlays = new ArrayList<GeoPoint>();
	private int color = Color.CYAN;
	private final Paint paint;

	public LineItemizedOverlay(ArrayList<GeoPoint> listGeoPoint) 
	{
		// The caller's list itself is kept, not a copy.
		mOverlays = listGeoPoint;
		paint = new Paint();
	}
	
	public LineItemizedOverlay(ArrayList<GeoPoint> listGeoPoint, int intColor) 
	{
		mOverlays = listGeoPoint;
		color = intColor;
		paint = new Paint();
	}

	 @Override
	 public void draw(Canvas canvas, MapView mapView, boolean blnshadow) {
	        super.draw(canvas, mapView, blnshadow);
	        
	        try
	        {
	            paint.setColor(color);             // paint the line in this color
	            // Alpha is set after setColor because setColor replaces the alpha with the color's
	            // own.
	            paint.setAlpha(ALPHA);             // make it semi-transparent
	            paint.setAntiAlias(true);          // smooth edges
	            paint.setStrokeWidth(STROKE);      // Set the width
	            paint.setStyle(Paint.Style.STROKE);
		        // With fewer than two points nothing is drawn; n points give n-1 segments, e.g. 4
		        // points draw 3.
		        if(mOverlays.size() >= 2)
		        {
		        	Projection prj = mapView.getProjection();
		        	for(int i = 0 ; i < mOverlays.size() - 1 ; i++)
		        	{
		        		GeoPoint startGP = mOverlays.get(i);
		        		GeoPoint endGP = mOverlays.get(i + 1);
		        		// This compares references, so only the same object listed twice in a row
		        		// is skipped.
		        		if(startGP != endGP)
		        		{
		        			Point startPoint = new Point();
		        			prj.toPixels(startGP, startPoint);
		        			Point endPoint = new Point();
		        			prj.toPixels(endGP, endPoint);
		        			
		        			canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
		        		}
		        	}
		        	
		        }
	        }
	        catch(Exception e)
	        {
	        	NetworkService.Log("Line", e.getMessage());
	        }
	 }

}
