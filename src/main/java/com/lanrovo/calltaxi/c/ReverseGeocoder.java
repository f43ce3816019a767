/*
 * Synchronously converts a coordinate to a Taiwanese address string. It builds a Google Maps
 * geocode XML URL, fetches it with the first-version getHttp, which may redirect the host to
 * calltaxi.maps, and walks the first result's address components to collect county, town, road and
 * street number. The constructor keeps nothing, and geocode must run off the UI thread because it
 * does network I/O. A parse error, an empty body or any country other than "台灣" yields "".
 */
package com.lanrovo.calltaxi.c;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.lanrovo.calltaxi.NetworkService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

/** 經緯度轉地址 (同步, 在背景執行緒呼叫): 縣市+鄉鎮區+路名+門牌, 不在台灣或查不到時為 "" */
public class ReverseGeocoder {
	/**
	 * Both arguments are ignored; only geocode's parameter is used.
	 */
	public ReverseGeocoder(Activity activity, LatLng latLng) {
	}

	public String geocode(LatLng latLng) {
		String url = "http://maps.google.com/maps/api/geocode/xml?latlng=" + latLng.latitude + "," + latLng.longitude
				+ "&sensor=true&language=zh-TW";
		String county = "", town = "", route = "", number = "", country = "", name = "", tag = "";
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(NetworkService.getHttp(url)));
			// 只取第一筆結果, 每個地址元件取 long_name 與其第一個 type
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Remembers the open element so each TEXT event knows whether it holds a
					// long_name or a type.
					tag = xpp.getName();
				} else if (event == XmlPullParser.END_TAG) {
					// Stops at the end of the first result, ignoring later ones.
					if (xpp.getName().equals("result")) break;
					// Clearing the name at each component's end keeps one component's name from
					// being applied to the next.
					if (xpp.getName().equals("address_component")) name = "";
					tag = "";
				} else if (event == XmlPullParser.TEXT && tag.equals("long_name")) {
					name = xpp.getText();
				} else if (event == XmlPullParser.TEXT && tag.equals("type") && !name.equals("")) {
					String type = xpp.getText();
					if (type.equals("street_number")) {
						// "5" becomes "5號", and "5號" stays unchanged.
						number = name.endsWith("號") ? name : name + "號";
					} else if (type.equals("route")) {
						route = name;
					} else if ((type.equals("locality") || type.equals("administrative_area_level_3")) && town.equals("")) {
						town = name;
					} else if ((type.equals("administrative_area_level_1") || type.equals("administrative_area_level_2")) && county.equals("")) {
						county = name;
					} else if (type.equals("country")) {
						country = name;
					}
					name = "";
				}
			}
		} catch (Exception e) {
			return "";
		}
		// Cuts at the first "(": "大安區復興南路5號(x)" becomes "大安區復興南路5號".
		return country.equals("台灣") ? (county + town + route + number).split("\\(")[0] : "";
	}
}
