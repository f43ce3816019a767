/*
 * Checks how the app reads and matches server replies, using a loopback server whose replies each
 * test scripts byte by byte. Script binds a free port, points NetworkService.IPPORT at it and
 * numbers accepted connections from 1. It serves each connection on its own daemon thread, cutting
 * requests at '$', recording "connection Act" in requests and letting the test's Answer write the
 * reply. Tests then assert on what the screens show and on that request list. The server is closed
 * after each test, which ends the accept loop; a test that uses the shared dispatch server leaves
 * script null.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginTest.clickOk;
import static com.lanrovo.calltaxi.LoginTest.dialog;
import static com.lanrovo.calltaxi.LoginTest.opened;
import static com.lanrovo.calltaxi.LoginTest.text;
import static com.lanrovo.calltaxi.LoginTest.type;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The reading and matching rules the account jobs rest on, against a scripted server where the stand-in can't. */
public class ProtocolRulesTest extends AppTestBase {
	/**
	 * Fields are split by '^' and the message ends at '$'; the FleetList entry's first
	 * backtick-separated field is the fleet name that the split-read test expects to come out
	 * whole.
	 */
	static final String LOGIN_REPLY = "Act=PnrLogin^Result=0^Reason=登入成功。^PnrID=20001^FleetList=快樂衛星車隊`02-2555-1111`台北市"
			+ "^TaxiService=^SpecialNotice=^ShuttleDestination=^Version=1.0^MustUpdate=N$";

	Script script;

	@After
	public void closeScript() throws IOException {
		// Closing the server makes the blocked accept() throw, which ends the accept thread; the
		// per-connection threads are daemons and need no joining.
		if (script != null) script.server.close();
	}

	/** A UTF-8 reply cut inside a character, over three reads, is read whole (CallTaxi's login). */
	@Test
	public void replySplitOverReadsIsReadWhole() throws Exception {
		// The reply is cut on raw bytes, not characters, so the app must buffer bytes before
		// decoding.
		byte[] reply = LOGIN_REPLY.getBytes(StandardCharsets.UTF_8);
		// inFleet is the byte length of everything before the fleet name, plus one, so the first
		// cut lands one byte into the three-byte UTF-8 encoding of the name's first character.
		int inFleet = LOGIN_REPLY.substring(0, LOGIN_REPLY.indexOf("快樂")).getBytes(StandardCharsets.UTF_8).length + 1;
		script = new Script((connection, act, out) -> {
			out.write(Arrays.copyOfRange(reply, 0, inFleet));
			// Flushing and then sleeping 1.5 s makes each piece reach the app as a separate read
			// rather than one coalesced buffer.
			pause(out);
			out.write(Arrays.copyOfRange(reply, inFleet, inFleet + 20));
			pause(out);
			out.write(Arrays.copyOfRange(reply, inFleet + 20, reply.length));
		});
		logIn("0912100050");
		assertEquals("20001", NetworkService.PnrID);
		assertEquals("快樂衛星車隊", NetworkService.listFleet.get(0).getName());
	}

	/** CallTaxi reconnects and sends again when the reply is for another Act. */
	@Test
	public void replyForAnotherActMakesCallTaxiSendAgain() throws Exception {
		// Connection 1 answers with a reply for an Act nobody asked for, and later connections
		// answer correctly; the request list then proves the app opened a second connection and
		// sent again.
		script = new Script((connection, act, out) -> out.write((connection == 1 ? "Act=AllCarLocation^Result=0^Reason=$"
				: "Act=RequestPassword^Result=0^Reason=^Email=a@example.com$").getBytes(StandardCharsets.UTF_8)));
		CallTaxi callTaxi = launch();
		type(callTaxi, R.id.editRegisterID, "0912100051");
		callTaxi.findViewById(R.id.btnSearchpws).performClick();
		clickOk(dialog("the search-password dialog"));
		assertEquals("查詢成功，密碼已送至您的信箱:\r\na@example.com。", text(opened(callTaxi, SysMessage.class), R.id.txtMessage));
		// Both entries carry the same Act on different connections: one send per connection.
		assertEquals(List.of("1 RequestPassword", "2 RequestPassword"), script.requests);
	}

