/*
 * Tests the activity package screens against the dispatch server: history, trip track and rating,
 * calling again, deleting, and the blacklist. accepted posts a dispatch order straight into
 * MapsActivity's static uiHandler and accepts the answer. ride then logs in over a plain socket
 * and keeps asking CarLocation until a reply no longer carries ^Rows=1, so the job gains its
 * track. history opens HistoryActivity and waits for a given row count. row, titled and shownWith
 * find a job's row and a dialog by its title.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.HistoryTest.choose;
import static com.lanrovo.calltaxi.LoginActivityTest.dialogSaying;
import static com.lanrovo.calltaxi.LoginTest.opened;
import static com.lanrovo.calltaxi.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.google.android.gms.maps.model.Marker;
import com.lanrovo.calltaxi.activity.BlackTaxiActivity;
import com.lanrovo.calltaxi.activity.HistoryActivity;
import com.lanrovo.calltaxi.activity.HistoryLocusActivity;
import com.lanrovo.calltaxi.activity.MapsActivity;
import com.lanrovo.calltaxi.activity.ScoreActivity;
import com.lanrovo.calltaxi.util.MessageCodes;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchServer;

/** Jobs 26 and 27: the second app's history, trip track and rating, and blacklist, after a ride. */
public class HistoryActivityTest extends AppTestBase {
	/**
	 * One password for every passenger here; ride logs in with it as well.
	 */
	static final String PWD = "pw1234";

