package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginActivityTest.dialogSaying;
import static com.lanrovo.calltaxi.LoginTest.clickOk;
import static com.lanrovo.calltaxi.LoginTest.text;
import static com.lanrovo.calltaxi.RunningJobTest.PWD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lanrovo.calltaxi.activity.CarLocationActivity;
import com.lanrovo.calltaxi.activity.DesignationCarMapActivity;
import com.lanrovo.calltaxi.activity.MapDragActivity;
import com.lanrovo.calltaxi.activity.NaviViewActivity;
import com.lanrovo.calltaxi.activity.NewCallTaxiActivity;
import com.lanrovo.calltaxi.activity.RunningJobActivity;
import com.lanrovo.calltaxi.f.JobPollingTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import dispatchserver.DispatchServer;

/** Issue 11, jobs 21 to 23: call a taxi with a fare estimate, choose a car on the map, follow and cancel a job. */
public class CallAndFollowTest extends AppTestBase {

	@Test
	public void callATaxiWithAFareEstimateAndSeeTheRoute() {
		dispatch.addPassenger("0912110001", PWD, "張志明", "ming@example.com");
		loginMaps("0912110001", PWD);
		NewCallTaxiActivity call = newCall();
		ViewGroup types = call.findViewById(R.id.CarConditionCarPictureLinearLayout);
		// 5 km from the login's fares: 小型車 70 + 19 x 5 = 165, 休旅車 100 + 19 x 5 = 195, each x0.9 ~ x1.2
		String fees = RunningJobTest.text(types);
		// 148 and 175 are 165 x 0.9 = 148.5 and 195 x 0.9 = 175.5 without their fractions; 198 and
		// 234 come out exact.
		assertTrue(fees, fees.startsWith("$148 ~ 198\n$175 ~ 234\n"));

		call.findViewById(R.id.imgToolbarRight).performClick();
		NaviViewActivity navi = next(call, NaviViewActivity.class);
		GoogleMap route = map(navi, R.id.map);
		// The three NaviPoint strings from newCall become the route's three points, with one
		// marker each at pickup and destination.
		assertEquals(3, route.getPolylines().get(0).getPoints().size());
		assertEquals(2, route.getMarkers().size());
		assertEquals("台北市信義區信義路五段7號", text(navi, R.id.txtDestAddress));
		// Built without extras, the route screen has nothing to draw and must finish at once.
		assertTrue(Robolectric.buildActivity(NaviViewActivity.class).setup().get().isFinishing()); // opened with no route

		((ViewGroup) types.getChildAt(0)).getChildAt(1).performClick(); // 休旅車
		call.findViewById(R.id.btnConditionFleet).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 大安無線電車隊
		call.findViewById(R.id.btnCarConditionServiceSetup).performClick();
		AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = services.findViewById(R.id.servicelist);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // 輪椅
		clickOk(services);
		call.findViewById(R.id.btnCarConditionEnter).performClick();

		DispatchServer.Job job = booked("0912110001");
		assertEquals("大安無線電車隊", job.fleet);
		assertEquals("休旅車", job.carType);
		assertEquals("輪椅", job.taxiService);
		// The booked estimate is the 休旅車 fare itself, 195, not the range shown on screen.
		assertEquals("195", job.estimatedTaxiFee);
		free(job);
	}

	@Test
	public void chooseANearbyCarOnTheMap() {
		DesignationCarMapActivity choose = nearbyCars("0912110002", "李美玲");
		ListView cars = choose.findViewById(R.id.ListViewDesignationCar);
		int last = cars.getAdapter().getCount() - 1;
		String title = car(cars, last);
		cars.performItemClick(cars.getAdapter().getView(last, null, cars), last, 0);
		AlertDialog detail = details(choose, title);
		assertEquals(title, String.valueOf(shadowOf(detail).getTitle()));
		String distance = ((TextView) detail.findViewById(R.id.txtDriverDistance)).getText().toString();
		// For example "約 350 公尺,2 分鐘"; only the shape is checked, since the values depend on where
		// the car is.
		assertTrue(distance, distance.matches("約 \\d+ 公尺,\\d+ 分鐘"));
		detail.findViewById(R.id.btnDesignCallCar).performClick();

		DispatchServer.Job job = booked("0912110002");
		assertEquals("DispatchAssign", job.act);
		// A specific car is booked through DispatchAssign, and the row's title must split back
		// into its fleet and call number.
		assertEquals(title, job.fleet + "-" + job.callNo);
		// Requests are logged under the tag Send with ^-separated fields, so the service chosen on
		// the new call must appear in the nearby-car search.
		assertTrue(ShadowLog.getLogsForTag("Send").stream().anyMatch( // the search for the service chosen on the new call
				l -> l.msg.startsWith("%Act=GetNearByCar^") && l.msg.contains("^TaxiService=攜帶寵物^")));
		free(job);
	}

