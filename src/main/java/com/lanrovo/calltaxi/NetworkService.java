/*
 * Holds the first version's app-wide static state and helpers. The state covers the dispatch
 * centre's socket address, taken from the calltaxi.server system property, along with login and
 * order fields, option lists and fare parameters. The helpers handle HTTP downloads, preference
 * persistence, address splitting and input checks. The service does nothing beyond creating a
 * Handler in onCreate; other classes read and write its static fields directly. LoadValues and
 * SaveValues round-trip four fields through the "NetworkService" preferences file. getHttp may
 * redirect the host to calltaxi.maps and delegates to getBytes, which returns null on any failure.
 */
package com.lanrovo.calltaxi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.lanrovo.obj.FleetInformation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 第一版的共用狀態: 與派車中心的連線、登入資料與共用的工具 */
public class NetworkService extends Service {
	// 中心位址 (system property calltaxi.server = host:port)
	public static InetSocketAddress IPPORT = getAddress(System.getProperty("calltaxi.server", "127.0.0.1:7000"));
	public static Socket ClientSocket = null;
	public static int ReadTimeout = 90 * 1000;
	/**
	 * Stays null until onCreate runs.
	 */
	public static Handler handler = null;

	public static String PnrID = "";
	public static String PhoneNum = "";
	public static String PassWord = "";
	public static String CountryCode = "";
	public static String IMEI = "";
	public static String DeviceToken = "";
	public static String OrderID = "";
	public static String FleetName = "";
	public static String _TaxiService = "";
	public static String _SpecialNotice = "";
	public static String PhoneType = "Android";
	public static String Version = "1.0";
	public static boolean isSleep = false;

	public static List<FleetInformation> listFleet = new ArrayList<FleetInformation>();
	public static List<String> listTaxiService = new ArrayList<String>();
	public static List<String> listSpecialNotice = new ArrayList<String>();
	public static List<String> listDestination = new ArrayList<String>();
	public static List<Bundle> listHistory = new ArrayList<Bundle>();
	public static List<Bundle> listJob = new ArrayList<Bundle>();
	public static List<Bundle> listPoint = new ArrayList<Bundle>();
	public static List<Bundle> listHighway = new ArrayList<Bundle>();

	public static double dTaxiBasicFee = 0;
	public static double dTaxiBasicDistance = 0;
	public static double dTaxiUnitFee = 0;
	public static double dTaxiUnitDistance = 0;
	public static double dTaxiFeeTopFactor = 0;
	public static double dTaxiFeeBottomFactor = 0;

	/**
	 * Each entry is "name,dialling code" joined by a comma, e.g. "日本,81"; the second-version
	 * NetworkService exposes this same array as countryCodes.
	 */
	public static String[] countryArray = {"台灣,886", "中國,86", "香港,852", "澳門,853", "日本,81", "美國,1"};
	public static String[] titlelsArray = {"先生", "小姐", "女士"};
	// 輸入內容不得包含的符號 (通訊協定的分隔字元)
	public static String[] useCodeArray = {"%", "^", "=", "$", "*", "|", "`", ","};
	/**
	 * Parallel to strPlaceTypeEngArray by index: 0 "全部" pairs with "" and 1 "餐廳" pairs with
	 * "restaurant", so both arrays must keep the same length and order.
	 */
	public static String[] strPlaceTypeTwArray = {"全部", "餐廳", "咖啡廳", "便利商店", "百貨公司", "醫院", "銀行", "加油站", "火車站", "飯店"};
	public static String[] strPlaceTypeEngArray = {"", "restaurant", "cafe", "convenience_store", "department_store", "hospital", "bank", "gas_station", "train_station", "lodging"};
	public static String Place_API_Key = "";
	public static String CompanyMail = "service@callcab.example";

	public static String FAST_ADD = "FastAdd";
	public static String MAP_CALL = "MapCall";
	public static String INPUT_CALL = "InputCall";
	public static String TRAVEL_CALL = "TravelCall";
	public static String MAP_LOCATION = "MapLocation";
	public static String CAR_SEARCH = "CarSearch";
	public static String FAST_CALL = "FastCall";

