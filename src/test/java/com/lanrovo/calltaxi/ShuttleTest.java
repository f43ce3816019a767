/*
 * Drives shuttle booking under Robolectric, from Main's shuttle button to a job recorded on the
 * test dispatch server. Three tests register their own passenger phone and log in. Each then opens
 * a shuttle's TravelCall through shuttle, which taps the shuttle button, the destination and the
 * shuttle row matching the given code. The tests check the booking on screen and again as the
 * server's job, then cancel that job with RunningJobTest.ask. pick drives the address choosers,
 * and texts joins several views' texts with | so one assertion covers a screen. Looper idling and
 * waitFor polling let posted and background work finish before each check.
 */
package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.maps.GeoPoint;
import com.lanrovo.adapter.PackageTravelAdapter;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatchserver.DispatchServer;

/** Issue 6, job 10: shuttle booking from Main's shuttle part through TravelCall. */
public class ShuttleTest extends AppTestBase {

	@Test
	public void travelCallBooksAShuttleForTheChosenTime() throws IOException {
		dispatch.addPassenger("0912300101", RunningJobTest.PWD, "陳美玲", "ling@example.com");
		Main main = login("0912300101", RunningJobTest.PWD);
		TravelCall travel = shuttle(main, "桃園機場", "TPE02");
		assertEquals("代碼:TPE02|台北車站定點至桃園機場|桃園國際機場第一、二航廈|車型:休旅車|車種:TOYOTA Wish|1400元|台北車站東三門|台北市|中正區",
				texts(travel, R.id.txtTravelCode, R.id.txtTravelMemo, R.id.txtTravelDest, R.id.txtTravelCarType, R.id.txtTravelCarModel,
						R.id.txtTravelFee, R.id.txtTravelCustAddrMemo, R.id.btnTravelCounty, R.id.btnTravelTown));

		// DatePicker months count from 0, so the LocalDate month is lowered by 1; tomorrow is used
		// so that 10:30 is always ahead of now.
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		travel.findViewById(R.id.chkTravelReserve).performClick();
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) time.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentHour(10);
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentMinute(30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work still queued on the main looper, such as the dialog's dismissal, before
		// the reserve time is read.
		shadowOf(Looper.getMainLooper()).idle();
		// LocalDate prints as yyyy-MM-dd, so chosen has the form yyyy-MM-dd 10:30, which the
		// screen, the answer message and the job's appointDT are all expected to show.
		String chosen = tomorrow + " 10:30";
		assertEquals(chosen, texts(travel, R.id.txtTravelReserveTime));

		// For this shuttle Enter shows the search dialog on the same screen with no map step, as
		// dialogSearch is read from travel itself.
		travel.findViewById(R.id.btnTravelEnter).performClick();
		assertEquals("北都優質車隊", texts(travel.dialogSearch.getWindow().getDecorView(), R.id.btnFleet));
		travel.dialogSearch.findViewById(R.id.btnCheckEnter).performClick();
		// The booking's answer comes back asynchronously, so this polls until the latest dialog is
		// showing and names the chosen arrival time.
		waitFor("the booking's answer", () -> {
			AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
			return answer != null && answer.isShowing() && String.valueOf(shadowOf(answer).getMessage()).contains("時間:將於" + chosen + "抵達。");
		});
		// The job is found by passenger phone, which each test registers afresh; get throws if the
		// server recorded no job for it.
		DispatchServer.Job job = dispatch.jobs().stream().filter(j -> j.passenger.phone.equals("0912300101")).findFirst().get();
		// The job keeps lat and lon in degrees (25.0478), while MapMode takes its Lat and Lon
		// extras as integer millionths of a degree (25047800), as in the last test.
		assertEquals("TPE02 true " + chosen + " 北都優質車隊 台北市中正區 25.0478 121.517", job.travelCode + " " + job.reserve + " "
				+ job.appointDT + " " + job.fleet + " " + job.combineAddress() + " " + job.lat + " " + job.lon);
		// Cancels the booked job on the server so that it is not left open.
		RunningJobTest.ask("0912300101", "%Act=JobCancel^JobID=" + job.jobId + "$");
	}

	@Test
	public void aShuttleWithAnAddressToEnterIsLocatedAndBookedThere() throws IOException {
		dispatch.addPassenger("0912300102", RunningJobTest.PWD, "張志明", "ming@example.com");
		Main main = login("0912300102", RunningJobTest.PWD);
		TravelCall travel = shuttle(main, "松山機場", "TSA01");
		assertEquals(View.GONE, travel.findViewById(R.id.chkTravelReserve).getVisibility()); // ReservationMins < 0: no reservation
		pick(travel, R.id.btnTravelTown, "信義區");
		pick(travel, R.id.btnTravelRoad, "信義路");
		pick(travel, R.id.btnTravelPsection, "五段");
		((EditText) travel.findViewById(R.id.editTravelRoadNo)).setText("7");
		// With an address to enter, Enter opens MapMode instead of the search dialog, so the test
		// waits for that activity to be started.
		travel.findViewById(R.id.btnTravelEnter).performClick();
		waitFor("the map", () -> shadowOf(travel).peekNextStartedActivity() != null);
		MapMode map = next(travel, MapMode.class);
		// GeoPoint takes integer microdegrees: 25033964 is the 25.033964 that the job records
		// below.
		assertEquals(new GeoPoint(25033964, 121564468), map.iconGeopoint);
		map.findViewById(R.id.btnMapEnter).performClick();
		map.dialogSearch.findViewById(R.id.btnCheckEnter).performClick();
		// The job exists only once the map's booking reaches the server, so the server's job list
		// is polled.
		waitFor("the job", () -> dispatch.jobs().stream().anyMatch(j -> j.passenger.phone.equals("0912300102")));
		DispatchServer.Job job = dispatch.jobs().stream().filter(j -> j.passenger.phone.equals("0912300102")).findFirst().get();
		assertEquals("TSA01 台北市信義區信義路五段7號 25.033964 121.564468 快樂衛星車隊",
				job.travelCode + " " + job.combineAddress() + " " + job.lat + " " + job.lon + " " + job.fleet);
		RunningJobTest.ask("0912300102", "%Act=JobCancel^JobID=" + job.jobId + "$");
	}

