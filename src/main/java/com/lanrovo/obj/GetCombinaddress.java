/*
 * Reads a command string of "key=value" items separated by "^" and builds either a Chinese postal
 * address string or a Location. getCombinaddress and getPoint each split the stored string on
 * their own, so they can be called in any order. Unknown keys and items without "=" are ignored,
 * and a repeated key keeps its last value.
 */
package com.lanrovo.obj;

import android.location.Location;

public class GetCombinaddress 
{
	String strCommand = "";
	
	public GetCombinaddress(String strCommand)
	{
		this.strCommand = strCommand;
	}
	
	public String getCombinaddress()
	{
		String strCounty 	= "";
		String strTown 		= "";
		String strStreet 	= "";
		String strPSection 	= "";
		String strLane 		= "";
		String strAlley 	= "";
		String strRoadNo 	= "";
		
		String[] strArray = strCommand.split("\\^");
		for(String str: strArray)
		{
			// Only the text between the first and second "=" becomes the value, so "a=b=c" yields
			// "b". "Lane=" splits to length 1 and is skipped.
			String[] strExpression = str.split("\\=");
			if(strExpression.length>=2)
			{
				String strKey 	= strExpression[0];  
				String strValue = strExpression[1];  
				
				if(strKey.equals("County"))
				{
					strCounty = strValue;
				}
				else if(strKey.equals("Town"))
				{
					strTown = strValue;
				}
				else if(strKey.equals("Street"))
				{
					strStreet = strValue;
				}
				else if(strKey.equals("PSection"))
				{
					strPSection = strValue;
				}
				else if(strKey.equals("Lane"))
				{
					strLane = strValue;
				}
				else if(strKey.equals("Alley"))
				{
					strAlley = strValue;
				}
				else if(strKey.equals("RoadNo"))
				{
					strRoadNo = strValue;
				}
			}
		}
		
		// Example: "County=台北市^Town=中正區^Street=忠孝西路^PSection=1^RoadNo=49" gives "台北市中正區忠孝西路1段49號".
		// Each suffix is added only when its part is non-empty.
		String strAddress = strCounty+strTown+strStreet;
		
		if(!strPSection.equals(""))
		{
			strAddress += strPSection+"段";
		}
		if(!strLane.equals(""))
		{
			strAddress += strLane+"巷";
		}
		if(!strAlley.equals(""))
		{
			strAddress += strAlley+"弄";
		}
		if(!strRoadNo.equals(""))
		{
			strAddress += strRoadNo+"號";
		}
		
		return strAddress;
	}
	
	public Location getPoint()
	{
		// A missing Lat or Lon stays 0, giving a Location at 0,0 rather than null. A non-numeric
		// value throws NumberFormatException out of getPoint.
		double dblLat = 0;
		double dblLon = 0;
		
		String[] strArray = strCommand.split("\\^");
		for(String str: strArray)
		{
			String[] strExpression = str.split("\\=");
			if(strExpression.length>=2)
			{
				String strKey 	= strExpression[0];  
				String strValue = strExpression[1];
				if(strKey.equals("Lat"))
				{
					dblLat = Double.parseDouble(strValue);  
				}
				else if(strKey.equals("Lon"))
				{
					dblLon = Double.parseDouble(strValue);  
				}
				
			}
		}

		Location loc = new Location("Original");
		loc.setLatitude(dblLat);
		loc.setLongitude(dblLon);
		
		return loc;
	}
}
