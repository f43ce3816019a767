/*
 * Tests the nearby-places search started from Main. The device location is set with FareTest.here,
 * a category is picked from the first dialog, and then the places dialog, its messages, or the
 * AddressInput screen that a chosen place opens are checked. The last test puts a local HttpServer
 * in front of the maps server and cuts one reply short: a cut place search ends the search as
 * failed, while a cut details reply still gives an address by geocoding.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lanrovo.adapter.PlaceAdapter;
import com.lanrovo.obj.PlaceObj;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NearbyPlacesTest extends AppTestBase {

	@Test
	public void aNearbyPlaceGivesItsAddressToCallFrom() {
		dispatch.addPassenger("0912400011", "place14", "陳先生", "chen@example.com");
		Main main = login("0912400011", "place14");
		FareTest.here(25.0481, 121.5168); // in front of 台北車站
		main.findViewById(R.id.btnPlacesCall).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8); // 火車站
		// The results dialog is the one whose list has a PlaceAdapter, which tells it apart from
		// the category dialog.
		waitFor("the places", () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() instanceof PlaceAdapter);
		AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, places.getListView().getAdapter().getCount());
		assertEquals("台北車站", ((PlaceObj) places.getListView().getAdapter().getItem(0)).getName());
		shadowOf(places).clickOnItem(0);
		waitFor("the address", () -> shadowOf(main).peekNextStartedActivity() != null);
		AddressInput input = next(main, AddressInput.class);
		// The four address fields joined give the place's address.
		assertEquals("台北市中正區北平西路3", text(input, R.id.btnCounty) + text(input, R.id.btnTown) + text(input, R.id.btnRoad)
				+ text(input, R.id.editRoadNo));
		assertEquals("台北車站門口", text(input, R.id.editAddrMemo));
	}

	@Test
	public void noLocationOrNoPlaceNearbyIsSaid() {
		dispatch.addPassenger("0912400012", "place14", "陳先生", "chen@example.com");
		Main main = login("0912400012", "place14");
		main.findViewById(R.id.btnPlacesCall).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 全部
		// Without a location the search fails with this message.
		waitFor("no location", () -> message().startsWith("搜尋失敗:定位資訊不足"));

		FareTest.here(23.47, 120.95); // 玉山: no place within 500 m
		main.findViewById(R.id.btnPlacesCall).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("no place", () -> message().equals(main.getString(R.string.noneplace)));
		// The no-place message stays on screen in a dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** A map reply cut off inside a place ends the search as failed, one cut off inside its address goes on to geocode it. */
	@Test
	public void aCutOffReplyEndsTheSearch() throws Exception {
		dispatch.addPassenger("0912400013", "place14", "陳先生", "chen@example.com");
		Main main = login("0912400013", "place14");
		FareTest.here(25.0481, 121.5168);
		// Cutting the search reply before its first geometry element leaves a place unfinished.
		HttpServer cut = cutting("/maps/api/place/search/xml", "<geometry>");
		try {
			main.findViewById(R.id.btnPlacesCall).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8); // 火車站
			// A null progressDialog shows that the search has ended and closed its progress
			// dialog.
			waitFor("the search to end", () -> message().equals(main.getString(R.string.searchfiled)) && main.progressDialog == null);
		} finally {
			cut.stop(0);
		}

		// This time the search reply passes whole and only the details reply is cut before its
		// first type element.
		cut = cutting("/maps/api/place/details/xml", "<type>");
		try {
			main.findViewById(R.id.btnPlacesCall).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
			waitFor("the places", () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
					&& ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() instanceof PlaceAdapter);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			waitFor("the address", () -> shadowOf(main).peekNextStartedActivity() != null && main.progressDialog == null);
			// The memo still arrives, so the address came from geocoding rather than from the cut
			// details.
			assertEquals("台北車站門口", text(next(main, AddressInput.class), R.id.editAddrMemo)); // found by geocoding it
		} finally {
			cut.stop(0);
		}
	}

	/** Stands between the app and the map stand-in, and cuts the reply on the given path off before the given text. */
	private static HttpServer cutting(String path, String before) throws IOException {
		// Port 0 lets the system choose a free loopback port.
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cut.createContext("/", exchange -> {
			byte[] body;
			// Each request is forwarded to the maps server with the same path and query.
			try (InputStream in = new URL("http://127.0.0.1:" + maps.port() + exchange.getRequestURI()).openStream()) {
				body = in.readAllBytes();
			}
			// Only the given path is cut, and the cut text must occur in that reply, since indexOf
			// would return -1 and substring would then throw.
			if (exchange.getRequestURI().getPath().equals(path)) {
				String text = new String(body, StandardCharsets.UTF_8);
				body = text.substring(0, text.indexOf(before)).getBytes(StandardCharsets.UTF_8);
			}
			// The length header matches the body, whether it was cut or not.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		cut.start();
		// The calltaxi.maps property is set to this server's port, so that the app's map requests
		// go through it.
		System.setProperty("calltaxi.maps", "127.0.0.1:" + cut.getAddress().getPort());
		return cut;
	}

	private static String message() {
		CharSequence m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		// A dialog without a message gives an empty string, so that the callers can use startsWith
		// and equals.
		return m == null ? "" : m.toString();
	}
}