	@Test
	public void aShuttleThatMustBeReservedGoesNoFurtherWithoutATimeFarEnoughAhead() {
		dispatch.addPassenger("0912300103", RunningJobTest.PWD, "黃雅婷", "ting@example.com");
		Main main = login("0912300103", RunningJobTest.PWD);
		TravelCall travel = shuttle(main, "桃園機場", "TPE01"); // ReservationMins 60
		// With no time chosen, Enter is refused at once, because this shuttle must be booked at
		// least 60 minutes ahead.
		travel.findViewById(R.id.btnTravelEnter).performClick();
		assertEquals("限制前60分鐘預約。", RunningJobTest.message());
		travel.findViewById(R.id.chkTravelReserve).performClick();
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		// A time 30 minutes from now falls inside the 60-minute limit. Calendar rolls the date
		// over if that crosses midnight, and its MONTH counts from 0 like DatePicker's, so unlike
		// the first test no month adjustment is needed.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 30);
		((DatePicker) time.findViewById(R.id.datePicker)).updateDate(soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentHour(soon.get(Calendar.HOUR_OF_DAY));
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentMinute(soon.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The too-early time is refused with the same message, leaves the reserve time empty and
		// starts no activity.
		assertEquals("限制前60分鐘預約。", RunningJobTest.message());
		assertEquals("", texts(travel, R.id.txtTravelReserveTime));
		assertNull(shadowOf(travel).peekNextStartedActivity());
	}

	/** A travel call's map given a time without the reservation flag takes it as no reservation. */
	@Test
	public void aTravelCallWithATimeButNoReserveFlagIsNoReservation() {
		// Lat and Lon go in as integer microdegrees; AppointDT is set but no reserve extra is, so
		// MapMode is expected to hide its appointment row.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapMode.class).putExtra("Mode", NetworkService.TRAVEL_CALL)
				.putExtra("Address", "台北市中正區北平西路3號").putExtra("AddrMemo", "").putExtra("CouPon", "").putExtra("Lat", 25047800)
				.putExtra("Lon", 121517000).putExtra("AppointDT", LocalDate.now().plusDays(1) + " 10:30");
		MapMode map = Robolectric.buildActivity(MapMode.class, intent).setup().get();
		assertEquals(View.GONE, map.appointDTlinearlayout.getVisibility());
	}

	/** Opens a chooser of TravelCall (or TravelCallActivity) and picks the item with the given text. */
	static void pick(android.app.Activity travel, int button, String item) {
		travel.findViewById(button).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks every row whose item equals the text; if none matches, the button keeps its old
		// text and the final assertion fails.
		for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++) {
			if (chooser.getListView().getAdapter().getItem(i).equals(item)) shadowOf(chooser).clickOnItem(i);
		}
		// Lets the click's posted work run so that the button shows the chosen item.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(item, texts(travel, button));
	}

	/** Main's shuttle button: picks the destination, then the shuttle with the given code, and returns the TravelCall it opens. */
	static TravelCall shuttle(Main main, String destination, String code) {
		main.findViewById(R.id.btnPackageTravel).performClick();
		// The destination row is clicked at the destination's index in
		// NetworkService.listDestination, the list the test takes the dialog's rows to follow.
		int at = NetworkService.listDestination.indexOf(destination);
		((ListView) main.alertDest.findViewById(R.id.destinationlistview)).performItemClick(null, at, at);
		// The shuttle list appears only after the destination is chosen, so this polls until the
		// latest dialog's list uses PackageTravelAdapter, which tells it apart from the
		// destination dialog.
		waitFor("the shuttle list", () -> {
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			return list != null && list.getListView() != null && list.getListView().getAdapter() instanceof PackageTravelAdapter;
		});
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
			// Each row's view is built with getView so its text can be read, and the row showing
			// 代碼: followed by the code is clicked.
			if (RunningJobTest.text(list.getListView().getAdapter().getView(i, null, list.getListView())).contains("代碼:" + code)) {
				shadowOf(list).clickOnItem(i);
			}
		}
		return next(main, TravelCall.class);
	}

	static String texts(android.app.Activity screen, int... ids) {
		return texts(screen.getWindow().getDecorView(), ids);
	}

	static String texts(android.view.View screen, int... ids) {
		StringBuilder all = new StringBuilder();
		// Texts are joined with | between them: ids showing a and b give a|b. An empty first text
		// adds no length, so the next text gets no separator before it. Every id must name a
		// TextView or a subclass such as Button, or the cast fails.
		for (int id : ids) all.append(all.length() > 0 ? "|" : "").append(((TextView) screen.findViewById(id)).getText());
		return all.toString();
	}
}
