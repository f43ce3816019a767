/*
 * Main screen of the second version. It publishes a static main-looper Handler through which other
 * screens post dispatch, message and command requests, and each is sent with a RequestThread.
 * handleResponse picks the first reply packet whose Act matches the request. A successful Dispatch
 * is saved to the LastJob and Job preferences, and the confirm button in the result dialog sends
 * JobAccept; a JobAccept with Result "0" removes the job from the Job preferences. uiHandler is
 * non-null only between onCreate and onDestroy.
 */
package com.lanrovo.calltaxi.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.MessageCodes;
import com.lanrovo.calltaxi.util.ResponseDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 第二版的主畫面: 登入後開啟; 其他畫面把叫車指令交給它的 Handler 送出, 並顯示派車結果 */
public class MapsActivity extends BaseActivity {
	static Handler uiHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Builds a DispatchDetail command from the address fields in the Bundle, where
					// a missing key becomes "". It replaces msg.obj with that command and falls
					// through to the shared send below, where the "Dispatch" prefix gives it a 90
					// second wait.
					case MessageCodes.RECALL_TAXI: // 以紀錄的上車地址再叫一次車, 再如其他叫車指令送出
						String order = "%Act=DispatchDetail^PnrID=" + NetworkService.pnrId + "^PnrPhone=" + NetworkService.pnrPhone;
						for (String key : new String[] {"County", "Town", "Street", "PSection", "Lane", "Alley", "RoadNo", "Lon", "Lat", "AddrMemo"}) {
							order += "^" + key + "=" + ((Bundle) msg.obj).getString(key, "");
						}
						// No "$" here; RequestThread appends it.
						msg.obj = order + "^InLineNo=0^NeedCars=1^IsReserve=No";
					case MessageCodes.DISPATCH_ORDER:
					case MessageCodes.SEND_MESSAGE:
					case MessageCodes.SEND_COMMAND:
						// Every case shows the same long car-search waiting message.
						new RequestThread(context, String.valueOf(msg.obj), "請稍後",
								"正在尋找附近車輛，找車時間有時可能會達 60~90 秒，請耐心等候，謝謝。").start();
						break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so code posting to it finds null once the screen is gone.
		uiHandler = null;
	}

	/** 派車結果: 0 成功, 4 仍在找車 (繼續等待), 其他顯示原因 */
	@Override
	public Bundle handleResponse(String response, String act, String request, boolean unused) {
		Bundle result = new Bundle();
		result.putBoolean("isBreak", false);
		// One read may hold several packets; each is split at "$", stripped of "%", trimmed and
		// decoded before parsing.
		for (String message : response.split(packetEnd)) {
			Bundle reply = parseCommand(ResponseDecoder.decode(message.replaceAll(packetStart, "").trim(), null));
			// Skips packets for other Acts and any with Result "4", meaning still searching, so
			// RequestThread keeps reading until a final result or its deadline.
			if (!reply.getString("Act", "").equals(act) || reply.getString("Result", "").equals("4")) {
				continue;
			}
			result.putBoolean("isBreak", true);
			if (act.equals("Dispatch")) {
				showDispatchResult(reply);
			} else if (act.equals("JobAccept") && reply.getString("Result", "").equals("0")) { // 訂單已確認
				getSharedPreferences("Job", MODE_PRIVATE).edit().remove(reply.getString("JobID", "")).commit();
			}
			// Only the first matching packet is acted on.
			break;
		}
		return result;
	}

	void showDispatchResult(Bundle reply) {
		// Any Result other than "0" shows the server's Reason.
		if (!reply.getString("Result", "").equals("0")) {
			showNotice(R.drawable.icon_notice, reply.getString("Reason", ""));
			return;
		}
		final String jobId = reply.getString("JobID", "");
		// For example, CallNo "123" with VehicleID "ABC-1" gives "123(ABC-1)".
		String callNo = reply.getString("CallNo", "") + "(" + reply.getString("VehicleID", "") + ")";
		SharedPreferences.Editor editor = getSharedPreferences("LastJob", MODE_PRIVATE).edit();
		for (String key : new String[] {"JobID", "Fleet", "CallNo", "VehicleID"}) {
			editor.putString(key, reply.getString(key, ""));
		}
		// Removing Score marks the new job as not yet rated; the call time is recorded in local
		// time.
		editor.remove("Score").putString("CallDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).commit();
		// The job ID is both key and value; the JobAccept handling above removes it.
		getSharedPreferences("Job", MODE_PRIVATE).edit().putString(jobId, jobId).commit();
		// A reservation shows AppointDT; otherwise the expected minutes until arrival are shown.
		String time = reply.getString("IsReserve", "").equals("Yes") ? "將於" + reply.getString("AppointDT", "") + "抵達。"
				: "大約" + reply.getString("RspExpectMins", "") + "分鐘後抵達。";
		showDialog(R.drawable.icon_success, "叫車成功", "車隊:" + reply.getString("Fleet", "") + "\n車號:" + callNo
				+ "\n時間:" + time, new ConfirmClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// This command's Act is "JobAccept", so its reply takes the JobAccept branch of
				// handleResponse.
				new RequestThread(context, "%Act=JobAccept^JobID=" + jobId + "$", "請稍後", "訂單確認中。").start();
			}
		});
	}
}