	@Test
	public void aCarTakenBeforeItIsBookedGetsTheServersReason() {
		DesignationCarMapActivity choose = nearbyCars("0912110003", "陳建宏");
		String title = car(choose.findViewById(R.id.ListViewDesignationCar), 0);
		DispatchServer.Car taken = null;
		for (DispatchServer.Car c : dispatch.cars()) if (title.equals(c.fleet + "-" + c.callNo)) taken = c;
		synchronized (dispatch) { taken.job = new DispatchServer.Job(); } // another passenger's
		details(choose, title).findViewById(R.id.btnDesignCallCar).performClick();
		dialogSaying("您選擇的車輛已無法派遣，請重新選擇。");
		// Restores the car so later tests can still book it.
		synchronized (dispatch) { taken.job = null; }
	}

	@Test
	public void tapsBeforeTheMapLoadsWaitForIt() {
		// create() alone leaves the map fragment's callback pending, so these taps arrive before
		// any map exists and must not close either screen.
		DesignationCarMapActivity choose = Robolectric.buildActivity(DesignationCarMapActivity.class).create().get();
		choose.findViewById(R.id.btnDesigationSearchCar).performClick(); // 搜尋, the map still loading
		assertFalse(choose.isFinishing());
		MapDragActivity drag = Robolectric.buildActivity(MapDragActivity.class).create().get();
		drag.findViewById(R.id.txtToolbarRight).performClick(); // 確定位置, the map still loading
		assertFalse(drag.isFinishing());
	}

	@Test
	public void followAnOpenJobAndCancelIt() throws Exception {
		dispatch.addPassenger("0912300011", PWD, "黃淑芬", "fen@example.com");
		DispatchServer.Job job = HistoryActivityTest.accepted("0912300011", 25.0431);
		RunningJobActivity running = Robolectric.buildActivity(RunningJobActivity.class).setup().get();
		ListView list = running.findViewById(R.id.runningjobListView);
		// The adapter appears with the first answer; the second wait repeats until the row shows
		// the job's current status.
		waitFor("the open jobs", () -> list.getAdapter() != null);
		waitFor("the accepted job", () -> RunningJobTest.text(list.getAdapter().getView(0, null, list)).contains("狀態:" + job.status + "\n"));
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(RunningJobTest.text(row).contains("車號:" + job.callNo + "(" + job.vehicleId + ")"));
		row.performClick();

		CarLocationActivity follow = following(next(running, CarLocationActivity.class), job);
		// Taken before cancelling so the test can check that this polling thread stops afterwards.
		JobPollingTask poller = poller();
		follow.findViewById(R.id.txtCarCancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 確定取消
		clickOk(dialogSaying("訂單取消成功。"));
		assertTrue(follow.isFinishing());
		assertEquals(DispatchServer.CANCELLED, job.status);
		poller.join(5000);
		// Cancelling must also end the background poller rather than leave it running.
		assertFalse(poller.isAlive());
	}

	@Test
	public void aRideThatEndedCannotBeCancelledAndEndsTheFollowing() throws Exception {
		dispatch.addPassenger("0912300012", PWD, "吳宗憲", "hsien@example.com");
		loginMaps("0912300012", PWD);
		DispatchServer.Job job = RunningJobTest.openJob("0912300012", RunningJobTest.BANQIAO);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarLocationActivity.class)
				.putExtra("JobID", job.jobId).putExtra("AppointDT", job.appointDT); // as a row of the open jobs does
		CarLocationActivity follow = following(Robolectric.buildActivity(CarLocationActivity.class, intent).setup().get(), job);
		free(job); // the ride ends at the server

		follow.findViewById(R.id.txtCarCancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		clickOk(dialogSaying("查無此訂單或訂單已結束。"));
		// A refused cancel keeps the tracking screen open; only the next poll closes it.
		assertFalse(follow.isFinishing());

		JobPollingTask poller = poller();
		poller.interrupt(); // the next poll, without its 30-second wait
		// The interrupted poller finds the job ended and closes the screen.
		waitFor("the screen to close", follow::isFinishing);
		poller.join(5000);
		assertFalse(poller.isAlive());
	}

	/** NewCallTaxiActivity as the map screen opens it, with the pickup, the destination and the route between them. */
	static NewCallTaxiActivity newCall() {
		// Distance 5000 metres is what the 5 km fare estimates in the first test rest on.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewCallTaxiActivity.class)
				.putExtra("PickupAddress", "台北市大安區忠孝東路三段300號").putExtra("DestAddress", "台北市信義區信義路五段7號")
				.putExtra("Start_Lat", 25.041568).putExtra("Start_Lng", 121.544030)
				.putExtra("End_Lat", 25.033964).putExtra("End_Lng", 121.564468).putExtra("Distance", 5000)
				.putExtra("NaviPoint", new String[] {"25.041568,121.544030", "25.0375,121.5545", "25.033964,121.564468"});
		return Robolectric.buildActivity(NewCallTaxiActivity.class, intent).setup().get();
	}

	/**
	 * A passenger logs in and, from a new call, chooses a service (攜帶寵物) and taps 指定車輛: the map of the fleet's free
	 * cars of the type near the pickup.
	 */
	static DesignationCarMapActivity nearbyCars(String phone, String name) {
		// Each caller passes its own phone, which also makes the email unique.
		dispatch.addPassenger(phone, PWD, name, phone + "@example.com");
		loginMaps(phone, PWD);
		NewCallTaxiActivity call = newCall();
		call.findViewById(R.id.btnCarConditionServiceSetup).performClick();
		AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = services.findViewById(R.id.servicelist);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // 攜帶寵物
		clickOk(services);
		// The second enter button opens the nearby-car map instead of booking at once.
		call.findViewById(R.id.btnCarConditionEnter2).performClick();
		DesignationCarMapActivity choose = next(call, DesignationCarMapActivity.class);
		ListView cars = choose.findViewById(R.id.ListViewDesignationCar);
		// isShown also requires the list and its parents to be visible, not just the adapter set.
		waitFor("the nearby cars", () -> cars.getAdapter() != null && cars.isShown());
		assertTrue(cars.getAdapter().getCount() > 0);
		return choose;
	}

	/** The tracking screen, once its first poll shows the job's car and pickup point on the map. */
	static CarLocationActivity following(CarLocationActivity follow, DispatchServer.Job job) {
		GoogleMap map = map(follow, R.id.map);
		// Two markers mean the first poll has placed both the pickup and the car.
		waitFor("the car on the map", () -> map.getMarkers().size() == 2);
		synchronized (dispatch) {
			assertEquals(job.status, text(follow, R.id.txtCarStatus));
			assertEquals(job.callNo, text(follow, R.id.txtCarNo));
			// Marker 0 is the pickup and marker 1 the car, in the order the screen adds them.
			assertTrue(at(map.getMarkers().get(0), job.lat, job.lon));
			assertTrue(at(map.getMarkers().get(1), job.car.lat, job.car.lon));
		}
		return follow;
	}

	static boolean at(Marker marker, double lat, double lon) {
		LatLng p = marker.getPosition();
		// 1e-6 degrees is about a tenth of a metre, so only rounding differences pass.
		return Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lon) < 1e-6;
	}

