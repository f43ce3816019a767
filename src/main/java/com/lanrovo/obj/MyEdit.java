/*
 * Pairs an address string with a GeoPoint, both given to the constructor and read back through
 * getters.
 */
package com.lanrovo.obj;

import com.google.android.maps.GeoPoint;

public class MyEdit 
{
	String strAddress = "";
	GeoPoint gp;
	
	public MyEdit(String strAddress, GeoPoint gp)
	{
		this.strAddress = strAddress;
		this.gp = gp;
	}
	
	public String getAddress() 
	{
		return strAddress;
	}
	
	public GeoPoint getGeoPoint() 
	{
		return gp;
	}
}
