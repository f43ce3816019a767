package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginActivityTest.dialogSaying;
import static com.lanrovo.calltaxi.LoginTest.dialog;
import static com.lanrovo.calltaxi.LoginTest.text;
import static com.lanrovo.calltaxi.LoginTest.type;
import static com.lanrovo.calltaxi.ProtocolRulesTest.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lanrovo.calltaxi.ProtocolRulesTest.Script;
import com.lanrovo.calltaxi.activity.InformationActivity;
import com.lanrovo.calltaxi.activity.LoginActivity;
import com.lanrovo.calltaxi.activity.OpenCodeActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dispatchserver.DispatchServer.Passenger;

/** The second app's request rules its jobs rest on: reading on to the awaited Act, re-login, errors, a gone registration. */
public class SecondAppRulesTest extends AppTestBase {
	Script script;

	@After
	public void closeScript() throws IOException {
		if (script != null) script.server.close();
	}

	/** A message for another Act on the socket is skipped and the thread reads on until its own. */
	@Test
	public void requestReadsOnPastAReplyForAnotherAct() throws Exception {
		// Each request gets an unrelated AllCarLocation message first, then after a pause the
		// RequestPassword reply.
		script = new Script((connection, act, out) -> {
			out.write("Act=AllCarLocation^Result=0^Reason=^Rows=0^JobList=$".getBytes(StandardCharsets.UTF_8));
			pause(out);
			out.write("Act=RequestPassword^Result=0^Reason=^Email=a@example.com$".getBytes(StandardCharsets.UTF_8));
		});
		LoginActivity login = launchLogin();
		login.findViewById(R.id.txtLoginFindPws).performClick();
		AlertDialog find = dialog("the find-password dialog");
		((EditText) find.findViewById(R.id.editSearchPhone)).setText("0922100031");
		find.findViewById(R.id.btnFindPwsEnter).performClick();
		dialogSaying("查詢成功，密碼已送至您的信箱:\r\na@example.com。");
		// One request on one connection: this app reads past the foreign message without
		// reconnecting.
		assertEquals(List.of("1 RequestPassword"), script.requests);
	}

	/** When the session socket breaks, the next request connects, logs in again and is answered for the passenger. */
	@Test
	public void requestLogsInAgainWhenTheConnectionBreaks() throws Exception {
		Passenger passenger = dispatch.addPassenger("0922100032", "abc123", "周", "chou@example.com");
		loginMaps("0922100032", "abc123");
		synchronized (dispatch) {
			passenger.name = "周二"; // only GetPnrData, answered for a logged-in connection, can show it
		}
		// The second app's NetworkService is in the service package, apart from CallTaxi's.
		// Closing its socket breaks the session.
		com.lanrovo.calltaxi.service.NetworkService.socket.close();
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
		// The request runs off the main thread, so the test waits for the field to change.
		waitFor("the server's profile", () -> text(info, R.id.editProfileName).equals("周二"));
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// Binding and closing leaves a free port that nothing listens on.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			NetworkService.IPPORT = new InetSocketAddress("127.0.0.1", gone.getLocalPort());
		}
		LoginActivity login = launchLogin();
		type(login, R.id.editLoginAccount, "0922100033");
		type(login, R.id.editLoginPws, "abc123");
		login.findViewById(R.id.btnLoginEnter).performClick();
		dialogSaying("網路傳輸異常，請關開網路功能一次後再試。");
	}

	/** A registration the server no longer has (Result=3) is forgotten, so the app stops opening OpenCodeActivity. */
	@Test
	public void goneRegistrationIsForgotten() {
		// Mode 0 is MODE_PRIVATE. This file holds the pending registration that keeps the app
		// opening OpenCodeActivity.
		SharedPreferences pending = RuntimeEnvironment.getApplication().getSharedPreferences("NewRegistr", 0);
		// commit() writes at once, so the activity sees the registration when it starts.
		pending.edit().putString("PnrPhone", "0922100034").putString("CountryCode", "886").putString("Reason", "請輸入開通碼").commit();
		OpenCodeActivity openCode = Robolectric.buildActivity(OpenCodeActivity.class).setup().get();
		openCode.findViewById(R.id.txtOpenCodeGetSMS).performClick();
		dialogSaying("查無註冊資料，請重新註冊。");
		// The phone is cleared, so the registration counts as gone.
		assertEquals("", pending.getString("PnrPhone", ""));
		LoginActivity login = launchLogin();
		// Login starts no activity, OpenCodeActivity included, once the registration is gone.
		assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
	}
}