	/** Main skips a message for another Act on its socket and reads on until its own. */
	@Test
	public void mainSkipsAReplyForAnotherAct() throws Exception {
		// Login is answered plainly; any other request first gets an unrelated AllCarLocation
		// message, then after a pause the awaited reply.
		script = new Script((connection, act, out) -> {
			if (act.equals("PnrLogin")) {
				out.write(LOGIN_REPLY.getBytes(StandardCharsets.UTF_8));
				return;
			}
			out.write("Act=AllCarLocation^Result=0^Reason=^Rows=0^JobList=$".getBytes(StandardCharsets.UTF_8));
			pause(out);
			out.write("Act=GetPnrData^Result=0^Reason=^PnrName=黃^PnrTitle=小姐^PnrCompany=甲^Email=h@example.com$"
					.getBytes(StandardCharsets.UTF_8));
		});
		Main main = logIn("0912100052");
		main.findViewById(R.id.btnEditPnrData).performClick();
		assertEquals("黃", text(opened(main, PnrInformation.class), R.id.editPnrName));
		// Both requests went out on connection 1, so Main read past the foreign message on the
		// same socket rather than reconnecting or resending.
		assertEquals(List.of("1 PnrLogin", "1 GetPnrData"), script.requests);
	}

	/** When the session socket breaks, Main connects, logs in again and sends its command (the stand-in). */
	@Test
	public void mainLogsInAgainWhenTheConnectionBreaks() throws Exception {
		// This test talks to the shared dispatch server from the base class, not a Script.
		dispatch.addPassenger("0912100053", "abc123", "周", "chou@example.com");
		Main main = login("0912100053", "abc123");
		// Closing the app's own session socket makes its next write or read fail.
		NetworkService.ClientSocket.close();
		main.findViewById(R.id.btnEditPnrData).performClick();
		assertEquals("周", text(opened(main, PnrInformation.class), R.id.editPnrName));
	}

	/** A server that can't be reached: after its retries the login says so. */
	@Test
	public void unreachableServerIsReported() throws Exception {
		// Binding port 0 picks a free port; once the try block closes the socket, nothing listens
		// there and the app's connects are refused.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			NetworkService.IPPORT = new InetSocketAddress("127.0.0.1", gone.getLocalPort());
		}
		CallTaxi callTaxi = launch();
		type(callTaxi, R.id.editRegisterID, "0912100054");
		type(callTaxi, R.id.editJoinPws, "abc123");
		callTaxi.findViewById(R.id.btnLogin).performClick();
		assertEquals("網路傳輸異常，請關開網路功能一次後再試。", text(opened(callTaxi, SysMessage.class), R.id.txtMessage));
	}

	/**
	 * The password is never checked by a Script, which answers by Act alone.
	 */
	private Main logIn(String phone) {
		CallTaxi callTaxi = launch();
		type(callTaxi, R.id.editRegisterID, phone);
		type(callTaxi, R.id.editJoinPws, "abc123");
		callTaxi.findViewById(R.id.btnLogin).performClick();
		return opened(callTaxi, Main.class);
	}

	/**
	 * Shared with other test classes for timing splits in scripted replies.
	 */
	static void pause(OutputStream out) throws Exception {
		out.flush();
		Thread.sleep(1500);
	}

	/** A server of the test's own: it hands each request's Act to the script, which writes the reply. */
	static final class Script {
		/**
		 * Called once for each '$'-terminated request, on that connection's thread, with the Act
		 * already extracted.
		 */
		interface Answer { void write(int connection, String act, OutputStream out) throws Exception; }

		final ServerSocket server;
		/**
		 * Synchronized because serving threads add while the test thread reads the list.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());

		Script(Answer answer) throws IOException {
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			// Must be set before the app connects, which is why each test builds its Script before
			// launching anything.
			NetworkService.IPPORT = new InetSocketAddress("127.0.0.1", server.getLocalPort());
			Thread accept = new Thread(() -> {
				try {
					for (int connection = 1; ; connection++) {
						Socket socket = server.accept();
						// Copied into an effectively final local so each serving lambda keeps its
						// own number.
						int number = connection;
						Thread serve = new Thread(() -> serve(number, socket, answer));
						serve.setDaemon(true);
						serve.start();
					}
				} catch (IOException closed) {
				}
			});
			accept.setDaemon(true);
			accept.start();
		}

		private void serve(int connection, Socket socket, Answer answer) {
			try (socket) {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				// Reading one byte at a time keeps the bytes after a '$' for the next request;
				// bytes are decoded only once a request is complete, so split multi-byte
				// characters decode correctly.
				for (int b; (b = in.read()) != -1; ) {
					if (b != '$') {
						request.write(b);
						continue;
					}
					String text = request.toString(StandardCharsets.UTF_8);
					request.reset();
					// The Act is the text after "%Act=" up to the next '^', e.g.
					// "%Act=PnrLogin^CountryCode=886" gives "PnrLogin".
					String act = text.substring(text.indexOf("%Act=") + 5).split("\\^")[0];
					requests.add(connection + " " + act);
					// The next request on this connection is read only after the Answer returns,
					// including any pauses it makes.
					answer.write(connection, act, socket.getOutputStream());
				}
			} catch (Exception gone) {
			}
		}
	}
}
