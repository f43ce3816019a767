/*
 * Packs id, title, address and "lat,lon" into one tab-separated string for PlanetLocal and keeps
 * memo apart; the id and address come back through PlanetLocal's key and name.
 */
package com.lanrovo.calltaxi.util;

import com.lanrovo.obj.PlanetLocal;

/** 常用地址: MyAddress 資料表的一列 */
public class AddressItem extends PlanetLocal {
	String memo;

	public AddressItem(String id, String title, String address, String lat, String lon, String memo) {
		super(id + "\t" + title + "\t" + address + "\t" + lat + "," + lon);
		this.memo = memo;
	}

	public String getId() {
		return getKey();
	}

	public String getAddress() {
		return getName();
	}

	public String getMemo() {
		return memo;
	}
}
