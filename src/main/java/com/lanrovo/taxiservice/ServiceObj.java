/*
 * Holds one service label and its ticked state, which starts false and changes through SetChk.
 */
package com.lanrovo.taxiservice;

public class ServiceObj
{
	private boolean isChk = false;
	private String servicetxt = "";
	public ServiceObj(String service)
	{
		servicetxt = service;
	}
	
	public String getService()
	{
		return servicetxt;
	}
	
	public void SetChk(boolean tf)
	{
		isChk = tf;
	}
	
	public boolean getIsCheck()
	{
		return isChk;
	}
}
