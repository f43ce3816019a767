/*
 * Exposes FleetInformation's name as the fleet ID, while getFleetName, getInfo and
 * getDispatchPhone all return its phone.
 */
package com.lanrovo.calltaxi.util;

import com.lanrovo.obj.FleetInformation;

/** 車隊: 名稱 (送出的 Fleet), 派車電話, 服務區域 */
public class FleetInfo extends FleetInformation {
	public FleetInfo(String name, String phone, String serviceArea) {
		super(name, phone, serviceArea);
	}

	public String getFleetId() {
		return getName();
	}

	public String getFleetName() {
		return getPhone();
	}

	public String getInfo() {
		return getPhone();
	}

	public String getDispatchPhone() {
		return getPhone();
	}
}
