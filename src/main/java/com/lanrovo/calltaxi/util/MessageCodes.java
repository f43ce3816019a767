/*
 * Handler message codes, each value distinct so a handler can tell them apart.
 */
package com.lanrovo.calltaxi.util;

/** MapsActivity 的 Handler 訊息代碼 */
public class MessageCodes {
	public static final int SEND_COMMAND = 1;
	public static final int RECALL_TAXI = 2;
	public static final int DISPATCH_ORDER = 3;
	public static final int SEND_MESSAGE = 4;
}
