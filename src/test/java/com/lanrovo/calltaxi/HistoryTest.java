/*
 * Drives the passenger app's history tab under Robolectric against a dispatch server that runs in
 * the test process. Each test registers a passenger, makes a past job over a raw socket with
 * pastJob, logs in and opens the history list. It then picks actions from a row's menu through
 * choose and checks both the screens the app shows and the server's job or passenger objects.
 * pastJob speaks the server's text protocol: a request starts with %, its fields are joined by ^
 * and it ends with $, and read collects a reply up to its $. Tests that change a job's fields hold
 * the dispatch object's monitor, since the app's requests are served on other threads.
 */
package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchServer;

public class HistoryTest extends AppTestBase {

	@Test
	public void historyListsPastJobShowsAndRemovesItsTrack() throws Exception {
		dispatch.addPassenger("0912500001", "pw1", "陳小華", "hua@example.com");
		// true makes pastJob poll CarLocation until the job ends, so the row is a finished ride
		// whose track can be deleted.
		String jobId = pastJob("0912500001", "pw1", true);
		ListView history = openHistory(login("0912500001", "pw1"));
		DispatchServer.Job job = serverJob(jobId);
		assertEquals(1, history.getAdapter().getCount());
		View row = history.getAdapter().getView(0, null, history);
		// The expected row is built from the server's own job fields, so the check holds whichever
		// car the server assigned.
		assertEquals("車隊:" + job.fleet + "    車號:" + job.callNo + "(" + job.vehicleId + ")", text(row, R.id.txtHistoryCallno));
		assertEquals("地址:台北市大安區忠孝東路三段300號", text(row, R.id.txtHistoryAddress));

		// Choosing the track query starts GetHistoryLocus, which is taken from Main's started
		// intents once the app's request thread has answered.
		choose(history, 0, "查詢軌跡");
		Main main = (Main) history.getContext();
		waitFor("the track screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		GetHistoryLocus locus = next(main, GetHistoryLocus.class);
		// The seek bar label counts from 1 up to the number of track points, and the time label
		// shows the first point's time.
		assertEquals("1/" + job.track.size(), ((TextView) locus.findViewById(R.id.txtLocusSeekbar)).getText().toString());
		assertEquals(job.trackTimes.get(0), ((TextView) locus.findViewById(R.id.txtLocusTimeInterval)).getText().toString());

		// The row is still at index 0, since the track query leaves the list as it was.
		choose(history, 0, "刪除軌跡");
		waitFor("the track removed", () -> "軌跡刪除成功。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, history.getAdapter().getCount());
		// The job is looked up on the server again to show that the delete reached it, not only
		// the list.
		assertTrue(serverJob(jobId).historyRemoved);
	}

	@Test
	public void blacklistAddsCarFromHistoryListsAndRemovesIt() throws Exception {
		dispatch.addPassenger("0912500002", "pw2", "林大同", "tong@example.com");
		DispatchServer.Job job = serverJob(pastJob("0912500002", "pw2", true));
		ListView history = openHistory(login("0912500002", "pw2"));
		Main main = (Main) history.getContext();
		choose(history, 0, "新增黑名單");
		// The reason prompt is an AlertDialog whose custom view is the EditText itself.
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(reason).getView()).setText("繞路");
		reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the car blacklisted", () -> "黑名單新增成功。".equals(ShadowToast.getTextOfLatestToast()));

		// Tab 0 holds the blacklist button, while the history list is on tab 2.
		main.mainHost.setCurrentTab(0);
		main.findViewById(R.id.btnBlacklist).performClick();
		// The reason dialog stays the latest until the blacklist dialog appears, so the wait
		// excludes it and also checks the new dialog's title.
		waitFor("the blacklist", () -> ShadowAlertDialog.getLatestAlertDialog() != reason
				&& "我的黑名單".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		View row = list.getListView().getAdapter().getView(0, null, list.getListView());
		assertEquals("車隊:" + job.fleet, text(row, R.id.txtBlackTaxiFleet));
		assertEquals("呼號:" + job.callNo, text(row, R.id.txtBlackTaxiCallNo));
		assertEquals("原因:繞路", text(row, R.id.txtBlackTaxiReasonType));

		// Clicking a blacklist row removes that car on the server, which the empty blackList then
		// shows.
		shadowOf(list).clickOnItem(0);
		waitFor("the car removed", () -> "黑名單刪除成功。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dispatch.passenger("0912500002").blackList.isEmpty());
	}

	@Test
	public void serverRefusalsShowItsReasonAndKeepTheRow() throws Exception {
		dispatch.addPassenger("0912500003", "pw3", "張文", "wen@example.com");
		// false leaves the job running, because pastJob returns right after the dispatch without
		// polling CarLocation.
		DispatchServer.Job running = serverJob(pastJob("0912500003", "pw3", false));
		ListView history = openHistory(login("0912500003", "pw3"));
		choose(history, 0, "刪除軌跡");
		waitFor("the refusal", () -> "行程尚未結束，無法刪除軌跡。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, history.getAdapter().getCount());
		// The first request blacklists the car and the second, for the same car, gets the
		// duplicate message; both times the reason is left blank.
		for (String answer : new String[] {"黑名單新增成功。", "此車輛已在黑名單中。"}) {
			choose(history, 0, "新增黑名單");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(answer, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
		}
		synchronized (dispatch) { // let the car go for other tests
			running.status = DispatchServer.CANCELLED;
		}
	}

	@Test
	public void withNothingYetHistoryAndBlacklistSaySo() {
		dispatch.addPassenger("0912500004", "pw4", "黃明", "ming@example.com");
		Main main = login("0912500004", "pw4");
		main.mainHost.setCurrentTab(2);
		// With no jobs the history tab shows a toast instead of a list.
		waitFor("no history", () -> "目前無歷史記錄。".equals(ShadowToast.getTextOfLatestToast()));
		main.mainHost.setCurrentTab(0);
		main.findViewById(R.id.btnBlacklist).performClick();
		// An empty blacklist opens SysMessage rather than the blacklist dialog.
		waitFor("the message", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("您目前尚未設定黑名單，可由下方\"歷史記錄\"新增。", next(main, SysMessage.class).txtMessage.getText().toString());
	}

	@Test
	public void trackSaysWhenItHasNoPointsAndLeavesOutRepeatedAndUnplacedOnes() throws Exception {
		dispatch.addPassenger("0912500005", "pw5", "吳美", "mei@example.com");
		DispatchServer.Job job = serverJob(pastJob("0912500005", "pw5", true));
		// Copies are kept so that the track can be put back after the empty case has been checked.
		List<double[]> points = new ArrayList<>(job.track);
		List<String> times = new ArrayList<>(job.trackTimes);
		synchronized (dispatch) {
			// With both lists emptied the server has no points to send, and the app reports this
			// with a toast.
			job.track.clear();
			job.trackTimes.clear();
		}
		ListView history = openHistory(login("0912500005", "pw5"));
		choose(history, 0, "查詢軌跡");
		waitFor("no track", () -> "查詢不到此次軌跡，請稍後再試。".equals(ShadowToast.getTextOfLatestToast()));

		synchronized (dispatch) { // the car waited at its last point, then lost its position
			// The original points come back, then the last point again and a 0,0 point, with two
			// extra times so both lists keep the same length; the label still ending at
			// points.size() shows that both added points were left out.
			job.track.addAll(points);
			job.track.add(points.get(points.size() - 1));
			job.track.add(new double[] {0, 0});
			job.trackTimes.addAll(times);
			job.trackTimes.addAll(List.of("2024/05/01 10:00:00", "2024/05/01 10:00:30"));
		}
		choose(history, 0, "查詢軌跡");
		Main main = (Main) history.getContext();
		waitFor("the track screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		GetHistoryLocus locus = next(main, GetHistoryLocus.class);
		assertEquals("1/" + points.size(), ((TextView) locus.findViewById(R.id.txtLocusSeekbar)).getText().toString());
	}

	/**
	 * A job made as the app's protocol makes one: a dispatch on a logged-in connection, then CarLocation until it ends.
	 * Each phone gets a pickup point of its own, so that no car already waits there and the car's track has a length.
	 */
	static String pastJob(String phone, String password, boolean finish) throws IOException {
		// The ten-second read timeout makes a silent server fail the test with an exception
		// instead of hanging it.
		try (Socket s = new Socket("127.0.0.1", dispatch.port())) {
			s.setSoTimeout(10000);
			ask(s, "%Act=PnrLogin^CountryCode=886^PnrPhone=" + phone + "^PnrPwd=" + password + "$");
			// The latitude adds the phone's digits from index 6 on, divided by 1e5: for 0912500003
			// that is "0003", so 25.0415 + 3 / 1e5 = 25.04153.
			String reply = ask(s, "%Act=DispatchDetail^County=台北市^Town=大安區^Street=忠孝東路^PSection=三^RoadNo=300"
					+ "^Lat=" + (25.0415 + Integer.parseInt(phone.substring(6)) / 1e5) + "^Lon=121.54403^DestAddr=台北市信義區信義路五段7號$");
			while (reply.contains("^Result=4^")) reply = read(s);
			// The regex keeps what follows ^JobID= up to the next ^ or $; a reply with no JobID
			// would come back whole.
			String jobId = reply.replaceAll(".*\\^JobID=([^^$]*).*", "$1");
			while (finish && ask(s, "%Act=CarLocation^JobID=" + jobId + "$").contains("^Rows=1"));
			return jobId;
		}
	}

	static String ask(Socket s, String request) throws IOException {
		// The request carries its own % and $ framing; one reply is then read back.
		s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		return read(s);
	}

	static String read(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Reads one byte at a time up to the $ terminator, which is consumed and not kept; -1
		// means the server closed before sending one.
		for (int b = in.read(); b != '$'; b = in.read()) {
			if (b < 0) throw new IOException("closed");
			reply.write(b);
		}
		// The bytes are decoded together, so multi-byte UTF-8 characters stay whole.
		return reply.toString(StandardCharsets.UTF_8);
	}

	static DispatchServer.Job serverJob(String jobId) {
		// get() throws NoSuchElementException if the server holds no job with that id.
		return dispatch.jobs().stream().filter(j -> j.jobId.equals(jobId)).findFirst().get();
	}

	/** Taps Main's history tab (Robolectric's TabHost makes no tab views, so as the tap does) and waits for its list. */
	static ListView openHistory(Main main) {
		main.mainHost.setCurrentTab(2);
		ListView history = main.findViewById(R.id.lstHistoryJob);
		// The wait ends once the app has set an adapter on the list, which happens after its
		// request has returned.
		waitFor("the history", () -> history.getAdapter() != null);
		return history;
	}

	/** Taps a history row and picks an action from its menu. */
	static void choose(ListView history, int row, String action) {
		// The row click opens the row's action menu, which is then the latest AlertDialog.
		shadowOf(history).performItemClick(row);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Every item equal to the action is clicked; if none matches nothing is clicked, and the
		// caller's later wait fails.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (action.equals(menu.getListView().getAdapter().getItem(i))) shadowOf(menu).clickOnItem(i);
		}
		// Idling the main looper runs what the click posted before the caller checks anything.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