	@Test
	public void historyListsTheRideWhoseTrackIsShownAndRated() throws Exception {
		dispatch.addPassenger("0922130001", PWD, "周", "chou@example.com");
		DispatchServer.Job job = ride("0922130001", 25.0400);
		ListView list = history(1);
		// The row joins the fleet, then the call number with the vehicle id in parentheses.
		assertEquals("車隊:" + job.fleet + "    車號:" + job.callNo + "(" + job.vehicleId + ")",
				HistoryTest.text(list.getAdapter().getView(0, null, list), R.id.txtHistoryCallno));

		choose(list, 0, "查詢");
		HistoryLocusActivity locus = opened((HistoryActivity) list.getContext(), HistoryLocusActivity.class);
		int points = job.track.size();
		// The label reads 1/N, with N the track points the server kept, so the wait ends once the
		// whole track has loaded.
		waitFor("the track", () -> text(locus, R.id.txtLocusSeekbar).equals("1/" + points));
		closeRatingForm(); // the track of a ride not rated asks for its rating
		List<Marker> ends = CallAndFollowTest.map(locus, R.id.mapLocus).getMarkers(); // pickup, car, destination
		assertTrue(CallAndFollowTest.at(ends.get(0), job.lat, job.lon));
		assertTrue(CallAndFollowTest.at(ends.get(ends.size() - 1), 25.033964, 121.564468));
		((SeekBar) locus.findViewById(R.id.seekBarLocus)).setProgress(points - 1);
		assertEquals(points + "/" + points, text(locus, R.id.txtLocusSeekbar));
		assertEquals(job.trackTimes.get(points - 1), text(locus, R.id.txtLocusTimeInterval));

		locus.findViewById(R.id.txtHistoryLocusScore).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) form.findViewById(R.id.driverRatingBar)).setRating(4);
		((EditText) form.findViewById(R.id.editDriverComment)).setText("準時");
		form.findViewById(R.id.btnDriverScoreEnter).performClick();
		// The screen shows the float rating as 4.0, while the server keeps the score as "4".
		waitFor("the score shown", () -> text(locus, R.id.txtHistoryLocusScore).equals("4.0"));
		assertEquals("4", job.score);
		assertEquals("準時", job.comment);
	}

	@Test
	public void aRatedRideIsCalledAgainFromHistoryAndDeleted() throws Exception {
		dispatch.addPassenger("0922130002", PWD, "許", "hsu@example.com");
		DispatchServer.Job first = ride("0922130002", 25.0430);
		// The ride's end: the host shows ScoreActivity for it and sends the rating that the screen returns.
		Intent end = new Intent(RuntimeEnvironment.getApplication(), ScoreActivity.class).putExtra("Fleet", first.fleet)
				.putExtra("JobID", first.jobId).putExtra("CallNo", first.callNo).putExtra("AppointDT", first.appointDT);
		ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, end).setup().get();
		((RatingBar) score.findViewById(R.id.driverRatingBar)).setRating(5);
		score.findViewById(R.id.btnDriverScoreEnter).performClick();
		// The rating goes to MapsActivity's handler as SEND_COMMAND, carrying the Send string from
		// ScoreActivity's result intent.
		maps().obtainMessage(MessageCodes.SEND_COMMAND, shadowOf(score).getResultIntent().getStringExtra("Send")).sendToTarget();
		waitFor("the rating kept", () -> "5".equals(first.score));

		choose(history(1), 0, "叫車");
		titled("叫車成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DispatchServer.Job again = newest("0922130002");
		// A new job that keeps the first one's address and latitude.
		assertTrue(again != first && again.combineAddress().equals(first.combineAddress()) && again.lat == first.lat);

		ListView list = history(2);
		// row looks the job up by its JobID, because the list order is not fixed by the test.
		choose(list, row(list, again), "叫車");
		dialogSaying("您已經有叫車了。");
		assertEquals(View.GONE, list.getAdapter().getView(row(list, again), null, list).findViewById(R.id.txtHistoryPickuptime).getVisibility());
		choose(list, row(list, again), "評分"); // not rated yet, beside a rated ride
		closeRatingForm();
		choose(list, row(list, again), "刪除");
		// The open job cannot be deleted; only the rated, finished one can.
		waitFor("the refusal", () -> "行程尚未結束，無法刪除軌跡。".equals(ShadowToast.getTextOfLatestToast()));
		choose(list, row(list, first), "刪除");
		// One row left, at position 0, is the new job, so the first ride's row is gone.
		waitFor("the ride deleted", () -> list.getAdapter().getCount() == 1 && row(list, again) == 0);
		assertTrue(first.historyRemoved);
		synchronized (dispatch) { // let the car go for other tests
			again.status = DispatchServer.CANCELLED;
			again.car.job = null;
		}
	}

	@Test
	public void theTracksCarIsBlacklistedThenListedAndRemoved() throws Exception {
		dispatch.addPassenger("0922130003", PWD, "潘", "pan@example.com");
		DispatchServer.Job job = ride("0922130003", 25.0460);
		ListView list = history(1);
		choose(list, 0, "查詢");
		HistoryLocusActivity locus = opened((HistoryActivity) list.getContext(), HistoryLocusActivity.class);
		locus.findViewById(R.id.btnHistoryAddBlackTaxi).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.editReasonType)).setText("繞路");
		add.findViewById(R.id.btnBlackTaxiAdd).performClick();
		dialogSaying("黑名單新增成功。");

		BlackTaxiActivity black = Robolectric.buildActivity(BlackTaxiActivity.class).setup().get();
		ListView rows = black.findViewById(R.id.lstBlackTaxi);
		// BlackTaxiActivity loads the blacklist from the server, which now holds the one entry
		// added on the track screen.
		waitFor("the blacklist", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("車隊:" + job.fleet, HistoryTest.text(row, R.id.txtBlackTaxiFleet));
		assertEquals("車牌:" + job.vehicleId, HistoryTest.text(row, R.id.txtBlackTaxiVehicleID));
		assertEquals("原因:繞路", HistoryTest.text(row, R.id.txtBlackTaxiReasonType));
		// Tapping the row deletes the entry; the two dialogs that follow must both be confirmed
		// before the screen finishes.
		row.performClick();
		dialogSaying("黑名單刪除成功。").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialogSaying("若要新增請至乘車紀錄新增。").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(black.isFinishing());
		// The server's list is empty again, so the deletion reached it.
		assertTrue(dispatch.passenger("0922130003").blackList.isEmpty());
	}

	/**
	 * An accepted job, then the stand-in drives the car to the pickup point and ends the ride at the destination (the
	 * CarLocation polls of a tracking screen).
	 */
	static DispatchServer.Job ride(String phone, double lat) throws Exception {
		DispatchServer.Job job = accepted(phone, lat);
		// A separate connection logs in as the same passenger to send the CarLocation polls.
		try (Socket s = new Socket("127.0.0.1", dispatch.port())) {
			// The ten-second timeout makes a silent server fail the test instead of hanging it.
			s.setSoTimeout(10000);
			HistoryTest.ask(s, "%Act=PnrLogin^CountryCode=886^PnrPhone=" + phone + "^PnrPwd=" + PWD + "$");
			while (HistoryTest.ask(s, "%Act=CarLocation^JobID=" + job.jobId + "$").contains("^Rows=1"));
		}
		return job;
	}

	/** Logs in, orders a taxi as NewCallTaxiActivity hands the order to MapsActivity, and accepts it (確定). */
	static DispatchServer.Job accepted(String phone, double lat) throws Exception {
		loginMaps(phone, PWD);
		// pnrId is what the login left in NetworkService, so the order belongs to the logged-in
		// passenger.
		maps().obtainMessage(MessageCodes.DISPATCH_ORDER, "%Act=DispatchTaxiFee^ClientOrderID=" + phone + "^PnrID="
				+ com.lanrovo.calltaxi.service.NetworkService.pnrId + "^PnrPhone=" + phone
				+ "^County=台北市^Town=中正區^Street=重慶南路^PSection=一^RoadNo=122^Lon=121.512^Lat=" + lat
				+ "^DestAddr=台北市信義區信義路五段7號^InLineNo=0^NeedCars=1^IsReserve=No").sendToTarget();
		// titled waits for the success dialog; its positive button accepts the job.
		titled("叫車成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DispatchServer.Job job = newest(phone);
		waitFor("the job accepted", () -> job.accepted);
		return job;
	}

	/** Closes the rating form on screen. */
	static void closeRatingForm() {
		View close = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnDriverScoreCancel);
		// The assertion fails with "no rating form" when the latest dialog is not the rating form
		// or its cancel button is not shown.
		assertTrue("no rating form", close != null && close.isShown());
		close.performClick();
	}

	/** MapsActivity's handler, to which the other screens post their orders. */
	static Handler maps() throws Exception {
		// uiHandler is a private static field, read by reflection; get(null) because it belongs to
		// the class.
		Field handler = MapsActivity.class.getDeclaredField("uiHandler");
		handler.setAccessible(true);
		return (Handler) handler.get(null);
	}

	static DispatchServer.Job newest(String phone) {
		DispatchServer.Job last = null;
		// Keeps the last match, so with several calls it returns the job added last, or null when
		// there is none.
		for (DispatchServer.Job j : dispatch.jobs()) if (j.passenger.phone.equals(phone)) last = j;
		return last;
	}

	/** HistoryActivity as the host starts it, once it shows the server's jobs. */
	static ListView history(int rows) {
		// A fresh HistoryActivity each call, so it loads the server's jobs as they are now.
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.historyListView);
		waitFor("the history", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	static int row(ListView list, DispatchServer.Job job) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item is a Bundle whose JobID names the job; -1 means the job is not listed.
			if (job.jobId.equals(((Bundle) list.getAdapter().getItem(i)).getString("JobID"))) return i;
		}
		return -1;
	}

	/** The dialog on screen with this title. */
	static AlertDialog titled(String title) {
		waitFor(title, () -> shownWith(title) != null);
		// Looked up again after the wait, since the wait only reports that a dialog exists.
		return shownWith(title);
	}

	static AlertDialog shownWith(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only showing AlertDialogs count; String.valueOf turns a missing title into "null",
			// which the titles asked for here never equal.
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		}
		return null;
	}
}
