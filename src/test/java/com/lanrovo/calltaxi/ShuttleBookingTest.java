/*
 * Drives the second app's shuttle booking end to end, from ShuttleActivity's list through
 * TravelCallActivity or TravelCallActivity2 to a job on the shared dispatch server. open builds
 * ShuttleActivity for a destination, clicks the shuttle whose row shows the code, and relaunches
 * the started intent's extras as whichever booking screen the test names. Pickup points come from
 * typed fields, self-input dialogs or a map whose camera is moved in code (dragMap, dragPickup).
 * booked waits for the success dialog, finds the passenger's job and cancels it so the car stays
 * free. Each test logs in with its own phone number, which is what booked filters on.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginTest.type;
import static com.lanrovo.calltaxi.ShuttleTest.pick;
import static com.lanrovo.calltaxi.ShuttleTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lanrovo.calltaxi.activity.MapDragActivity;
import com.lanrovo.calltaxi.activity.MapsActivity;
import com.lanrovo.calltaxi.activity.ShuttleActivity;
import com.lanrovo.calltaxi.activity.TravelCallActivity;
import com.lanrovo.calltaxi.activity.TravelCallActivity2;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatchserver.DispatchServer;

/** Job 24: the second app's shuttle booking: ShuttleActivity's list, TravelCallActivity (typed or dragged address), TravelCallActivity2's form and booking. */
public class ShuttleBookingTest extends AppTestBase {

	/**
	 * The reservation time is taken from a date dialog, then a time dialog; the pickup comes from
	 * the lists plus a typed house number.
	 */
	@Test
	public void aTypedAddressIsGeocodedAndBookedForTheChosenTime() throws IOException {
		dispatch.addPassenger("0922120001", RunningJobTest.PWD, "周杰", "chou@example.com");
		MapsActivity maps = loginMaps("0922120001", RunningJobTest.PWD);
		TravelCallActivity travel = (TravelCallActivity) open(maps, "桃園機場", "TPE01", TravelCallActivity.class);
		// texts joins the views' text with '|': shuttle code, destination, and the county and town
		// preset for the shuttle.
		assertEquals("代碼:TPE01|桃園國際機場第一、二航廈|台北市|中正區", texts(travel, R.id.txtTravelCode, R.id.txtTravelDest,
				R.id.btnPickupCounty, R.id.btnPickupTown));
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		travel.findViewById(R.id.chkTravelReserve).performClick();
		// The picker's month is zero-based, hence getMonthValue() - 1 when setting tomorrow.
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) date.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
		LoginTest.clickOk(date);
		LoginTest.clickOk(ShadowAlertDialog.getLatestAlertDialog()); // the time offered: an hour ahead
		pick(travel, R.id.btnPickupTown, "大安區");
		pick(travel, R.id.btnPickupRoad, "忠孝東路");
		pick(travel, R.id.btnPickupPsection, "三"); // the list offers the section's number; the address says 三段
		type(travel, R.id.editPickupRoadNo, "300");
		travel.findViewById(R.id.btnTravelEnter).performClick();

