package com.lanrovo.calltaxi.util;

/** 伺服器回應與 QR 內容的解碼; 伺服器以明文傳送, 內容原樣傳回 */
public class ResponseDecoder {
	/**
	 * Both return data unchanged, so key and iv have no effect on the result.
	 */
	public static String decode(String data, String key) {
		return data;
	}

	public static String decrypt(String data, byte[] iv) {
		return data;
	}
}
