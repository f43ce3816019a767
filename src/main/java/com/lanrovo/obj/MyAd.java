/*
 * Pairs an ad image Drawable with a path string, both set in the constructor and returned by
 * getters; it is marked Serializable with a fixed version id.
 */
package com.lanrovo.obj;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class MyAd implements Serializable
{
	String srcPatch = "";
	Drawable drawable = null;
	private static final long serialVersionUID = 1L;
	
	public MyAd( Drawable drawable,String patch)
	{
		this.drawable 	= drawable;
		srcPatch 		= patch;
	}
	
	public Drawable getDrawable()
	{
		return drawable;
	}
	
	public String getSrcpatch()
	{
		return srcPatch;
	}
}
