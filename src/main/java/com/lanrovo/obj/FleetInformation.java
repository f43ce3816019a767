/*
 * Holds one fleet's name, phone number and service area text, set in the constructor and read
 * through getters.
 */
package com.lanrovo.obj;

public class FleetInformation
{
	String strFleetName 	= "";
	String strFleetPhone 	= "";
	String strServiceArea 	= "";
	
	public FleetInformation(String strName,String strPhone,String strServiceArea)
	{
		this.strFleetName 		= strName;
		this.strFleetPhone 		= strPhone;
		this.strServiceArea 	= strServiceArea;
	}
	
	public String getName()
	{
		return strFleetName;
	}
	
	public String getPhone()
	{
		return strFleetPhone;
	}
	
	public String getServiceArea()
	{
		return strServiceArea;
	}
}
