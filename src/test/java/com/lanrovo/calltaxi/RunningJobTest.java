package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchServer;

/** Issue 6, job 9: Main's jobs tab, MapMode following a job's car, cancelling a job. */
public class RunningJobTest extends AppTestBase {
	/**
	 * Also used by ShuttleBookingTest for its passengers.
	 */
	static final String PWD = "pw1234";
	// Pickup points: Banqiao is far from every car, so its car takes several polls to arrive.
	static final String BANQIAO = "^County=新北市^Town=板橋區^Street=縣民大道^PSection=二^RoadNo=7^Lat=25.0143^Lon=121.4637";
	static final String XINYI = "^County=台北市^Town=信義區^Street=信義路^PSection=五^RoadNo=7^Lat=25.033964^Lon=121.564468";
	static final String ZHONGXIAO = "^County=台北市^Town=大安區^Street=忠孝東路^PSection=三^RoadNo=300^Lat=25.041568^Lon=121.544030";

	@Test
	public void jobsTabListsFollowsAndCancelsAJob() throws IOException {
		dispatch.addPassenger("0912300001", PWD, "林大同", "tung@example.com");
		Main main = login("0912300001", PWD);
		DispatchServer.Job job = openJob("0912300001", BANQIAO);
		ListView list = jobsTab(main, 1);
		String row = text(list.getAdapter().getView(0, null, list));
		// The address is built as county, town, street, section + 段, number + 號. For example, 二
		// and 7 give 縣民大道二段7號.
		assertTrue(row, row.contains("車號:" + job.callNo + "(" + job.vehicleId + ")") && row.contains("地址:新北市板橋區縣民大道二段7號"));

		choose(list, "車輛追蹤");
		MapMode map = next(main, MapMode.class);
		// Two track points and the car drawn where dispatch has it mark that the first poll's
		// answer is on screen.
		waitFor("the first poll", () -> track(job) == 2 && shows(map, job));
		double before = distance(map);
		nextPoll(map);
		waitFor("the second poll", () -> track(job) == 3 && shows(map, job));
		// The far Banqiao pickup keeps the car moving, so each poll brings it closer.
		assertTrue(distance(map) < before);
		map.findViewById(R.id.btnMapLocation).performClick();

		list = jobsTab(main, 1);
		choose(list, "取消叫車");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An effectively final copy for the lambda, since list was reassigned above.
		ListView shown = list;
		// The refreshed list must hold no rows once the cancel is accepted.
		waitFor("the list without the job", () -> shown.getAdapter() != null && shown.getAdapter().getCount() == 0);
		assertEquals(DispatchServer.CANCELLED, job.status);
		end(main);
	}

	@Test
	public void aCancelTheServerRefusesLeavesTheJobListedWithTheOthers() throws IOException {
		dispatch.addPassenger("0912300002", PWD, "吳佳穎", "ying@example.com");
		Main main = login("0912300002", PWD);
		DispatchServer.Job onBoard = openJob("0912300002", XINYI), other = openJob("0912300002", ZHONGXIAO);
		// Set under dispatch's lock because the server's threads read job status.
		synchronized (dispatch) { onBoard.status = DispatchServer.ON_BOARD; }
		ListView list = jobsTab(main, 2);
		// Both rows are joined, so the check does not depend on their order.
		String rows = text(list.getAdapter().getView(0, null, list)) + text(list.getAdapter().getView(1, null, list));
		assertTrue(rows, rows.contains("車號:" + onBoard.callNo + "(") && rows.contains("狀態:" + DispatchServer.ON_BOARD)
				&& rows.contains("車號:" + other.callNo + "(") && rows.contains("狀態:" + DispatchServer.ON_THE_WAY));

		// A refresh installs a new adapter. Waiting for a different one shows the list was
		// reloaded after the refusal.
		Object before = list.getAdapter();
		choose(list, "取消叫車");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the list again", () -> list.getAdapter() != null && list.getAdapter() != before);
		assertEquals("訂單取消失敗。", ShadowToast.getTextOfLatestToast());
		// Neither job was dropped from the list.
		assertEquals(2, list.getAdapter().getCount());
		end(main, onBoard, other);
	}