	public static String ADbroadcast = "com.lanrovo.calltaxi.AD";
	public static String Touch = "com.lanrovo.calltaxi.Touch";
	public static Drawable srcdrawable = null;
	public static String srcPatch = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A Handler built here binds to the looper of the thread running onCreate, which for a
		// Service is the main thread.
		handler = new Handler();
	}

	private static InetSocketAddress getAddress(String str) {
		int index = str.lastIndexOf(":");
		return new InetSocketAddress(str.substring(0, index), Integer.parseInt(str.substring(index + 1)));
	}

	/**
	 * String.valueOf turns a null tag or message into "null", so the log call never receives null.
	 */
	public static void Log(String tag, String msg) {
		android.util.Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	/**
	 * Encodes as UTF-8 form data, where a space becomes "+". If encoding throws, the original
	 * string is returned unencoded.
	 */
	public static String URLEncoding(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	public static String getHttp(String url) {
		// Uses 20 second connect and read timeouts.
		return getHttp(url, 20 * 1000, 20 * 1000);
	}

	public static String getHttp(String url, int connectTimeout, int readTimeout) {
		// 地圖服務位址 (system property calltaxi.maps = host:port, 以 http 連線)，未設定時照原網址
		String maps = System.getProperty("calltaxi.maps");
		byte[] body = getBytes(maps == null ? url : url.replaceFirst("^https?://[^/]+", "http://" + maps), connectTimeout, readTimeout);
		// A failed download yields "" instead of null, so callers such as the XML parser get an
		// empty input rather than a null.
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}

	/** 下載網址的內容，失敗時為 null */
	public static byte[] getBytes(String url, int connectTimeout, int readTimeout) {
		try {
			// Any failure in this block is caught below, logged with the URL, and turned into
			// null. That includes a malformed URL, a timeout, or an HTTP error status raised by
			// getInputStream.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			try {
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				// Runs even when reading fails, so the stream and connection are released before
				// the catch below reports the error.
				input.close();
				conn.disconnect();
			}
			return output.toByteArray();
		} catch (Exception e) {
			Log("getHttp", url + " " + e);
			// null is the failure signal; getHttp maps it to "" and image callers must check for
			// it.
			return null;
		}
	}

	public static void LoadValues(Context context) {
		// Only these four fields persist between runs; login data and the lists are not stored
		// here.
		SharedPreferences sp = context.getSharedPreferences("NetworkService", Context.MODE_PRIVATE);
		FleetName = sp.getString("FleetName", "");
		_TaxiService = sp.getString("TaxiService", "");
		_SpecialNotice = sp.getString("SpecialNotice", "");
		isSleep = sp.getBoolean("isSleep", false);
	}

	public static void SaveValues(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("NetworkService", Context.MODE_PRIVATE).edit();
		editor.putString("FleetName", FleetName);
		editor.putString("TaxiService", _TaxiService);
		editor.putString("SpecialNotice", _SpecialNotice);
		editor.putBoolean("isSleep", isSleep);
		// commit writes synchronously, so the values are on disk when SaveValues returns.
		editor.commit();
	}

	/**
	 * 拆解地址: {縣市, 鄉鎮區, 路名, 段, 巷, 弄, 號}，段/巷/弄/號只留數字 (如 "三", "300")，缺少的部分為 ""
	 */
	public static String[] AddressSplit(String strAddress) {
		// All seven slots start as "", so parts missing from the address, or an address the
		// pattern rejects, stay empty.
		String[] strArray = {"", "", "", "", "", "", ""};
		// Traced example: "台北市大安區復興南路一段300巷5號" gives {"台北市","大安區","復興南路","一","300","","5"}. The
		// lazy road group leaves the section, lane, alley and number to the optional groups, and
		// anything after "號" is dropped. Because "." does not match line breaks, an address with
		// an inner newline fails to match and returns all "".
		Matcher m = Pattern.compile("^([^縣市]{2}[縣市])?([^區鄉鎮市]{1,3}[區鄉鎮市])?(.*?)(?:([一二三四五六七八九十0-9]+)段)?(?:([0-9之\\-]+)巷)?(?:([0-9之\\-]+)弄)?(?:([0-9之\\-]+)號.*)?$").matcher(strAddress.trim());
		if (m.matches()) {
			// Regex groups 1 to 7 fill array slots 0 to 6 in order.
			for (int i = 0; i < 7; i++) {
				if (m.group(i + 1) != null) {
					strArray[i] = m.group(i + 1);
				}
			}
		}
		return strArray;
	}

	/** 整理縣市清單 (去除空白與重複) */
	public static List<String> getCounty(List<String> list) {
		List<String> listCounty = new ArrayList<String>();
		for (String str : list) {
			// The emptiness test trims but contains does not, so " 台北市" and "台北市" are kept as two
			// entries; first-appearance order is preserved.
			if (!str.trim().equals("") && !listCounty.contains(str)) {
				listCounty.add(str);
			}
		}
		return listCounty;
	}

	public static boolean checkEmail(String strEmail) {
		return strEmail.matches("^[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+$");
	}

	public static boolean checkPhone(String strPhone) {
		// Accepts 8 to 15 digits only; a "+", spaces or dashes make it fail.
		return strPhone.matches("^[0-9]{8,15}$");
	}

	public static String getEmail(Context context) {
		try {
			// Returns the name of the first "com.google" account. If there is none, or the lookup
			// throws, the result is "".
			for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
				return account.name;
			}
		} catch (Exception e) {
		}
		return "";
	}
}