		DispatchServer.Job job = booked("0922120001");
		// The coordinates are the geocoded position of the typed address; a double prints without
		// trailing zeros, so 121.544030 appears as 121.54403.
		assertEquals("TPE01 true 台北市大安區忠孝東路三段300號 25.041568 121.54403 快樂衛星車隊", job.travelCode + " " + job.reserve + " "
				+ job.combineAddress() + " " + job.lat + " " + job.lon + " " + job.fleet);
		// appointDT begins with a yyyy-MM-dd date, matching LocalDate.toString(), so only the date
		// part is compared.
		assertEquals(tomorrow.toString(), job.appointDT.substring(0, 10));
	}

	@Test
	public void thePickupPointDraggedOnTheMapIsTakenOverAndBooked() throws IOException {
		dispatch.addPassenger("0922120002", RunningJobTest.PWD, "蔡琳", "tsai@example.com");
		MapsActivity maps = loginMaps("0922120002", RunningJobTest.PWD);
		TravelCallActivity travel = (TravelCallActivity) open(maps, "松山機場", "TSA01", TravelCallActivity.class);
		// The reverse-geocoded address is split into town, road, section and number on return.
		dragPickup(travel, 25.0335, 121.5640, "台北市信義區信義路五段7號");
		assertEquals("信義區|信義路|五段|7", texts(travel, R.id.btnPickupTown, R.id.btnPickupRoad, R.id.btnPickupPsection, R.id.editPickupRoadNo));
		travel.findViewById(R.id.btnTravelEnter).performClick();

		DispatchServer.Job job = booked("0922120002");
		// The job keeps the map centre itself, not a geocoded point: 121.5640 prints as 121.564.
		assertEquals("TSA01 台北市信義區信義路五段7號 25.0335 121.564", job.travelCode + " " + job.combineAddress() + " " + job.lat + " " + job.lon);
	}

	@Test
	public void aSelfInputRoadOrSectionWithAParenthesisOrCancelledAndTheMemoAreBookedAsTyped() throws IOException {
		dispatch.addPassenger("0922120006", RunningJobTest.PWD, "張惠", "chang@example.com");
		MapsActivity maps = loginMaps("0922120006", RunningJobTest.PWD);
		TravelCallActivity travel = (TravelCallActivity) open(maps, "松山機場", "TSA01", TravelCallActivity.class);
		pick(travel, R.id.btnPickupTown, "信義區");
		LoginTest.clickOk(selfInput(travel, R.id.btnPickupRoad, "信義路(")); // the parenthesis is dropped from the input
		pick(travel, R.id.btnPickupPsection, "五");
		selfInput(travel, R.id.btnPickupPsection, "六)").getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the section stays
		// The road shows without the parenthesis, and the cancelled section input left the picked
		// 五 in place.
		assertEquals("信義路|五", texts(travel, R.id.btnPickupRoad, R.id.btnPickupPsection));
		type(travel, R.id.editPickupRoadNo, "7");
		type(travel, R.id.editPickupAddrMemo, "大樓門口");
		travel.findViewById(R.id.btnTravelEnter).performClick();

		DispatchServer.Job job = booked("0922120006");
		// The section number picked as 五 is combined as 五段; the memo is kept separately from the
		// address.
		assertEquals("台北市信義區信義路五段7號 大樓門口", job.combineAddress() + " " + job.addrMemo);
	}

	@Test
	public void aPointOutsideTheShuttlesAreaOrAnAddressTheMapCannotFindIsRefused() {
		dispatch.addPassenger("0922120004", RunningJobTest.PWD, "江蕙", "chiang@example.com");
		MapsActivity maps = loginMaps("0922120004", RunningJobTest.PWD);
		TravelCallActivity travel = (TravelCallActivity) open(maps, "松山機場", "TSA01", TravelCallActivity.class);
		// This point lies outside the shuttle's towns, so the dragged address must be refused.
		dragPickup(travel, 25.0143, 121.4637, "新北市板橋區縣民大道二段7號");
		LoginActivityTest.dialogSaying("新北市板橋區縣民大道二段7號\n縣/市,鄉鎮市區不適用此方案");
		// The refusal leaves the town at its preset and the road empty.
		assertEquals("大安區|", texts(travel, R.id.btnPickupTown, R.id.btnPickupRoad));

		pick(travel, R.id.btnPickupRoad, "忠孝東路");
		// House number 999 on this road is one the geocoder cannot place, so the booking is
		// refused before anything is sent.
		type(travel, R.id.editPickupRoadNo, "999");
		travel.findViewById(R.id.btnTravelEnter).performClick();
		waitFor("the refusal", () -> RunningJobTest.message().equals("無法辨識的地址,請確認地址是否有誤。"));
		// No job may exist for this phone after the refusal.
		assertEquals(0, dispatch.jobs().stream().filter(j -> j.passenger.phone.equals("0922120004")).count());
	}

	@Test
	public void travelCallActivity2BooksTheDraggedPointWithAService() throws Exception {
		dispatch.addPassenger("0922120003", RunningJobTest.PWD, "林俊", "lin@example.com");
		MapsActivity maps = loginMaps("0922120003", RunningJobTest.PWD);
		TravelCallActivity2 travel = (TravelCallActivity2) open(maps, "松山機場", "TSA01", TravelCallActivity2.class);
		// TravelCallActivity2 prefills the pickup field with the shuttle's area notice instead of
		// an address.
		assertEquals("代碼:TSA01|台北市大安區;信義區請於大樓門口等候", texts(travel, R.id.txtTravelCode,
				R.id.editTravelCallPickupAddress));
		type(travel, R.id.editTravelCallPickupAddress, "台北市中正區北平西路3號");
		travel.findViewById(R.id.imgPickupLocationSearch).performClick();
		// A successful search sets the field's tag to the found LatLng, which is what this waits
		// on.
		waitFor("the map at the address", () -> new LatLng(25.047924, 121.517081).equals(travel.findViewById(R.id.editTravelCallPickupAddress).getTag()));
		assertEquals("台北市中正區北平西路3號", texts(travel, R.id.editTravelCallPickupAddress));
		type(travel, R.id.editTravelCallPickupAddress, "台北市信義區無名路1號"); // the map cannot find it
		travel.findViewById(R.id.imgPickupLocationSearch).performClick();
		// A failed search sets no tag, so the test joins the private geocodeTask thread through
		// reflection, then idles the main looper to run what it posted.
		Field search = TravelCallActivity2.class.getDeclaredField("geocodeTask");
		search.setAccessible(true);
		((Thread) search.get(travel)).join();
		shadowOf(Looper.getMainLooper()).idle();
		travel.findViewById(R.id.btnTravelEnter).performClick();
		assertEquals("無法辨識的地址,請確認地址是否有誤。", RunningJobTest.message());
		dragMap(travel, 25.0335, 121.5640);
		waitFor("the address where the map was dragged", () -> texts(travel, R.id.editTravelCallPickupAddress).equals("台北市信義區信義路五段7號"));

		travel.findViewById(R.id.btnTravelServiceSetup).performClick();
		AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = services.findViewById(R.id.servicelist);
		// Index 1 of the service list is clicked, the entry shown afterwards as the chosen
		// service.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		LoginTest.clickOk(services);
		assertEquals("攜帶寵物", texts(travel, R.id.txtTravelService));
		travel.findViewById(R.id.btnTravelEnter).performClick();

		DispatchServer.Job job = booked("0922120003");
		assertEquals("TSA01 台北市信義區信義路五段7號 攜帶寵物", job.travelCode + " " + job.combineAddress() + " " + job.taxiService);
	}

	@Test
	public void travelCallActivity2BooksAFixedPickupAtTheShuttlesPoint() throws IOException {
		dispatch.addPassenger("0922120005", RunningJobTest.PWD, "陳", "chen@example.com");
		MapsActivity maps = loginMaps("0922120005", RunningJobTest.PWD);
		// No pickup is entered, so the booking falls back to the shuttle's fixed point, checked
		// below.
		open(maps, "桃園機場", "TPE02", TravelCallActivity2.class).findViewById(R.id.btnTravelEnter).performClick();
		DispatchServer.Job job = booked("0922120005");
		assertEquals("TPE02 25.0478 121.517", job.travelCode + " " + job.lat + " " + job.lon);
	}

	@Test
	public void travelCallActivity2AsksForTheReservationTheShuttleRequires() {
		dispatch.addPassenger("0922120007", RunningJobTest.PWD, "蕭敬", "hsiao@example.com");
		MapsActivity maps = loginMaps("0922120007", RunningJobTest.PWD);
		TravelCallActivity2 travel = (TravelCallActivity2) open(maps, "桃園機場", "TPE01", TravelCallActivity2.class);
		// TPE01 was opened without ticking a reservation, which this shuttle requires.
		dragMap(travel, 25.0335, 121.5640);
		waitFor("the address where the map was dragged", () -> texts(travel, R.id.editTravelCallPickupAddress).equals("台北市信義區信義路五段7號"));
		travel.findViewById(R.id.btnTravelEnter).performClick();
		// Idling runs the posted refusal so the dialog exists before its message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("限制前60分鐘預約。", RunningJobTest.message()); // and nothing is sent
	}

	/** The list's first entry, 自行輸入, picked on the button; its input dialog is returned with the text typed in. */
	static AlertDialog selfInput(Activity travel, int button, String typed) {
		// The list's first item is the self-input choice, which opens a second dialog.
		travel.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.editMemo)).setText(typed);
		// Returned unconfirmed so the caller chooses OK or cancel.
		return input;
	}

	/** ShuttleActivity as the host starts it, for a destination; the shuttle with the given code is clicked, and the booking screen opens with its extras. */
	static Activity open(MapsActivity maps, String destination, String code, Class<? extends Activity> screen) {
		// Built with the Destination extra the way the host would start it, so the list holds that
		// destination's shuttles.
		ShuttleActivity shuttle = Robolectric.buildActivity(ShuttleActivity.class,
				new Intent(maps, ShuttleActivity.class).putExtra("Destination", destination)).setup().get();
		ListView list = shuttle.findViewById(R.id.shuttleListView);
		// The list adapter is set only after the shuttles are loaded, so it is waited for.
		waitFor("the shuttle list", () -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row whose text has the code is clicked; codes are expected to be unique in a
			// destination's list.
			if (RunningJobTest.text(list.getAdapter().getView(i, null, list)).contains("代碼:" + code)) list.performItemClick(null, i, i);
		}
		// ShuttleActivity always starts TravelCallActivity, as asserted next; setClass keeps its
		// extras but retargets them to the screen the test wants.
		Intent started = shadowOf(shuttle).getNextStartedActivity();
		assertEquals(TravelCallActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.setClass(maps, screen)).setup().get();
	}

	/**
	 * TravelCallActivity's map button (no road yet: the shuttle's own point), MapDragActivity dragged to the point, its
	 * address taken over and confirmed; the result goes back to TravelCallActivity.
	 */
	static void dragPickup(TravelCallActivity travel, double lat, double lon, String address) {
		travel.findViewById(R.id.txtToolbarRight).performClick(); // 地圖定位
		// The map screen may start only after the button's own work, so the test polls for the
		// intent.
		waitFor("the map", () -> shadowOf(travel).peekNextStartedActivity() != null);
		// peek leaves the intent in place, and it is kept so the result can be matched to it
		// later.
		Intent request = shadowOf(travel).peekNextStartedActivity();
		MapDragActivity drag = next(travel, MapDragActivity.class);
		dragMap(drag, lat, lon);
		// The new address appears only after reverse geocoding the dragged centre.
		waitFor("the address where the map was dragged", () -> texts(drag, R.id.txtMapDragNewAddress).equals(address));
		drag.findViewById(R.id.viewMapDragImport).performClick();
		drag.findViewById(R.id.txtToolbarRight).performClick(); // 確定位置
		// Robolectric does not route results between the two activities by itself, so the drag
		// screen's result code and intent are handed back by hand.
		shadowOf(travel).receiveResult(request, shadowOf(drag).getResultCode(), shadowOf(drag).getResultIntent());
	}

	/** The user drags the map so that its centre is at the point. */
	static void dragMap(FragmentActivity screen, double lat, double lon) {
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon))));
		// Idling runs the getMapAsync callback and the camera move's listeners before the caller
		// checks for their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MapsActivity's answer to the booking; the job is then cancelled so that its car serves the other tests. */
	static DispatchServer.Job booked(String phone) throws IOException {
		// Waits for a showing dialog titled with the booking success text, the app's answer once
		// the server accepts the job.
		waitFor("叫車成功", () -> {
			AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
			return answer != null && answer.isShowing() && "叫車成功".equals(String.valueOf(shadowOf(answer).getTitle()));
		});
		// findFirst is enough because each test books at most one job for its own phone.
		DispatchServer.Job job = dispatch.jobs().stream().filter(j -> j.passenger.phone.equals(phone)).findFirst().get();
		// Cancelled on a separate logged-in connection, not through the app, so the app's session
		// is untouched.
		RunningJobTest.ask(phone, "%Act=JobCancel^JobID=" + job.jobId + "$");
		return job;
	}
}
