/*
 * Holds one place's name, vicinity text, position, detail reference and a checked flag, and
 * fetches its icon image over the network inside the constructor, so building one blocks until the
 * download finishes or fails.
 */
package com.lanrovo.place;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.lanrovo.calltaxi.NetworkService;

import java.io.InputStream;
import java.net.URL;

public class PlaceObj {
	String name;
	String vicinity;
	GeoPoint point;
	String icon;
	Drawable dr = null;
	String reference;
	private boolean checked = false;
	
	public PlaceObj(String name,GeoPoint point,String addr,String iconpath,String ref) {
		this.name = name;
		this.vicinity = addr;
		this.point = point;
		this.icon = iconpath;
		this.reference = ref;
		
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

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	/**
	 * Any exception, such as a malformed URL or an unreachable host, is caught and yields null,
	 * which PlaceAdapter replaces with its bundled icon.
	 */
	private Drawable LoadImageFromWebOperations(String url)
	{
	 	try
	 	{
	    	InputStream is = (InputStream) new URL(url).getContent();
	    	Drawable d = Drawable.createFromStream(is, "google");
	    	is.close();
	    	return d;
	 	}
	 	catch (Exception e) 
	 	{
	 		NetworkService.Log("LoadImageFromWebOperations", e.toString());
	 		return null;
	 	}
	}
}