	/** The screen's map, as the fragment hands it to its callers. */
	static GoogleMap map(FragmentActivity screen, int id) {
		// A one-element array lets the callback lambda hand the map out.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
		// Idling the main looper runs the callback; if it has not run, null is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** The car of a row of the list, as its marker is titled: fleet-callNo. */
	static String car(ListView cars, int row) {
		// Keeps the text before the first space, e.g. "A-12 300m" gives "A-12".
		return HistoryTest.text(cars.getAdapter().getView(row, null, cars), android.R.id.text1).replaceFirst(" .*", "");
	}

	/** Taps the car's info window on the map: its details, with the call button. */
	static AlertDialog details(DesignationCarMapActivity screen, String title) {
		GoogleMap map = map(screen, R.id.mapDesignationCar);
		// Every marker with that title gets its info window clicked; the details dialog it opens
		// is then the latest one.
		for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) map.clickInfoWindow(m);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The passenger's job, once the dispatch answer on screen names its car. */
	static DispatchServer.Job booked(String phone) {
		DispatchServer.Job[] job = new DispatchServer.Job[1];
		waitFor("the job", () -> {
			// The last job found for the phone wins, so each phone should book only once.
			for (DispatchServer.Job j : dispatch.jobs()) if (j.passenger.phone.equals(phone)) job[0] = j;
			return job[0] != null;
		});
		// The confirming dialog starts with the fleet, then the call number and vehicle id of the
		// car.
		String car = "車隊:" + job[0].fleet + "\n車號:" + job[0].callNo + "(" + job[0].vehicleId + ")";
		dialogSaying(car, message -> message.startsWith(car));
		return job[0];
	}

	/** Ends the job at the stand-in, freeing its car for the other tests. */
	static void free(DispatchServer.Job job) {
		synchronized (dispatch) { job.status = DispatchServer.FINISHED; job.car.job = null; }
	}

	static JobPollingTask poller() {
		// Returns the first live polling thread found and fails the test when none is running.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof JobPollingTask && t.isAlive()) return (JobPollingTask) t;
		throw new AssertionError("no poller");
	}
}
