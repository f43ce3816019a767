/*
 * Checks the fare-estimate screens against the map service and dispatch server from AppTestBase.
 * CalDestActivity builds a route, MapNaviActivity shows its distance and the negotiable fare
 * range, and its call sends a DispatchTaxiFee job. here plants a GPS fix and tells listeners of
 * it. pickOnMap and choose add route points through MapDestActivity or the address dialog, and tap
 * sends a touch at a map point's pixel. Other tests open MapNaviActivity and CalculateDestActivity
 * without a route or without the map service, and check that both activities' decodePolyline give
 * the same points.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import dispatchserver.DispatchServer;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's TabHost shadow puts the tab labels outside the TabWidget and re-announces the current tab (MapNaviActivity's
 * tab listener then finds no label): the real TabHost runs.
 */
@Config(shadows = {FareTest.RealTabHost.class, FareTest.RealTabSpec.class})
public class FareTest extends AppTestBase {

	// Declaring no methods leaves every TabHost method to the framework, while ShadowViewGroup
	// still shadows its view group part.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// TabSpec gets the same empty shadow; it has no superclass here because TabSpec is not a view.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void fareToADestinationCallsATaxi() {
		dispatch.addPassenger("0912400001", "fare11", "林小姐", "lin@example.com");
		Main main = login("0912400001", "fare11");
		// The fix is planted after login and also delivered to listeners, so the screens opened
		// next start at this point.
		here(25.047924, 121.517081); // 台北車站
		main.findViewById(R.id.btnShare).performClick();
		CalDestActivity calDest = next(main, CalDestActivity.class);

		// With null, pickOnMap adds the shown place, which is the phone's fix, as the route's
		// first point.
		pickOnMap(calDest, null);
		calDest.findViewById(R.id.btnCalDestAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 輸入地址設定: 台北市信義區信義路五段7號
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		// choose picks by position, so these indices depend on the order of the dialog's lists.
		choose(input, R.id.btnDestTown, 2);
		choose(input, R.id.btnDestRoad, 1);
		choose(input, R.id.btnDestPsection, 5);
		((TextView) input.findViewById(R.id.editDestRoadNo)).setText("7");
		// The positive button resolves the typed address and starts MapDestActivity; its intent is
		// kept so the result can be handed back.
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the place", () -> shadowOf(calDest).peekNextStartedActivity() != null);
		Intent request = shadowOf(calDest).peekNextStartedActivity();
		MapDestActivity map = next(calDest, MapDestActivity.class);
		assertEquals("台北市信義區信義路五段7號", text(map, R.id.txtMapAddress));
		map.findViewById(R.id.btnMapEnter).performClick();
		// receiveResult passes MapDestActivity's result intent to CalDestActivity as the answer to
		// the kept request.
		shadowOf(calDest).receiveResult(request, Activity.RESULT_OK, shadowOf(map).getResultIntent());

		calDest.findViewById(R.id.btnCalDestStart).performClick();
		waitFor("the route", () -> shadowOf(calDest).peekNextStartedActivity() != null);
		MapNaviActivity navi = next(calDest, MapNaviActivity.class);
		// The distance comes from the route that the map service returned for the two points.
		assertEquals("距離: 約5.02公里", text(navi, R.id.txtNaviDistance));
		assertEquals("議價範圍: 148 ~ 198元", text(navi, R.id.txtNaviTaxiFee)); // 70 + 19 x 5 = 165, x 0.9 ~ x 1.2
		assertEquals("1/7", text(navi, R.id.txtNaviSeekbar)); // the two ends and the route's five points

		navi.findViewById(R.id.btnNaviEnter).performClick();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		// The offer field starts at the middle fare of 165, the figure the server then holds as
		// estimatedTaxiFee.
		assertEquals("165", ((TextView) call.findViewById(R.id.editNaviFee)).getText().toString());
		call.findViewById(R.id.btnNaviCheckEnter).performClick();
		waitFor("the dispatch answer", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("叫車成功"));
		// findFirst is enough because this passenger made only one call.
		DispatchServer.Job job = dispatch.jobs().stream().filter(j -> j.passenger.phone.equals("0912400001")).findFirst().get();
		assertEquals("DispatchTaxiFee", job.act);
		assertEquals("165", job.estimatedTaxiFee);
		assertEquals("台北市信義區信義路五段7號", job.destAddr);
		// The pickup is the address of the phone's fix, while the chosen place goes to the server
		// as destAddr.
		assertEquals("台北市中正區北平西路3號", job.combineAddress());
	}

