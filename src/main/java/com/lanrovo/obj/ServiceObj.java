/*
 * Holds one service label and its checked flag, which starts false and changes only through
 * SetChk.
 */
package com.lanrovo.obj;

public class ServiceObj 
{
	private boolean isChk = false;
	private String servicetxt = "";
	
	public ServiceObj(String servicetxt)
	{
		this.servicetxt = servicetxt;
	}
	
	public String getService()
	{
		return servicetxt;
	}
	
	public void SetChk(boolean isChk)
	{
		this.isChk = isChk;
	}
	
	public boolean getIsCheck()
	{
		return isChk;
	}
}
