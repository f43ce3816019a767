/*
 * Second-version shared state: one static socket to the dispatch centre at the first version's
 * IPPORT, plus login fields, lists, fare and reservation settings, and company data. send opens
 * the connection on demand and logs in first when a phone number is known. read collects bytes
 * until the text ends with "$", and close drops the socket so the next send reconnects.
 * RequestThread and JobPollingTask hold the class lock across send and read so each reply reaches
 * the caller that asked. The address, email and validation helpers delegate to the first version.
 */
package com.lanrovo.calltaxi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanrovo.calltaxi.util.FleetInfo;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** 第二版的共用狀態: 與派車中心的連線 (位址為第一版的設定 calltaxi.server)、登入資料與共用的工具 */
public class NetworkService extends Service {
	public static Socket socket = null;

	public static String[] countryCodes = com.lanrovo.calltaxi.NetworkService.countryArray;
	public static String imeiCode = "";
	public static String platformName = "Android";
	public static String pnrId = "";
	public static String pnrPhone = "";
	public static String pnrPassword = "";
	public static String countryCode = "";
	public static String geocodeApiKey = "";
	public static String contractUrl = "";
	public static String readMeUrl = "";

	public static List<FleetInfo> fleetList = new ArrayList<FleetInfo>();
	public static List<String> taxiServiceList = new ArrayList<String>();
	public static List<String> specialNoticeList = new ArrayList<String>();
	public static List<String> shuttleDestinationList = new ArrayList<String>();
	public static List<String> mtpInfoList = new ArrayList<String>();
	public static String lastTaxiService = "";
	public static String lastSpecialNotice = "";
	public static String favoriteTaxiTitle = "";

	public static double baseFare = 0;
	public static double basicDistance = 0;
	public static double unitFee = 0;
	public static double unitDistance = 0;
	public static double feeTopFactor = 0;
	public static double feeBottomFactor = 0;
	public static int extraDispatchTimes = 0;
	public static int dispatchInterval = 0;
	public static String taxiFeeList = "";
	public static int selectDriverMode = 0;
	public static String carPictureList = "";
	public static String servicePictureList = "";
	public static String paymentMethodList = "";
	public static String fareUrl = "";

	public static int statusCode = 0;
	public static int showFleet = 0;
	public static String enableReserve = "";
	public static int reserveMinMinutes = 0;
	public static int reserveMaxMinutes = 0;
	public static boolean autoCallEnabled = false;
	public static boolean activateBySms = false;

	public static String appId = "";
	public static String appKey = "";
	public static String appOsMerchantId = "";
	public static String androidMerchantKey = "";
	public static String employeeId = "";
	public static String employeeName = "";
	public static String employeeStatus = "";
	public static String companyTaxIdNumber = "";
	public static String companyName = "";
	public static String departmentName = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void logError(String tag, String msg) {
		android.util.Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	/** 送出一個指令; 沒有連線時先連線, 已登入過則再登入一次 */
	public static synchronized void send(String request) throws Exception {
		// Connects only when there is no open socket, with a 5 second connect timeout.
		if (socket == null || socket.isClosed()) {
			socket = new Socket();
			socket.connect(com.lanrovo.calltaxi.NetworkService.IPPORT, 5000);
			// Skipped when no phone is known or when the request is itself PnrLogin, so a login is
			// never sent twice.
			if (!pnrPhone.equals("") && !request.startsWith("%Act=PnrLogin")) {
				socket.getOutputStream().write(("%Act=PnrLogin^CountryCode=" + countryCode + "^PnrPhone=" + pnrPhone
						+ "^PnrPwd=" + pnrPassword + "^IMEICode=" + imeiCode + "^PhoneOSType=" + platformName + "$").getBytes("UTF-8"));
				// Reads the automatic login's reply and discards it, so it is not mistaken for the
				// reply to the caller's request.
				read(10 * 1000);
			}
		}
		// Only writes; the caller reads the reply afterwards while still holding the lock.
		socket.getOutputStream().write(request.getBytes("UTF-8"));
	}

	/** 讀取回應, 直到以 '$' 結尾 */
	public static String read(int timeout) throws Exception {
		// The timeout applies to each blocking read call, not to the whole reply.
		socket.setSoTimeout(timeout);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		String text = "";
		// Re-decodes the whole buffer after each chunk, so a multi-byte character split across
		// reads decodes correctly once complete. One result may hold several "$"-ended packets,
		// which callers split.
		while (!text.endsWith("$")) {
			byte[] bytes = new byte[1024];
			int count = socket.getInputStream().read(bytes);
			buffer.write(bytes, 0, count);
			text = new String(buffer.toByteArray(), "UTF-8").trim();
		}
		return text;
	}

	/** 發生錯誤時關閉連線; 下次送出時重新連線 */
	public static void close() {
		// Errors, including a null socket, are ignored so close always leaves socket null.
		try {
			socket.close();
		} catch (Exception e) {
		}
		socket = null;
	}

	/** 拆解地址: {縣市, 鄉鎮區, 路名, 段, 巷, 弄, 號, 衖} */
	public static String[] parseAddress(Context context, String address) {
		String[] parts = com.lanrovo.calltaxi.NetworkService.AddressSplit(address);
		// Adds an eighth slot that is always "", after the seven parts from AddressSplit.
		return new String[] {parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], ""};
	}

	public static String getAccountEmail(Context context) {
		// Returns the first Google account name, or "".
		return com.lanrovo.calltaxi.NetworkService.getEmail(context);
	}

	public static boolean isValidPhone(String phone) {
		// Accepts 8 to 15 digits only.
		return com.lanrovo.calltaxi.NetworkService.checkPhone(phone);
	}

	public static boolean checkEmail(String email) {
		return com.lanrovo.calltaxi.NetworkService.checkEmail(email);
	}
}
