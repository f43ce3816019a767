/*
 * Holds one fleet's name, phone number and service area; the empty-string defaults are replaced by
 * whatever the constructor receives, null included.
 */
package com.lanrovo.fleet;

public class FleetInformation {
	String FleetName ="";
	String FleetPhone="";
	String ServiceArea="";
	
	public FleetInformation(String Name,String Phone,String ServiceArea) {
		this.FleetName = Name;
		this.FleetPhone = Phone;
		this.ServiceArea=ServiceArea;
	}
	
	public String getName()
	{
		return FleetName;
	}
	
	public String getPhone()
	{
		return FleetPhone;
	}
	
	public String getServiceArea()
	{
		return ServiceArea;
	}
}
