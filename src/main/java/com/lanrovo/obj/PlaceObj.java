/*
 * Holds one place entry: a name, an address, a GeoPoint, an icon URL, a reference string and a
 * checked flag for selection. The constructor downloads the icon straight away, so creating one
 * does network I/O on the calling thread and may leave the icon null.
 */
package com.lanrovo.obj;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.lanrovo.calltaxi.NetworkService;

import java.io.InputStream;
import java.net.URL;

public class PlaceObj
{
	Drawable dr = null;
	private boolean checked = false;
	String name;
	String vicinity;
	GeoPoint point;
	String icon;
	String reference;

	public PlaceObj(String name,GeoPoint point,String addr,String iconpath,String ref)
	{
		this.name = name;
		this.vicinity = addr;
		this.point = point;
		this.icon = iconpath;
		this.reference = ref;
		// Any download failure is logged, and getIcon then returns null.
		dr = LoadImageFromWebOperations(icon);
	}

	public Drawable getIcon() 
	{
		return dr;
	}

	public String getName() 
	{
		return name;
	}
	
	public String getAddr() 
	{
		return vicinity;
	}
	
	public String getReference() 
	{
		return reference;
	}
	
	public GeoPoint getGeoPoint() 
	{
		return point;
	}

	public boolean isChecked() 
	{
		return checked;
	}

	public void setChecked(boolean checked) 
	{
		this.checked = checked;
	}
	
	private Drawable LoadImageFromWebOperations(String url) 
	{ 
		Drawable drawable = null;
		
		try 
		{ 
			// The URL content is cast to InputStream, so any other content type throws
			// ClassCastException, which the catch below also handles.
			InputStream is = (InputStream)new URL(url).getContent(); 
			drawable = Drawable.createFromStream(is, "google"); 
			is.close();
		} 
		catch (Exception e) 
		{ 
			NetworkService.Log("LoadImageFromWebOperations", e.toString());
		} 
		
		return drawable; 
	} 
}