	@Test
	public void followingEndsWhenTheServerHasTheJobNoLonger() throws Exception {
		dispatch.addPassenger("0912300003", PWD, "蔡宗翰", "han@example.com");
		Main main = login("0912300003", PWD);
		DispatchServer.Job job = openJob("0912300003", XINYI);
		choose(jobsTab(main, 1), "車輛追蹤");
		MapMode map = next(main, MapMode.class);
		waitFor("the first poll", () -> track(job) == 2 && shows(map, job));
		// Kept before the map finishes, so the thread can still be checked afterwards.
		MapMode.GetCarLocation poller = map.getLocationThread;
		end(main, job); // the ride is over: CarLocation now answers Rows=0
		nextPoll(map);
		waitFor("the end notice", () -> message().equals("已查詢不到該訂單，謝謝您的使用，按下確定後離開。"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the finish posted by the dialog's button.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(map.isFinishing());
		poller.interrupt(); // woken from its 30-second wait, the poller ends instead of polling again
		poller.join(5000);
		assertFalse(poller.isAlive());
	}

	/** Leaves the jobs tab (its 30-second refresh stops) and ends the jobs on the stand-in, freeing their cars. */
	static void end(Main main, DispatchServer.Job... jobs) {
		main.mainHost.setCurrentTab(0);
		synchronized (dispatch) {
			// Under the lock because server threads read both fields. Clearing car.job lets later
			// tests get this car.
			for (DispatchServer.Job j : jobs) { j.status = DispatchServer.FINISHED; j.car.job = null; }
		}
	}

	/** Creates an open job as the app does: a DispatchDetail on a logged-in connection to the dispatch stand-in. */
	static DispatchServer.Job openJob(String phone, String pickup) throws IOException {
		// Requests take the form %Act=...^field=value...$.
		String reply = ask(phone, "%Act=DispatchDetail" + pickup + "^IsReserve=No$");
		Matcher id = Pattern.compile("JobID=(\\w+)").matcher(reply);
		assertTrue(reply, id.find());
		// Fails if the JobID in the reply matches no job on the server.
		for (DispatchServer.Job j : dispatch.jobs()) if (j.jobId.equals(id.group(1))) return j;
		throw new AssertionError(reply);
	}

	/** Logs the passenger in on a connection of its own and returns the server's final answer to the request. */
	static String ask(String phone, String request) throws IOException {
		// A fresh socket for each call, closed by the try, so the app's own session is left alone.
		try (Socket socket = new Socket("127.0.0.1", dispatch.port())) {
			HistoryTest.ask(socket, "%Act=PnrLogin^CountryCode=886^PnrPhone=" + phone + "^PnrPwd=" + PWD + "$");
			String reply = HistoryTest.ask(socket, request);
			while (reply.contains("Result=4")) reply = HistoryTest.read(socket);
			return reply;
		}
	}

	/** Opens Main's jobs tab (Robolectric's TabHost draws no tab buttons) and waits for the list of open jobs. */
	static ListView jobsTab(Main main, int rows) {
		main.mainHost.setCurrentTab(1);
		ListView list = main.findViewById(R.id.lstJobRunning);
		// Waits for this exact row count, so a list still showing earlier rows keeps the wait
		// going.
		waitFor("the jobs list", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	/** Taps the first job and picks an action from its menu. */
	static void choose(ListView list, String action) {
		// Always taps row 0, whatever the number of rows.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Menu entries are matched on their label text.
			if (menu.getListView().getAdapter().getItem(i).equals(action)) shadowOf(menu).clickOnItem(i);
		}
		// The menu closing shows that the chosen action ran.
		waitFor(action, () -> !menu.isShowing());
	}

	/** MapMode has drawn the car where the stand-in has it, with the job's status in view. */
	static boolean shows(MapMode map, DispatchServer.Job job) {
		TextView follow = map.findViewById(R.id.txtMapAddress);
		synchronized (dispatch) {
			// The cast truncates to whole microdegrees, and the points must agree exactly.
			return map.CarPoint != null && map.CarPoint.getLatitudeE6() == (int) (job.car.lat * 1e6)
					&& map.CarPoint.getLongitudeE6() == (int) (job.car.lon * 1e6)
					&& follow.isShown() && follow.getText().toString().contains("狀態:" + job.status);
		}
	}

	static int track(DispatchServer.Job job) {
		// Server threads append to the track, so it is read under dispatch's lock.
		synchronized (dispatch) { return job.track.size(); }
	}

	static double distance(MapMode map) {
		// distanceBetween writes its result in metres into element 0.
		float[] metres = new float[1];
		android.location.Location.distanceBetween(map.CarPoint.getLatitudeE6() / 1e6, map.CarPoint.getLongitudeE6() / 1e6,
				map.PnrPoint.getLatitudeE6() / 1e6, map.PnrPoint.getLongitudeE6() / 1e6, metres);
		return metres[0];
	}

	/** MapMode polls CarLocation every 30 s: once its answer is on screen and it sleeps, end the sleep. */
	static void nextPoll(MapMode map) {
		// Interrupting only once the poller is in its timed wait ends that wait rather than
		// landing during a request.
		waitFor("MapMode's wait", () -> map.getLocationThread.getState() == Thread.State.TIMED_WAITING);
		map.getLocationThread.interrupt();
	}

	static String message() {
		// String.valueOf turns a missing message into "null", so comparisons fail instead of
		// throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static String text(View view) {
		// A TextView contributes its text plus a newline. Groups join their children's text
		// depth-first. Other views contribute "".
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) all.append(text(((android.view.ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}
}
