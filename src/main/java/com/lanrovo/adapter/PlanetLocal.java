/*
 * Parses one tab-separated record into a key, a title, a name and a map point, and carries a
 * checked flag for selection in a list.
 */
package com.lanrovo.adapter;

import com.google.android.maps.GeoPoint;

public class PlanetLocal {
	private String strKey = "", strName = "";
	private String strTitle = "";
	private GeoPoint gp = null;
	private boolean blnChk = false;

	/**
	 * Expects at least four tab fields, the fourth being "lat,lon" in degrees; fewer fields throw.
	 * Degrees become integer microdegrees, e.g. 25.5 gives 25500000.
	 */
	public PlanetLocal(String name) {
		String[] strArray = name.split("\t");
		strKey = strArray[0];
		strTitle = strArray[1];
		strName = strArray[2];
		String[] strLocationArray = strArray[3].split(",");
		int lat = (int) (Double.parseDouble(strLocationArray[0]) * 1e6);
		int lon = (int) (Double.parseDouble(strLocationArray[1]) * 1e6);
		gp = new GeoPoint(lat, lon);
	}

	public String getKey() {
		return this.strKey;
	}
	
	public GeoPoint getPoint() {
		return this.gp;
	}

	
	public String getTitle() {
		return this.strTitle;
	}

	public String getName() {
		return this.strName;
	}

	public boolean isChecked() {
		return blnChk;
	}

	public void setChecked(boolean checked) {
		this.blnChk = checked;
	}

	public String toString() {
		return strName;
	}
}
