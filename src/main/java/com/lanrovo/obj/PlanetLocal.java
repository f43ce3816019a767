/*
 * Builds one checkable list item from a tab-separated line of key, title, name and "lat,lon" in
 * decimal degrees. toString returns the name.
 */
package com.lanrovo.obj;

import com.google.android.maps.GeoPoint;

public class PlanetLocal
{
	private String strName 	= "";
	private String strTitle 	= "";
	private GeoPoint gp 		= null;
	private boolean blnChk 	= false;
	private String strKey		= "";
	
	public PlanetLocal(String strName)
	{
		// Example: "A01\t站\t車站\t25.5,121.5" gives key A01, title 站, name 車站 and GeoPoint 25500000,
		// 121500000. Fewer than four fields or a missing comma throws
		// ArrayIndexOutOfBoundsException.
		String strArray[]	= strName.split("\t");
		strKey 			= strArray[0];
		strTitle 			= strArray[1];
		this.strName 		= strArray[2];
		
		String strLocationArray[] = strArray[3].split(",");
		
		int intLat 	= (int)(Double.parseDouble(strLocationArray[0])*1E6);
		int intLon 	= (int)(Double.parseDouble(strLocationArray[1])*1E6);
		gp = new GeoPoint(intLat,intLon);
	}
	
	public String getKey()
	{
		return strKey;
	}
	
	public GeoPoint getPoint() 
	{
		return gp;
	}
	
	public String getTitle()
	{
		return strTitle;
	}
	
	public String getName()
    {
		return strName;
    }

	public boolean isChecked() 
	{
		return blnChk;
	}

	public void setChecked(boolean checked) 
	{
		blnChk = checked;
	}
	
	public String toString() 
	{
		return strName;
	}
}