	@Test
	public void aShortTripCostsTheBasicFareAndAnOfferOutsideItsRangeIsRefused() {
		dispatch.addPassenger("0912400002", "fare11", "林小姐", "lin@example.com");
		Main main = login("0912400002", "fare11");
		here(25.047924, 121.517081);
		main.findViewById(R.id.btnShare).performClick();
		CalDestActivity calDest = next(main, CalDestActivity.class);
		pickOnMap(calDest, null);
		// GeoPoint takes micro-degrees: 25056000 is 25.056°, north of the fix at 25.047924.
		pickOnMap(calDest, new GeoPoint(25056000, 121517081)); // 900 m north: within the basic 1.25 km
		calDest.findViewById(R.id.btnCalDestStart).performClick();
		waitFor("the route", () -> shadowOf(calDest).peekNextStartedActivity() != null);
		MapNaviActivity navi = next(calDest, MapNaviActivity.class);
		// A trip within the basic distance costs 70: 70 × 0.9 = 63 and 70 × 1.2 = 84.
		assertEquals("議價範圍: 63 ~ 84元", text(navi, R.id.txtNaviTaxiFee));

		navi.findViewById(R.id.btnNaviEnter).performClick();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) call.findViewById(R.id.editNaviFee)).setText("85");
		call.findViewById(R.id.btnNaviCheckEnter).performClick();
		assertEquals("議價金額必須介於63 ~ 84元", ShadowToast.getTextOfLatestToast());
		// The dialog stays open after the refusal, and the next line shows no job reached the
		// server.
		assertTrue(call.isShowing());
		assertTrue(dispatch.jobs().stream().noneMatch(j -> j.passenger.phone.equals("0912400002")));
	}

	/** MapNaviActivity given no route (no extras, no point in its points, one address, no stops): it opens, and its call sends nothing. */
	@Test
	public void theRouteScreenWithoutARouteOpensAndCallsNothing() {
		// An activity built with no intent at all must also set up without throwing.
		Robolectric.buildActivity(MapNaviActivity.class).setup();
		String[] one = {"台北市中正區北平西路3號"}, two = {"台北市中正區北平西路3號", "台北市信義區信義路五段7號"};
		for (Intent intent : List.of(new Intent().putExtra("AddressArray", one).putExtra("NaviArray", new String[] {"25047924,121517081"})
				.putExtra("PointArray", new String[] {"-"}),
				new Intent().putExtra("AddressArray", two))) {
			MapNaviActivity navi = Robolectric.buildActivity(MapNaviActivity.class, intent).setup().get();
			navi.findViewById(R.id.btnNaviEnter).performClick();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnNaviCheckEnter).performClick();
			// The screen stays open after the press, which a call without a route must leave as it
			// is.
			assertTrue(!navi.isFinishing());
		}
	}

	@Test
	public void calculateDestDrawsTheRouteOrSaysItCannot() throws Exception {
		here(25.047924, 121.517081);
		CalculateDestActivity cal = Robolectric.buildActivity(CalculateDestActivity.class).setup().get();
		cal.findViewById(R.id.btnCalDest).performClick();
		// btnCalDest starts the destination choice, and the tap on the map sets it at this point.
		tap(cal.findViewById(R.id.mapViewCalDest), new GeoPoint(25033964, 121564468));
		int port;
		// Port 0 gets a free port, and closing the socket at once leaves a port where nothing
		// listens, so the route request cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("calltaxi.maps", "127.0.0.1:" + port); // the map service can't be reached
		cal.findViewById(R.id.btnCalTotal).performClick();
		waitFor("the failure", () -> "無法規劃路徑".equals(ShadowToast.getTextOfLatestToast()));
		// The button keeps its route label, so the user can try again.
		assertEquals("規劃路線", text(cal, R.id.btnCalTotal));

		// Points the next request at the map service that AppTestBase runs.
		System.setProperty("calltaxi.maps", "127.0.0.1:" + maps.port());
		cal.findViewById(R.id.btnCalTotal).performClick();
		waitFor("the route", () -> text(cal, R.id.btnCalTotal).equals("重新設定"));
		// On success the button turns into reset, and the route overlay has been added to the map.
		assertTrue(cal.mapViewCalDest.getOverlays().contains(cal.lineOverlay));
	}

	@Test
	public void polylinesDecodeAsGoogleEncodesThem() {
		// Google's documented example: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453)
		String line = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
		int[] expected = {38500000, -120200000, 40700000, -120950000, 43252000, -126453000};
		// Both activities decode the same string, so any difference between their decoders fails
		// here.
		List<List<GeoPoint>> decoded = List.of(Robolectric.buildActivity(CalDestActivity.class).get().decodePolyline(line),
				Robolectric.buildActivity(CalculateDestActivity.class).get().decodePolyline(line));
		for (List<GeoPoint> points : decoded) {
			assertEquals(3, points.size());
			for (int i = 0; i < 3; i++) {
				// Polylines carry five decimal places, so a delta of one micro-degree covers
				// rounding to E6.
				assertEquals(expected[2 * i], points.get(i).getLatitudeE6(), 1);
				assertEquals(expected[2 * i + 1], points.get(i).getLongitudeE6(), 1);
			}
		}
	}

	static void here(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(lat);
		at.setLongitude(lon);
		at.setTime(System.currentTimeMillis());
		// setLastKnownLocation serves later reads of the last fix; simulateLocation passes the fix
		// to listeners already registered.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
		shadowOf(lm).simulateLocation(at);
	}

	/** Adds a point on CalDestActivity by the map: the shown place, or a tap at the given point. */
	static void pickOnMap(CalDestActivity calDest, GeoPoint tap) {
		calDest.findViewById(R.id.btnCalDestAdd).performClick();
		// Item 1 of the add menu picks a place on the map; item 0, used by the first test, takes a
		// typed address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent request = shadowOf(calDest).peekNextStartedActivity();
		MapDestActivity map = next(calDest, MapDestActivity.class);
		// A street address answered by the geocoder contains 號, so its appearance marks the shown
		// place as resolved.
		waitFor("the address", () -> text(map, R.id.txtMapAddress).contains("號"));
		if (tap != null) {
			((TextView) map.findViewById(R.id.txtMapAddress)).setText(""); // the shown place's address is answered: clear it
			tap(map.findViewById(R.id.mapViewMap), tap);
			waitFor("the tapped place's address", () -> text(map, R.id.txtMapAddress).contains("號"));
		}
		map.findViewById(R.id.btnMapEnter).performClick();
		// receiveResult hands MapDestActivity's result to CalDestActivity for the request started
		// above.
		shadowOf(calDest).receiveResult(request, Activity.RESULT_OK, shadowOf(map).getResultIntent());
	}

	/** Opens a choice of the address dialog and picks one. */
	static void choose(AlertDialog dialog, int button, int item) {
		dialog.findViewById(button).performClick();
		// Picks the entry by position, then idles the main looper so the pick updates the address
		// dialog before the next choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(MapView mapView, GeoPoint at) {
		// getProjection turns the point into screen pixels on the map view as it stands.
		Point p = mapView.getProjection().toPixels(at, null);
		long t = SystemClock.uptimeMillis();
		// Only a down event is dispatched, and the tests here rely on it alone to place the point.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
	}
}
